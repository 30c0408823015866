/*
 * Background service that sends unsent chat messages one at a time until none are left. An intent
 * with action Const.MSS_NEW_MSG starts the loop, and one with Const.MSS_STOP asks it to end. Each
 * pass of checkMessages loads the unsent list and sends its first entry. The response callback
 * then posts the next pass on the handler, 500 ms later after a success or 5000 ms after a
 * failure. The loop ends when the list is empty or a stop has been seen; isStopRequested is read
 * only when a response comes back.
 */
package ch.lordaro.mtel.selfcare.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import ch.lordaro.mtel.selfcare.ChatClient;
import ch.lordaro.mtel.selfcare.Const;
import ch.lordaro.mtel.selfcare.data.ChatBean;
import ch.lordaro.mtel.selfcare.util.BasicUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;


public class MessageSenderService extends Service {

    /**
     * Delays in milliseconds for Handler.postDelayed: the short one follows a sent message, the
     * long one a failed send.
     */
    private int FAST_RESEND = 500;
    private int SLOW_RESEND = 5000;
    /**
     * True while a loop runs; set by the compare-and-set in startMessageScheduler, cleared when
     * the list is empty or a stop ends the loop.
     */
    private AtomicBoolean isScheduled = new AtomicBoolean();
    /**
     * Set by a stop; the running loop ends after its current pass, unless a new message clears it first.
     */
    private boolean isStopRequested;

    private Handler handler;

    public MessageSenderService() {
        // Handler() binds to the looper of the constructing thread, so every later pass of
        // checkMessages runs on that thread.
        handler = new Handler();
    }

    @Override
    public IBinder onBind(Intent intent) {
        DLog("onBind");
        throw new UnsupportedOperationException("Not yet implemented");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        DLog("onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        int SERVICE_FLAG = Service.START_NOT_STICKY; // killed by OS: will NOT be restarted

        if (intent == null) {
            DLog("onStartCommand -> intent == NULL");
        } else {
            String IACTION_STR = intent.getAction();
            if (IACTION_STR == null) {
                DLog("onStartCommand -> intent.ACTION == NULL");
            } else if (IACTION_STR.equals(Const.MSS_NEW_MSG)) {
                DLog("onStartCommand -> MSS_NEW_MSG");
                startMessageScheduler();
            } else if (IACTION_STR.equals(Const.MSS_STOP)) {
                DLog("onStartCommand -> MSS_STOP");
                stopMessageScheduler();
            } else {
                DLog("onStartCommand -> UNKNOWN ACTION");
            }
        }

        return SERVICE_FLAG;
    }

    private void startMessageScheduler() {
        // Clearing the stop first lets a new message keep alive a loop still waiting on a
        // response. If a loop is running, the compare-and-set fails and that loop picks the
        // message up on its next pass, since each pass reloads the list.
        isStopRequested = false;
        if (isScheduled.compareAndSet(false, true)) {
            DLog("startMessageScheduler");
            checkMessages();
        }
    }

    private void checkMessages() {

        final List<ChatBean> messages = ChatClient.getInstance().loadUnsentChatMessages(MessageSenderService.this);
        if (messages.size() > 0) {
            final ChatBean message = messages.get(0);

            ChatClient.getInstance().request_OUTMESSAGE(getBaseContext(), message, new ChatClient.OnResponse_OUTMESSAGE() {
                @Override
                public void onResponse_OUTMESSAGEDone(final boolean success, long msgID, final long gid, final long sent_on) {
                    DLog("onResponse_OUTMESSAGEDone " + "success: " + success + ", gid: " + gid + ", sent_on: " + sent_on);
                    if (success) {
                        // The old GID is captured before setGID so the broadcast can carry both: a
                        // message held as 7 and answered with gid 42 goes out with KEY_CHAT_ID 42
                        // and KEY_OLD_CHAT_ID 7.
                        final long oldGID = message.getGID();
                        message.setGID(gid);
                        message.setSent_on(sent_on);

                        long oldSenderID = message.getGroupSenderID();
                        // A sender ID of zero or less is filled from the shared-prefs value
                        // KEY_SENDER_ID, but only when that value is positive; otherwise the
                        // message keeps what it had.
                        if(oldSenderID <= 0){
                            oldSenderID = BasicUtils.getLongVALUEFromSharedPrefs(MessageSenderService.this, "KEY_SENDER_ID");
                        if(oldSenderID > 0){
                                message.setGroupSenderID(oldSenderID);
                            }
                        }
                        // The next pass is queued as soon as this call returns, not from its
                        // callback.
                        ChatClient.getInstance().updateChatBeanWithIDToSent(MessageSenderService.this, message, new ChatClient.OnUpdateChatBeanWithIDToSent() {
                            @Override
                            public void onUpdateChatBeanWithIDToSentDone() {
                                Context c = MessageSenderService.this.getBaseContext();
                                if (c != null) {
                                    Intent intent = new Intent();
                                    intent.setAction("ACTION_UPDATE_CONVERSATION");
                                    intent.putExtra("KEY_CHAT_ID", message.getGID());
                                    intent.putExtra("KEY_OLD_CHAT_ID", oldGID);
                                    c.sendBroadcast(intent);
                                }
                            }
                        });

                        // The next send is queued only if no stop arrived while this request was
                        // in flight; otherwise the loop ends here.
                        if (!isStopRequested) {
                            schedule(FAST_RESEND);
                        } else {
                            isScheduled.set(false);
                        }
                    } else {
                        if (!isStopRequested) {
                            schedule(SLOW_RESEND);
                        } else {
                            isScheduled.set(false);
                        }

                    }
                }
            });
        } else {
            // An empty list ends the loop whatever isStopRequested holds, so the next MSS_NEW_MSG
            // starts a new one.
            isScheduled.compareAndSet(true, false);
        }
    }

    private void stopMessageScheduler() {
        DLog("stopMessageScheduler");
        // Does not cancel a callback already posted or a request in flight; that pass runs once
        // and then ends the loop.
        isStopRequested = true;
    }

    private void schedule(long timeout) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkMessages();
            }
        }, timeout);
    }

    /**
     * Has an empty body, so every log call in this service produces nothing.
     */
    private void DLog(String s) {
    }
}
