/*
 * Shows a screen with two text blocks rendered from HTML string resources and a single button that
 * tries to launch another installed app by its package name, opening a web page in the browser
 * when that fails. onCreateView only inflates the layout; onActivityCreated then looks up the
 * views and wires the click listener, so the screen is interactive only after both callbacks have
 * run. The application context captured in onActivityCreated is shared with onClick, which passes
 * it to openAppByPackageName.
 */
package ch.lordaro.mtel.selfcare.fragments.selfcare;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.lordaro.mtel.selfcare.R;

public class AdditionFragment extends Fragment implements View.OnClickListener {

    /**
     * Assigned in onActivityCreated before the click listener is registered, so onClick always
     * sees it set.
     */
    private Context context;
    private TextView tv_text2_add, tv_text3_add;
    private LinearLayout llBtnAddCredit;

    public AdditionFragment() {

    }

    private void _____________FRAGMENT_METHODS_____________() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (container == null) {
            // Without a container the view hierarchy would never be displayed.
            return null;
        }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_addition, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity().getApplicationContext();
        if (context == null) {
        } else {

            // Looks up views in the layout that onCreateView returned.
            llBtnAddCredit = getView().findViewById(R.id.llBtnAddCredit);
            llBtnAddCredit.setOnClickListener(this);

            tv_text2_add = getView().findViewById(R.id.tv_text2_add);
            tv_text3_add = getView().findViewById(R.id.tv_text3_add);

            // Html.fromHtml turns the markup in these string resources into styled text before it
            // is shown.
            tv_text2_add.setText(Html.fromHtml(getString(R.string.txt_text02_add)));
            tv_text3_add.setText(Html.fromHtml(getString(R.string.txt_text03_add)));

        }
    }
    private void _____________HANDLE_EVENTS_____________() {
    }

    @Override
    public void onClick(View v) {
                // The result is false both when the app is missing and when starting it failed,
                // and either case leads to the browser fallback below.
                boolean successOpen = openAppByPackageName(context, "at.onlineaufladen.oaapp");
                if (!successOpen) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.onlineaufladen.at/mtel-shop/produkt/mtelaustria"));
                    startActivity(browserIntent);
                }
    }

    private void _____________OTHER_METHODS_____________() {
    }

    /**
     * Returns true only when a launch intent exists for the package and starting it threw nothing.
     * Any exception is caught and reported as false, so callers cannot tell a missing app from a
     * failed start.
     */
    public boolean openAppByPackageName(Context context, String packageName) {
        boolean opened = false;
        PackageManager manager = context.getPackageManager();
        try {
            Intent i = manager.getLaunchIntentForPackage(packageName);
            if (i == null) {
                opened = false;
            } else {
                // Adds the launcher category to the launch intent before it is started from the
                // given context.
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                context.startActivity(i);
                opened = true;
            }
        } catch (Exception e) {
            opened = false;
        }
        return opened;
    }

    private void _____________LOG_MESSAGES_____________() {
    }

    private void DLog(String xx) {
    }
}
