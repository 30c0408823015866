/*
 * Runs a full-screen voice call screen that appears over the lock screen for one incoming or
 * outgoing call, chosen by the launching intent's extras. onCreate builds the views, an
 * RTCAudioManager and the Bluetooth wrapper, then handleCallForStatus starts the ringtone or the
 * call through VoiceService, fills in the contact and writes a VOIP log row. Button clicks and
 * broadcasts from the voice layer move currCallStatus to INCALL or HANGUP; each step refreshes the
 * status text and buttons through setGUIFor and sends an action string to VoiceService. Audio
 * routing goes through setAudioDevice, which prefers Bluetooth over the earpiece when it is
 * available. Both hang-up paths finish the activity after 1.5 seconds, and onDestroy releases the
 * receiver, Bluetooth and the audio manager.
 */
package ch.lordaro.mtel.selfcare.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ch.lordaro.mtel.selfcare.ContactsClient;
import ch.lordaro.mtel.selfcare.MTelApp;
import ch.lordaro.mtel.selfcare.MTelClient;
import ch.lordaro.mtel.selfcare.R;
import ch.lordaro.mtel.selfcare.data.ContactBean;
import ch.lordaro.mtel.selfcare.data.VoipBean;
import ch.lordaro.mtel.selfcare.gui.GUIUtils;
import ch.lordaro.mtel.selfcare.gui.RoundImgWithRing;
import ch.lordaro.mtel.selfcare.helpers.FabricUtil;
import ch.lordaro.mtel.selfcare.util.DateTimeParsing;
import ch.lordaro.mtel.voice.rtc.RTCAudioManager;
import ch.lordaro.mtel.voice.rtc.bluetooth.BluetoothStatus;
import ch.lordaro.mtel.voice.rtc.bluetooth.BluetoothStatusListener;
import ch.lordaro.mtel.voice.rtc.bluetooth.BluetoothWrapper;
import ch.lordaro.mtel.voice.service.VoiceService;

/**
 * Acts as the click listener for the answer and hang-up buttons and as the Bluetooth status
 * listener, whose callback does nothing here.
 */
public class InCallActivity extends BaseActivity implements View.OnClickListener, BluetoothStatusListener {


    /**
     * onCreate sets INCOMING or OUTGOING once; answering moves to INCALL, and HANGUP is the last
     * state before finish.
     */
    private enum CallStatus {INCOMING, OUTGOING, INCALL, HANGUP}

    private ImageView ivContactImage;
    private TextView tvContactFullName;
    private TextView tvContactNumber;
    private TextView tvCallStatus;

    private Button btnAnswer;
    private Button btnHangup;
    private Button btnSpeaker;
    private Button btnMute;

    /**
     * Kept in step with the audio route by activateSpeaker and deactivateSpeaker; read after
     * answering to re-apply the route and on hang-up to reset it.
     */
    boolean isSpeakerActive = false;
    boolean isMuteActive = false;

    //AUDIO
    private BluetoothWrapper bluetoothWrapper;
    private RTCAudioManager audioManager;

    //Data
    private VoipBean mVoipLog;
    private ContactBean mContactBean;
    private CallStatus currCallStatus;

    //Voice msg receiver
    boolean voiceMsgReceiverRegistered;
    private VoiceMessageReceiver voiceMsgReceiver;

