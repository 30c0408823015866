/*
 * Shows the songs of the station selected in StationListContent and loads them from the server
 * when asked. A host calls startRequest_GET_STATION_SONGS. The GET reply goes through
 * handleResponse_GET_STATION_SONGS, which fills the shared SongListContent.ITEMS either from the
 * download or from songs the selected station already holds, then rebuilds the adapter.
 * setFlagPlayFirst makes the next load that leaves songs in the list pass its first song to the
 * host listener. MRadioActivity shows a progress dialog for the request, and each callback that
 * fires hides it.
 */
package ch.lordaro.mtel.selfcare.fragments.radio;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.lordaro.mtel.selfcare.R;
import ch.lordaro.mtel.selfcare.activities.MRadioActivity;
import ch.lordaro.mtel.selfcare.adapters.SongListRecyclerViewAdapter;
import ch.lordaro.mtel.selfcare.data.SongBean;
import ch.lordaro.mtel.selfcare.data.SongListContent;
import ch.lordaro.mtel.selfcare.data.StationBean;
import ch.lordaro.mtel.selfcare.data.StationListContent;
import ch.lordaro.mtel.selfcare.network.AsyncHttpClient;
import ch.lordaro.mtel.selfcare.network.AsyncHttpListener;
import ch.lordaro.mtel.selfcare.util.BasicParsing;
import ch.lordaro.mtel.selfcare.util.BasicUtils;
import ch.lordaro.mtel.selfcare.util.JSONHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class SongListFragment extends Fragment {

    /**
     * Replaced on each updateSongListRVAdapter call; both places that build it wrap
     * SongListContent.ITEMS.
     */
    public SongListRecyclerViewAdapter adapterSongs;
    private OnListFragmentInteractionListener mListener;
    private View mView;
    private RecyclerView recyclerView;
    private long startTime;

    /**
     * Reset to false just before the callback fires, so one setFlagPlayFirst(true) triggers at
     * most one song.
     */
    private boolean PLAY_FIRST_SONG_IN_LIST = false;

    /**
     * columnCount is ignored, and no arguments are set on the fragment.
     */
    public static SongListFragment newInstance(int columnCount) {
        Log.d("DTag", "SongListFragment: newInstance $#$#$#$##$#$##$$%#$$%$");

        SongListFragment fragment = new SongListFragment();
        return fragment;
    }


    /*******************                FRAGMENT METHODS                *******************/
    private void ____________FRAGMENT_METHODS____________(){}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DLog("onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        DLog("onCreateView");
        mView = inflater.inflate(R.layout.fragment_song_list, container, false);
        recyclerView = mView.findViewById(R.id.rv_playingitem_songs);
        // Set the adapter
        if (SongListContent.ITEMS.size() > 0){
            // The shared song list is emptied before the adapter wraps it, so a new view shows no
            // songs until a reply refills the list.
            SongListContent.ITEMS.clear();
        }
        adapterSongs = new SongListRecyclerViewAdapter(SongListContent.ITEMS, mListener);
        recyclerView.setAdapter(adapterSongs);
        return mView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        DLog("onAttach");
        // Unlike StationListFragment, this fragment requires the host to implement the listener;
        // otherwise attaching throws.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }



    @Override
    public void onDetach() {
        super.onDetach();
        DLog("onDetach");
        mListener = null;
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(SongBean item);
    }


    /*******************                   GUI UX METHODS                   *******************/
    private void ____________GUI_UX____________(){}

    public void jumpToRVPosition(int songPos){
        if (recyclerView != null){
            // Moves the position one row further when the result stays within the streaming
            // station's song count. With 10 songs, 3 becomes 4 and 9 becomes 10, while 10 stays
            // 10. A streaming station must be set in StationListContent.
            if (songPos+1 <= StationListContent.getStreamingStation().getSongList().size()){
                songPos = songPos+1;
            }

            recyclerView.scrollToPosition(songPos);
        }
    }


    /*******************                        OTHER                       *******************/
    private void ____________OTHER____________(){}

    public void updateSongListRVAdapter(){
        DLog("updateSongListRVAdapter");
        // Needs onCreateView to have run, since recyclerView is read here without a null check.
        // Until an adapter has been set, this does nothing.
        if (recyclerView.getAdapter() != null){
            // A new adapter over the same list replaces the old one instead of the old one being
            // notified.
            adapterSongs = new SongListRecyclerViewAdapter(SongListContent.ITEMS, mListener);
            recyclerView.setAdapter(adapterSongs);
            recyclerView.getAdapter().notifyDataSetChanged();
        }

    }


    private void showProgressDialog(boolean visible) {
        MRadioActivity mActivity = (MRadioActivity)getActivity();
        if (mActivity != null) {
            mActivity.showProgressDialog(visible);
        } else DLog("\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d  - mActivity == NULL  - \u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d");
    }

    /**
     * The host sets this before a load whose first song should be passed to the listener.
     */
    public void setFlagPlayFirst(boolean flagPlayFirst){
        // when set, the first song of the next loaded list is passed to the listener
        PLAY_FIRST_SONG_IN_LIST = flagPlayFirst;
    }

    /*******************    REST REQUEST   *******************/
    private void _____________REST_REQUEST_____________(){}

    /**
     * Entry point for hosts; it only logs unless a station is selected.
     */
    public void startRequest_GET_STATION_SONGS(){
        StationBean selectedStation = StationListContent.getSelectedStation();
        String stationName = "-";
        if (selectedStation != null) stationName = selectedStation.getName();

        DLog("startRequest_GET_STATION_SONGS -> stationName: " + stationName);
        // Without a selected station there are no songs to request.
        if (selectedStation != null) request_GET_STATION_SONGS();
    }

    private void request_GET_STATION_SONGS() {
        DLog("Sending request for STATUS request_GET_STATION_SONGS....");
        startTime = System.currentTimeMillis();

        // Needs a selected station, which startRequest_GET_STATION_SONGS checks for.
        String reqURL = "http://stations.example/api/get_station_details/" +  StationListContent.getSelectedStation().getId();
        DLog("reqURL: " + reqURL);

        showProgressDialog(true);
        // The activity that shows the dialog also hides it when the reply comes after this
        // fragment was detached or replaced.
        final MRadioActivity mActivity = (MRadioActivity)getActivity();

        AsyncHttpClient ahc = new AsyncHttpClient();
        ahc.get(reqURL, new AsyncHttpListener() {
            @Override
            public void onGetDone(JSONObject JSONResult) {
                Context ctx = getContext();
                // getContext is null after detach. In that case the reply is dropped and the
                // dialog is hidden through the activity captured when the request was sent.
                if (ctx != null && ctx instanceof MRadioActivity){
                    showProgressDialog(false);
                    handleResponse_GET_STATION_SONGS(JSONResult);
                } else if (mActivity != null) mActivity.showProgressDialog(false);
            }
            @Override
            public void onPostDone(JSONObject JSONResult) {
                // This request is a GET, so this callback only logs.
                DLog("onPostDone");
            }

            @Override
            public void onError(Exception error) {
                Context ctx = getContext();
                if (ctx != null && ctx instanceof MRadioActivity){
                    showProgressDialog(false);

                    // An error is passed on as an object holding only "status":"neterror", not as
                    // null, so the handler's alert branch is not taken for network errors.
                    JSONObject response = JSONHelper.setJSONValue("status", "neterror");
                    handleResponse_GET_STATION_SONGS(response);
                } else if (mActivity != null) mActivity.showProgressDialog(false);
            }
        });
    }


    /*******************    REST RESPONSE   *******************/
    private void _____________REST_RESPONSE_____________(){}

    private void handleResponse_GET_STATION_SONGS(JSONObject response) {
        String res_time = BasicParsing.getResponseTimeForStartTime(startTime);
        DLog("handleResponse_GET_STATION_SONGS in: " + res_time );

        if (response != null){
            JSONArray songArray = JSONHelper.getJSONArray(response, "songs" );

            // An empty or missing array leaves SongListContent.ITEMS unchanged.
            if (songArray != null && songArray.length() > 0){
                updateDataLogic(songArray);
            }

            // Checked after the optional update, so songs left over from an earlier load can also
            // trigger it when the reply has none.
            if (PLAY_FIRST_SONG_IN_LIST && SongListContent.ITEMS.size() > 0 && mListener != null){
                PLAY_FIRST_SONG_IN_LIST = false;
                mListener.onListFragmentInteraction(SongListContent.getFirstSongOfList());
            }
        }else {
            DLog("response GET_STATION_SONGS: NULL");

            BasicUtils basicUtils = new BasicUtils();
            // Reached only when the reply object itself is null; network errors arrive as a
            // "neterror" object instead.
            basicUtils.showAlertMessage(getContext(), 8002, R.string.probAccesingSongs, null);
        }
    }


    /*******************                HANDLE RESPONSE                *******************/
    private void _____________HANDLE_RESPONSE_____________(){}

    private void updateDataLogic(JSONArray songArray){
        DLog("updateDataLogic");
        // The selected station is read when the reply is handled, not when the request was sent.
        StationBean selectedStation = StationListContent.getSelectedStation();
        DLog("selectedStation songList.size = " +  selectedStation.getSongList().size());

        // if songBean list not loaded
        if (selectedStation.getSongList().size() <= 0){
            DLog("parseFreshSongs");
            // Only this branch uses the downloaded array. The other branch ignores the array and
            // rebuilds ITEMS from the station's stored songs.
            SongListContent.parseJSONData(songArray, selectedStation);
        }else {  // use list persisted before
            DLog("fillITEMSFromSelectedStationSongList");
            SongListContent.fillITEMSFromSelectedStationSongList(selectedStation);
        }

        // handle UI - will use/show song list either from list cached in activity, or newly downloaded
        updateSongListRVAdapter();
    }

    /*******************                HANDLING ACTION                *******************/
    private void ____________HANDLING_ACTION____________(){}

    /**
     * The body is empty, so no DLog call in this class produces output.
     */
    private void DLog(String text){
    }

}
