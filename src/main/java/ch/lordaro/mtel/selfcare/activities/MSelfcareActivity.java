/*
 * Runs the self-care screen: a navigation drawer whose items swap fragments into one holder,
 * switch the app language, log out over HTTP, open an about dialog or start a support call.
 * onCreate builds the toolbar, the drawer and the checked language item, and shows the credit
 * fragment first. selectDrawerItem later replaces that fragment and records it in currentFragment,
 * so the progress dialog's cancel listener can reach it. Logout posts the token behind a delayed
 * progress dialog; on "ok" or an invalid-token error it clears the stored login and restarts the
 * task at the splash screen. A PSTN support call passes a CALL_PHONE permission check before an
 * ACTION_CALL intent, while a VoIP choice only runs the write-settings and record-audio permission
 * steps.
 */
package ch.lordaro.mtel.selfcare.activities;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.internal.NavigationMenu;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.lordaro.mtel.selfcare.MTelApp;
import ch.lordaro.mtel.selfcare.MTelClient;
import ch.lordaro.mtel.selfcare.R;
import ch.lordaro.mtel.selfcare.fragments.selfcare.AccountFragment;
import ch.lordaro.mtel.selfcare.fragments.selfcare.AdditionFragment;
import ch.lordaro.mtel.selfcare.fragments.selfcare.CreditFragment;
import ch.lordaro.mtel.selfcare.fragments.selfcare.HistoryFragment;
import ch.lordaro.mtel.selfcare.fragments.selfcare.ProfileFragment;
import ch.lordaro.mtel.selfcare.fragments.selfcare.TariffFragment;
import ch.lordaro.mtel.selfcare.gui.GUIUtils;
import ch.lordaro.mtel.selfcare.helpers.FirebaseHelper;
import ch.lordaro.mtel.selfcare.network.AsyncHttpClient;
import ch.lordaro.mtel.selfcare.network.AsyncHttpListener;
import ch.lordaro.mtel.selfcare.security.Token;
import ch.lordaro.mtel.selfcare.util.BasicUtils;
import ch.lordaro.mtel.selfcare.util.JSONHelper;
import ch.lordaro.mtel.voice.service.VoiceService;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself to the NavigationView in onCreate, so every drawer tap arrives at
 * onNavigationItemSelected.
 */
public class MSelfcareActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener{

    /**
     * Request codes for requestPermissions; onRequestPermissionsResult matches only
     * REQUEST_PERMISSION_CALL_PHONE and hands every other code to the superclass.
     */
    private static final int REQUEST_RECORD_AUDIO = 155;
    private static final int REQUEST_MULTIPLE_PERMISSIONS_FOR_VOICE = 166;
    private static final int REQUEST_PERMISSION_CALL_PHONE = 144;
    /**
     * Call-type selectors for handleStartCALL; any other value makes that method do nothing.
     */
    private static final int START_PSTN_CALL = 23;
    private static final int START_VoIP_CALL = 43;

    private VoiceMessageReceiver voiceMsgReceiver;
    boolean voiceMsgReceiverRegistered;

    private Toast toast = null;
    private DrawerLayout mDrawerLayout;
    /**
     * Set by showProgressDialog(true) and cleared by showProgressDialog(false); the delayed show
     * reads it before and after the 300 ms wait, so a hide inside that window keeps the dialog
     * from appearing.
     */
    private boolean isRunning = false;
    /**
     * Set only inside askToConfirm_MULTIPLE_PERMISSIONS_FOR_VOICE.
     */
    private boolean PERMISSION_GRANTED_RECORD_AUDIO = false;
    private boolean PERMISSION_GRANTED_WRITE_SETTINGS = false;

    private TextView tvTitle_toolbar;
    private LinearLayout ll_nav_header;
    private ActionBarDrawerToggle actionBarDrawerToggle;

