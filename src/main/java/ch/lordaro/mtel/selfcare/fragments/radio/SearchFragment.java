/*
 * Runs a station and song search for the text in the activity's search field and shows the result
 * as one list in a RecyclerView. The request is sent from onCreate. Both a reply and a network
 * error go through handleResponse_GET_SEARCH_DATA, which builds the list with marker rows around
 * the found stations and hands it to the adapter. ITEM_STATION ends up as the same list object as
 * StationListContent.ITEMS, so the rows added here stay in that shared list after the search.
 * StationListFragment looks for the -2 row added here to decide whether to reload.
 */
package ch.lordaro.mtel.selfcare.fragments.radio;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import ch.lordaro.mtel.selfcare.R;
import ch.lordaro.mtel.selfcare.activities.MRadioActivity;
import ch.lordaro.mtel.selfcare.adapters.SearchRecyclerViewAdapter;
import ch.lordaro.mtel.selfcare.data.SongBean;
import ch.lordaro.mtel.selfcare.data.SongListContent;
import ch.lordaro.mtel.selfcare.data.StationBean;
import ch.lordaro.mtel.selfcare.data.StationListContent;
import ch.lordaro.mtel.selfcare.network.AsyncHttpClient;
import ch.lordaro.mtel.selfcare.network.AsyncHttpListener;
import ch.lordaro.mtel.selfcare.util.BasicParsing;
import ch.lordaro.mtel.selfcare.util.JSONHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends Fragment {
    private View view;
    private EditText etSearch;
    private SearchRecyclerViewAdapter adapter;
    /**
     * List handed to the adapter. Once a reply arrives it is replaced by the
     * StationListContent.ITEMS object, so every row added to it also changes that shared list.
     */
    public List<StationBean> ITEM_STATION = new ArrayList<>();
    /**
     * Songs parsed from the last reply, taken from SongListContent.ITEMS. Only the -1 row reaches
     * the adapter from here, and only when this list is not empty.
     */
    private List<SongBean> ITEM_SONGS = new ArrayList<>();

    private JSONArray jsonArraySongs;

    private OnListFragmentInteractionListener mListener;

    /**
     * Read from the "column-count" argument. A value of 1 or less gives a vertical list; a larger
     * value gives a grid with that many columns, so 3 gives three columns.
     */
    private int mColumnCount = 1;
    /**
     * Set when the request is sent and read by the handler to measure how long the reply took.
     */
    private long startTime;

    /**
     * Stores the column count under the same "column-count" key that onCreate reads back.
     */
    public static SearchFragment newInstance(int columnCount) {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putInt("column-count", columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ss", "searchFRAGMENT");

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt("column-count");
        }
        // The request reads the search field from the activity. The activity is already attached
        // here because onAttach runs before onCreate.
        request_GET_SEARCH_RESULTS();

        if (getActivity() != null){
            MRadioActivity activity = (MRadioActivity)getActivity();
            // Marks the activity's station list for refresh, since the reply adds search rows to
            // the shared StationListContent.ITEMS.
            activity.FORCE_REFRESH_STATION_LIST = true;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.search_fragment, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView rv_songlist_search = (RecyclerView) view;
            // The layout manager is chosen once, when the view is created, from mColumnCount.
            if (mColumnCount <= 1) {
                rv_songlist_search.setLayoutManager(new LinearLayoutManager(context));
            } else {
                rv_songlist_search.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }

            // The adapter starts on the current ITEM_STATION list; the response handler later
            // replaces its mValues.
            adapter = new SearchRecyclerViewAdapter(ITEM_STATION, mListener);
            rv_songlist_search.setAdapter(adapter);
        }
        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Because onAttach runs before onCreateView, the listener is set before the adapter
        // receives it. A host that does not implement the interface fails when the fragment is
        // attached.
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
        // Cleared so the fragment holds no reference to the detached host.
        mListener = null;
    }

    /**
     * Host callbacks: a station is reported together with a View, a song on its own.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(StationBean item, View view);
        void onListFragmentInteraction(SongBean item);
    }

    private void request_GET_SEARCH_RESULTS() {
        startTime = System.currentTimeMillis();

        String reqURL = "http://stations.example/api/search";

        JSONObject json = new JSONObject();
        // Casts the host to MRadioActivity and finds etSearchView in its layout, so this needs an
        // attached MRadioActivity whose layout contains that field.
        etSearch = (EditText) ((MRadioActivity) getActivity()).findViewById(R.id.etSearchView);
        try {
            // "term": "radio"
            json.put("term", etSearch.getText().toString());
        } catch (JSONException e1) {
            e1.printStackTrace();
            return;
        }

        // Search sets load type 3; StationListFragment sets 1 for the featured list and 2 for the
        // full list.
        StationListContent.STATION_LOAD_TYPE = 3;

        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.post(reqURL, json, new AsyncHttpListener() {
            @Override
            public void onGetDone(JSONObject JSONResult) {
            }

            @Override
            public void onPostDone(JSONObject JSONResult) {
                Context ctx = getContext();
                // The reply is handled only while the fragment is attached to an MRadioActivity; a
                // reply that arrives after detach is dropped.
                if (ctx != null && ctx instanceof MRadioActivity) {
                    handleResponse_GET_SEARCH_DATA(JSONResult);
                }
            }

            @Override
            public void onError(Exception error) {
                Context ctx = getContext();
                if (ctx != null && ctx instanceof MRadioActivity) {
                    // A network error becomes an object with no "stations" and no "songs" key. The
                    // handler then parses an empty station array and adds the -2 row, and reading
                    // "songs" throws, so it adds no later rows.
                    JSONObject response = JSONHelper.setJSONValue("status", "neterror");
                    handleResponse_GET_SEARCH_DATA(response);
                }
            }
        });
    }


    private void ___________REST_RESPONSE___________(){}

    private void handleResponse_GET_SEARCH_DATA(JSONObject response) {
        String res_time = BasicParsing.getResponseTimeForStartTime(startTime);

        if (response != null) {
            Log.d("ss", "response GET_USER_DATA: " + response);

            JSONArray jsonArray = new JSONArray();
            try {
                // If "stations" is missing, jsonArray stays empty and no station is listed.
                jsonArray = response.getJSONArray("stations");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Parsing runs before ITEMS is read, so ITEM_STATION points at the freshly parsed
            // shared list.
            StationListContent.parseJSONData(getContext(), jsonArray);
            ITEM_STATION = StationListContent.ITEMS;

            StationBean backgroundHeaderStations = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The row with id -2 carries the search term and is inserted at index 0, ahead of
                // the stations.
                backgroundHeaderStations = new StationBean(-2, "", etSearch.getText().toString(), "", 0, 0, getResources().getDrawable(R.drawable.undefined_image_station));
            }else {
                backgroundHeaderStations = new StationBean(-2, "", etSearch.getText().toString(), "", 0, 0, getResources().getDrawable(R.drawable.undefined_image_station));
            }

            ITEM_STATION.add(0, backgroundHeaderStations);

            try {
                StationBean backgroundHeader = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // This -1 row is passed to SongListContent.parseJSONData along with the songs.
                    // It is also appended after the stations when at least one song was found.
                    backgroundHeader = new StationBean(-1, "", "", "", 0, 0, getResources().getDrawable(R.drawable.undefined_image_station));
                }else {
                    backgroundHeader = new StationBean(-1, "", "", "", 0, 0, getResources().getDrawable(R.drawable.undefined_image_station));
                }
                // If "songs" is missing this throws, which skips both the -3 row and the -1 row,
                // leaving only the -2 row and the stations.
                jsonArraySongs = response.getJSONArray("songs");
                SongListContent.parseJSONData(jsonArraySongs, backgroundHeader);
                ITEM_SONGS = SongListContent.ITEMS;

                StationBean backgroundHeaderTwo = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    backgroundHeaderTwo = new StationBean(-3, "", etSearch.getText().toString(), "", 0, 0, getResources().getDrawable(R.drawable.undefined_image_station));
                }else {
                    backgroundHeaderTwo = new StationBean(-3, "", etSearch.getText().toString() , "", 0, 0, getResources().getDrawable(R.drawable.undefined_image_station));
                }

                // The -3 row, which also carries the term, follows the last station. For example,
                // 2 stations and 4 songs give [-2, s1, s2, -3, -1]; 2 stations and no songs give
                // [-2, s1, s2, -3].
                ITEM_STATION.add(backgroundHeaderTwo);

                Log.d("ss", "ITEM_STATION add header 2, size of ITEMSTATION: " + ITEM_STATION.size());

                if (ITEM_SONGS.size() > 0) ITEM_STATION.add(backgroundHeader);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // mValues is replaced and the playing state refreshed before notifyDataSetChanged, so
            // rows are bound with the current state.
            adapter.mValues = ITEM_STATION;
            if (getActivity() != null){
                adapter.isPlayingAudio = ((MRadioActivity)getActivity()).isPlaying();
            }
            adapter.notifyDataSetChanged();
        } else {
            // With no reply, both term rows go at the front of whatever ITEM_STATION already
            // holds; an empty list becomes [-2, -3]. These rows have no drawable.
            ITEM_STATION.add(0, new StationBean(-2, "", etSearch.getText().toString(), "", 0, 0, null));
            ITEM_STATION.add(1, new StationBean(-3, "", etSearch.getText().toString(), "", 0, 0, null));
            adapter.mValues = ITEM_STATION;
            adapter.notifyDataSetChanged();
            Log.d("ss", "response GET_USER_DATA: NULL");
        }
    }
}