    /**
     * Methods with empty bodies like this one only group the code into sections.
     */
    private void _________ACTIVITY_METHODS__________() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_call);
        DLog("onCreate");

        unlockScreen();

        // Created here, but only registered in onResume.
        voiceMsgReceiver = new VoiceMessageReceiver();
        initGUI();
        // Must run before handleCallForStatus, because the outgoing path calls setAudioDevice,
        // which uses bluetoothWrapper and audioManager.
        initAudioStuff();

        String callInfo = null;
        // Used as is for incoming calls; the outgoing branch replaces it with the bean passed in
        // the intent.
        mContactBean = new ContactBean();

        Bundle bundleExtras = getIntent().getExtras();
        if (bundleExtras != null) {
            // Only the exact value CALL_INCOMING, in any letter case, counts as incoming; every
            // other value takes the outgoing branch.
            if (bundleExtras.getString("KEY_VOICE_TYPE").equalsIgnoreCase("CALL_INCOMING")) {
                // When no number is passed, "-" is stored so the lookup and the log still have a
                // value.
                mContactBean.setNumber(bundleExtras.getString("KEY_PHONE_NUMBER", "-"));

                callInfo = "USER " + MTelClient.getPhoneNumber(getBaseContext()) + " RECEIVE CALL FROM: " + mContactBean.getNumber();

                // Runs before handleCallForStatus. If the number is in the contact list, the name
                // and photo are copied now; otherwise the phone book is reloaded and the screen is
                // updated later from the callback.
                updateContactInfoIfExists(mContactBean);

                //Handle incoming call
                currCallStatus = CallStatus.INCOMING;
                handleCallForStatus(currCallStatus);

            } else {
                // The outgoing caller must put a serialized ContactBean under this key; its number
                // is the one dialled.
                mContactBean = (ContactBean) bundleExtras.getSerializable("KEY_CONTACT_BEAN");

                callInfo = "USER " + MTelClient.getPhoneNumber(getBaseContext()) + " IS CALLING: " + mContactBean.getNumber();


                //Handle outgoing call
                currCallStatus = CallStatus.OUTGOING;
                handleCallForStatus(currCallStatus);

            }
        }


        // callInfo stays null only when the intent has no extras; in that case no status is set
        // and no call is started.
        if (callInfo != null) {
            DLog(callInfo);
            FabricUtil.addFabricAnswerLog(this, "CALL_INFO", "MSG", callInfo);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((MTelApp) getApplication()).setCurrentActivityID(6);
        DLog("CALL ACTIVTY ON RESUME");

        // Registered on resume rather than on create, and guarded by the flag so a second resume
        // does not register it twice.
        if (!voiceMsgReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("ch.lordaro.mtel.voice.intent.action.VOICE_ANSWER");
            filter.addAction("ch.lordaro.mtel.voice.intent.action.VOICE_HANGUP");

            // The stream actions are registered too, but the receiver only acts on answer and
            // hang-up; other actions pass through with no effect.
            filter.addAction("ch.lordaro.mtel.voice.intent.action.VOICE_LOCAL_STREAM");
            filter.addAction("ch.lordaro.mtel.voice.intent.action.VOICE_REMOTE_STREAM");

            registerReceiver(voiceMsgReceiver, filter);
            voiceMsgReceiverRegistered = true;
            DLog("VOICE REGISTER INPUT");
        }
    }

    @Override
    protected void onDestroy() {

        // The listener is removed and the reference dropped so the shared wrapper no longer calls
        // back into this finished activity.
        if (bluetoothWrapper != null) {
            bluetoothWrapper.unregister();
            bluetoothWrapper.setBluetoothStatusListener(null);
            bluetoothWrapper = null;
        }


        //Unregister voice msg receiver
        if (voiceMsgReceiverRegistered) {
            unregisterReceiver(voiceMsgReceiver);
            voiceMsgReceiverRegistered = false;
        }

        if (audioManager != null) {
            audioManager.close();
            audioManager = null;
        }

        //Set this back to DEFAULT
        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
    }

    private void unlockScreen() {
        //UNLOCK SCREEN
        final Window window = getWindow();
        // These flags dismiss the keyguard, show the window over the lock screen, turn the screen
        // on and keep it on for the whole call.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void _________GUI_METHODS__________() {
    }

    private void initGUI() {
        tvCallStatus = findViewById(R.id.tvCallStatus_ica);
        tvContactFullName = findViewById(R.id.tvContactFullName_ica);
        tvContactNumber = findViewById(R.id.tvContactNumber_ica);

        ivContactImage = findViewById(R.id.ivContactImage_ica);

        btnHangup = findViewById(R.id.btnHangup_ica);
        btnAnswer = findViewById(R.id.btnAnswer_ica);

        //register listener
        btnHangup.setOnClickListener(this);
        btnAnswer.setOnClickListener(this);

        //Empty data
        tvCallStatus.setText("");
        tvContactFullName.setText("");
        tvContactNumber.setText("");
        // Placeholder image until updateContactDataGUI sets the contact's photo.
        ivContactImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.default_contact_image));

    }

    /**
     * Picks the status string and the button visibility for a state. HANGUP leaves the buttons as
     * they were, and only the text change is posted to the UI thread.
     */
    private void setGUIFor(CallStatus callStatus) {

        String callStatusStr = "";
        switch (callStatus) {
            case OUTGOING:
                callStatusStr = getResources().getString(R.string.call_calling);

                btnHangup.setVisibility(View.VISIBLE);
                btnAnswer.setVisibility(View.GONE);

                DLog("setGUIFor -> OUTGOING");
                break;

            case INCOMING:
                callStatusStr = getResources().getString(R.string.call_ringing);

                btnHangup.setVisibility(View.VISIBLE);
                btnAnswer.setVisibility(View.VISIBLE);

                DLog("setGUIFor -> INCOMING");
                break;

            case INCALL:
                callStatusStr = getResources().getString(R.string.call_incall);

                btnHangup.setVisibility(View.VISIBLE);
                btnAnswer.setVisibility(View.GONE);

                DLog("setGUIFor -> INCALL");
                break;

            case HANGUP:
                callStatusStr = getResources().getString(R.string.call_hangup);
                DLog("setGUIFor -> HANGUP");
                break;

            default:
                break;
        }

        // The switch assigns callStatusStr more than once, so a final copy is made for the
        // anonymous Runnable to capture.
        final String callStat = callStatusStr;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvCallStatus.setText(callStat);
            }
        });

    }

    /**
     * A null name or number is shown as "-". A photo bitmap loaded from the URI is drawn as a
     * ring-framed round image; when no bitmap comes back, the default image is used.
     */
    private void updateContactDataGUI(ContactBean contactBean) {
        String fullName = contactBean.getFullName();
        String number = contactBean.getNumber();
        String photoUri = contactBean.getPhotoUri();

        tvContactFullName.setText((fullName != null ? fullName : "-"));
        tvContactNumber.setText((number != null ? number : "-"));

        Drawable imgDrawable;
        Bitmap bImage = GUIUtils.getContactBitmapFromURI(this, photoUri);
        if (bImage != null) {
            RoundImgWithRing roundImgWithRing = new RoundImgWithRing(bImage);
            imgDrawable = roundImgWithRing;
        } else {
            imgDrawable = AppCompatResources.getDrawable(this, R.drawable.default_contact_image);
        }
        ivContactImage.setImageDrawable(imgDrawable);
    }

    private void _________EVENT_LISTENER__________() {
    }

    @Override
    public void onClick(View v) {

        // Buttons are told apart by view ID; any other view is ignored.
        switch (v.getId()) {
            case R.id.btnAnswer_ica:
                handleAnswerClick();
                break;
            case R.id.btnHangup_ica:
                handleHangupClick();
                break;
            default:
                break;
        }
    }

    private void _________EVENT_HANDLER__________() {
    }

    /**
     * Only INCOMING and OUTGOING do anything here; the other states are handled by the answer and
     * hang-up paths.
     */
    private void handleCallForStatus(CallStatus callStatus) {
        if (callStatus == CallStatus.INCOMING) {

            setGUIFor(callStatus);
            if (mContactBean != null) {
                // Incoming order: start the ringtone, show the contact, then log the call as
                // CALL_TYPE_IN.
                ringtone();
                updateContactDataGUI(mContactBean);
                insertCallEventToDB("CALL_TYPE_IN", mContactBean);
            }

        } else if (callStatus == CallStatus.OUTGOING) {

            setGUIFor(callStatus);
            if (mContactBean != null) {
                // Outgoing order: start the call, which also starts the ringback tone, show the
                // contact, then log the call as CALL_TYPE_OUT.
                handleStartCall(mContactBean.getNumber());
                updateContactDataGUI(mContactBean);
                insertCallEventToDB("CALL_TYPE_OUT", mContactBean);
            }
        }


    }

    //Duty: Insert event in VOIP LOG when out going or in coming
    private void insertCallEventToDB(String callType, ContactBean contactBean) {
        // A new log bean is made for each call and stamped with the current formatted date and the
        // given type before the insert.
        mVoipLog = new VoipBean(contactBean);

        String timeStamp = (new DateTimeParsing(this)).getFormatedCurentDateTime();
        mVoipLog.setDate(timeStamp);
        mVoipLog.setCallType(callType);

        ContactsClient.getInstance().insertVoipLogToDB(this, mVoipLog);
    }

    /**
     * Routes audio to the earpiece, or to Bluetooth if available, before asking VoiceService to
     * place a voice-only call to the number passed as "origin".
     */
    private void handleStartCall(final String contactNumber) {
        DLog("handleStartCall");
        setAudioDevice(RTCAudioManager.AudioDevice.EARPIECE);

        Intent intent = new Intent(InCallActivity.this, VoiceService.class);
        intent.putExtra("action", "call");
        intent.putExtra("origin", contactNumber);
        intent.putExtra("video", false);

        intent.putExtra("voiceCall", true);
        startService(intent);

        ringback();
    }

    /**
     * Local hang-up: marks HANGUP, tells VoiceService to end the call and resets the system audio
     * to normal mode with the speaker off.
     */
    private void handleHangupClick() {
        DLog("handleHangupClick");
        currCallStatus = CallStatus.HANGUP;
        setGUIFor(currCallStatus);

        Intent intent = new Intent(InCallActivity.this, VoiceService.class);
        intent.putExtra("action", "hangup");

        startService(intent);


        // This local is the platform AudioManager; it hides the RTCAudioManager field, which the
        // next statement reaches through InCallActivity.this.
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);

        InCallActivity.this.audioManager.detectScreen(false);

        // finish() is delayed by 1.5 seconds so the hang-up text stays visible briefly before the
        // screen closes.
        Thread timer = new Thread() {
            public void run() {
                try {
                    sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    finish();
                }
            }
        };
        timer.start();
    }

    /**
     * Local answer of an incoming call: marks INCALL, tells VoiceService to answer and switches
     * the platform audio mode to in-communication.
     */
    private void handleAnswerClick() {
        DLog("handleAnswerClick");
        currCallStatus = CallStatus.INCALL;
        setGUIFor(currCallStatus);

        Intent intent = new Intent(InCallActivity.this, VoiceService.class);
        intent.putExtra("action", "answer");
        startService(intent);

        if (audioManager != null) {
            audioManager.detectScreen(true);
        }

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        DLog("onAnswer called");
        // The speaker route is applied again 500 ms later, after the mode switch, but only when
        // the speaker flag is already set.
        if (isSpeakerActive) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    DLog("Activating speakers one more time.");
                    activateSpeaker();
                }
            }, 500);
        }

    }


    private void _________HANDLE_VOICE__________() {
    }

    /**
     * Called by the receiver when the voice layer reports an answered call. Unlike
     * handleAnswerClick, it re-applies either the speaker or the earpiece route after 500 ms and
     * sets INCALL at the end.
     */
    public void onAnswer() {

        if (audioManager != null) {
            audioManager.detectScreen(true);
        }

        // Platform AudioManager; it hides the RTCAudioManager field of the same name inside this
        // method.
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        DLog("onAnswer called");
        if (isSpeakerActive) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    DLog("Activating speakers one more time.");
                    activateSpeaker();
                }
            }, 500);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    DLog("Deactivating speakers one more time.");
                    deactivateSpeaker();
                }
            }, 500);
        }

        currCallStatus = CallStatus.INCALL;
        setGUIFor(currCallStatus);

    }

    /**
     * Called by the receiver when the voice layer ends the call. The error text is received but
     * not read here.
     */
    public void onHangup(String error) {

        // A call still INCOMING at this point was never answered. For example, if the caller hangs
        // up while it rings, the CALL_TYPE_IN row becomes CALL_TYPE_MISSED. This check must stay
        // before the status is set to HANGUP below.
        if (mVoipLog != null && currCallStatus == CallStatus.INCOMING) {
            DLog("CALL TYPE MISSED - DETECTED!!");
            mVoipLog.setCallType("CALL_TYPE_MISSED");
            ContactsClient.getInstance().updateVoipLog_CALL_TYPE(this, mVoipLog);
        }

        currCallStatus = CallStatus.HANGUP;
        setGUIFor(currCallStatus);
        Intent intent;

        intent = new Intent(InCallActivity.this, VoiceService.class);
        // Stops any ringtone or ringback tone still playing from VoiceService.
        intent.putExtra("action", "ringstop");
        startService(intent);


        if (audioManager != null) {
            audioManager.detectScreen(false);
        }

        // Bluetooth audio started for the call is switched off before audio focus is released.
        if (bluetoothWrapper != null && bluetoothWrapper.isBluetoothOn()) {
            DLog("Stopping bluetooth on hangup!");
            bluetoothWrapper.setBluetoothOn(false);
        }

        if (audioManager != null) {
            audioManager.unFocus();
        }

        // Returns the route to the earpiece and clears the flag, so a later call does not start on
        // the speaker.
        if (isSpeakerActive) {
            deactivateSpeaker();
        }


        // Same 1.5-second delayed finish as the local hang-up path.
        Thread timer = new Thread() {
            public void run() {
                try {
                    sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    finish();
                }
            }
        };
        timer.start();
    }

    /**
     * Sets the earpiece route again, then asks VoiceService to play the ringback tone while the
     * other side rings.
     */
    private void ringback() {
        setAudioDevice(RTCAudioManager.AudioDevice.EARPIECE);
        Intent callIntent = new Intent(InCallActivity.this, VoiceService.class);
        callIntent.putExtra("action", "ringback");
        startService(callIntent);
    }

    private void ringtone() {
        Intent callIntent = new Intent(InCallActivity.this, VoiceService.class);
        callIntent.putExtra("action", "ringtone");
        startService(callIntent);
    }

    /**
     * The flag and the route change together, so isSpeakerActive always matches the last speaker
     * request made here.
     */
    private void activateSpeaker() {
        isSpeakerActive = true;
        setAudioDevice(RTCAudioManager.AudioDevice.SPEAKER_PHONE);
    }

    private void deactivateSpeaker() {
        isSpeakerActive = false;
        setAudioDevice(RTCAudioManager.AudioDevice.EARPIECE);
    }

    /**
     * The flag and the microphone state change together; both are a no-op on the audio side once
     * audioManager is null.
     */
    private void activateMute() {
        isMuteActive = true;
        setMicrophoneMute(true);
    }

    private void deactivateMute() {
        isMuteActive = false;
        setMicrophoneMute(false);
    }

    private void _________OTHER_METHODS__________() {
    }

    /**
     * The parameter is the same object as the field. An address-book match copies CID, name and
     * photo URIs into it. With no match, the phone book is reloaded and the lookup tried again;
     * the callback redraws the contact whether or not a match is found.
     */
    private void updateContactInfoIfExists(final ContactBean mContactBean) {
        //method: update the contact info based on existed address book
        ContactBean contactA = ContactsClient.getInstance().getContactForNumber(this, mContactBean.getNumber());
        if (contactA != null) {
            mContactBean.setCID(contactA.getCID());
            mContactBean.setFullName(contactA.getFullName());
            mContactBean.setPhotoUri(contactA.getPhotoUri());
            mContactBean.setPhotoThumbUri(contactA.getPhotoThumbUri());

            updateContactDataGUI(mContactBean);
        } else {
            ContactsClient.getInstance().loadAndroidPhoneBookContacts(this, new ContactsClient.OnLoadingContactsDone() {
                @Override
                public void onLoadingContactsDone() {
                    DLog("onLoadingContactsDone");
                    ContactBean contactB = ContactsClient.getInstance().getContactForNumber(InCallActivity.this, mContactBean.getNumber());
                    if (contactB != null) {
                        mContactBean.setCID(contactB.getCID());
                        mContactBean.setFullName(contactB.getFullName());
                        mContactBean.setPhotoUri(contactB.getPhotoUri());
                        mContactBean.setPhotoThumbUri(contactB.getPhotoThumbUri());
                    }
                    updateContactDataGUI(mContactBean);
                }
            });
        }
    }

    @Override
    public void onBluetoothStatusChanged(BluetoothStatus bluetoothStatus) {

    }

    /**
     * Empty hook for the audio manager's device-change callback created in initAudioStuff.
     */
    private void onAudioManagerChangedState() {

    }

    private void _________AUDIO__________() {
    }

    private void initAudioStuff() {

        // The Runnable is invoked by RTCAudioManager on device changes and forwards to
        // onAudioManagerChangedState; init() must run before the manager is used.
        audioManager = RTCAudioManager.create(this, new Runnable() {
                    @Override
                    public void run() {
                        // This method will be called each time the audio state (number and
                        // type of devices) has been changed.
                        onAudioManagerChangedState();

                    }
                }
        );


        audioManager.init();

        //Bluetooth stuff
        bluetoothWrapper = BluetoothWrapper.getInstance(this);
        bluetoothWrapper.setBluetoothStatusListener(this);
        bluetoothWrapper.register();
    }

    /**
     * Bluetooth is preferred only for EARPIECE requests when canBluetooth() is true. For example,
     * EARPIECE with a headset turns Bluetooth on and takes focus with true, leaving the RTC device
     * unchanged. SPEAKER_PHONE, or EARPIECE without Bluetooth, turns Bluetooth off, sets that
     * device and calls focus(false).
     */
    public void setAudioDevice(final RTCAudioManager.AudioDevice audioDevice) {

        boolean preferBluetooth = (audioDevice == RTCAudioManager.AudioDevice.EARPIECE) ?
                (bluetoothWrapper != null && bluetoothWrapper.canBluetooth() == true) : false;

        DLog("preferBluetooth ? " + preferBluetooth);

        if (preferBluetooth) {
            // If Bluetooth is already on, nothing changes, and focus is not requested again
            // either.
            if (bluetoothWrapper != null && !bluetoothWrapper.isBluetoothOn()) {
                DLog("Starting bluetooth");
                bluetoothWrapper.setBluetoothOn(true);

                if (audioManager != null) {
                    audioManager.focus(true);
                }
            }
        } else {
            if (bluetoothWrapper != null && bluetoothWrapper.isBluetoothOn()) {
                DLog("Stopping bluetooth");
                bluetoothWrapper.setBluetoothOn(false);
            }

            if (audioManager != null) {
                audioManager.setAudioDevice(audioDevice);
            }

            if (audioManager != null) {
                audioManager.focus(false);
            }
        }
    }

    /**
     * Does nothing once audioManager has been released in onDestroy.
     */
    public void setMicrophoneMute(boolean mute) {
        if (audioManager != null) {
            audioManager.setMicrophoneMute(mute);
        }
    }

    private void _________VOICE_RECEIVER__________() {
    }

    // Inner class for handling background voice action during call
    public class VoiceMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Actions are compared ignoring letter case; any action other than answer or hang-up
            // is ignored.
            if (action.equalsIgnoreCase("ch.lordaro.mtel.voice.intent.action.VOICE_ANSWER")) {

                onAnswer();

            } else if (action.equalsIgnoreCase("ch.lordaro.mtel.voice.intent.action.VOICE_HANGUP")) {

                DLog("VOICE MESSAGE INPUT ON HANG UP");
                String error = intent.getStringExtra("error");
                onHangup(error);

            }
        }
    }

    /**
     * The body is empty, so every DLog message in this class is discarded.
     */
    private void DLog(String msg) {
    }

}