    /**
     * Drawer menu items looked up in onCreate; disableAccountMenuItem and setDialogSelectionGUI
     * use them, so those must not run before onCreate has found them.
     */
    private MenuItem mi_account;
    private MenuItem tv_mtel_dcl;
    private MenuItem tv_de_dcl;
    
    private ProgressDialog progressDialog;
    /**
     * The fragment last committed to R.id.fragmentHolder; the progress dialog's cancel listener
     * checks whether it is an AccountFragment.
     */
    private Fragment currentFragment;

    /**
     * Taken when the logout request is sent and when its response arrives, only to log how long it
     * took.
     */
    private long startTime;
    private long endTime;

    /**
     * Three language choices, but only MTEL and DE have drawer items and switch branches below; EN
     * is reached only through the saved client language.
     */
    enum LANG { MTEL, EN, DE }
    private Dialog dialog_ChooseLanguge;
    private Dialog dialog_AboutApp;

    /**
     * Replaced in onCreate by setLanguageFromMTelClient before anything reads it.
     */
    private LANG language = LANG.MTEL;

    /**
     * Empty marker method that only heads the lifecycle section; the other methods of this shape
     * head later sections the same way.
     */
    private void _____________ACTIVITY_METHODS_____________(){};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DLog("onCreate");

        // Loads the saved language into the field first, so setDialogSelectionGUI at the end of
        // onCreate checks the matching drawer item.
        setLanguageFromMTelClient();

        setContentView(R.layout.activity_mselfcare);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        tvTitle_toolbar = findViewById(R.id.tvTitle_toolbar);

