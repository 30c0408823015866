/*
 * Shows one chat conversation, identified by the group ID passed in the intent, and lets the user
 * send messages to it. On create it reads the conversation extras, loads the messages through
 * ChatClient into the RecyclerView and scrolls to the newest one. Sending saves the message to the
 * database through ChatClient, registering with ChatClient first if needed, then reloads the list
 * and starts MessageSenderService to forward the message. While the activity is resumed, an
 * ACTION_UPDATE_CONVERSATION broadcast can switch the group ID and marks the conversation seen,
 * which reloads the list again. All ChatClient work ends in callbacks that refresh the adapter.
 */
package ch.lordaro.mtel.selfcare.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ch.lordaro.mtel.selfcare.ChatClient;
import ch.lordaro.mtel.selfcare.Const;
import ch.lordaro.mtel.selfcare.ContactsClient;
import ch.lordaro.mtel.selfcare.MTelApp;
import ch.lordaro.mtel.selfcare.R;
import ch.lordaro.mtel.selfcare.adapters.ConversationListRVAdapter;
import ch.lordaro.mtel.selfcare.data.ChatBean;
import ch.lordaro.mtel.selfcare.data.ContactBean;
import ch.lordaro.mtel.selfcare.data.enums.ChatType;
import ch.lordaro.mtel.selfcare.services.MessageSenderService;
import ch.lordaro.mtel.selfcare.util.BasicUtils;

import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Handles clicks on its own back and send buttons through onClick.
 */
public class ConversationActivity extends BaseActivity implements View.OnClickListener {

    // ****************************************************************************
    // *                                                                          *
    // *  INTERFACES                                                               *
    // *                                                                          *
    // ****************************************************************************
    // <editor-fold defaultstate="collapsed" desc=" INTERFACES ">
    private void ___________INTERFACES___________() {}

    /**
     * Callback for ChatClient.updateConversationGIDToSeen; the count it receives is only logged
     * here before the list is reloaded.
     */
    public interface OnUpdateConversationToSeen {
        void onUpdateConversationToSeenDone(int updateCnt);
    }
    // </editor-fold>

    // ****************************************************************************
    // *                                                                          *
    // *  GUI                                                                      *
    // *                                                                          *
    // ****************************************************************************
    // <editor-fold defaultstate="collapsed" desc=" GUI ">
    private ImageView ivSendMessageChat;
    private ImageView ivBackBtn;

    private TextView tvConversationName;

    private EditText etMessageChat;

    private RecyclerView rvConversation;
    private ConversationListRVAdapter chatAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    // </editor-fold>

    // ****************************************************************************
    // *                                                                          *
    // *  BROADCAST_RECEIVE                                                        *
    // *                                                                          *
    // ****************************************************************************
    // <editor-fold defaultstate="collapsed" desc=" BROADCAST_RECEIVE ">
    private void ___________BROADCAST_RECEIVERS___________() {}

    /**
     * Tracks registration because unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered, and both onPause and onDestroy try to unregister.
     */
    private boolean isRegisteredBroadcastReceiver = false;
    /**
     * Registered in onResume and removed in onPause, so broadcasts are handled only while the
     * activity is in the foreground.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals("ACTION_UPDATE_CONVERSATION")) {
                    DLog("Broadcast onReceive -> ACTION_UPDATE_CONVERSATION");
                    // A broadcast without KEY_CHAT_ID (or with a negative one), or one for a message
                    // of another conversation (KEY_OLD_CHAT_ID), keeps the current groupID, so the
                    // open conversation is still marked seen.
                    long tmpGID = intent.getLongExtra("KEY_CHAT_ID", -1);
                    // Example: with groupID 7, a broadcast with KEY_CHAT_ID 12 and KEY_OLD_CHAT_ID
                    // 7 switches to 12, while one with KEY_OLD_CHAT_ID 3 keeps 7. Without
                    // KEY_OLD_CHAT_ID the default equals groupID, so 12 is taken.
                    if (tmpGID > -1L && intent.getLongExtra("KEY_OLD_CHAT_ID", groupID) == groupID) {
                        groupID = tmpGID;
                    }
                    // update conversation om GID
                    updateConversationWithIDToSeen(context, groupID);
                }
            }
        }
    };
    // </editor-fold>

    // ****************************************************************************
    // *                                                                          *
    // *  METADATA                                                                 *
    // *                                                                          *
    // ****************************************************************************
    // <editor-fold defaultstate="collapsed" desc=" METADATA ">
    private long groupID;
    /**
     * onCreate replaces a missing or empty name with "-", so it is never null or empty afterwards.
     */
    private String groupName;
    /**
     * May be null when the intent carried no number; it is copied as is into each sent message.
     */
    private String groupNumber;

