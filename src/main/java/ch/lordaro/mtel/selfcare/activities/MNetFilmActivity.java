/*
 * Browses a video catalog as a grid of movies or shows, chosen by a two-button radio group. Each
 * catalog request goes through NetFilmClient with a progress dialog around it. The reply's group 0
 * fills the movie lists and group 1 the show lists. A request with null text also refreshes the
 * "all" lists, while searches replace only the search lists. The toolbar search view switches
 * search mode on and off, and the mode decides which list each tab shows. Video taps open a detail
 * fragment, either as a dialog or full screen.
 */
package ch.lordaro.mtel.selfcare.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import ch.lordaro.mtel.selfcare.MTelApp;
import ch.lordaro.mtel.selfcare.NetFilmClient;
import ch.lordaro.mtel.selfcare.R;
import ch.lordaro.mtel.selfcare.adapters.VideoListRVAdapter;
import ch.lordaro.mtel.selfcare.data.VideoBean;
import ch.lordaro.mtel.selfcare.data.VideoGroupBean;
import ch.lordaro.mtel.selfcare.fragments.netfilm.VideoDetailDialogFragment;
import ch.lordaro.mtel.selfcare.helpers.FirebaseHelper;
import ch.lordaro.mtel.selfcare.util.BasicUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class MNetFilmActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    private String mSearchText;
    //**********************************************************************************************************
    // STATE CONST
    //**********************************************************************************************************
    private boolean MODE_SEARCH = false;

    //**********************************************************************************************************
    // GUI STATE
    //**********************************************************************************************************
    private boolean isProgressDialogRunning = false;

    //**********************************************************************************************************
    // MEMBERS FIELDS
    //**********************************************************************************************************
    private View logo_view;
    private FragmentManager frManager;
    private ProgressDialog progressDialog;
    private int searchItemSelectedId;
    private RadioGroup rgMoviesShows;
    private RecyclerView rvSearchCategory;
    private VideoListRVAdapter videoListRVAdapter;
    /**
     * The full catalog, filled only by the null-text request.
     */
    private List<VideoBean> mAllMoviesList;
    private List<VideoBean> mAllShowsList;

    /**
     * The latest search results (or the full catalog after the initial request), overwritten by
     * every successful response.
     */
    private List<VideoBean> mSearchMovieList;
    private List<VideoBean> mSearchShowsList;

    //**********************************************************************************************************
    // ACTIVITY METHODS
    //**********************************************************************************************************
    private void ____________ACTIVITY_METHODS____________(){}

    /**
     * Order matters: initGUI must assign rvSearchCategory before the adapter is attached to it,
     * and the lists must exist before the async request can fill them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mnet_film);
        frManager = getSupportFragmentManager();

        rgMoviesShows = findViewById(R.id.rgMoviesShows);
        rgMoviesShows.setOnCheckedChangeListener(this);

        initGUI();

        mAllMoviesList = new ArrayList<>();
        mAllShowsList = new ArrayList<>();

        mSearchMovieList = new ArrayList<>();
        mSearchShowsList = new ArrayList<>();

        // init RV adapter
        videoListRVAdapter = new VideoListRVAdapter(this);
        // The grid starts empty; the first request below passes null text to load the full
        // catalog.
        rvSearchCategory.setAdapter(videoListRVAdapter);

        // do initial POST request to get the "basic" catalog
        // set basic cataloging if "searchText" is == null
        startPOSTRequest_SearchList(null);
    }

    @Override
    protected void onResume() {
        // Marks this screen as the current one with ID 4.
        super.onResume();
        ((MTelApp)getApplication()).setCurrentActivityID(4);
    }

    @Override
    protected void onDestroy() {
        // Dismisses any dialog while the window is still attached, before the superclass tears the
        // activity down.
        stopProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //**********************************************************************************************************
    // GUI METHODS
    //**********************************************************************************************************
    private void ____________GUI_METHODS____________(){}

    /**
     * Sets up the toolbar and the grid. Tapping the toolbar's first child switches the grid back
     * to the full list for the checked tab, but leaves MODE_SEARCH as it is. The grid has 3
     * columns in portrait and 4 in any other orientation.
     */
    private void initGUI(){
        // init toolbar
        Toolbar toolbar = findViewById(R.id.nfToolbar);
        setSupportActionBar(toolbar);
        // Clearing the title leaves only the toolbar's own child views and the menu visible.
        getSupportActionBar().setTitle(null);

        // logo
        logo_view = toolbar.getChildAt(0);
        // Relies on the toolbar layout putting the logo as child 0; any other order makes a
        // different view clickable.
        DLog("logo_view: " + logo_view.getClass().getSimpleName());
        logo_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // reset ALL videos list
                if(rgMoviesShows.getCheckedRadioButtonId() == R.id.rbMovies){
                    videoListRVAdapter.setData(mAllMoviesList);
                } else {
                    videoListRVAdapter.setData(mAllShowsList);
                }
            }
        });

        // init search list section
        View searchView = findViewById(R.id.rvSearchVideo);
        Context context = searchView.getContext();
        rvSearchCategory = (RecyclerView)searchView;
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            rvSearchCategory.setLayoutManager(new GridLayoutManager(context, 3));
        } else {
            rvSearchCategory.setLayoutManager(new GridLayoutManager(context, 4));
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Sets up the search action: white text, a custom cursor, a clear button, a submit handler
        // and expand/collapse handling that switches search mode.
        DLog("onCreateOptionsMenu");

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.options_menu, menu);

        final MenuItem mSearchMenu = menu.findItem(R.id.search_om);

        // get search menu
        final SearchView searchView = (SearchView)MenuItemCompat.getActionView(mSearchMenu);
        searchView.setIconifiedByDefault(true);

        // get EditText from SearchView
        // change its text color and cursor drawable
        final EditText etInput = (EditText)searchView.findViewById(R.id.search_src_text);
        etInput.setTextColor(Color.WHITE);
        // Replaces the whole input type with only the no-suggestions flag, so no class or
        // variation flags remain.
        etInput.setInputType(
                EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Sets the private cursor-drawable field of TextView through reflection. Any failure, for
        // example if the field is missing on the running platform, is swallowed and the default
        // cursor stays.
        try {
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(etInput, R.drawable.shape_edittext_cursor_netfilm_color);
        } catch (Exception e) { /* Empty */ }

        // get search CLEAR btn
        ImageView clearBtn = searchView.findViewById(R.id.search_close_btn);
        // Replaces the button's own handling: it only empties the text and does not collapse the
        // search view.
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog("searchView -> clearBtn.onClick");
                // clear EditText entry
                etInput.setText("");
            }
        });

        // add query listener to EditText
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String searchText) {
                DLog("onQueryTextSubmit text: " + searchText);
                // Empty or null queries send nothing but are still reported as handled.
                if(searchText != null && searchText.length() > 0) {
                    // signal key event with FB analytics tracker
                    String KEY = "SEARCH_NETFILM";
                    String paramName = "SEARCH_TEXT";
                    // Records the search text in analytics before the request goes out.
                    FirebaseHelper.FLogEventWithParam(KEY, paramName, searchText);

                    // start new POST request to server to get list of the videos filtered by specific TEXT
                    startPOSTRequest_SearchList(searchText);
                    // clear focus from search view
                    searchView.clearFocus();
                }
                // Returning true tells SearchView the submit was handled, so it performs no
                // default action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone never queries; only submit does.
                return false;
            }
        });

        // The "OnActionExpandListener" is activated when the search bar expands
        // and set a listener on the event it collapses
        MenuItemCompat.setOnActionExpandListener(mSearchMenu, new MenuItemCompat.OnActionExpandListener() {
            // Collapsing shows the full catalog for the checked tab and leaves search mode;
            // returning true lets the collapse happen.
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // get ALL videos
                resetToAllVideos();

                // set MODE_SEARCH = false => reset to ALL videos mode
                MODE_SEARCH = false;

                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Entering search mode does not change the grid until a query is submitted.
                MODE_SEARCH = true;
                return true;
            }
        });
        return true;
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

    }

    /**
     * Shows the progress dialog and asks NetFilmClient for the catalog; null text means the full
     * catalog, other text a filtered list. The reply arrives in the callback, which updates the
     * lists and the grid.
     */
    private void startPOSTRequest_SearchList(String searchText){
        DLog("startPOSTRequest_SearchList");
        // init progress dialog
        startProgressDialog();

        // searchText is captured by the callback, which uses it to decide whether the "all" lists
        // are refreshed.
        NetFilmClient.getInstance().request_SEARCH_LIST(searchText, new NetFilmClient.OnResponse_SEARCH_LIST() {
            @Override
            public void onResponse_SEARCH_LIST(List<VideoGroupBean> searchListData) {
                // stop progress dialog if the activity is not finishing
                if(!isFinishing()){
                    stopProgressDialog();
                }

                DLog("onResponse_SEARCH_LIST searchList.CNT: " + (searchListData != null ? searchListData.size() : "NULL"));
                // The groups are read by position: index 0 becomes movies, index 1 shows.
                if(searchListData != null && searchListData.size() > 0){
                    // Only the null-text request refreshes the "all" lists, so a search leaves the
                    // full catalog untouched for the later reset.
                    if(searchText == null) {
                        // set ALL movies/shows lists
                        mAllMoviesList.clear();
                        mAllShowsList.clear();
                        mAllMoviesList.addAll(searchListData.get(0).items);
                        mAllShowsList.addAll(searchListData.get(1).items);
                    }
                    // set searchMoviesList and searchShowsList
                    mSearchMovieList.clear();
                    mSearchShowsList.clear();
                    mSearchMovieList.addAll(searchListData.get(0).items);
                    mSearchShowsList.addAll(searchListData.get(1).items);

                    // Shows the fresh lists on whichever tab is checked.
                    showSearchVideos(mSearchMovieList, mSearchShowsList);
                } else {
                    // show alert message
                    final Context context = MNetFilmActivity.this;
                    // A null or empty reply shows alert 8001 and leaves every list and the grid as
                    // they were.
                    new BasicUtils().showAlertMessage(context, 8001, R.string.err_msg_failedToLoadData,  null);

                    // DEBUG
                    DLog("ERROR: Nije uspjelo u\u010ditavanja podataka!");
                }
            }
        });
    }

    //**********************************************************************************************************
    // HANDLE EVENTS
    //**********************************************************************************************************
    private void ____________HANDLE_EVENTS____________(){}

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Picks one of four lists by tab and mode. For example, with MODE_SEARCH true and shows
        // checked, the grid gets mSearchShowsList.
        if(checkedId == R.id.rbMovies){
            if(MODE_SEARCH)
                videoListRVAdapter.setData(mSearchMovieList); // MODE SEARCH
            else
                videoListRVAdapter.setData(mAllMoviesList); // ALL movies MODE - default
        } else {
            if(MODE_SEARCH)
                videoListRVAdapter.setData(mSearchShowsList);     // MODE SEARCH
            else
                videoListRVAdapter.setData(mAllShowsList); // ALL shows MODE - default
        }
    }

    /**
     * Same choice as the logo click: the full list for the checked tab.
     */
    private void resetToAllVideos(){
        if(rgMoviesShows.getCheckedRadioButtonId() == R.id.rbMovies)
            videoListRVAdapter.setData(mAllMoviesList);
        else
            videoListRVAdapter.setData(mAllShowsList);
    }

    /**
     * Used after a response to show the search lists for the checked tab.
     */
    private void showSearchVideos(List<VideoBean> _mSearchMovieList, List<VideoBean> _mSearchShowsList){
        if(rgMoviesShows.getCheckedRadioButtonId() == R.id.rbMovies)
            videoListRVAdapter.setData(_mSearchMovieList);
        else
            videoListRVAdapter.setData(_mSearchShowsList);
    }

    //**********************************************************************************************************
    // OTHER METHODS
    //**********************************************************************************************************
    private void ____________OTHER____________(){}

    /**
     * Creates and shows the dialog on the UI thread, so it can be called from any thread. The flag
     * turns later calls into no-ops until stopProgressDialog clears it.
     */
    public void startProgressDialog(){
        if(!isProgressDialogRunning) {
            // run in UI Thread - init "progress dialog" here
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog = new ProgressDialog(MNetFilmActivity.this, R.style.AppCompatAlertDialogStyle);
                    // get message from resources
                    String msg = MNetFilmActivity.this.getResources().getString(R.string.progressDialogMsg);
                    progressDialog.setMessage(msg);
                    progressDialog.show();

                    isProgressDialogRunning = true;
                }
            });
        }
    }

    public void stopProgressDialog(){
        // The flag is cleared also when the user already cancelled the dialog with Back.
        if(isProgressDialogRunning){
            // isShowing guards against a dialog that is already gone.
            if(progressDialog!= null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            isProgressDialogRunning = false;
        }
    }

    /**
     * Decides between a dialog and full screen by the large_layout resource. In the full-screen
     * case the fragment is added over the activity's content view and put on the back stack, so
     * Back removes it.
     */
    private void switchToVideoDetailDialogFragment(int videoID, String videoTYPE){
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.
        VideoDetailDialogFragment newFragment = VideoDetailDialogFragment.newInstance(videoID, videoTYPE);

        boolean mIsLargeLayout = getResources().getBoolean(R.bool.large_layout);
        if (mIsLargeLayout) {
            // The device is using a large layout, so show the fragment as a dialog
            newFragment.show(frManager, "dialog");
        } else {
            // The device is smaller, so show the fragment fullscreen
            FragmentTransaction transaction = frManager.beginTransaction();
            // For a little polish, specify a transition animation
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // To make it fullscreen, use the 'content' root view as the container
            // for the fragment, which is always the root view for the activity
            transaction.add(android.R.id.content, newFragment)
                    .addToBackStack(null).commit();
        }
    }

    /**
     * Forwards the tapped video's ID and type to the detail view.
     */
    public void onVideoItemClicked(VideoBean videoBean) {
        DLog("onVideoItemClicked -> " + videoBean);

        switchToVideoDetailDialogFragment(videoBean.getId(), videoBean.getType());
    }


    /**
     * The body is empty, so every DLog call is a no-op; its argument is still built first.
     */
    private void DLog(String msg){
    }
}