        ImageView ivHome = findViewById(R.id.ivHome_self);
        if(ivHome != null){
            ivHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The home icon only finishes this activity, returning to whatever lies below
                    // it, while the back button starts MainActivity instead.
                    finish();
                }
            });
        }

        mDrawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The close icon sits in the drawer header at index 0, so it is looked up there rather
        // than in the activity layout.
        View headerView = navigationView.getHeaderView(0);
        ImageView ivCloseNavMenu = headerView.findViewById(R.id.ivCloseNavMenu_self);
        if(ivCloseNavMenu != null){
            ivCloseNavMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDrawerLayout.closeDrawers();
                }
            });
        }
        // Looked up among the activity's views; if this returns null, onDrawerClosed tries the
        // same lookup again after each close.
        ll_nav_header = findViewById(R.id.ll_nav_header);

        // Ties the toolbar's navigation icon to the drawer using the open and close description
        // strings.
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            public void onDrawerOpened(View drawerView) {
            }

            public void onDrawerClosed(View drawerView) {
                if(ll_nav_header == null){
                    ll_nav_header = findViewById(R.id.ll_nav_header);
                    if(ll_nav_header == null){
                    }
                }
            }
        };

        // *** CUSTOM DRAWABLE-ID
        actionBarDrawerToggle.setDrawerIndicatorEnabled(true);
        // Replaces the toggle's default indicator with the app's menu drawable.
        actionBarDrawerToggle.setHomeAsUpIndicator(R.drawable.ic_menu);

        // The toggle must receive drawer events to keep its icon in step, and syncState matches
        // the icon to whether the drawer is open now.
        mDrawerLayout.setDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();

        NavigationView navView = mDrawerLayout.findViewById(R.id.nav_view);
        // The cast relies on the support NavigationView returning its NavigationMenu
        // implementation.
        NavigationMenu navMenu = (NavigationMenu) navView.getMenu();
        // Stored so the language items can be checked and the account item enabled or disabled
        // later without searching the menu again.
        tv_mtel_dcl = navMenu.findItem(R.id.tv_mtel_dcl);
        tv_de_dcl = navMenu.findItem(R.id.tv_de_dcl);
        mi_account = navMenu.findItem(R.id.nav_account);

        // Builds the first fragment by reflection, which needs a public no-argument constructor;
        // if newInstance throws, the exception is only printed and fragment stays null for the
        // replace below.
        Fragment fragment = null;
        Class fragmentClass = CreditFragment.class;
        try {
            fragment = (Fragment) fragmentClass.newInstance();
            currentFragment = fragment;
        } catch (Exception e) {
            e.printStackTrace();
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // commit() schedules the transaction on the main thread rather than running it at once.
        fragmentManager.beginTransaction().replace(R.id.fragmentHolder, fragment).commit();
        // Both dialogs are created here once per activity, and the checked language item needs the
        // menu items found above.
        initDialogs();
        setDialogSelectionGUI(language);
    }

    @Override
    protected void onPause() {
        DLog("onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DLog("onResume");
        ((MTelApp)getApplication()).setCurrentActivityID(4);
    }

    @Override
    protected void onDestroy() {
        DLog("onDestroy");
        super.onDestroy();
    }


    /**
     * The finish and start of the same intent make a fresh instance whose onCreate inflates its
     * views with the new locale; the broadcast then asks the main screen to restart too.
     */
    private void restartActivity() {
        DLog("restartActivity");
        Intent intent = getIntent();
        finish();
        startActivity(intent);
        restartMainActivity();
    }

    /**
     * Implicit broadcast with no package or component set, so any receiver registered for this
     * action string gets it.
     */
    private void restartMainActivity() {
        Intent intent = new Intent();
        intent.setAction("ACTION_RESTART_MAIN_SCREEN");
        sendBroadcast(intent);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Synchronizes again after the saved state is restored, so the drawer icon reflects a
        // drawer that was open before a recreation.
        actionBarDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DLog("onConfigurationChanged");
        // Forwards the change to the drawer toggle so its indicator follows the new configuration,
        // then runs the app's language logic again, since a configuration change can carry a
        // different locale.
        actionBarDrawerToggle.onConfigurationChanged(newConfig);
        BasicUtils.loadAndSetLanguageLogic(this);
    }

    @Override
    public void onBackPressed() {
        DLog("onBackPressed");
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only with the drawer closed does it start MainActivity
        // and finish this one, instead of the default back behaviour.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            gotoMainActivity();
        }
    }


    private void _____________REST_____________(){};

    /**
     * Sends the stored token to the logout endpoint and routes every outcome to
     * handleResponse_LOGOUT. If putting the token fails, the exception is only printed and the
     * object is posted without it. onGetDone stays empty because only post is used here.
     */
    private void requestLogOut() {
        DLog("Sending LOGOUT request...");
        startTime = System.currentTimeMillis();

        JSONObject json = new JSONObject();
        try {
            json.put("token", MTelClient.getTokenID());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Shown before the request starts; handleResponse_LOGOUT hides it on every path, including
        // the network error.
        showProgressDialog(true);
        new AsyncHttpClient().post("https://api.example/selfcare/api/logout", json, new AsyncHttpListener() {
            @Override
            public void onGetDone(JSONObject response) {
            }
            @Override
            public void onPostDone(JSONObject response) {
                handleResponse_LOGOUT(response);
            }
            @Override
            public void onError(Exception e) {
                // Turns a transport failure into a response with status "neterror", so one handler
                // covers both success and failure.
                JSONObject response = JSONHelper.setJSONValue("status", "neterror");
                handleResponse_LOGOUT(response);
            }
        });
    }

    /**
     * Hides the progress dialog first, logs the duration, then acts on the "status" field. With a
     * gap of 2350 ms, the integer division gives 2, ceil leaves 2, and the string becomes
     * "2.2350". A null response does nothing after the dialog is hidden.
     */
    private void handleResponse_LOGOUT(JSONObject response) {
        showProgressDialog(false);

        String str_REZULT;
        endTime = System.currentTimeMillis();
        long processTime = (long) Math.ceil((endTime-startTime)/1000);
        str_REZULT = String.format("%d.%d", processTime, (endTime-startTime));
        DLog("Request took ------------------> " + str_REZULT + " seconds.");

        if(response != null) {
            String statusValue = JSONHelper.getJSONValue(response, "status");
            // "ok" ends the session here and in handleLogOut; "neterror" only shows a connection
            // toast, so the user stays logged in and can try again.
            if (statusValue.equalsIgnoreCase("ok")) {
                DLog("RESPONSE for LOGOUT request ()");
                Token.clearTokenAndMSISDN(this);
                handleLogOut();
            } else if (statusValue.equalsIgnoreCase("neterror")) {
                DLog("RESPONSE ERROR for LOGOUT request (neterror)");
                GUIUtils.DToast(getApplicationContext(), R.string.toast_msg_error_connection, null);
            } else if (statusValue.equalsIgnoreCase("error")) {
                // Error codes are compared case-sensitively, and a code outside these three shows
                // no toast.
                String strErr_CODE = JSONHelper.getJSONValue(response, "error_code");
                if (strErr_CODE.equals("ERR_CODE_INVALID_REQ_PARAMS")) {
                    GUIUtils.DToast(getApplicationContext(), R.string.toast_msg_ERR_CODE_INVALID_REQ_PARAMS, null);
                    DLog("Nevazeci parametri u json objektu iz zahtjeva");
                } else if (strErr_CODE.equals("ERR_CODE_INVALID_TOKEN")) {
                    GUIUtils.DToast(getApplicationContext(), R.string.toast_msg_ERR_CODE_INVALID_TOKEN, null);
                    DLog("Token je ili krivi ili je korisniku istekao application session");
                    Token.clearTokenAndMSISDN(this);
                    handleLogOut();
                } else if (strErr_CODE.equals("ERR_CODE_SYSTEM_ERROR")) {
                    GUIUtils.DToast(getApplicationContext(), R.string.toast_msg_ERR_CODE_SYSTEM_ERROR, null);
                    DLog("Greška u sustavu, npr. prilikom upisa u bazu");
                }
            }

        }
    }

    private void _____________BroadcastReceiver_____________(){};

    /**
     * Reacts only to the voice response action with a "registration" event. A registered result
     * offers the VoIP or PSTN choice, and any other result goes straight to a PSTN call. As an
     * inner class it calls the activity's methods directly.
     */
    public class VoiceMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String event = intent.getStringExtra("event");
            DLog("VoiceMessageReceiver.onReceive -> action: " + action + " event: " + event);

            if(action.equalsIgnoreCase("ch.lordaro.mtel.voice.intent.action.VOICE_RESPONSE")){
                // Written with the literal first, so a missing "event" extra gives false instead
                // of an exception.
                if("registration".equalsIgnoreCase(event)) {
                    DLog("VoiceMessageReceiver -> registration");
                    // A missing "registered" extra defaults to false and so leads to the PSTN
                    // path.
                    boolean isRegistered = intent.getBooleanExtra("registered", false);
                    DLog("VoiceMessageReceiver -> isRegistered: " + isRegistered);
                    if(isRegistered){
                        preparePSTNVoIPDialog();
                    } else {
                        DLog("Unable to make VoIP call - not registered");
                        handleStartCALL(START_PSTN_CALL);
                    }
                }
            }
        }
    }
    private void _____________HANDLE_LANGUAGE_____________(){};

    /**
     * Maps the client's language code case-insensitively, so "EN" gives EN and "De" gives DE; null
     * or any other code falls back to MTEL.
     */
    private void setLanguageFromMTelClient() {
        String lan = MTelClient.getLanguage();
        if(lan != null && lan.equalsIgnoreCase("en")) {
            language = LANG.EN;
        } else if(lan != null && lan.equalsIgnoreCase("de")) {
            language = LANG.DE;
        } else {
            language = LANG.MTEL;
        }
    }

    /**
     * Starts from the current configuration's language code; MTEL and DE overwrite it with "mtel"
     * and "de", while EN has no case and keeps the current code. The result is applied, saved
     * under "LANGUAGE", set on MTelClient and followed by a restart.
     */
    private void setNewLocaleLanguage(LANG lang){
        Locale locale = getApplicationContext().getResources().getConfiguration().locale;
        String loc_str = locale.getLanguage();

        DLog("setNewLocaleLanguage, lang: " + lang.toString());
        switch (lang) {
            case MTEL:
                loc_str = "mtel";
                break;
            case DE:
                loc_str = "de";
                break;
        }
        BasicUtils.setNewLocale(getApplicationContext(), loc_str);
        DLog("setNewLocale: " + loc_str);

        BasicUtils.saveSharedPreferences(this, "LANGUAGE", loc_str);
        MTelClient.setLanguage(loc_str);

        Locale lc = getApplicationContext().getResources().getConfiguration().locale;
        lc.getLanguage();
        DLog("LANGUAGE CHANGED - ACTIVITY WILL BE RESTARTED!");
        DLog("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
        // Runs after the save and the MTelClient update, so the new instance's
        // setLanguageFromMTelClient reads the language just chosen.
        restartActivity();
    }

    /**
     * Support, about and logout are handled and return true. Every other item is checked, may
     * change the language, is passed to selectDrawerItem and returns false, so NavigationView does
     * not mark it selected itself; the check mark comes from setChecked.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        boolean consumed = true;

        final int mItemID = menuItem.getItemId();
        if(mItemID == R.id.nav_support) {
            // Only support closes the drawer before acting; about and logout leave it open behind
            // their dialog or request.
            mDrawerLayout.closeDrawer(GravityCompat.START);
            FirebaseHelper.FLogEvent("CLICK_TELEFONSKAPODRSKA");
            handleStartCALL(START_PSTN_CALL);
        } else if(mItemID == R.id.nav_about) {
            FirebaseHelper.FLogEvent("CLICK_ABOUTAPP");
            prepareCustomDialogAboutApp();
        } else if (mItemID == R.id.nav_logout){
            FirebaseHelper.FLogEvent("CLICK_ODJAVA");
            requestLogOut();
        } else {

            menuItem.setChecked(true);
            LANG oldLang = language;

            if(mItemID == R.id.tv_mtel_dcl) {
                language = LANG.MTEL;
            } else if(mItemID == R.id.tv_de_dcl) {
                language = LANG.DE;
            }
            // Only a real change triggers setNewLocaleLanguage, which finishes and restarts the
            // activity; the lines after it still run on this instance.
            if(oldLang != language) {
                DLog("ChangeLanguageDialogEVENT: " + language);
                setNewLocaleLanguage(language);
                setDialogSelectionGUI(language);
            }
            // *** NAV VIEW ITEM
            selectDrawerItem(menuItem);
            // *** DRAWER MENU LAYOUT
            mDrawerLayout.closeDrawer(GravityCompat.START);
            consumed = false;
        }
        return consumed;
    }

    /**
     * Sets the logout flag and "CLEAR" login state, wipes the token and phone number in storage
     * and in MTelClient, then opens SplashActivity with NEW_TASK and CLEAR_TASK so the whole task
     * is replaced and back cannot return here.
     */
    private void handleLogOut() {
        BasicUtils.setLOGOUTFLAGToSharedPrefs(this, true);
        BasicUtils.setStringVALUEToSharedPrefs(this, "GUI_LOGIN_STATE", "CLEAR");
        Token.clearTokenAndMSISDN(this);
        MTelClient.setPhoneNumber(this, "");
        MTelClient.setTokenID("");

        Context context = getApplicationContext();
        if( context != null){
            final Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }

    }

    /**
     * Maps the item id to a fragment class and toolbar title and logs one analytics event per
     * item; any unknown id, including the language items, falls back to the credit fragment
     * without an event.
     */
    private void selectDrawerItem(MenuItem menuItem) {
        // *** Create a new fragment and specify the fragment to show based on nav item clicked
        Fragment fragment = null;
        Class fragmentClass;
        switch(menuItem.getItemId()) {
            case R.id.nav_credit:
                FirebaseHelper.FLogEvent("CLICK_STANJE");
                fragmentClass = CreditFragment.class;
                tvTitle_toolbar.setText(getString(R.string.title_credit_full));
                break;
            case R.id.nav_addition:
                FirebaseHelper.FLogEvent("CLICK_DOPUNAKREDITA");
                fragmentClass = AdditionFragment.class;
                tvTitle_toolbar.setText(getString(R.string.title_addition_full));
                break;
            case R.id.nav_account:
                FirebaseHelper.FLogEvent("CLICK_PRIKAZRACUNA");
                fragmentClass = AccountFragment.class;
                tvTitle_toolbar.setText(getString(R.string.title_account_full));
                break;
            case R.id.nav_history:
                FirebaseHelper.FLogEvent("CLICK_INFOSAOBRACAJ");
                fragmentClass = HistoryFragment.class;
                tvTitle_toolbar.setText(getString(R.string.title_history_full));
                break;
            case R.id.nav_tariff:
                FirebaseHelper.FLogEvent("CLICK_MENADZMENTTARIFA");
                fragmentClass = TariffFragment.class;
                tvTitle_toolbar.setText(getString(R.string.title_tariff_full));
                break;
            case R.id.nav_profile:
                FirebaseHelper.FLogEvent("CLICK_MENADZMENTPROFILA");
                fragmentClass = ProfileFragment.class;
                tvTitle_toolbar.setText(getString(R.string.title_profile_full));
                break;
            default:
                fragmentClass = CreditFragment.class;
                tvTitle_toolbar.setText(getString(R.string.title_credit_full));
        }
        try {
            // Same reflective creation as in onCreate; a failure is only printed and leaves
            // fragment null for the replace.
            fragment = (Fragment) fragmentClass.newInstance();
            currentFragment = fragment;
        } catch (Exception e) {
            e.printStackTrace();
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.fragmentHolder, fragment).commit();
    }

    /**
     * Public so other code, such as a fragment, can switch the account item; true disables it and
     * false enables it.
     */
    public void disableAccountMenuItem(boolean disable) {
        mi_account.setEnabled(!disable);
    }


    private void _____________GUI_METHODS_____________(){};

    /**
     * Both dialogs are untitled and close on a touch outside; the about dialog's content is
     * inflated again each time it is shown.
     */
    private void initDialogs(){
        dialog_AboutApp = new Dialog(this);
        dialog_AboutApp.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_AboutApp.setContentView(R.layout.dialog_about_app);
        dialog_AboutApp.setCanceledOnTouchOutside(true);

        dialog_ChooseLanguge = new Dialog(this);
        dialog_ChooseLanguge.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_ChooseLanguge.setContentView(R.layout.dialog_choose_language);
        dialog_ChooseLanguge.setCanceledOnTouchOutside(true);
    }

    private void prepareCustomDialogAboutApp() {
        LayoutInflater layout_infl = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        // A fresh layout on each show lets the close listener below attach to the very view the
        // dialog displays.
        View layout = layout_infl.inflate(R.layout.dialog_about_app, findViewById(R.id.dialog_about_app));
        dialog_AboutApp.setContentView(layout);

        Button btn_close_dialog = layout.findViewById(R.id.btn_close_dialog_daa);
        btn_close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_AboutApp.dismiss();
            }
        });

        dialog_AboutApp.show();
    }

    /**
     * Yes starts the VoIP path, No the PSTN call, and the neutral button only closes the dialog.
     */
    private void preparePSTNVoIPDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);

        builder.setTitle(getResources().getString(R.string.dialog_pstn_voip_title));
        builder.setMessage(getResources().getString(R.string.dialog_pstn_voip_msg));

        builder.setPositiveButton(getResources().getString(R.string.btn_YES), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                handleStartCALL(START_VoIP_CALL);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.btn_NO), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                handleStartCALL(START_PSTN_CALL);

            }
        });
        builder.setNeutralButton(getResources().getString(R.string.btn_CANCEL), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Clears both language items before checking one, so at most one stays checked; EN has no case
     * and leaves both unchecked.
     */
    private void setDialogSelectionGUI(LANG lan) {
        tv_mtel_dcl.setChecked(false);
        tv_de_dcl.setChecked(false);

        switch (lan) {
            case MTEL:
                tv_mtel_dcl.setChecked(true);
                break;
            case DE:
                tv_de_dcl.setChecked(true);
                break;
        }
    }

    /**
     * Show starts a new thread that waits 300 ms and then creates the dialog on the UI thread if
     * no hide came first, so a request answered within 300 ms shows no dialog. Hide clears the
     * flag and dismisses a dialog that is on screen.
     */
    public void showProgressDialog(boolean show) {
        DLog("showProgressDialog - " + (show ? "show" : "hide"));
        if(show) {
            isRunning = true;
            Thread th = new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        // An interrupted sleep is only printed; the flag check below still runs.
                        e.printStackTrace();
                    }
                    if (isRunning) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A hide that came after the check above, or a dialog that an
                                // earlier show already put up, leaves nothing to show.
                                if (!isRunning || (progressDialog != null && progressDialog.isShowing())) {
                                    return;
                                }
                                progressDialog = new ProgressDialog(MSelfcareActivity.this);
                                String progMsg = getResources().getString(R.string.progressDialogMsg);
                                progressDialog.setMessage(progMsg);
                                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        DLog("progressDialog - onCancel");
                                        // Dialogs are cancelable by default, so back cancels this
                                        // one and lands here; if the shown fragment is an
                                        // AccountFragment, its PDF download client is closed.
                                        if(currentFragment != null && currentFragment instanceof AccountFragment) {
                                            AccountFragment fragment = (AccountFragment)currentFragment;
                                            fragment.closeAsyncHttpClientForRequestDownloadPDF();
                                        }
                                    }
                                });
                                progressDialog.show();
                            }
                        });
                    }
                }
            };
            th.start();
        } else {
            isRunning = false;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }


    private void _____________ASK_FOR_PERMISSIONS_____________(){};

    /**
     * Does nothing below API 23. On newer systems it opens the system write-settings screen for
     * this package when the app may not write settings, then requests RECORD_AUDIO if missing;
     * that result uses REQUEST_RECORD_AUDIO and so reaches the superclass handler.
     */
    private void askToConfirm_MULTIPLE_PERMISSIONS_FOR_VOICE() {
        int currentAPIVersion = Build.VERSION.SDK_INT;
        if (currentAPIVersion >= Build.VERSION_CODES.M) {
                boolean allowToWrite = Settings.System.canWrite(this);
                if (!allowToWrite) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + this.getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            PERMISSION_GRANTED_WRITE_SETTINGS = true;

            final String permissionStr = Manifest.permission.RECORD_AUDIO;
            int hasPermission_RECORD_AUDIO = ActivityCompat.checkSelfPermission(this, permissionStr);
            if (hasPermission_RECORD_AUDIO != PackageManager.PERMISSION_GRANTED) {
                DLog("&&&&& requestPermissions FOR RECORD_AUDIO!");
                ActivityCompat.requestPermissions(this, new String[]{permissionStr}, REQUEST_RECORD_AUDIO);
            } else {
                PERMISSION_GRANTED_RECORD_AUDIO = true;
                if(PERMISSION_GRANTED_WRITE_SETTINGS && PERMISSION_GRANTED_RECORD_AUDIO){
                    DLog("&&&&& ALL PERMISSION_GRANTED!");
                }
            }
        }
    }

    /**
     * Adds a permission that is not granted to the list. It returns false only when the permission
     * is missing and no rationale should be shown; a granted permission, or a missing one with a
     * rationale to show, returns true.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                return false;
        }
        return true;
    }

    /**
     * OK runs the given listener; Cancel has no listener and only closes the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Only the call-phone request is handled here: a first result of granted places the call,
     * while an empty array from a cancelled request or a denial shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        DLog("onRequestPermissionsResult requestCode: " + requestCode +
                " permissions: " + permissions + ", grantResults: " + grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSION_CALL_PHONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    executeCall();
                } else {
                    // permission denied
                    DToast("Permission denied! Disable the functionality that depends on this permission.");
                }
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void _____________EVENT_HANDLERS_____________(){};

    /**
     * A PSTN call without CALL_PHONE requests it in both branches, and the call then comes from
     * onRequestPermissionsResult; with the permission already held it calls at once. A VoIP call
     * only runs the permission steps.
     */
    private void handleStartCALL(int call_type) {
        if(call_type == START_VoIP_CALL) {
            askToConfirm_MULTIPLE_PERMISSIONS_FOR_VOICE();
        } else if(call_type == START_PSTN_CALL){
            DLog("...initialize PSTN call");
            String permissionStr = Manifest.permission.CALL_PHONE;
            int hasPermission_CALL_PHONE = ContextCompat.checkSelfPermission(this, permissionStr);
            if(hasPermission_CALL_PHONE != PackageManager.PERMISSION_GRANTED){

                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissionStr)){
                    ActivityCompat.requestPermissions(this, new String[]{permissionStr}, REQUEST_PERMISSION_CALL_PHONE);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CALL_PHONE}, REQUEST_PERMISSION_CALL_PHONE);
                }

            } else {
                executeCall();
            }
        }
    }


    /**
     * Picks the number from the SIM country code: "at" dials the domestic form, and any other
     * value, including an empty code, dials the international form. ACTION_CALL dials without the
     * user confirming, which is why handleStartCALL checks CALL_PHONE first.
     */
    private void executeCall(){
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        final String countryCode = tm.getSimCountryIso();
        DLog("countryCode: " + countryCode);
        final String number;
        if(countryCode.equalsIgnoreCase("at")){
            number = "0800 000 000";
        } else {
            number = "+430000000000";
        }
        // Called from the UI thread, runOnUiThread runs the block at once; from another thread it
        // posts the block there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + number));
                startActivity(callIntent);
            }
        });
    }

    private void _____________OTHER_METHODS_____________(){};

    /**
     * Asks VoiceService to perform "registration"; VoiceMessageReceiver above acts on broadcasts
     * whose event is "registration".
     */
    private void testAvailableCallType() {
        DLog("testAvailableCallType");
        Intent intent = new Intent(this, VoiceService.class);
        intent.putExtra("action", "registration");
        startService(intent);
    }

    /**
     * Starts a new MainActivity and finishes this one; onBackPressed uses it once the drawer is
     * closed.
     */
    private void gotoMainActivity(){
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void _____________LOG_MESSAGES_____________(){};

    /**
     * Cancels the previous toast so quick messages replace each other instead of queuing, then
     * shows the message in the custom toast layout, centred vertically and shifted by the
     * toast_offset_y dimension.
     */
    private void DToast(String msg) {
        if(toast != null){
            toast.cancel();
        }
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast, findViewById(R.id.toast_layout_root));
        TextView text = layout.findViewById(R.id.tv_msg_toast);
        text.setText(msg);

        int offsetY = (int) getResources().getDimension(R.dimen.toast_offset_y);
        toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, offsetY);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    /**
     * The body is empty, so every DLog call in this class, the timing string included, prints
     * nothing.
     */
    private void DLog(String msg){
    }

}
