/*
 * Serves as the app's home screen: six tiles open feature screens, and a swipeable slider shows a
 * caption pair plus a link for each page. The slider auto-advances through a Handler loop that
 * onResume starts and onPause stops. The loop shares the current page index with the page-change
 * listener, so manual swipes and automatic advances stay in step. On creation the screen registers
 * with the chat server, asks for the server timestamp and starts the message sender. On each
 * resume with a known phone number it registers for push and starts the voice service. A broadcast
 * can tear the screen down and recreate it.
 */
package ch.lordaro.mtel.selfcare.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.lordaro.mtel.selfcare.ChatClient;
import ch.lordaro.mtel.selfcare.Const;
import ch.lordaro.mtel.selfcare.MTelApp;
import ch.lordaro.mtel.selfcare.MTelClient;
import ch.lordaro.mtel.selfcare.R;
import ch.lordaro.mtel.selfcare.adapters.MainScreenSliderAdapter;
import ch.lordaro.mtel.selfcare.helpers.FabricUtil;
import ch.lordaro.mtel.selfcare.helpers.FirebaseHelper;
import ch.lordaro.mtel.selfcare.services.MessageSenderService;
import ch.lordaro.mtel.selfcare.services.PlayerControllerService;
import ch.lordaro.mtel.selfcare.util.DateTimeParsing;
import ch.lordaro.mtel.selfcare.util.FirebaseTokenRegister;
import ch.lordaro.mtel.voice.service.VoiceService;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;

