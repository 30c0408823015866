/*
 * Drives a radio screen that swaps a station list, a song list and search results inside one
 * fragment holder, with a playback bar of play/pause, previous, next, repeat, shuffle and a seek
 * bar. Taps on controls and list items become explicit Intents sent to PlayerControllerService
 * through startService. The service answers with broadcasts, which a receiver registered in
 * onResume and removed in onPause sends to the receive*_EVENT handlers; these redraw the bar, the
 * time label and the list adapters. Playback state is shared through the static holders
 * SongListContent, StationListContent and ControllerContent, not kept here. The play button's tag,
 * "0" for paused and "1" for playing, holds the expected state between a send and the service's
 * reply.
 */
package ch.lordaro.mtel.selfcare.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import ch.lordaro.mtel.selfcare.Const;
import ch.lordaro.mtel.selfcare.MTelApp;
import ch.lordaro.mtel.selfcare.R;
import ch.lordaro.mtel.selfcare.adapters.SearchRecyclerViewAdapter;
import ch.lordaro.mtel.selfcare.adapters.SongListRecyclerViewAdapter;
import ch.lordaro.mtel.selfcare.data.ControllerContent;
import ch.lordaro.mtel.selfcare.data.SongBean;
import ch.lordaro.mtel.selfcare.data.SongListContent;
import ch.lordaro.mtel.selfcare.data.StationBean;
import ch.lordaro.mtel.selfcare.data.StationListContent;
import ch.lordaro.mtel.selfcare.fragments.radio.SearchFragment;
import ch.lordaro.mtel.selfcare.fragments.radio.SongListFragment;
import ch.lordaro.mtel.selfcare.fragments.radio.StationListFragment;
import ch.lordaro.mtel.selfcare.helpers.FirebaseHelper;
import ch.lordaro.mtel.selfcare.interfaces.OnClickFragmentListener;
import ch.lordaro.mtel.selfcare.interfaces.OnListFragmentInteractionListener;
import ch.lordaro.mtel.selfcare.services.PlayerControllerService;
import ch.lordaro.mtel.selfcare.util.BasicParsing;

import com.crashlytics.android.answers.Answers;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

/**
 * Each listener interface lets a hosted fragment or a widget call back into this activity, so
 * clicks in any list end up in the onListFragmentInteraction overloads and control taps end up in
 * onClick.
 */
