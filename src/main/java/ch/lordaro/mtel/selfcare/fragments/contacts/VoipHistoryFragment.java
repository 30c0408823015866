/*
 * Shows VoIP log entries in a vertical list and passes the host activity's OnVoipEventListener to
 * the list adapter. onAttach stores the listener and onCreate builds VoipListRVAdapter with it.
 * onCreateView binds that adapter to a RecyclerView with a LinearLayoutManager and asks
 * ContactsClient for the log data. The fetch callback then sets the adapter data.
 */
package ch.lordaro.mtel.selfcare.fragments.contacts;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.lordaro.mtel.selfcare.ContactsClient;
import ch.lordaro.mtel.selfcare.R;
import ch.lordaro.mtel.selfcare.adapters.VoipListRVAdapter;
import ch.lordaro.mtel.selfcare.data.VoipBean;

import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnVoipEventListener}
 * interface.
 */
public class VoipHistoryFragment extends Fragment {

    private RecyclerView recyclerView;
    private VoipListRVAdapter voipListRVAdapter;

    /**
     * Package-private, set in onAttach and cleared in onDetach.
     */
    OnVoipEventListener mVoipEvent;

    private void _________FRAGMENTS_METHODS__________() {
    }

    public static VoipHistoryFragment newInstance() {
        VoipHistoryFragment fragment = new VoipHistoryFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof OnVoipEventListener)) {
            // A host that lacks the listener fails at attach time with a RuntimeException.
            throw new RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener");
        }
        mVoipEvent = (OnVoipEventListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mVoipEvent = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onAttach has run by now, so the adapter receives the host as its listener. Clearing
        // mVoipEvent later does not change the reference the adapter already holds.
        voipListRVAdapter = new VoipListRVAdapter(getContext(), mVoipEvent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DLog("onCreateView");
        View mView = inflater.inflate(R.layout.fragment_voip_history, container, false);


        Context context = mView.getContext();
        recyclerView = mView.findViewById(R.id.rvVoipHistory);
        // A LinearLayoutManager lays the entries out as one vertically scrolling column.
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // The adapter outlives the view, so a rebuilt view shows the last loaded list until the
        // reload's callback replaces it.
        recyclerView.setAdapter(voipListRVAdapter);

        // Every view creation asks ContactsClient for the log again.
        getVoipHistoryDataFromDB(context);

        return mView;
    }

    private void getVoipHistoryDataFromDB(Context context) {
        ContactsClient.getInstance().loadVoipLogData(context, new ContactsClient.OnVoipLogDataFetched() {
            @Override
            public void onVoipLogDataFetched(List<VoipBean> voipList) {
                DLog("onVoipLogDataFetched");
                // A null result leaves the adapter's previous contents untouched; an empty one
                // clears them.
                if (voipList != null) {
                    DLog("voipList: " + voipList.size());
                    voipListRVAdapter.setData(voipList);
                } else {
                    DLog("voipList: NULL!");
                }
            }
        });
    }

    private void _________OTHER_METHODS__________() {
    }

    private void DLog(String msg) {
    }

    /**
     * Hosts must implement this, as onAttach enforces, and the instance is handed to
     * VoipListRVAdapter.
     */
    public interface OnVoipEventListener {
        void onVoipClicked(VoipBean item);
    }
}
