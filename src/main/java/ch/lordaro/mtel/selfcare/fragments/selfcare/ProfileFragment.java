/*
 * Shows a profile screen with two tabs that host ProfileFragmentA and ProfileFragmentB in a
 * FragmentTabHost built in onCreateView. The tab host uses the child fragment manager, so the tab
 * fragments live inside this fragment. onDestroyView drops the reference to the host when the view
 * goes away. Tab titles come from string resources and are passed to GUIUtils together with the
 * tab widget.
 */
package ch.lordaro.mtel.selfcare.fragments.selfcare;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.lordaro.mtel.selfcare.R;
import ch.lordaro.mtel.selfcare.gui.GUIUtils;

public class ProfileFragment extends Fragment implements View.OnClickListener {

    private Context context;
    private FragmentTabHost mTabHost;

    public ProfileFragment() {

    }

    private void _____________FRAGMENT_METHODS_____________() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = null;
        if (container == null) {
            // Without a container the view hierarchy would never be displayed.
            return null;
        } else {
            view = inflater.inflate(R.layout.fragment_profile, container, false);

            // TabHost
            mTabHost = view.findViewById(android.R.id.tabhost);
            // setup must come before addTab. The tab contents go into the android.R.id.tabcontent
            // frame, and the child fragment manager manages them.
            mTabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);
            String tabA_title = getResources().getString(R.string.profile_tabA);
            String tabB_title = getResources().getString(R.string.profile_tabB);

            // The tags "profileA" and "profileB" identify the tabs. The null Bundle means the tab
            // fragments are created without arguments.
            mTabHost.addTab(mTabHost.newTabSpec("profileA").setIndicator(tabA_title), ProfileFragmentA.class, null);
            mTabHost.addTab(mTabHost.newTabSpec("profileB").setIndicator(tabB_title), ProfileFragmentB.class, null);
            GUIUtils.showTabIndicators(mTabHost, view.findViewById(android.R.id.tabs), tabA_title, tabB_title);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity().getApplicationContext();
        if (context == null) {
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The host belongs to the destroyed view, so the reference is cleared. onCreateView builds
        // a new host when the view is recreated.
        mTabHost = null;
    }

    private void _____________GUI_METHODS_____________() {
    }

    private void _____________HANDLE_EVENTS_____________() {
    }

    @Override
    public void onClick(View v) {

    }

    private void _____________OTHER_METHODS_____________() {
    }

    private void _____________LOG_MESSAGES_____________() {
    }

    private void DLog(String xx) {
    }
}