    /**
     * The user's own contact, whose number, name and photo URIs fill the sender fields of outgoing
     * messages.
     */
    private ContactBean mSelfContactBean;
    // </editor-fold>

    // ****************************************************************************
    // *                                                                          *
    // *  PROGESS DIALOG                                                           *
    // *                                                                          *
    // ****************************************************************************
    // <editor-fold defaultstate="collapsed" desc=" PROGESS DIALOG ">
    private boolean isProgressDialogRunning = false;
    /**
     * Built by startProgressDialog on the UI thread and dismissed by stopProgressDialog;
     * isProgressDialogRunning guards both.
     */
    private ProgressDialog progressDialog;
    // </editor-fold>

    // ****************************************************************************
    // *                                                                          *
    // *  ACTIVITY Parent - Callbacks                                          *
    // *                                                                          *
    // ****************************************************************************
    // <editor-fold defaultstate="collapsed" desc=" ACTIVITY Parent - Callbacks ">
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);

        // Views can be looked up only after setContentView, and rvConversation must be found
        // before the adapter is attached to it.
        intiGUI();

        // The adapter must exist before reloadConversationData, whose callback calls
        // chatAdapter.setData.
        chatAdapter = new ConversationListRVAdapter(this);
        rvConversation.setAdapter(chatAdapter);

        mSelfContactBean = ContactsClient.getInstance().getSelfContactBean(this);

        // Get chat details - Intent extras
        Bundle bundleExtras = getIntent().getExtras();
        if (bundleExtras != null) {
            // -1 marks a missing conversation ID; reloading and marking seen both skip negative
            // IDs.
            groupID = bundleExtras.getLong("KEY_CHAT_ID", -1L);
            groupName = bundleExtras.getString("KEY_CHAT_NAME");
            groupNumber = bundleExtras.getString("KEY_CHAT_NUMBER");
        }
        // Sanitize GroupName
        if (groupName == null || groupName.length() <= 0) {
            // The same value is shown as the title and stored as the group name of sent messages.
            groupName = "-";
        }

        // Relies on groupID having been read from the extras above.
        reloadConversationData();

        setGUIData();
    }

    @Override
    protected void onResume() {
        // super.onResume runs first, so BaseActivity reports the foreground to VoiceService before
        // this activity records its ID.
        super.onResume();
        ((MTelApp) getApplication()).setCurrentActivityID(5);

        // Register BROADCASTS - UPDATE_CONVERSATION
        registerReceiver(mBroadcastReceiver, new IntentFilter("ACTION_UPDATE_CONVERSATION"));
        // Lets onPause and onDestroy know there is a receiver to remove.
        isRegisteredBroadcastReceiver = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Resetting the flag here keeps onDestroy from unregistering a second time, which would
        // throw.
        if (isRegisteredBroadcastReceiver) {
            unregisterReceiver(mBroadcastReceiver);
            isRegisteredBroadcastReceiver = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Acts only if onPause has not already unregistered the receiver.
        if (isRegisteredBroadcastReceiver) {
            unregisterReceiver(mBroadcastReceiver);
            isRegisteredBroadcastReceiver = false;
        }
    }

    // </editor-fold>

    // ****************************************************************************
    // *                                                                          *
    // *  SERVICE ACTION                                                           *
    // *                                                                          *
    // ****************************************************************************
    // <editor-fold defaultstate="collapsed" desc=" ACTIONS ">
    private void _________SERVICE_ACTION__________() {}

    // --------------------------------------------------------------
    // MessageSenderService Actions
    // --------------------------------------------------------------
    private void intentAction_MSS_NEW_MSG() {
        // Tells MessageSenderService that a new message is waiting; startService starts the
        // service if needed and delivers the action to it.
        Intent serviceIntent = new Intent(this, MessageSenderService.class);
        serviceIntent.setAction(Const.MSS_NEW_MSG);
        startService(serviceIntent);
    }

    private void intentAction_MSS_STOP() {
        Intent serviceIntent = new Intent(this, MessageSenderService.class);
        serviceIntent.setAction(Const.MSS_STOP);
        startService(serviceIntent);
    }
    // </editor-fold>

    // ****************************************************************************
    // *                                                                          *
    // *  GUI Initialize, Set Data                                                 *
    // *                                                                          *
    // ****************************************************************************
    // <editor-fold defaultstate="collapsed" desc=" GUI - INIT / SET ">
    private void _________GUI_METHODS__________() {}

    /**
     * Every id must exist in the layout set by setContentView; findViewById returns null
     * otherwise.
     */
    private void intiGUI() {
        rvConversation = findViewById(R.id.rvChatConversation_conv);

        // Kept in a field because jumpToPosition scrolls through it.
        mLinearLayoutManager = new LinearLayoutManager(this);
        rvConversation.setLayoutManager(mLinearLayoutManager);

        ivBackBtn = findViewById(R.id.ivBackBtn_ac);
        ivSendMessageChat = findViewById(R.id.ivSendMessageChat_conv);

        tvConversationName = findViewById(R.id.tvConversationName_conv);

        etMessageChat = findViewById(R.id.etMessageChat_conv);

        ivBackBtn.setOnClickListener(this);
        ivSendMessageChat.setOnClickListener(this);
    }

    /**
     * Runs once at the end of onCreate, after groupName has been sanitized.
     */
    private void setGUIData() {
        // set group-name for current GroupID
        tvConversationName.setText(groupName);

        // clear message text
        etMessageChat.setText("");
    }
    // </editor-fold>

    // ****************************************************************************
    // *                                                                          *
    // *  GUI Events                                                               *
    // *                                                                          *
    // ****************************************************************************
    // <editor-fold defaultstate="collapsed" desc=" GUI - EVENT_LISTENER ">
    private void _________EVENT_LISTENER__________() {}

    @Override
    public void onClick(View view) {
        // Send first checks that ChatClient is registered. If not, it sends a REGISTER request and
        // sends the message from the response callback instead.
        switch (view.getId()) {
            case R.id.ivBackBtn_ac: {
                DLog("onClick -> ivBackBtn");
                // CLose Conversation view
                finish();
                break;
            }
            case R.id.ivSendMessageChat_conv: {
                DLog("onClick -> ivSendMessageChat");
                if (ChatClient.getInstance().isREGISTERED()) {
                    handleSendMessage();
                } else {
                    ChatClient.getInstance().request_REGISTER(this, new ChatClient.OnResponse_REGISTER() {
                        @Override
                        public void onResponse_REGISTER(JSONObject object) {
                            DLog("onResponse_REGISTER");
                            // Storing the registration flag from the response lets the next send
                            // skip the REGISTER request.
                            ChatClient.getInstance().setREGISTRATIONFlagFromResponse(object);
                            // send message
                            handleSendMessage();
                        }
                    });
                }
                break;
            }
        }
    }

    private void handleSendMessage() {
        DLog("handleSendMessage");

        String message = etMessageChat.getText().toString();
        // An empty text field shows a validation alert instead of sending. The send time is taken
        // in whole seconds, for example 1234567 ms becomes 1234.
        if (message != null && message.length() > 0) {
            // Get Unix Date
            long unixDate = System.currentTimeMillis() / 1000L;
            long timeDiff = 0;
            unixDate += timeDiff;

            // A random UUID gives each message its own identifier.
            String msg_uuid = UUID.randomUUID().toString();

            long senderID = BasicUtils.getLongVALUEFromSharedPrefs(this, "KEY_SENDER_ID");
            // A negative stored sender ID is clamped to 0.
            if (senderID < 0L) {
                senderID = 0L;
            }

            // CREATE ChatBean OBJECT
            ChatBean chatBean = new ChatBean();
            chatBean.setUuid(msg_uuid);
            chatBean.setGID(groupID);
            chatBean.setGroupName(groupName);
            chatBean.setGroupNumber(groupNumber);
            chatBean.setGroupSenderID(senderID);
            chatBean.setSenderNumber(mSelfContactBean.getNumber());
            chatBean.setSent_on(unixDate);
            // New outgoing messages are stored with sent 0 and seen 1; MessageSenderService is
            // started only after the insert completes.
            chatBean.setSent(0);
            chatBean.setMessage(message);
            chatBean.setSeen(1);
            chatBean.setChatType(ChatType.OUTPUT);

            // Sender name and photo URIs are filled in only when the own contact was found.
            if (mSelfContactBean != null) {
                // <input-user> - set Metadata
                chatBean.setSenderName(mSelfContactBean.getFullName());
                chatBean.setPhotoUri(mSelfContactBean.getPhotoUri());
                chatBean.setPhotoThumbUri(mSelfContactBean.getPhotoThumbUri());
            }

            // Save ChatBean in DB
            ChatClient.getInstance().insertChatBeanToDB(this, chatBean, new ChatClient.OnInsertChatBeanToDB() {
                @Override
                public void onInsertChatBeanToDBDone(long insertedChatID) {
                    DLog("onInsertChatBeanToDBDone insertedChatID: " + insertedChatID);
                    // Order in the callback: reload so the new message appears, clear the input,
                    // hide the keyboard, and only then start the sender service, once the message
                    // is in the database.
                    reloadConversationData();
                    etMessageChat.setText("");

                    // Hide keyboard
                    hideKeyboard();

                    // Inform Background service to forward MSG,
                    // call the MessageSenderService
                    intentAction_MSS_NEW_MSG();
                }
            });
        } else {
            // Shows the empty-message validation alert through BasicUtils, with a string resource
            // and a fixed fallback text.
            new BasicUtils().showAlertMessage(this, 8003,
                    R.string.err_validation_EMPTY_CHAT_MESSAGE, "ERR-04757: Niste unjeli chat poruku!");
        }
    }

    /**
     * Update chat COnversation with Group_ID to seen
     */
    private void updateConversationWithIDToSeen(Context context, final long convID) {
        // Aborts without a context or when the groupID field is negative. The check reads the
        // field while the update uses convID; the broadcast receiver passes the field itself, so
        // the two match there.
        DLog("updateConversationWithIDToSeen -> convID: " + convID);

        if (context == null) {
            DLog("updateConversationWithIDToSeen - abort - context = NULL");
            return;
        }
        if (groupID < 0L) {
            DLog("updateConversationWithIDToSeen - abort - invalid groupID");
            return;
        }

        // Once ChatClient has marked the conversation seen, the list is reloaded so the seen state
        // shows.
        ChatClient.getInstance().updateConversationGIDToSeen(context, convID, new OnUpdateConversationToSeen() {
            @Override
            public void onUpdateConversationToSeenDone(int updateCnt) {
                DLog("onUpdateConversationToSeenDone convID: " + convID + ", updateCnt: " + updateCnt);
                reloadConversationData();
            }
        });
    }
    // </editor-fold>

    // ****************************************************************************
    // *                                                                          *
    // *  OTHER                                                                    *
    // *                                                                          *
    // ****************************************************************************
    // <editor-fold defaultstate="collapsed" desc=" OTHER ">

    private void reloadConversationData() {
        // Negative IDs, such as the -1 default, skip loading entirely.
        DLog("reloadConversationData");
        // Reload ChatConversation
        if (groupID > -1L) {
            getChatConversationForGID(this, groupID);
        }
    }
    // </editor-fold>

    // ****************************************************************************
    // *                                                                          *
    // *  DATA HANDLING                                                            *
    // *                                                                          *
    // ****************************************************************************
    // <editor-fold defaultstate="collapsed" desc=" DATA HANDLING ">
    private void _________DATA_HANDLING__________() {}

    /**
     * The parameter hides the groupID field; callers pass the field itself.
     */
    private void getChatConversationForGID(Context context, long groupID) {
        // Load the conversation of the group
        ChatClient.getInstance().loadChatConversationForGID(context, groupID, new ChatClient.OnLoadConversationForGID() {
            @Override
            public void onLoadConversationForGIDDone(List<ChatBean> chatBeanList) {
                DLog("onLoadConversationForGIDDone");
                // A null or empty result leaves the adapter's current rows unchanged.
                if (chatBeanList != null && !chatBeanList.isEmpty()) {
                    // Load data in RecyclerView Adapter
                    chatAdapter.setData(chatBeanList);
                    // Jump to End Position
                    int lastItemIdx = chatBeanList.size() - 1;
                    // Scrolls to the newest message, for example index 4 of 5 messages.
                    jumpToPosition(lastItemIdx);
                }
            }
        });
    }
    // </editor-fold>

    /**
     * RecyclerView jump to position
     */
    private void jumpToPosition(int position) {
        // offsetRowCnt is 0, so the position is used unchanged.
        if (rvConversation != null && mLinearLayoutManager != null) {
            int offsetRowCnt = 0;
            int adjustedPos = position + offsetRowCnt;
            mLinearLayoutManager.scrollToPosition(adjustedPos);
        }
    }

    // ****************************************************************************
    // *                                                                          *
    // *  PROGRESS DIALOG - Data                                                   *
    // *                                                                          *
    // ****************************************************************************
    // <editor-fold defaultstate="collapsed" desc=" PROGRESS DIALOG - METHODS ">
    private void ____________PROGRESS_DIALOG____________() {}

    /**
     * Does nothing while a dialog is marked as running; the dialog is built inside runOnUiThread
     * because views must be touched on the UI thread.
     */
    public void startProgressDialog() {
        // Run on UI-Thread
        if (!isProgressDialogRunning) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // The dialog needs this activity (getBaseContext would return the wrapped base
                    // context, which never passes the instanceof check).
                    Context context = ConversationActivity.this;
                    if (context != null && context instanceof ConversationActivity) {
                        // Start ProgressDialog
                        progressDialog = new ProgressDialog(context,
                                R.style.AppCompatAlertDialogStyle);
                        String msg = context.getResources().getString(R.string.progressDialogSendingMessage);
                        progressDialog.setMessage(msg);

                        progressDialog.show();
                        isProgressDialogRunning = true;
                    } else {
                        DLog("ERR-4359 - context: " + context.getClass().getSimpleName());
                    }
                }
            });
        }
    }

    /**
     * Blocks the calling thread for 700 ms before dismissing a dialog that is showing; if the
     * dialog is not showing, the running flag stays set.
     */
    public void stopProgressDialog() {
        if (isProgressDialogRunning) {
                    // Stop
                    if (progressDialog != null && progressDialog.isShowing()) {
                        // Cancel Progress Dialog in X Milliseconds
                        try {
                            // An interrupt cuts the wait short, and the dialog is still dismissed.
                            Thread.sleep(700);
                        } catch (InterruptedException e) {
                            DLog("ERR-8120");
                        }
                        progressDialog.dismiss();
                        isProgressDialogRunning = false;
                    }
        }
    }
    // </editor-fold>

    // ****************************************************************************
    // *                                                                          *
    // *  OTHER                                                                    *
    // *                                                                          *
    // ****************************************************************************
    // <editor-fold defaultstate="collapsed" desc=" OTHER ">
    private void _________OTHER_METHODS__________() {}

    // Hide keyboard
    private void hideKeyboard() {
        // hideSoftInputFromWindow with flags 0 hides the keyboard however it was shown, using the
        // window token of the message field.
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etMessageChat.getApplicationWindowToken(), 0);
    }

    // </editor-fold>

    // ****************************************************************************
    // *                                                                          *
    // *  OTHER -  Debug & Print                                                   *
    // *                                                                          *
    // ****************************************************************************
    // <editor-fold defaultstate="collapsed" desc=" OTHER - Debug & Print ">
    private void DLog(String message) {
    }
    // </editor-fold>
}
