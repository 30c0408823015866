/*
 * Shows the user's contacts, call history and chat history as three swipeable tabs, and routes
 * taps on them to a call screen or a conversation screen. onCreate reads the starting tab from the
 * Intent and then checks runtime permissions. The contact loading and the tab pager are set up
 * only after the permissions are granted, either at once or in onRequestPermissionsResult. Tapping
 * a call opens InCallActivity and finishes this screen. Tapping a chat first marks the
 * conversation as seen and then opens ConversationActivity. A broadcast receiver and a content
 * observer take turns across onResume and onPause, so chat updates refresh the screen while it is
 * visible and phone-book changes reload it after it was paused.
 */
package ch.lordaro.mtel.selfcare.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import ch.lordaro.mtel.selfcare.ChatClient;
import ch.lordaro.mtel.selfcare.ContactsClient;
import ch.lordaro.mtel.selfcare.MTelApp;
import ch.lordaro.mtel.selfcare.R;
import ch.lordaro.mtel.selfcare.adapters.ContactFragPagerAdapter;
import ch.lordaro.mtel.selfcare.data.ChatBean;
import ch.lordaro.mtel.selfcare.data.ContactBean;
import ch.lordaro.mtel.selfcare.data.VoipBean;
import ch.lordaro.mtel.selfcare.fragments.contacts.ChatHistoryFragment;
import ch.lordaro.mtel.selfcare.fragments.contacts.ContactsFragment;
import ch.lordaro.mtel.selfcare.fragments.contacts.VoipHistoryFragment;
import ch.lordaro.mtel.selfcare.helpers.FirebaseHelper;
import ch.lordaro.mtel.selfcare.util.BasicUtils;

import java.util.List;

public class MContactsActivity extends BaseActivity implements ContactsFragment.OnContactEventListener, VoipHistoryFragment.OnVoipEventListener, ChatHistoryFragment.OnChatEventListener {

    /**
     * Kept as a field so the permission-denied alert can be given this activity as its Context.
     */
    private Context mContext = this;

    // request code for runtime permission
    private final int REQUEST_MULTIPLE_PERMISSIONS = 1234;

    // init screen that must be set from Intent extras
    private int initialScreen;

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * both onPause and onDestroy can reach the unregister, so this flag lets only the first of
     * them do it.
     */
    private boolean isRegisteredBroadcastReceiver = false;

    private FragmentManager frManager;
    /**
     * Stays null until initGUI runs, which needs granted permissions; reloadChatDataFromDB relies
     * on that null check.
     */
    private ContactFragPagerAdapter mPage;

    private int NOTSEEN = 0, SEEN = 1;

    //******************************************************************************************************************
    //************************************************** INTERFACES ****************************************************
    //******************************************************************************************************************
    private void _________INTERFACES__________(){}

    public interface OnContactsDataFetched {
        void onContactsDataFetched(List<ContactBean> listOfContacts);
    }

    /**
     * Completion callback for marking a conversation seen; updateCnt is the count ChatClient
     * reports back.
     */
    public interface OnUpdateConversationToSeen {
        void onUpdateConversationToSeenDone(int updateCnt);
    }