public class MRadioActivity extends BaseActivity
        implements
        OnListFragmentInteractionListener,
        SongListFragment.OnListFragmentInteractionListener,
        TextWatcher,
        View.OnClickListener,
        TextView.OnEditorActionListener,
        SearchFragment.OnListFragmentInteractionListener ,
        OnClickFragmentListener {

    /**
     * The fragment last put in the holder by setActiveFragment, restored in onCreate or reselected
     * in onBackPressed. Delayed runnables and broadcast handlers test its type before calling into
     * it, because it can change while they wait.
     */
    private Fragment currentFragment;
    private ImageView mradioLogo, ivDeleteSearchText;
    private ImageView ivControlPlayPause, ivControlPrevious, ivControlNext;
    private ImageView ivControlRepeat, ivControlShuffle;

    private SeekBar sb_progress;
    private TextView tv_SeekBarValue;
    private EditText etSearch;
    private InputMethodManager imm;

    public static boolean FORCE_REFRESH_STATION_LIST = false;
    /**
     * Null while the activity is paused. onResume builds a new receiver and onPause unregisters it
     * and clears this field, so each registration is matched by exactly one unregister.
     */
    private BroadcastReceiver playerServiceEventReceiver = null;
    /**
     * One cached StationListFragment instance, reused each time the station list is shown so its
     * adapter and loaded data survive a trip to the song list and back. After recreation it starts
     * null and the next switch creates a new instance.
     */
    private Fragment stationListFragment;
    private ProgressDialog progressDialog;
    /**
     * Written on the UI thread and read by the delay thread in showProgressDialog. A hide request
     * that arrives within the 300 ms wait clears it, so no dialog is ever created.
     */
    private boolean progressDialogRunning = false;
    /**
     * False only while the user drags the seek bar thumb, so position broadcasts do not move the
     * thumb under the finger.
     */
    private boolean enableUpdateSeekBar = true;


    private void ____________ACTIVITY_METHODS____________() {}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DLog("onCreate");
        // Starts the Answers analytics kit through Fabric before any layout or fragment work.
        Fabric.with(this, new Answers());

        setContentView(R.layout.activity_mradio);
        // On recreation the fragment manager restores the fragments itself. Adding the station
        // list again would stack a second copy, so the restored one shown becomes current.
        if (savedInstanceState == null) {
            // A fresh start always opens on the station list.
            setActiveFragment(StationListFragment.class, false);
        } else {
            currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        }
        // On a fresh start setActiveFragment has already run before imm and etSearch are assigned,
        // which is why it checks both for null.
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Widgets are looked up after the first fragment transaction is queued; the commit is
        // asynchronous, so the fragment's views are not there yet either.
        initWidgets();
    }
    @Override
    protected void onResume() {
        super.onResume();
        DLog("onResume");
        ((MTelApp) getApplication()).setCurrentActivityID(3);
        // Broadcasts sent while the activity was paused were missed, so the receiver is rebuilt
        // and the controls are redrawn from ControllerContent.
        initPlayerServiceEventReceiver();
        updateControllerStateGUI();
        // The bar is shown only once a streaming song has been chosen; with none set, hiding it
        // leaves the list the full height.
        if (SongListContent.getStreamingSong() != null) {
            setPlayingControlBarTo(View.VISIBLE);
        }else{
            setPlayingControlBarTo(View.GONE);
        }
    }
    @Override
    protected void onDestroy() {
        DLog("onDestroy");
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Stops service broadcasts from reaching the paused activity; the receiver is recreated in
        // onResume.
        unregisterPlayerServiceEventReceiver();

        // hide software keyboard if is shown.
        if(imm.isAcceptingText() && getCurrentFocus() != null){
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onBackPressed() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment manager's list is cast to ArrayList and walked from the start.
        ArrayList<Fragment> fragmentList = (ArrayList<Fragment>) fragmentManager.getFragments();

        // Counts only the leading non-null entries and stops at the first null, so [A, B, null, C]
        // gives 2 and C is never taken into account.
        int actualFragmentListSize = 0;
        // count valid (non-null) fragments
        while (fragmentList != null && actualFragmentListSize < fragmentList.size() && fragmentList.get(actualFragmentListSize) != null)
            actualFragmentListSize++;

        DrawerLayout drawer = null;
        final int IDLayoutDrawer = 0;
        boolean drawerFlag = (IDLayoutDrawer != 0);


        if (drawerFlag && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (fragmentList != null && actualFragmentListSize > 1) {
            if (actualFragmentListSize >= 2) {
                currentFragment = fragmentList.get(actualFragmentListSize - 2);
            }
            fragmentManager.beginTransaction().remove(fragmentList.get(actualFragmentListSize - 1)).commit();

        } else {

            // With one fragment left, any screen other than the station list clears the search
            // box, restores its hint and goes back to the station list. Only the station list
            // itself leaves the activity.
            if (currentFragment != null && currentFragment.getClass() != StationListFragment.class) {

                etSearch.setText("");
                etSearch.setHint(getResources().getString(R.string.searchHint));
                setActiveFragment(StationListFragment.class, false);

            } else {
                // *** ON BACK from StationListFragment -> return to MainActivity
                gotoMainActivity();
            }

        }
    }
    /**
     * StationListFragment is served from the cache; every other class is created through
     * reflection, so it needs a public no-argument constructor or the catch below runs.
     * currentFragment is updated before the replace is committed, and commit is asynchronous, so
     * the new fragment is not yet attached when this returns. That is why callers wait 500 ms
     * before using it. The fromNotificationBar argument is not read.
     */
    private void setActiveFragment(Class fragmentClass, boolean fromNotificationBar) {
        String frTag = fragmentClass.getSimpleName();
        DLog("setActiveFragment: " + frTag);
        Fragment fragment = null;
        try {
            if (fragmentClass.equals(StationListFragment.class)) {
                if (stationListFragment == null) {
                    stationListFragment = (Fragment) fragmentClass.newInstance();
                }
                fragment = stationListFragment;
            }else{
                fragment = (Fragment) fragmentClass.newInstance();
            }

            currentFragment = fragment; // store fragment

            // isAcceptingText can be true while no view has focus; getCurrentFocus() is then null.
            if(imm!=null && imm.isAcceptingText() && getCurrentFocus() != null){
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }

            if(etSearch!=null){
                // Removing focusability takes the cursor out of the search box. The touch listener
                // in initWidgets turns it back on when the user taps the box.
                etSearch.setFocusable(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // A replace, not an add, so normally just one fragment sits in the holder and
        // onBackPressed falls through to its last branch.
        fragmentManager.beginTransaction().replace(R.id.fragment_holder, fragment).commit();
    }




    private void ____________INITIAL_SETTINGS____________() {}
    private void initWidgets() {

        mradioLogo = findViewById(R.id.ivMradioLogo);
        mradioLogo.setOnClickListener(this);

        sb_progress = findViewById(R.id.sb_progress_m);
        sb_progress.setProgress(0);
        // The listener keeps the time label attached to the thumb and turns drags into seek
        // Intents.
        sb_progress.setOnSeekBarChangeListener(new mySeekBarListener());
        tv_SeekBarValue = findViewById(R.id.tv_SeekBarValue);

        ivControlPlayPause = this.findViewById(R.id.ivControlPauseAndPlay);
        // "0" means paused with the play icon shown. onClick and onListFragmentInteraction compare
        // against these same literals.
        ivControlPlayPause.setTag("0");

        ivControlPrevious = this.findViewById(R.id.ivControlPrevious);
        ivControlNext = this.findViewById(R.id.ivControlNext);
        ivControlRepeat = this.findViewById(R.id.ivContolRepeat);
        ivControlShuffle = this.findViewById(R.id.ivControlShuffle);
        // All four start unselected; onResume then sets them from ControllerContent through
        // updateControllerStateGUI.
        ivControlRepeat.setSelected(false);
        ivControlShuffle.setSelected(false);
        ivControlPrevious.setSelected(false);
        ivControlNext.setSelected(false);

        ivControlPlayPause.setOnClickListener(this);
        ivControlPrevious.setOnClickListener(this);
        ivControlNext.setOnClickListener(this);
        ivControlRepeat.setOnClickListener(this);
        ivControlShuffle.setOnClickListener(this);


        etSearch = findViewById(R.id.etSearchView);
        ivDeleteSearchText = findViewById(R.id.ivDeleteSearchText);

        // Events:
        etSearch.addTextChangedListener(this);
        ivDeleteSearchText.setOnClickListener(this);
        etSearch.setOnClickListener(this);
        etSearch.setOnEditorActionListener(this);
        etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
            }
        });
        // reset the hint searchT.
        etSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                etSearch.setFocusable(true);
                etSearch.setHint("");
                etSearch.setCursorVisible(true);
                etSearch.setFocusableInTouchMode(true);
                etSearch.requestFocus();
                imm.showSoftInput(etSearch, InputMethodManager.SHOW_FORCED);
                return true;
            }
        });

    }


    private void ___________PLAYER_SERVICE_CONTROLLER___________() {}

    /**
     * Each of the eight actions maps to one handler; an intent with a null action or any other
     * action is ignored. A receiver registered without a Handler runs on the main thread, so the
     * handlers can touch views directly.
     */
    private void initPlayerServiceEventReceiver() {
        playerServiceEventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    String INTENT_ACTION_STR = intent.getAction();
                    if (INTENT_ACTION_STR != null) {
                        if (INTENT_ACTION_STR.equals(Const.PS_PREVIOUS_ACTION)) {
                            receivePREVIOUS_EVENT();
                        } else if (INTENT_ACTION_STR.equals(Const.PS_NEXT_ACTION)) {
                            receiveNEXT_EVENT();
                        } else if (INTENT_ACTION_STR.equals(Const.PS_PREVIOUS_NEXT_LOGIC)) {
                            receivePREVIOUS_NEXT_LOGIC_EVENT();
                        } else if (INTENT_ACTION_STR.equals(Const.PS_PREPARE_STREAM)) {
                            receivePREPARE_STREAM_EVENT();
                        } else if (INTENT_ACTION_STR.equals(Const.PS_STREAM_READY)) {
                            receiveSTREAM_READY_EVENT(intent);
                        } else if (INTENT_ACTION_STR.equals(Const.PS_ERROR_ACTION)) {
                            receiveERROR_ACTION_EVENT();
                        } else if (INTENT_ACTION_STR.equals(Const.PS_GETPOSANDDURATION_ACTION)) {
                            receivePOSITIONANDDURATION_EVENT(intent);
                        } else if (INTENT_ACTION_STR.equals(Const.PS_TOGGLE_PLAY_ACTION)) {
                            receiveTOGGLE_PLAY_EVENT();
                        }

                    }
                }
            }
        };
        // Registration happens right away, so the receiver is live from onResume on.
        registerPlayerServiceEventReceiver();
    }

    private void registerPlayerServiceEventReceiver() {
        if (playerServiceEventReceiver != null) {
            // The filter lists exactly the actions the dispatch above handles.
            IntentFilter actionFilter = new IntentFilter();
            actionFilter.addAction(Const.PS_PREVIOUS_ACTION);
            actionFilter.addAction(Const.PS_NEXT_ACTION);
            actionFilter.addAction(Const.PS_PREVIOUS_NEXT_LOGIC);
            actionFilter.addAction(Const.PS_PREPARE_STREAM);
            actionFilter.addAction(Const.PS_STREAM_READY);
            actionFilter.addAction(Const.PS_ERROR_ACTION);
            actionFilter.addAction(Const.PS_GETPOSANDDURATION_ACTION);
            actionFilter.addAction(Const.PS_TOGGLE_PLAY_ACTION);
            registerReceiver(playerServiceEventReceiver, actionFilter);
        }
    }

    private void unregisterPlayerServiceEventReceiver() {
        if (playerServiceEventReceiver != null) {
            unregisterReceiver(playerServiceEventReceiver);
        }
        playerServiceEventReceiver = null;
    }



    private void ____________SET_GUI_METHODS____________() {}

    /**
     * Only View.VISIBLE shows the now-playing bar; any other value hides it with GONE.
     */
    private void setPlayingControlBarTo(int visibility) {

        if (visibility == View.VISIBLE) {
            View statusbar = findViewById(R.id.now_playing_statusbar);
            statusbar.setVisibility(View.VISIBLE);
            int fragPadding = (int) this.getResources().getDimension(R.dimen.marginBottomForListFragment);

        } else {
            View statusbar = findViewById(R.id.now_playing_statusbar);
            statusbar.setVisibility(View.GONE);
        }
    }


    /**
     * Shows the bar even when songBean is null; only a non-null song updates the play icon, its
     * tag and the lists. The lists learn the state through static isPlayingAudio flags on the
     * adapter classes, which every adapter instance shares.
     */
    private void tooglePlayForSongBeanGUI(SongBean songBean) {
        DLog("tooglePlayForSongBeanGUI");

        setPlayingControlBarTo(View.VISIBLE);
        if (songBean != null) {


            if (songBean.isPlaying()) {

                ivControlPlayPause.setImageResource(R.drawable.btn_pause);
                ivControlPlayPause.setTag("1");
            } else {
                ivControlPlayPause.setImageResource(R.drawable.btn_play);
                ivControlPlayPause.setTag("0");
            }

            // update adapter of the current list
            if (currentFragment.getClass() == SearchFragment.class) {
                View rView = currentFragment.getActivity().findViewById(R.id.station_search_rv_playingitem);
                if (rView instanceof RecyclerView) {
                    RecyclerView recyclerView = (RecyclerView) rView;
                    SearchRecyclerViewAdapter adapter = (SearchRecyclerViewAdapter) recyclerView.getAdapter();
                    SearchRecyclerViewAdapter.isPlayingAudio = songBean.isPlaying();
                    adapter.notifyDataSetChanged();
                }
            }

            // update by all
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment instanceof SongListFragment) {
                    if (((SongListFragment)fragment).adapterSongs != null) {
                        SongListRecyclerViewAdapter.isPlayingAudio = songBean.isPlaying();
                        ((SongListFragment)fragment).adapterSongs.notifyDataSetChanged();
                    }
                } else if (fragment instanceof StationListFragment) {
                    StationListFragment stationFragment = (StationListFragment) fragment;
                    if (stationFragment != null) {
                        (stationFragment).adapter.notifyDataSetChanged();
                    }
                }
            }

        }
    }

    /**
     * Places the time label over the thumb. Example: bar width 1000, thumb offset 20, progress 30
     * of 120 gives percent 0.25 and track width 960; with a 200 px label, 960 × 0.25 + 20 − 100 =
     * 160. At progress 0 the same numbers give −80, clamped to 0, and the upper clamp keeps the
     * label's right edge within the screen width.
     */
    private void attachTextView2SeekBar() {
        int progress = sb_progress.getProgress();
        int max = sb_progress.getMax();
        int offset = sb_progress.getThumbOffset();
        float percent = (float) progress / (float) max;
        int width = sb_progress.getWidth() - 2 * offset;
        int displayWidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;

        int answer = (int) ((float) width * percent + offset - tv_SeekBarValue.getWidth() / 2);
        if (answer < 0)
            answer = 0;

        answer = Math.min(answer, displayWidth - tv_SeekBarValue.getWidth());
        tv_SeekBarValue.setX(answer);

    }
    private void updateControllerStateGUI() {
        DLog("updateControllerStateGUI");
        updateNextPreviousStateGUI();
        // Turns seek bar updates back on, so a drag that never reached onStopTrackingTouch cannot
        // leave them off.
        enableUpdateSeekBar = true;
        // Repeat and shuffle are drawn from ControllerContent, not from the buttons' own state,
        // since the buttons are recreated with the activity.
        ivControlRepeat.setSelected(ControllerContent.STATE_REPEAT);
        ivControlShuffle.setSelected(ControllerContent.STATE_SHUFFLE);
    }

    private void updateNextPreviousStateGUI() {
        DLog("updateNextPreviousStateGUI");
        // A value of 1 selects and enables the button; any other value disables it, so it takes no
        // clicks.
        if (ControllerContent.BTN_PREV_SEL == 1) {
            ivControlPrevious.setSelected(true);
            ivControlPrevious.setEnabled(true);
        } else {
            ivControlPrevious.setSelected(false);
            ivControlPrevious.setEnabled(false);
        }

        if (ControllerContent.BTN_NEXT_SEL == 1) {
            ivControlNext.setSelected(true);
            ivControlNext.setEnabled(true);
        } else {
            ivControlNext.setSelected(false);
            ivControlNext.setEnabled(false);
        }
    }
    /**
     * A show request waits 300 ms on a background thread and creates the dialog only if no hide
     * came in meanwhile, so short operations never flash a dialog. The dialog is built on the UI
     * thread and is not shown once the activity is finishing. A hide dismisses only a dialog that
     * is actually showing.
     */
    public void showProgressDialog(boolean show) {

        if (show) {
            progressDialogRunning = true;

            Thread th = new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (progressDialogRunning) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog = new ProgressDialog(MRadioActivity.this);
                                String progMsg = getResources().getString(R.string.progressDialogMsg);
                                progressDialog.setMessage(progMsg);
                                if (!isFinishing()) {
                                    progressDialog.show();
                                }
                            }
                        });
                    }
                }
            };
            th.start();

        } else {
            progressDialogRunning = false;
            if (!isFinishing()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }

    }
    /**
     * Shown when play is requested off WiFi; OK cancels the dialog, and since it is cancelable,
     * back also closes it.
     */
    private void showMessageWiFiNotAvailable() {
        //Create an alert dialog box
        android.support.v7.app.AlertDialog.Builder dlgAlert;
        dlgAlert = new android.support.v7.app.AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        dlgAlert.setTitle(getString(R.string.dialog_title_info));
        dlgAlert.setMessage("WiFi NOT connected! Streaming is available throw WiFi Only!");

        // set positive listener
        dlgAlert.setPositiveButton(getString(R.string.btn_OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        dlgAlert.setCancelable(true);

        //show alert dialog box
        dlgAlert.create().show();
    }


    private void ____________EVENT_LISTENESR____________(){}
    @Override
    public void onClick(View view) {

        // Dispatches on the id of the tapped view; ids without a case are ignored.
        switch (view.getId()) {

            case R.id.ivMradioLogo:
                // reset search on logo click
                etSearch.setText("");
                etSearch.setHint(getResources().getString(R.string.searchHint));

                if(imm.isAcceptingText() && getCurrentFocus() != null){
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
                etSearch.setFocusable(false);

                // on logo clicked
                if(currentFragment instanceof SongListFragment || currentFragment instanceof SearchFragment ){
                    setActiveFragment(StationListFragment.class, false);
                }

                // refresh featured list on logo clicked
                if(StationListContent.STATION_LOAD_TYPE != 1) {
                    // The 500 ms delay lets a pending switch back to StationListFragment commit
                    // before currentFragment is used; a screen left meanwhile is not reloaded.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (currentFragment instanceof StationListFragment)
                                ((StationListFragment)currentFragment).getFeaturedStations();
                        }
                    }, 500);
                }

                break;

            case R.id.ivContolRepeat:
                // The button's selection is toggled locally and the new state is sent to the
                // service.
                repeatClick();
                break;

            case R.id.ivControlPrevious:
                // Only sends the request; the song list scrolls later, when the service's PREVIOUS
                // broadcast arrives.
                intentACTION_PREVIOUS();

                break;

            case R.id.ivControlPauseAndPlay:

                // With no streaming song the tap does nothing. Otherwise the icon and tag flip at
                // once, before the toggle is sent; the service's toggle broadcast later redraws
                // them from the song through tooglePlayForSongBeanGUI, and without WiFi
                // intentACTION_PS_TOGGLE_PLAY redraws them straight away.
                if (SongListContent.getStreamingSong() != null) {
                    if (ivControlPlayPause.getTag() == "0") {
                        ivControlPlayPause.setImageResource(R.drawable.btn_pause);
                        ivControlPlayPause.setTag("1");
                    } else {
                        ivControlPlayPause.setImageResource(R.drawable.btn_play);
                        ivControlPlayPause.setTag("0");
                    }
                    intentACTION_PS_TOGGLE_PLAY();
                }
                break;

            case R.id.ivControlNext:

                intentACTION_NEXT();

                break;

            case R.id.ivControlShuffle:
                shuffleClick();
                break;

            case R.id.etSearchView:
                DLog("editTextSearchView clicked");


                break;

            case R.id.ivDeleteSearchText:
                DLog("editTextSearchView Delete clicked");

                // Clearing both focusable flags means the next tap goes through the touch
                // listener, which turns them back on and opens the keyboard.
                etSearch.setText("");
                etSearch.setHint(getResources().getString(R.string.searchHint));
                if(imm.isAcceptingText() && getCurrentFocus() != null){
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
                etSearch.setFocusableInTouchMode(false);
                etSearch.setFocusable(false);

                break;

        }
    }

    /**
     * Called when a song row is tapped. Songs without a parent station are ignored. Both the
     * streaming station and the streaming song are set before the toggle is sent, so the static
     * holders already name the tapped song.
     */
    @Override
    public void onListFragmentInteraction(SongBean songBean) {
        DLog("onListFragmentInteraction: songClick");

        if (songBean != null) {
            StationBean parentOfSong = songBean.getItemParent();
            if (parentOfSong != null) {

                StationListContent.setStreamingStation(parentOfSong);
                SongListContent.setStreamingSong(songBean);
                intentACTION_PS_TOGGLE_PLAY();

            }
        }
    }
    /**
     * Hides the tapped text view and asks the current station list to load both featured and
     * non-featured stations. The cast assumes the station list is on screen.
     */
    @Override
    public void onListFragmentInteraction(TextView view) {
        view.setVisibility(View.GONE);
        ((StationListFragment) currentFragment).getFeaturedAndNoFeaturedStations();
    }
    /**
     * The selected station is recorded for every station tap, play or not. receivePREVIOUS_EVENT
     * and receiveNEXT_EVENT compare the streaming song's station with it before scrolling.
     */
    @Override
    public void onListFragmentInteraction(final StationBean stationBean, View view) {
        DLog("onListFragmentInteraction: stationClick (play or item)");
        StationListContent.setSelectedStation(stationBean);

        if (view.getId() == R.id.btnStationItemPlay) { // play station

            // The tag is only ever set to the literals "0" or "1", so this identity check matches
            // them. A non-"0" tag means something is playing; pressing play on the streaming
            // station then pauses it instead of reloading its songs.
            if (ivControlPlayPause.getTag() != "0" && StationListContent.getStreamingStation().getId() == stationBean.getId()) {
                ivControlPlayPause.setTag("0");
                ivControlPlayPause.setImageResource(R.drawable.btn_play);
                intentACTION_PS_TOGGLE_PLAY();
            } else {
                setActiveFragment(SongListFragment.class, false);
                // The 500 ms delay lets the replace transaction committed by setActiveFragment run
                // before currentFragment is used as a SongListFragment. The streaming station is
                // set only here, so a pause on a different station does not switch what is
                // streaming. If the song list was left meanwhile, nothing is loaded or played.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!(currentFragment instanceof SongListFragment)) return;
                        StationListContent.setStreamingStation(stationBean);
                        ((SongListFragment)currentFragment).setFlagPlayFirst(true);
                        ((SongListFragment)currentFragment).startRequest_GET_STATION_SONGS();
                        ivControlPlayPause.setImageResource(R.drawable.btn_pause);
                        ivControlPlayPause.setTag("1");
                    }
                }, 500);

            }
        } else if (view.getId() == R.id.imageView) {
            setActiveFragment(SongListFragment.class, false);
            // As for the play button, the delay gives the new SongListFragment time to attach
            // before its request starts, and a song list left meanwhile loads nothing.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (currentFragment instanceof SongListFragment)
                        ((SongListFragment)currentFragment).startRequest_GET_STATION_SONGS();
                }
            }, 500);
        }
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
    @Override
    public void afterTextChanged(Editable editable) {
    }
    /**
     * Only the Done action on the search box with non-empty text is handled: the keyboard is
     * hidden, the search is logged with its text, and SearchFragment is opened. Returning true
     * skips the IME's default handling. Empty text just restores the hint and returns false.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (v.getId() == R.id.etSearchView && actionId == EditorInfo.IME_ACTION_DONE) {
            if (v.getText().length() > 0) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                if(imm.isAcceptingText()){
                    DLog("Software Keyboard  is closed");
                }else{
                    DLog("Software Keyboard is still showing");
                }
                String searchText = etSearch.getText().toString();
                FirebaseHelper.FLogEventWithParam("SEARCH_MRADIO", "SEARCH_TEXT", searchText);
                // The search text is not passed to SearchFragment here; it stays in etSearch.
                setActiveFragment(SearchFragment.class, false);
                handled = true;

            } else {
                v.setHint(getResources().getString(R.string.searchHint));
            }
        }
        return handled;
    }


    private void ___________EVENTS_HANDLER___________() {}


    /**
     * startService is asynchronous, so the request is only queued. The returned flag is whatever
     * ControllerContent held before the service handled this request.
     */
    public boolean isPlaying() {

        intentACTION_UPDATE_ISPLAYING(); // update information from service
        return ControllerContent.ISPLAYING;
    }
    /**
     * ControllerContent.STATE_REPEAT is not written here; updateControllerStateGUI reads it again
     * on the next resume.
     */
    private void repeatClick() {
        DLog("repeatClick");
        boolean STATE_REPEAT;
        if (ivControlRepeat.isSelected()) {
            ivControlRepeat.setSelected(false);
            STATE_REPEAT = false;
        } else {
            ivControlRepeat.setSelected(true);
            STATE_REPEAT = true;
        }

        intentACTION_REPEAT(STATE_REPEAT);
    }
    /**
     * Same scheme as repeatClick: a local toggle plus an Intent, while
     * ControllerContent.STATE_SHUFFLE is read back only on resume.
     */
    private void shuffleClick() {
        DLog("shuffleClick");
        boolean STATE_SHUFFLE;
        if (ivControlShuffle.isSelected()) {
            ivControlShuffle.setSelected(false);
            STATE_SHUFFLE = false;
        } else {
            ivControlShuffle.setSelected(true);
            STATE_SHUFFLE = true;
        }

        intentACTION_SHUFFLE(STATE_SHUFFLE);
    }

    /**
     * Position broadcasts are ignored while no streaming song is set. The seek bar works in whole
     * seconds: 95,500 ms becomes progress 95. The label shows the player's duration, while the
     * bar's maximum comes from the song's own duration.
     */
    private void updatePosition(long currPos_ms, long playerDuration) {

        if (SongListContent.getStreamingSong() != null) {
            int currPos_s = (int) (currPos_ms / 1000);

            String currentTime = BasicParsing.parseMilliseconds(currPos_ms);
            String duration = BasicParsing.parseMilliseconds(playerDuration);
            String time_duration = currentTime + " | " + duration;
            tv_SeekBarValue.setText(time_duration);

            // The maximum comes from the song's own duration, in seconds. It is changed only when
            // non-zero and different.
            int duration_s = (SongListContent.getStreamingSong().getDuration() / 1000);
            if (duration_s != 0 && sb_progress.getMax() != duration_s) {
                sb_progress.setMax(duration_s);
            }
            // While a drag is in progress the label text still changes, but the thumb and the
            // label's position stay put.
            if (enableUpdateSeekBar) {
                sb_progress.setProgress(currPos_s);
                attachTextView2SeekBar();
            }
        }
    }


    private void ___________HANDLE_EVENTS_FROM_PLAYER_SERVICE___________() {}

    /**
     * Expects a streaming song to be set, since its album name and song name are read for the
     * analytics event. The album name is logged under STATION_NAME.
     */
    private void receivePREPARE_STREAM_EVENT() {
        DLog("receivePREPARE_STREAM_EVENT");
        String stationName = SongListContent.getStreamingSong().getAlbum_name();
        String songName = SongListContent.getStreamingSong().getName();
        FirebaseHelper.FLogEventWithParams("PLAYING_SONG", "SONG_NAME", songName, "STATION_NAME", stationName);


        // reset player progress
        sb_progress.setProgress(0);
        // Resets the label to zero elapsed time, with the duration taken from the song's
        // preformatted string, until the player reports real values.
        String duration = SongListContent.getStreamingSong().getDuration_parsed();
        tv_SeekBarValue.setText("0m 0s | " + duration);

    }
    /**
     * Missing extras read as 0. The maximum comes from the player's duration in whole seconds:
     * 215,900 ms gives 215. The label's duration is rebuilt from those seconds, so it shows
     * 215,000 ms and drops the fraction. A later position update resets the maximum to the song's
     * own duration whenever that is non-zero and different.
     */
    private void receiveSTREAM_READY_EVENT(Intent intent) {
        DLog("receiveSTREAM_READY_EVENT");
        long PS_DURATION_INFO = intent.getLongExtra(Const.PS_DURATION_INFO, 0);
        long PS_CURRENTPOS_INFO = intent.getLongExtra(Const.PS_CURRENTPOS_INFO, 0);

        long dur_lon = PS_DURATION_INFO / 1000;
        int dur_int = (int) dur_lon;
        sb_progress.setMax(dur_int);

        long currPos_ms = PS_CURRENTPOS_INFO;
        String currentTime = BasicParsing.parseMilliseconds(currPos_ms);
        String dur_str = BasicParsing.parseMilliseconds(dur_int * 1000);
        String time_duration = currentTime + " | " + dur_str;
        tv_SeekBarValue.setText(time_duration);

    }
    /**
     * Acts only while a song list is current. The streaming song is looked up in the streaming
     * song list, and the list scrolls to it only if the song belongs to the station last selected,
     * so another station's list is not moved.
     */
    private void receivePREVIOUS_EVENT() {
        DLog("receivePREVIOUS_EVENT");

        if (currentFragment instanceof SongListFragment) {

            SongBean previousSong = SongListContent.getStreamingSong();

            int songPos = SongListContent.getPositionOfSongInStreamingSongList(previousSong);
            if (previousSong.getItemParent().getId() == StationListContent.getSelectedStation().getId()) {
                ((SongListFragment) currentFragment).jumpToRVPosition(songPos);
            }
        }



    }
    /**
     * Mirrors receivePREVIOUS_EVENT: scrolls to the streaming song only when it belongs to the
     * selected station's list on screen.
     */
    private void receiveNEXT_EVENT() {
        DLog("receiveNEXT_EVENT");


        if(currentFragment instanceof SongListFragment) {

            SongBean nextSong = SongListContent.getStreamingSong();

            int songPos = SongListContent.getPositionOfSongInStreamingSongList(nextSong);
            if (nextSong.getItemParent().getId() == StationListContent.getSelectedStation().getId()) {
                ((SongListFragment) currentFragment).jumpToRVPosition(songPos);
            }
        }


    }
    /**
     * Redraws only the previous and next buttons from ControllerContent.
     */
    private void receivePREVIOUS_NEXT_LOGIC_EVENT() {
        updateNextPreviousStateGUI();
    }
    /**
     * Only logs; the controls and lists are left as they are.
     */
    private void receiveERROR_ACTION_EVENT() {
        DLog("receiveERROR_ACTION_EVENT");
    }
    /**
     * Missing extras read as 0 and are passed on as milliseconds.
     */
    private void receivePOSITIONANDDURATION_EVENT(Intent intent) {
        long PS_CURRENTPOS_INFO = intent.getLongExtra(Const.PS_CURRENTPOS_INFO, 0);
        long PS_DURATION_INFO = intent.getLongExtra(Const.PS_DURATION_INFO, 0);
        updatePosition(PS_CURRENTPOS_INFO, PS_DURATION_INFO);
    }
    /**
     * Redraws the previous and next buttons, then the play icon and list adapters from the
     * streaming song's isPlaying.
     */
    private void receiveTOGGLE_PLAY_EVENT() {
        DLog("receiveTOGGLE_PLAY_EVENT");

        updateNextPreviousStateGUI();
        tooglePlayForSongBeanGUI(SongListContent.getStreamingSong());

    }


    private void ___________INTENT_ACTIONS_TO_PLAYER_SERVICE___________() {}
    /**
     * Each intentACTION method builds an explicit Intent for PlayerControllerService with one
     * action and at most one extra, and sends it through startService. Results come back only
     * through the broadcasts handled above.
     */
    private void intentACTION_REPEAT(boolean STATE_REPEAT) {
        DLog("intentACTION_REPEAT");
        Intent serviceIntent = new Intent(this, PlayerControllerService.class);
        serviceIntent.setAction(Const.PS_REPEAT_ACTION);
        serviceIntent.putExtra(Const.PS_KEY_STATE_REPEAT, STATE_REPEAT);
        startService(serviceIntent);
    }

    private void intentACTION_SHUFFLE(boolean STATE_SHUFFLE) {
        DLog("intentACTION_SHUFFLE");
        Intent serviceIntent = new Intent(this, PlayerControllerService.class);
        serviceIntent.setAction(Const.PS_SHUFFLE_ACTION);
        serviceIntent.putExtra(Const.PS_KEY_STATE_SHUFFLE, STATE_SHUFFLE);
        startService(serviceIntent);
    }

    private void intentACTION_PREVIOUS() {
        DLog("intentACTION_PREVIOUS");
        Intent serviceIntent = new Intent(this, PlayerControllerService.class);
        serviceIntent.setAction(Const.PS_PREVIOUS_ACTION);
        startService(serviceIntent);
    }

    private void intentACTION_NEXT() {
        DLog("intentACTION_NEXT");
        Intent serviceIntent = new Intent(this, PlayerControllerService.class);
        serviceIntent.setAction(Const.PS_NEXT_ACTION);
        startService(serviceIntent);
    }
    private void intentPREVIOUS_NEXT_LOGIC() {

        // used for update next/pref logic in service
        DLog("intentPREVIOUS_NEXT_LOGIC");
        Intent serviceIntent = new Intent(this, PlayerControllerService.class);
        serviceIntent.setAction(Const.PS_PREVIOUS_NEXT_LOGIC);
        startService(serviceIntent);
    }
    private void intentACTION_UPDATE_ISPLAYING() {
        DLog("intentACTION_UPDATE_ISPLAYING");
        Intent serviceIntent = new Intent(this, PlayerControllerService.class);
        serviceIntent.setAction(Const.PS_UPDATE_ISPLAYING_ACTION);
        startService(serviceIntent);
    }

    /**
     * The value is in milliseconds; the seek bar listener multiplies its seconds by 1000, so
     * progress 95 becomes 95000.
     */
    private void intentACTION_SEEKTO(int seekToValue) {
        DLog("intentACTION_SEEKTO");
        Intent serviceIntent = new Intent(this, PlayerControllerService.class);
        serviceIntent.setAction(Const.PS_SEEKTO_ACTION);
        serviceIntent.putExtra(Const.PS_KEY_SEEKTO_VALUE, seekToValue);
        startService(serviceIntent);
    }

    /**
     * Every play or pause request passes through this check, from the play button, from song taps
     * and from station play taps.
     */
    private void intentACTION_PS_TOGGLE_PLAY() {
        DLog("intentACTION_PS_TOGGLE_PLAY");
        // Play/pause is sent only on WiFi; otherwise a message is shown, the service is not
        // contacted and the play icon is redrawn from the song's real state.
        if (isWiFiConnected()) {
            Intent serviceIntent = new Intent(this, PlayerControllerService.class);
            serviceIntent.setAction(Const.PS_TOGGLE_PLAY_ACTION);
            startService(serviceIntent);
        } else {
            showMessageWiFiNotAvailable();
            tooglePlayForSongBeanGUI(SongListContent.getStreamingSong());
        }
    }


    private void ____________OTHER____________() {}
    /**
     * Returns true only when the active network is of type WiFi. Mobile data, any other type and
     * no active network all return false.
     */
    private boolean isWiFiConnected(){

        boolean connected = true;

        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) { // connected to the internet
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                // connected to wifi
                DLog("connected to wifi: "+ activeNetwork.getTypeName());
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                // connected to the mobile provider's data plan
                DLog("connected to the mobile provider's data plan: "+ activeNetwork.getTypeName());
                connected = false;
            } else {
                connected = false;
            }
        } else {
            // not connected to the internet
            DLog("Not connected to the internet!");
            connected = false;
        }
        return connected;
    }

    /**
     * onProgressChanged also fires for programmatic setProgress calls, so the label follows the
     * thumb during playback as well as during drags.
     */
    private class mySeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            attachTextView2SeekBar();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            DLog("onStartTrackingTouch");
            enableUpdateSeekBar = false;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            DLog("onStopTrackingTouch - seekBar.getProgress(): " + seekBar.getProgress());

            // The thumb position is in seconds and is sent in milliseconds; updates resume only
            // after the seek has been sent.
            int seekPos = seekBar.getProgress();

            intentACTION_SEEKTO(seekPos * 1000);
            DLog("player.seek -> " + seekPos);
            enableUpdateSeekBar = true;
        }
    }
    /**
     * Finishing this activity means that going back from MainActivity does not return to this
     * screen.
     */
    private void gotoMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
    private void DLog(String msg){
    }
}