/**
 * Listens for clicks on all six tiles and on the slider's link view, and dispatches them by view
 * id in onClick.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout llMyServices;
    private LinearLayout llMRadio;
    private LinearLayout llMNetFilm;
    private LinearLayout llMArena;
    private LinearLayout llCallsChat;
    private LinearLayout llStoreLocator;

    private ViewPager mViewPager;
    private MainScreenSliderAdapter sliderAdapter;
    private TextView tvText01_main;
    private TextView tvText02_main;
    private TextView tvText03_main;

    /**
     * Created in onCreate and used only to post and remove autoSlidePagerRunnable on the main
     * thread.
     */
    private Handler handler;
    /**
     * Pause in milliseconds between automatic slider advances, so 4000 gives one page every four
     * seconds. It is used both for the first post in onResume and for every re-post inside the
     * runnable.
     */
    private int delay = 4000;
    /**
     * Index of the slider page currently shown. The page listener sets it on swipes, so the next
     * automatic advance continues from the page the user left rather than from an older value.
     */
    private int page = 0;

    // _________________________________________________________________________________________________
    private void _____________ACTIVITY_METHODS_____________(){}

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        DLog("onCreate");

        FirebaseHelper fb = new FirebaseHelper(this);

        //toolbar
        ActionBar actionBar;
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle("moj m:tel");

        // Must run before the pager gets its listener, because changeSliderText writes into the
        // text views that init looks up.
        init();

        IntentFilter dyfilter = new IntentFilter();
        dyfilter.addAction("ACTION_RESTART_MAIN_SCREEN");
        // Paired with unregisterReceiver in onDestroy. Unregistering a receiver that was never
        // registered throws IllegalArgumentException, so both calls must stay together.
        registerReceiver(mBroadcastReceiver, dyfilter);

        // onResume always follows onCreate, so the handler exists before the first postDelayed
        // uses it.
        handler = new Handler();

        mViewPager = findViewById(R.id.viewPage_slider);
        sliderAdapter = new MainScreenSliderAdapter(this);
        mViewPager.setAdapter(sliderAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Updates the captions and the link tag for the new page, then records the index
                // for the auto-slide loop.
                changeSliderText(position);
                page = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // The registration result arrives later through the callback, while the timestamp request
        // below is sent without waiting for it.
        registerToChatServer();
        ChatClient.getInstance().request_SERVER_TIMESTAMP();

        intentAction_MSS_NEW_MSG();
    }

    @Override protected void onPause() {
        DLog("onPause");
        // The runnable re-posts itself every delay milliseconds. Removing it here stops the loop
        // while the screen is hidden, and it keeps onResume from stacking a second chain on top of
        // a running one.
        handler.removeCallbacks(autoSlidePagerRunnable);
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        DLog("onResume");
        // Starts a fresh auto-slide chain on every resume; the first advance happens one delay
        // after the screen becomes visible.
        handler.postDelayed(autoSlidePagerRunnable, delay);

        ((MTelApp)getApplication()).setCurrentActivityID(0);
        String msisdn = MTelClient.getPhoneNumber(this);

        FabricUtil.addFabricAnswerLog(this, "INFO", "MAIN_ENTERENCE", "msisdn: " + msisdn);

        // Without a phone number, neither push registration nor the voice service is attempted;
        // the case is only logged, and it is retried on the next resume.
        if(msisdn == null){
            Log.d("DTag", "MainActivity: unable to register TFCM -> msisdn is NULL!!!");
            Log.d("DTag", "\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d\u017d");
            FabricUtil.addFabricAnswerLog(this, "UNEXPECTED", "REGISTER_TFCM", "msisdn is NULL");
        }else{
            // Both registrations use the same phone number and run again on every resume.
            FirebaseTokenRegister.registerChat2PushProxy(msisdn);
            FirebaseTokenRegister.registerVoice2PushProxy(msisdn);

            // The voice service receives the start action, the server from
            // VoiceService.getVoiceServer, the phone number and the current Firebase instance
            // token as extras.
            Intent voiceStart = new Intent(this, VoiceService.class);
            voiceStart.putExtra("action", "start");
            voiceStart.putExtra("voiceServer", VoiceService.getVoiceServer(this));
            voiceStart.putExtra("phoneNumber", msisdn);
            voiceStart.putExtra("token", FirebaseInstanceId.getInstance().getToken());
            startService(voiceStart);
        }
    }

    @Override protected void onDestroy() {
        DLog("onDestroy");
        // Tells the player service to release its player before the receiver is removed and the
        // activity is destroyed.
        intentACTION_RELEASE_PLAYER();
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        // Moves the whole task to the background instead of finishing, so this activity and its
        // state survive a back press.
        moveTaskToBack(true);
    }

    // _________________________________________________________________________________________________
    private void _____________GUI_UX_____________(){}

    /**
     * Looks up the tiles and slider views and fills the captions for page 0, matching case 0 of
     * changeSliderText. It then attaches this activity as the click listener for every tappable
     * view.
     */
    private void init() {
        llMyServices = findViewById(R.id.llMyServices_main);
        llMRadio = findViewById(R.id.llMRadio_main);
        llMNetFilm = findViewById(R.id.llNetFilm_main);
        llMArena = findViewById(R.id.llMArena_main);
        llCallsChat = findViewById(R.id.llCallsChat_main);
        llStoreLocator = findViewById(R.id.llStoreLocator_main);

        tvText01_main = findViewById(R.id.tvText01_slider);
        tvText02_main = findViewById(R.id.tvText02_slider);
        tvText03_main = findViewById(R.id.tvText03_slider);
        tvText01_main.setText(getResources().getString(R.string.mainSliderText0a));
        tvText02_main.setText(getResources().getString(R.string.mainSliderText0b));
        // The third slider view carries the page's link target in its tag, which onClick reads
        // when that view is tapped.
        tvText03_main.setTag(getResources().getString(R.string.mainSliderText0c));

        llMyServices.setOnClickListener(this);
        llMRadio.setOnClickListener(this);
        llMNetFilm.setOnClickListener(this);
        llMArena.setOnClickListener(this);
        llCallsChat.setOnClickListener(this);
        llStoreLocator.setOnClickListener(this);
        tvText03_main.setOnClickListener(this);
    }

    /**
     * Shown when the sports tile is tapped without an active Wi-Fi network. The OK button and a
     * tap outside both cancel the dialog.
     */
    private void showMessageWiFiNotAvailable(){
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        dlgAlert.setTitle(getString(R.string.dialog_title_info));
        String message = getResources().getString(R.string.err_wifi_not_available);
        if (message != null) {
            dlgAlert.setMessage(message);
            dlgAlert.setPositiveButton(getString(R.string.btn_OK),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            dlgAlert.setCancelable(true);
            dlgAlert.create().show();
        }
    }

    // _________________________________________________________________________________________________
    private void _____________EVENT_HANDLERS_____________(){}

    @Override
    public void onClick(View view) {
        Context context = getBaseContext();
        String msisdn = MTelClient.getPhoneNumber(context);

        // Each tile logs a named analytics event before navigating, except the slider link, which
        // logs nothing.
        switch (view.getId()) {
            case R.id.llMyServices_main:
                FirebaseHelper.FLogEvent("CLICK_MOJEUSLUGE");
                gotoMSelfcareActivity();
                break;
            case R.id.llCallsChat_main:
                FirebaseHelper.FLogEvent("CLICK_CALLSCHAT");
                // The number is forwarded unchanged as the KEY_INIT_CONTACTS_SCR extra.
                gotoMContactsActivity(36);
                break;
            case R.id.llStoreLocator_main:
                FirebaseHelper.FLogEvent("CLICK_PRETRAGAPOSLOVNICA");
                gotoStoreLocatorActivity();
                break;
            case R.id.llMArena_main:
                // The sports stream is requested only on Wi-Fi; mobile data or no network shows
                // the dialog instead.
                if(isWiFiConnected()){
                    FirebaseHelper.FLogEvent("CLICK_ARENASPORT");
                    prepareArenaSport();
                }else{
                    showMessageWiFiNotAvailable();
                }
                break;
            case R.id.llMRadio_main:
                FirebaseHelper.FLogEvent("CLICK_MRADIO");
                gotoMRadioActivity();
                break;
            case R.id.llNetFilm_main:
                FirebaseHelper.FLogEvent("CLICK_NETFILM");
                gotoMNetFilmActivity();
                break;
            case R.id.tvText03_slider:
                // A tag equal to "mradio", ignoring case (for example "MRadio"), opens the in-app
                // radio screen. Any other string is parsed as a URI and handed to whatever app
                // handles ACTION_VIEW for it.
                String link = (String) tvText03_main.getTag();
                Intent intent;
                if(link.equalsIgnoreCase("mradio")) {
                    intent = new Intent(MainActivity.this, MRadioActivity.class);
                }else {
                    Uri uri = Uri.parse(link);
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                }
                startActivity(intent);
                break;
        }
    }

    // _________________________________________________________________________________________________
    private void _____________DATA_VIEW_____________(){}

    /**
     * Maps slider positions 0 to 5 to their string triples; position 2, for example, sets
     * mainSliderText2a and 2b as captions and 2c as the link tag. Any other index leaves the
     * current captions and tag unchanged.
     */
    private void changeSliderText(int index) {
        switch (index) {
            case 0:
                tvText01_main.setText(getResources().getString(R.string.mainSliderText0a));
                tvText02_main.setText(getResources().getString(R.string.mainSliderText0b));
                tvText03_main.setTag(getResources().getString(R.string.mainSliderText0c));
                break;
            case 1:
                tvText01_main.setText(getResources().getString(R.string.mainSliderText1a));
                tvText02_main.setText(getResources().getString(R.string.mainSliderText1b));
                tvText03_main.setTag(getResources().getString(R.string.mainSliderText1c));
                break;
            case 2:
                tvText01_main.setText(getResources().getString(R.string.mainSliderText2a));
                tvText02_main.setText(getResources().getString(R.string.mainSliderText2b));
                tvText03_main.setTag(getResources().getString(R.string.mainSliderText2c));
                break;
            case 3:
                tvText01_main.setText(getResources().getString(R.string.mainSliderText3a));
                tvText02_main.setText(getResources().getString(R.string.mainSliderText3b));
                tvText03_main.setTag(getResources().getString(R.string.mainSliderText3c));
                break;
            case 4:
                tvText01_main.setText(getResources().getString(R.string.mainSliderText4a));
                tvText02_main.setText(getResources().getString(R.string.mainSliderText4b));
                tvText03_main.setTag(getResources().getString(R.string.mainSliderText4c));
                break;
            case 5:
                tvText01_main.setText(getResources().getString(R.string.mainSliderText5a));
                tvText02_main.setText(getResources().getString(R.string.mainSliderText5b));
                tvText03_main.setTag(getResources().getString(R.string.mainSliderText5c));
                break;
            default:
        }
    }

    // _________________________________________________________________________________________________
    private void _____________OTHER_____________(){}

    /**
     * The callback first stores the registration flag from the response and then reads it back
     * through isREGISTERED. A failure is reported to the analytics log together with the current
     * formatted date and time.
     */
    private void registerToChatServer(){
        ChatClient.getInstance().request_REGISTER(this, new ChatClient.OnResponse_REGISTER() {
            @Override
            public void onResponse_REGISTER(JSONObject registerObj) {
                DLog("onResponse_REGISTER object");
                ChatClient.getInstance().setREGISTRATIONFlagFromResponse(registerObj);
                if(ChatClient.getInstance().isREGISTERED()){
                    DLog("ChatServer registration - SUCCESSFUL");
                }else{
                    DLog("ChatServer registration - FAILED");
                    DateTimeParsing dtp = new DateTimeParsing();
                    String timestamp = dtp.getFormatedCurentDateTime();
                    FabricUtil.addFabricAnswerLog(MainActivity.this, "CHAT", "REGISTRATION_UNSUCCESSFUL", timestamp);
                }
            }
        });
    }

    /**
     * Returns true only when the active network is of type Wi-Fi. Mobile data, no network or any
     * other network type all give false.
     */
    private boolean isWiFiConnected () {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) { // connected to the internet
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                DLog("connected to wifi: " + activeNetwork.getTypeName());
                // connected to wifi
                return true;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                DLog("connected to the mobile provider's data plan: " + activeNetwork.getTypeName());
                // connected to the mobile provider's data plan
                return false;
            }
        } else {
            DLog("Not connected to the internet!");
        }
        // Reached when there is no active network, or when the active network is neither Wi-Fi nor
        // mobile.
        return false;
    }

    private void gotoMSelfcareActivity() {
        Intent intent = new Intent(this, MSelfcareActivity.class);
        startActivity(intent);
    }

    private void gotoMRadioActivity() {
        Intent intent = new Intent(this, MRadioActivity.class);
        startActivity(intent);
    }

    private void gotoMNetFilmActivity() {
        Intent intent = new Intent(this, MNetFilmActivity.class);
        startActivity(intent);
    }

    /**
     * Asks the client for the sports stream address and waits for the callback. A non-null address
     * opens the video player; a null one is only logged, so the tap then has no visible effect.
     */
    private void prepareArenaSport(){
        MTelClient.getMTelClient().request_ARENA_SPORT( new MTelClient.OnResponse_ARENA_SPORT() {
            @Override
            public void onResponse_ARENA_SPORT(String vodUrl) {
                if(vodUrl!=null){ //VOD has been found
                    startVideoPlayerActivity(vodUrl);
                }else{
                    DLog("prepareArenaSport - onResponse_ARENA_SPORT -> NULL");
                }
            }
        });
    }

    /**
     * Passes the stream address and a fixed title to the player screen through the KEY_VIDEO_LINK
     * and KEY_VIDEO_TITLE extras.
     */
    private void startVideoPlayerActivity(String arena_sport_url){
        Intent intent = new Intent(this, VideoPlayerActivity.class);
        intent.putExtra("KEY_VIDEO_LINK", arena_sport_url);
        intent.putExtra("KEY_VIDEO_TITLE", "ARENA_SPORT");
        startActivity(intent);
    }

    /**
     * The screen id travels as an int extra that the contacts screen reads on start.
     */
    private void gotoMContactsActivity(int screenID) {
        Intent intent = new Intent(this, MContactsActivity.class);
        intent.putExtra("KEY_INIT_CONTACTS_SCR", screenID);
        startActivity(intent);
    }

    /**
     * Opens the store locator as a web page in an external app via ACTION_VIEW rather than inside
     * this app.
     */
    private void gotoStoreLocatorActivity(){
        Uri uri = Uri.parse("https://mtel.at/#store-locator-block");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    private void intentACTION_RELEASE_PLAYER() {
        DLog("intentACTION_RELEASE_PLAYER");
        Intent intent = new Intent(this, PlayerControllerService.class);
        intent.setAction(Const.PS_RELEASE_PLAYER_ACTION);
        startService(intent);
    }

    private void intentAction_MSS_NEW_MSG() {
        Intent intent = new Intent(this, MessageSenderService.class);
        intent.setAction(Const.MSS_NEW_MSG);
        startService(intent);
    }

    /**
     * Moves one page forward and re-posts itself, wrapping to the first page after the last. With
     * six pages, page 5 goes to 0 and page 2 goes to 3.
     */
    Runnable autoSlidePagerRunnable = new Runnable(){
        public void run(){
            // advance to the next page, wrapping around after the last one
            if (page < sliderAdapter.getCount() - 1) {
                page++;
            } else {
                page = 0;
            }
            // The animated page change also fires onPageSelected, which updates the captions and
            // sets page to the same value again.
            mViewPager.setCurrentItem(page, true);
            handler.postDelayed(this, delay);
        }
    };

    // ***********************************************************************************************
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        // Reacts only to the restart action that the filter in onCreate registers for.
        @Override public void onReceive(Context context, Intent intent) {
            DLog("onReceive -> ACTION_RESTART_MAIN_SCREEN");
            if(intent.getAction().equals("ACTION_RESTART_MAIN_SCREEN")){
                restartActivity();
            }
        }
    };

    /**
     * Relaunches the same intent that started this screen. finish runs first, so the old instance
     * goes through onDestroy, which releases the player and unregisters the receiver, while the
     * new one registers its own.
     */
    private void restartActivity(){
        DLog("restartActivity");
        Intent intent = getIntent();
        this.finish();
        startActivity(intent);
    }

    /**
     * The body is empty, so no DLog call anywhere in this class produces any output.
     */
    private void DLog(String msg){
    }
}