    //******************************************************************************************************************
    //********************************************** ACTIVITY METHODS **************************************************
    //******************************************************************************************************************
    private void _________ACTIVITY_METHODS__________(){}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mcontacts);
        // Kept for the pager adapter, which initGUI creates later.
        frManager = getSupportFragmentManager();

        // check if there any Intent extras
        // extract extra data (if exist)
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            this.initialScreen = extras.getInt("KEY_INIT_CONTACTS_SCR");
        }

        // Everything past the bare layout waits on this check; if the user denies it, the pager is
        // never built and the tabs stay empty.
        askToConfirm_MULTIPLE_PERMISSIONS();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this screen as the current one with ID 1, then swaps the watchers: the phone-book
        // observer is dropped because this screen is visible, and chat updates are received
        // instead.
        DLog("onResume");
        ((MTelApp)getApplication()).setCurrentActivityID(1);

        // stop monitoring Contacts db while this activity is in foreground
        getContentResolver().unregisterContentObserver(mContactObserver);
        // register BroadcastReceiver to monitor chat updates
        registerReceiver(mBroadcastReceiver, new IntentFilter("ACTION_UPDATE_CHAT"));
        isRegisteredBroadcastReceiver = true;
    }

    @Override
    protected void onPause() {
        // Order here mirrors onResume: start watching phone-book rows (notifyForDescendants true,
        // so any change under the phone URI counts), then stop taking chat broadcasts.
        DLog("onPause");
        super.onPause();

        // monitor if any changes occurred to Contacts db while this activity is paused
        getContentResolver().registerContentObserver(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, true, mContactObserver);

        // unregister BroadcastReceiver
        if(isRegisteredBroadcastReceiver){
            unregisterReceiver(mBroadcastReceiver);
            isRegisteredBroadcastReceiver = false;
        }
    }

    @Override
    protected void onDestroy() {
        // The observer registered by the last onPause must be removed here, or its onChange could
        // still fire for a destroyed activity.
        super.onDestroy();
        DLog("onDestroy");
        // unregister Content observer
        getContentResolver().unregisterContentObserver(mContactObserver);

        // unregister BroadcastReceiver
        if(isRegisteredBroadcastReceiver){
            unregisterReceiver(mBroadcastReceiver);
            isRegisteredBroadcastReceiver = false;
        }
    }

    //******************************************************************************************************************
    //************************************************ GUI METHODS *****************************************************
    //******************************************************************************************************************
    private void _________GUI_METHODS__________(){}

    /**
     * Can run more than once: on first start and again each time the phone-book observer fires.
     * Each run starts a new contact load and builds a new pager adapter. initGUI runs right after
     * the load starts and does not wait for it to finish.
     */
    private void continueProgramFlow(){
        // NOW - we can call some operations that needs the permissions granted
        // Load ANDROID phone book contacts data asynchronously
        // then request conversations from the server for the current user
        ContactsClient.getInstance().loadAndroidPhoneBookContacts(this, new ContactsClient.OnLoadingContactsDone() {
            @Override
            public void onLoadingContactsDone() {
                DLog("onLoadingContactsDone");
                // The conversations request is chained after the contact load, so it runs only
                // once the phone-book data is available.
                ChatClient.getInstance().prepareAndStartRemoteCONVERSATIONSReguest(MContactsActivity.this);
            }
        });
        
        // init GUI
        initGUI();
    }

    /**
     * Builds a fresh adapter on every call, so a reload replaces the fragments the pager shows. It
     * opens on initialScreen and links the tab strip to the pager.
     */
    private void initGUI(){
        ViewPager mViewPager = findViewById(R.id.viewPager);
        // set adapter
        mPage = new ContactFragPagerAdapter(this, frManager);
        mViewPager.setAdapter(mPage);
        // Index into the adapter's pages, for example 0 opens the first tab; the value comes
        // straight from the Intent extra.
        mViewPager.setCurrentItem(this.initialScreen);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) { }

            // Fires at every scroll-state change (dragging, settling, idle), so the keyboard
            // closes as soon as the user starts swiping between tabs.
            @Override
            public void onPageScrollStateChanged(int state) { BasicUtils.hideKeyboard(MContactsActivity.this); }
        });


        // TabLayout
        TabLayout tabLayout = findViewById(R.id.slidingTabs);
        // setupWithViewPager builds the tabs from the adapter's page titles and keeps the selected
        // tab in sync with swipes.
        tabLayout.setupWithViewPager(mViewPager);
    }

    //******************************************************************************************************************
    //*********************************************** PERMISSIONS METHODS **********************************************
    //******************************************************************************************************************
    private void _________PERMISSIONS_________(){}

    /**
     * Requests three permissions: contacts, audio recording and external storage. If all are
     * already granted, the flow continues synchronously. Otherwise the system dialog is shown and
     * the flow resumes in onRequestPermissionsResult.
     */
    private void askToConfirm_MULTIPLE_PERMISSIONS(){
        String[] PERMISSIONS = {Manifest.permission.READ_CONTACTS,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE};
        if(!hasPermissions(this, PERMISSIONS)){
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_MULTIPLE_PERMISSIONS);
        } else {
            // continue program flow
            continueProgramFlow();
        }
    }

    /**
     * Returns true below API 23, where permissions are granted at install time, and also when
     * context or permissions is null. Otherwise it returns false at the first permission that is
     * not granted.
     */
    private boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        DLog("onRequestPermissionsResult requestCode: " + requestCode + " permissions: " + permissions + ", grantResults: " + grantResults);
        if(requestCode == REQUEST_MULTIPLE_PERMISSIONS){
            // Only the first result is checked, which is READ_CONTACTS because of the array order.
            // For example, [GRANTED, DENIED, DENIED] still continues. An empty result array, which
            // the system sends when the request is interrupted, leads to the denial alert.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // CONTINUE PROGRAM FLOW
                continueProgramFlow();
            } else {
                // PERMISSION DENIED - SHOW ALERT MESSAGE
                new BasicUtils().showAlertMessage(mContext, 8002, R.string.permission_denited_info, null);
                // Nothing re-requests the permissions after this; the screen stays without its
                // pager until it is opened again.
                DLog("REQUEST_MULTIPLE_PERMISSIONS - PERMISSION DENIED!");
            }
        } else {
            // Results for request codes this activity does not own are passed on unchanged.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    //******************************************************************************************************************
    //************************************************ FRAGMENT EVENT **************************************************
    //******************************************************************************************************************
    private void _________FRAGMENT_EVENT_________(){}

    @Override
    public void onContactClicked(ContactBean contactBean) {
        // Only logs; a plain contact tap triggers no navigation.
        DLog("onContactClicked -> " + contactBean.toString());
    }

    @Override
    public void onVoipClicked(VoipBean voipBean) {
        // InCallActivity takes a ContactBean, so the call-history entry is converted first;
        // gotoInCallActivity also finishes this activity.
        DLog("onVoipClicked -> " + voipBean.toString());

        // format ContactBean from voipBean (needed for the InCallActivity)
        ContactBean contactBean = new ContactBean(voipBean);

        // start new InCall activity
        gotoInCallActivity(contactBean);
    }

    @Override
    public void onChatClicked(ChatBean chatBean) {
        // Marking as seen runs asynchronously and reloads the chat tab when it finishes. The
        // notification update and the screen switch do not wait for it.
        DLog("onChatClicked -> " + chatBean.toString());

        // mark the conversation with this GID as SEEN
        updateConversationWithIDToSeen(this, chatBean.getGID());

        // update notification panel
        ChatClient.getInstance().updateNotification(this);

        // start new ConversationActivity and pass conversation GID to it
        gotoConversationActivity(chatBean.getGID(), chatBean.getGroupName(), chatBean.getGroupNumber());
    }

    @Override
    public void onContactVoipClicked(ContactBean contactBean) {
        // Starts the call straight from the contact, without any conversion.
        DLog("onContactVoipClicked -> " + contactBean.toString());

        // start new InCall activity
        gotoInCallActivity(contactBean);
    }

    @Override
    public void onContactChatClicked(final ContactBean contactBean) {
        DLog("onContactChatClicked -> " + contactBean.toString());

        // Captured because inside the anonymous callback below `this` would refer to the callback,
        // not the activity.
        final Context context = this;

        // get the conversation ID with that contact (existing or new)
        ChatClient.getInstance().getConversationIDWithContact(this, contactBean.getNumber(), contactBean.getFullName(),
        new ChatClient.OnGetConversationIDWithContact() {
            // An existing conversation may have unread messages, so it is marked seen and the
            // notification refreshed before opening.
            @Override
            public void onGetConversationIDWithContactDone(final long existingConversationID) {
                // mark existing conversation as SEEN
                updateConversationWithIDToSeen(context, existingConversationID);

                // update notification panel
                ChatClient.getInstance().updateNotification(context);

                // start new ConversationActivity and pass CONV ID to it
                gotoConversationActivity(existingConversationID, contactBean.getFullName(), contactBean.getNumber());
            }

            // A new conversation has nothing unread, so it opens directly.
            @Override
            public void onGetNewConversationIDDone(final long newConversationID) {
                // start new ConversationActivity and pass NEW CONV ID to it
                gotoConversationActivity(newConversationID, contactBean.getFullName(), contactBean.getNumber());
            }
        });
    }

    //******************************************************************************************************************
    //********************************************** BROADCAST RECEIVER ************************************************
    //******************************************************************************************************************
    private void _________BROADCAST_RECEIVER_________(){}

    /**
     * Broadcast receiver that reloads the chat data when an ACTION_UPDATE_CHAT broadcast arrives
     * while this activity is in foreground
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        // Registered only between onResume and onPause, so it reacts only while the screen is
        // visible.
        @Override
        public void onReceive(Context context, Intent intent) {
            DLog("Broadcast -> onReceive: " + intent.getAction());
            // The IntentFilter already limits delivery to this action, so this test normally
            // passes.
            if(intent.getAction().equals("ACTION_UPDATE_CHAT"))
                reloadChatDataFromDB();
        }
    };

    /**
     * Only logs the registration state: it reacts when the action matches and the "event" extra is
     * "registration" (both compared case-insensitively).
     */
    public class VoiceMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            String event = intent.getStringExtra("event");
            DLog("VoiceMessageReceiver.onReceive -> action: " + action + " event: " + event);

            if (action.equalsIgnoreCase("ch.lordaro.mtel.voice.intent.action.VOICE_RESPONSE") && "registration".equalsIgnoreCase(event))
            {
                DLog("VoiceMessageReceiver -> registration");

                // Defaults to false when the extra is missing.
                final boolean isRegistered = intent.getBooleanExtra("registered", false);

                DLog("VoiceMessageReceiver -> isRegistered: " + isRegistered);
            }
        }
    }

    //******************************************************************************************************************
    //*********************************************** DATA HANDLING ****************************************************
    //******************************************************************************************************************
    private void _________DATA_HANDLING__________(){}

    /**
     * Delegates the update to ChatClient and reloads the chat tab when it reports back, even when
     * updateCnt is 0.
     */
    private void updateConversationWithIDToSeen(Context context, long convID){
        ChatClient.getInstance().updateConversationGIDToSeen(context, convID, new OnUpdateConversationToSeen() {
            @Override
            public void onUpdateConversationToSeenDone(int updateCnt) {
                DLog("onUpdateConversationToSeenDone - updateCnt: " + updateCnt);
                // data is updated => reload CHAT data
                reloadChatDataFromDB();
            }
        });
    }

    //******************************************************************************************************************
    //************************************************** OTHER METHODS *************************************************
    //******************************************************************************************************************
    private void _________OTHER_METHODS__________(){}

    /**
     * ContentObserver to monitor ANDROID phone book for changes while this MContactsActivity is paused
     * if any change occurs to ANDROID phone book => reload and update data
     */
    private ContentObserver mContactObserver = new ContentObserver(new Handler()) {
        // The Handler is created while the activity is constructed on the main thread, so onChange
        // arrives on the main looper, where the GUI rebuild is allowed.
        @Override
        public void onChange(boolean selfChange) {
            DLog("ContentObserver -> onChange");
            // Reruns the whole permission check. If contacts access was revoked meanwhile, the
            // request dialog appears; otherwise contacts reload and the pager is rebuilt.
            reloadContactsData();
        }
    };

    private void reloadContactsData(){
        DLog("reloadContactsData");
        askToConfirm_MULTIPLE_PERMISSIONS();
    }

    private void reloadChatDataFromDB(){
        DLog("reloadChatDataFromDB");
        // The fragment may not be created yet by the pager (nor the pager, while the permissions
        // are missing), so a null result is only logged.
        ChatHistoryFragment chatFragment = mPage == null ? null : (ChatHistoryFragment)mPage.getChatFragment();
        if (chatFragment != null){
            // Asks the chat fragment to fetch its data again so it shows the latest chat data.
            chatFragment.forceGetData();
        } else {
            DLog("ERR-8875 - chatFragment is NULL");
        }
    }

    /**
     * Logs a call click to analytics, then opens the call screen as an outgoing call. The
     * ContactBean travels as an Intent extra, so it must be Parcelable or Serializable. This
     * activity is finished, so Back from the call does not return here.
     */
    private void gotoInCallActivity(ContactBean contactBean){
        // signal key event with FB analytics tracker
        FirebaseHelper.FLogEvent("CLICK_CALL");

        // start new InCall activity
        Intent intent = new Intent(this, InCallActivity.class);
        intent.putExtra("KEY_VOICE_TYPE", "CALL_OUTGOING");
        intent.putExtra("KEY_CONTACT_BEAN", contactBean);
        startActivity(intent);
        // terminate current activity
        MContactsActivity.this.finish();
    }

    /**
     * Logs a chat click and opens the conversation screen, passing the ID, name and number. Unlike
     * the call path, this activity stays on the back stack underneath.
     */
    private void gotoConversationActivity(long convID, String convName, String convNumber){
        // signal key event with FB analytics tracker
        FirebaseHelper.FLogEvent("CLICK_CHAT");
        // start new ConversationActivity and pass conversation GID and name to it
        Intent intent = new Intent(this, ConversationActivity.class);
        intent.putExtra("KEY_CHAT_ID", convID);
        intent.putExtra("KEY_CHAT_NAME", convName);
        intent.putExtra("KEY_CHAT_NUMBER", convNumber);
        startActivity(intent);
    }

    /**
     * The body is empty, so every DLog call is a no-op; its argument is still built first,
     * including the toString calls on beans.
     */
    private void DLog(String msg){
    }
}
