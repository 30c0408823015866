/*
 * Shows either the featured or the full station list from StationListContent.ITEMS in a
 * RecyclerView, with a header text naming which one is shown. getAllStations picks the URL and
 * load type when a request is sent, decides whether a featured reply gets a -1 row appended, and
 * is also set by changeHeader and changeHeaderToAll. onResume reloads when the shared list is
 * empty or still holds the -2 row that SearchFragment inserts. Otherwise onResume reuses the
 * cached list and picks the header from whether a -1 row is present. Both host listeners are
 * optional.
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
import android.widget.TextView;

import ch.lordaro.mtel.selfcare.R;
import ch.lordaro.mtel.selfcare.activities.MRadioActivity;
import ch.lordaro.mtel.selfcare.adapters.StationListRecyclerViewAdapter;
import ch.lordaro.mtel.selfcare.data.StationBean;
import ch.lordaro.mtel.selfcare.data.StationListContent;
import ch.lordaro.mtel.selfcare.gui.GUIUtils;
import ch.lordaro.mtel.selfcare.interfaces.OnClickFragmentListener;
import ch.lordaro.mtel.selfcare.interfaces.OnListFragmentInteractionListener;
import ch.lordaro.mtel.selfcare.network.AsyncHttpClient;
import ch.lordaro.mtel.selfcare.network.AsyncHttpListenerArray;
import ch.lordaro.mtel.selfcare.util.BasicParsing;

import org.json.JSONArray;
import org.json.JSONObject;

public class StationListFragment extends Fragment {

    private View view;
    public StationListRecyclerViewAdapter adapter;
    private RecyclerView rv_stations;
    private OnListFragmentInteractionListener mListener;
    private OnClickFragmentListener mClickListener;
    private long startTime;
    /**
     * True requests the full list. It is cleared after a full-list reply is handled and whenever
     * changeHeader runs.
     */
    private boolean getAllStations = false;

    public StationListFragment() { }

    @SuppressWarnings("unused")
    public static StationListFragment newInstance(int columnCount) {
        Log.d("DTag", "StationListFragment: newInstance");
        StationListFragment fragment = new StationListFragment();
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
    public void onResume() {
        super.onResume();
        // A -2 row is the search header that SearchFragment adds to this shared list, so its
        // presence means search results have taken the station list's place.
        if (StationListContent.ITEMS.size() == 0 || StationListContent.containsIdStation(-2)){
            request_GET_STATION_LIST();
            changeHeader();
        }else {
            // On the cached path, the adapter built in onCreateView is refreshed and attached to
            // the current RecyclerView, which has no adapter yet after its view is recreated.
            adapter.isPlayingAudio = ((MRadioActivity)getActivity()).isPlaying();
            adapter.setmValues(StationListContent.ITEMS);
            rv_stations.setAdapter(adapter);
            // Only the featured list holds the -1 "view all" row.
            if (StationListContent.containsIdStation(-1)){
                changeHeader();
            }else {
                changeHeaderToAll();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_station_list, container, false);
        rv_stations = view.findViewById(R.id.rv_playingitem_stations);
        // Set the adapter
        if (adapter == null){
            adapter = new StationListRecyclerViewAdapter(StationListContent.ITEMS, mListener, mClickListener);
            adapter.isPlayingAudio = ((MRadioActivity)getActivity()).isPlaying();

            rv_stations.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }

        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that lacks either interface leaves that field null, and the adapter receives null
        // for it.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        }

        if (context instanceof OnClickFragmentListener) {
            mClickListener = (OnClickFragmentListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        mClickListener = null;
    }


    /*******************              GUI METHODS                *******************/
    private void ____________GUI_METHODS____________(){}

    private void updatePlayListRVAdapter(){
        DLog("updatePlayListRVAdapter");

        if (adapter != null){
            if (getActivity() != null){
                adapter.isPlayingAudio = ((MRadioActivity)getActivity()).isPlaying();
            }

            // After the view is recreated, the new RecyclerView has no adapter until this attaches
            // the existing one.
            if (rv_stations.getAdapter() == null) rv_stations.setAdapter(adapter);
            adapter.setmValues(StationListContent.ITEMS);
        }

    }

    private void showProgressDialog(boolean visible) {
        MRadioActivity mActivity = (MRadioActivity)getActivity();
        if (mActivity != null)  mActivity.showProgressDialog(visible);
    }


    /*******************              REST REQUEST                *******************/
    private void _____________REST_REQUEST_____________(){}

    /**
     * The flag is set before sending, so the request uses the all-stations URL and load type 2.
     */
    public void getFeaturedAndNoFeaturedStations(){
        getAllStations = true;
        request_GET_STATION_LIST();
        changeHeaderToAll();
    }

    /**
     * Clearing the flag selects the featured URL and load type 1, and makes the handler append the
     * -1 row.
     */
    public void getFeaturedStations (){
        getAllStations = false;
        request_GET_STATION_LIST();
        changeHeader();
    }

    public void changeHeader(){
        // Needs view from onCreateView. Besides setting the text, it resets getAllStations, which
        // the next request and reply both read.
        TextView header = view.findViewById(R.id.tvHeaderFragmentStationList);
        header.setText(getResources().getString(R.string.featuredStations));
        getAllStations = false;
    }

    public void changeHeaderToAll(){
        TextView header = view.findViewById(R.id.tvHeaderFragmentStationList);
        header.setText(getResources().getString(R.string.allStatitions));
        getAllStations = true;
    }

    private void request_GET_STATION_LIST() {
        DLog("Sending request for STATUS request_GET_STATION_LIST....");
        startTime = System.currentTimeMillis();
        String reqURL;
        if (getAllStations){
            // The load type is written to StationListContent before the request is sent;
            // SearchFragment uses 3.
            StationListContent.STATION_LOAD_TYPE = 2;
            reqURL = "http://stations.example/api/get_stations_list/all";
        }else {
            StationListContent.STATION_LOAD_TYPE = 1;
            reqURL = "http://stations.example/api/get_stations_list/featured";
        }
        DLog("reqURL: " + reqURL);

        showProgressDialog(true);
        // The activity that shows the dialog also hides it when the reply comes after this
        // fragment was detached or replaced.
        final MRadioActivity mActivity = (MRadioActivity)getActivity();

        AsyncHttpClient ahc = new AsyncHttpClient();
        ahc.get(reqURL, new AsyncHttpListenerArray() {
            @Override
            public void onGetArrayDone(JSONArray jsonArrayResult) {
                Context ctx = getContext();
                // After detach getContext is null. The reply is then dropped and the dialog is
                // hidden through the activity captured at request time.
                if (ctx != null && ctx instanceof MRadioActivity){
                    showProgressDialog(false);
                    handleResponse_GET_STATION_LIST(jsonArrayResult);
                } else if (mActivity != null) mActivity.showProgressDialog(false);
            }
            @Override
            public void onGetDone(JSONObject JSONResult) {

            }
            @Override
            public void onPostDone(JSONObject JSONResult) {

            }

            @Override
            public void onError(Exception error) {
                Context ctx = getContext();
                if (ctx != null && ctx instanceof MRadioActivity){
                    showProgressDialog(false);
                    // An error shows this toast, and the handler's null branch then shows a second
                    // one.
                    GUIUtils.DToast(ctx, R.string.cannotAccessToServer, null);
                    handleResponse_GET_STATION_LIST(null);
                } else if (mActivity != null) mActivity.showProgressDialog(false);
            }
        });
    }


    /*******************              REST RESPONSE                *******************/
    private void _____________REST_RESPONSE_____________(){}

    private void handleResponse_GET_STATION_LIST(JSONArray response) {
        String res_time = BasicParsing.getResponseTimeForStartTime(startTime);
        DLog("handleResponse_GET_STATION_LIST in: " + res_time);

        if (response != null){
            // The reply is parsed into the shared ITEMS before the -1 row is added, so that row
            // comes last; 5 featured stations give 6 rows.
            StationListContent.parseJSONData(getContext(), response);

            if (!getAllStations){
                StationListContent.ITEMS.add(new StationBean(-1, "", "", "", 0, 0, null));
            }else getAllStations = false;

            updatePlayListRVAdapter();
        } else {
            DLog("response GET_STATION_LIST: NULL");
            // Only reached from callbacks that confirmed an attached MRadioActivity, so
            // getActivity returns it here.
            GUIUtils.DToast(getActivity().getApplicationContext(), R.string.probAccessingData, null);
        }
    }

    /*******************             OTHER                *******************/
    private void _____________OTHER_____________(){}

    /**
     * The body is empty, so no DLog call in this class produces output.
     */
    private void DLog(String text){
    }

}
