/*
 * Keeps a local chat database in step with a remote JSON chat service, as one shared instance. It
 * covers registration, sending one message, fetching conversations newer than the newest stored
 * timestamp, reporting delivery and reading the server clock. The main path starts at
 * prepareAndStartRemoteCONVERSATIONSReguest: the newest local timestamp drives
 * request_CONVERSATIONS. Its reply becomes ChatBean rows in parseConversationLOGIC, which are
 * upserted by message ID or UUID, followed by a delivery-feedback post and a broadcast and
 * notification update chosen by the current screen. DB wrappers call their listeners synchronously
 * before returning; network methods report through listeners when AsyncHttpClient completes.
 * Shared state: the registration flag, the clock offset, a startTime stamped by each request, and
 * the own sender ID in shared preferences.
 */
package ch.lordaro.mtel.selfcare;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import ch.lordaro.mtel.selfcare.activities.ConversationActivity;
import ch.lordaro.mtel.selfcare.activities.MContactsActivity;
import ch.lordaro.mtel.selfcare.data.ChatBean;
import ch.lordaro.mtel.selfcare.data.ContactBean;
import ch.lordaro.mtel.selfcare.data.MessageBean;
import ch.lordaro.mtel.selfcare.data.ParticipantBean;
import ch.lordaro.mtel.selfcare.data.UniBean;
import ch.lordaro.mtel.selfcare.data.enums.ChatType;
import ch.lordaro.mtel.selfcare.network.AsyncHttpClient;
import ch.lordaro.mtel.selfcare.network.AsyncHttpListener;
import ch.lordaro.mtel.selfcare.util.BasicParsing;
import ch.lordaro.mtel.selfcare.util.BasicUtils;
import ch.lordaro.mtel.selfcare.util.DBHelper;
import ch.lordaro.mtel.selfcare.util.DateTimeParsing;
import ch.lordaro.mtel.selfcare.util.JSONHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared instance reached through getInstance; every method works on it, so the fields
 * below are seen by all callers.
 */
public class ChatClient {

    /**
     * Created lazily on the first getInstance call and never replaced afterwards.
     */
    private static ChatClient _this;
    /**
     * Guards only the creation of _this, so concurrent first calls cannot build two instances.
     */
    private static Object lock = new Object();
    /**
     * Clock offset in seconds, local minus server; it stays 0 until request_SERVER_TIMESTAMP
     * completes.
     */
    private long TIME_DIFFERENCE = 0;

    /**
     * Stamped by every request method, so a response time computed from it is relative to
     * whichever request started last.
     */
    public long startTime;

    /**
     * Set true by setREGISTRATIONFlagFromResponse on an ok reply; nothing in this class sets it
     * back to false except the public setter.
     */
    private boolean isREGISTERED = false;
    private boolean stopFurtherExecution = false;

    /**
     * Creation and the null check happen inside the lock; the instance is returned after the lock
     * is released.
     */
    public static ChatClient getInstance(){
        synchronized (lock){
            if(_this == null){
                _this = new ChatClient();
            }
        }
        return _this;
    }

    public boolean isREGISTERED() {
        return isREGISTERED;
    }

    public void setREGISTERED(boolean REGISTERED) {
        isREGISTERED = REGISTERED;
    }

    public long getTIME_DIFFERENCE() {
        return TIME_DIFFERENCE;
    }

    /**
     * The argument must be in seconds, because local milliseconds are divided by 1000 first.
     * Example: local 1700000100 s and server 1700000000 s give +100. A failed request passes 0
     * and an unusable server reply -1; both reset the difference to 0.
     */
    public void setTIME_DIFFERENCE(long serverTimestamp) {
        long localTimestamp = System.currentTimeMillis() / 1000;
        long timeDiff = serverTimestamp > 0 ? localTimestamp - serverTimestamp : 0;
        this.TIME_DIFFERENCE = timeDiff;
        DLog("TIME_DIFFERENCE (local - server) = " + timeDiff + "s");
    }

    /////############# -> INTERFACES <- ############

    private void ____________INTERFACES____________(){}


    /////############# -> CHAT DB REQUEST FUNCTIONS <- ############

    private void _____________CHAT_DB_REQUEST_____________(){}

    /**
     * Reads every stored conversation row, adds thumbnails to the outgoing ones, and hands the
     * list to the listener before returning.
     */
    public void loadChatConversations(Context context, final OnChatConversationDataFetched listener){
        DLog("loadChatConversations");
        DBHelper dbHandler = new DBHelper(context);
        List<ChatBean> chatBeanList = dbHandler.getChatConversations();
        List<ChatBean> groupedChatConversationList = prepareLocalCONVERSATIONSList(chatBeanList);
        if(listener != null){
            listener.onChatConversationDataFetched(groupedChatConversationList);
        }
    }

    /**
     * Passes the stored rows of one conversation to the listener unchanged, without the thumbnail
     * step used in loadChatConversations.
     */
    public void loadChatConversationForGID(Context context, long chatID, final OnLoadConversationForGID listener){
        DBHelper dbHandler = new DBHelper(context);
        List<ChatBean> dbChatConversationList =  dbHandler.getChatConversationWithGID(chatID);
        if(listener != null){
            listener.onLoadConversationForGIDDone(dbChatConversationList);
        }
    }

    /**
     * Returns the rows the DB helper reports as not yet sent, so they can be passed again to
     * request_OUTMESSAGE.
     */
    public List<ChatBean> loadUnsentChatMessages(Context context){
        DBHelper dbHandler = new DBHelper(context);
        return dbHandler.getUnsendChatBeanList();
    }

    public void getNewConversationID(Context context, final OnGetNewConversationID listener){
        DBHelper dbHandler = new DBHelper(context);
        long newConversationID = dbHandler.getNewConversationID();
        if(listener != null){
            listener.onGetNewConversationIDDone(newConversationID);
        }
    }

    /**
     * The DB helper answers -1 when no conversation with this number and name exists; then a fresh
     * ID is fetched and reported through onGetNewConversationIDDone instead of
     * onGetConversationIDWithContactDone, so exactly one of the two callbacks fires per call.
     */
    public void getConversationIDWithContact(Context context, String number, String convName, final OnGetConversationIDWithContact listener){
        DBHelper dbHandler = new DBHelper(context);
        long chatID =  dbHandler.getConversationIDWithUser(number, convName);
        if(chatID == -1){
            //get new convID
           getNewConversationID(context, new OnGetNewConversationID() {
               @Override
               public void onGetNewConversationIDDone(long newConversationID) {
                   if(listener != null){
                       listener.onGetNewConversationIDDone(newConversationID);
                   }
               }
           });
        }else {
            if(listener != null){
                listener.onGetConversationIDWithContactDone(chatID);
            }
        }
    }

    /**
     * Overload for the contacts screen's listener type; the DB work matches the
     * ConversationActivity overload, and the count is both sent to the listener and returned.
     */
    public int updateConversationGIDToSeen(Context context, long groupID, final MContactsActivity.OnUpdateConversationToSeen listener){
        DBHelper dbHandler = new DBHelper(context);
        int updateCnt =  dbHandler.updateConversationWithIDToSeen(groupID);
        if(listener != null){
            listener.onUpdateConversationToSeenDone(updateCnt);
        }
        return updateCnt;
    }

    /**
     * Same as the overload above, but for the conversation screen's listener type.
     */
    public int updateConversationGIDToSeen(Context context, long groupID, final ConversationActivity.OnUpdateConversationToSeen listener){
        DBHelper dbHandler = new DBHelper(context);
        int updateCnt =  dbHandler.updateConversationWithIDToSeen(groupID);
        if(listener != null){
            listener.onUpdateConversationToSeenDone(updateCnt);
        }
        return updateCnt;
    }

    public void updateChatBeanWithIDToSent(Context context, ChatBean chatBean, final OnUpdateChatBeanWithIDToSent listener){
        DBHelper dbHandler = new DBHelper(context);
        dbHandler.updateChatBeanWithIDToSent(chatBean);
        if(listener != null){
            listener.onUpdateChatBeanWithIDToSentDone();
        }
    }

    /**
     * Returns whatever count the DB helper reports; the initial -1 is always overwritten.
     */
    public long updateChatBeanWithID(Context context, long ID, ChatBean chatBean){
        long numOfUpdatedRows = -1;
        DBHelper dbHandler = new DBHelper(context);
        numOfUpdatedRows = dbHandler.updateChatBeanWithID(ID, chatBean);
        return numOfUpdatedRows;
    }

    /**
     * Returns the ID from the DB helper and also passes it to the listener, so callers may use
     * either.
     */
    public long insertChatBeanToDB(Context context, ChatBean chatBean, final OnInsertChatBeanToDB listener){
        long insertedChatID;
        DBHelper dbHandler = new DBHelper(context);
        insertedChatID = dbHandler.insertChatLog(chatBean);
        if(listener != null){
            listener.onInsertChatBeanToDBDone(insertedChatID);
        }
        return insertedChatID;
    }

    /**
     * Upserts server messages: each bean is looked up by message ID or UUID, a found row (ID > 0)
     * is updated, otherwise a new row is inserted. Beans with GID -1 or lower are skipped but
     * still cost a lookup. Example: 3 beans, one already stored and one with GID -1, give
     * insertMSG 1 and updateMSG 1. The listener is called even for a null or empty list, then with
     * 0 and 0.
     */
    public void saveRemoteMessagesToDB(final Context context, List<ChatBean> preparedData, final OnMessagesSave listener){
       // -1 marks a null list in the log only; the loop guard below treats it like an empty list.
       int msgCnt = -1;
       if(preparedData != null){
           msgCnt = preparedData.size();
       }
        DLog("saveRemoteMessagesToDB - msgCnt: " + msgCnt);
       long insertMSG = 0;
       long updateMSG = 0;
       if(preparedData != null && msgCnt > 0){
           for(ChatBean chatBean: preparedData){
                // Matching by UUID as well as message ID lets a locally sent row, which may not
                // have a server ID yet, be updated instead of duplicated.
                long ID = getRowIDWithMsgIDOrMsgUUID(context, chatBean.getMsgID(), chatBean.getUuid());
               if(chatBean.getGID() > -1){
                   if(ID > 0){
                       updateChatBeanWithID(context, ID, chatBean);
                       updateMSG++;
                   }else {
                       insertChatBeanToDB(context, chatBean, null);
                       insertMSG++;
                   }
               }
           }
       }
        if(listener != null){
            listener.onMessagesSaveDone(insertMSG, updateMSG);
        }
    }

    /**
     * The DB helper packs two counts into a UniBean: param1 goes out as the unread count, param2
     * as the number of conversations.
     */
    public void getUnreadMsgInfo(Context context, final OnGetUnreadMsgInfo listener){
        DBHelper dbHandler = new DBHelper(context);
        UniBean uniBean = dbHandler.getUnreadMsgInfo();
        if(listener != null){
            listener.onGetUnreadMsgInfoDone(uniBean.getParam1(), uniBean.getParam2());
        }
    }

    /**
     * Returns the DB row ID matching either key; the caller treats any value of 0 or less as no
     * match.
     */
    private long getRowIDWithMsgIDOrMsgUUID(Context context, long msgID, String msgUUID) {
        long ID = -1;
        DBHelper dbHandler = new DBHelper(context);
        ID = dbHandler.getIDOfRowWithMsgIDOrMsgUUID(msgID, msgUUID);
        return ID;
    }

    /**
     * Newest stored message timestamp, in the seconds unit used by the server timestamps; the
     * caller validates it before building the request.
     */
    public long getLatestMsgTimestampDB(Context context){
        long ts = -1;
        DBHelper dbHandler = new DBHelper(context);
        ts = dbHandler.getLatestMsgTimestamp();
        return ts;
    }

    /**
     * Builds, from the local DB and the own sender ID, the JSON array posted as
     * conversations_feedback in request_DELIVERED_FEEDBACK.
     */
    public void getConversationsLatestTSFeedback(Context context, long selfID, OnGetLatestConversationTSFeedback listener){
        DLog("getConversationsLatestTSFeedback");
        DBHelper dbHandler = new DBHelper(context);
        JSONArray convFeedbackJsonArr = dbHandler.getConversationLatestTSFeedback(selfID);
        if(listener != null){
            listener.onGetLatestConversationTSFeedback(convFeedbackJsonArr);
        }
    }


    /////############# -> PREPARE REQUEST FUNCTIONS <- ############

    private void _____________PREPARE_REQUEST_____________(){}

    /**
     * Full sync round: newest stored timestamp, fetch, store, delivery feedback, then screen
     * update. Nothing after the fetch runs when the reply is null or empty, so no broadcast or
     * notification change happens then.
     */
    public void prepareAndStartRemoteCONVERSATIONSReguest(final Context context){
        DLog("prepareAndStartRemoteCONVERSATIONSReguest");
        long latestTimestampStored, latestTimestampStoredValidated;
        latestTimestampStored = getLatestMsgTimestampDB(context);
        // The stored value is checked and possibly replaced by DateTimeParsing before it decides
        // whether the request carries a timestamp segment.
        latestTimestampStoredValidated = DateTimeParsing.validateSentOnDateValue(latestTimestampStored);
        // Multiplied by 1000 because the stored value is in seconds and the date helper is given
        // milliseconds.
        DLog("latest chat timestamp in DB: " + latestTimestampStoredValidated + " (" + DateTimeParsing.getDateFromUnixTime(1000 * latestTimestampStoredValidated) + ")");
        request_CONVERSATIONS(context, latestTimestampStoredValidated, new OnResponse_CONVERSATIONS() {
            @Override
            public void onResponse_CONVERSATIONS(List<ChatBean> receivedMsgList) {
                if(receivedMsgList != null && receivedMsgList.size() > 0){
                    // Read after parseConversationLOGIC has run for this reply, so a sender ID
                    // first learned from this very response is already in the preferences.
                    final long selfID = BasicUtils.getLongVALUEFromSharedPrefs(context, "KEY_SENDER_ID");
                    saveRemoteMessagesToDB(context, receivedMsgList, new OnMessagesSave() {
                        @Override
                        public void onMessagesSaveDone(long insertMSG, long updateMGS) {
                            DLog("onMessagesSaveDone insertMSG (incoming): " + insertMSG + ", updateMGS (outgoing): " + updateMGS);

                            // The DB query and its callback complete before this call returns, but
                            // the feedback post is asynchronous, so detectScreenAndShowResult
                            // below does not wait for the server.
                            getConversationsLatestTSFeedback(context, selfID, new OnGetLatestConversationTSFeedback() {
                                @Override
                                public void onGetLatestConversationTSFeedback(JSONArray convLatestTSFeedbackJsonArr) {
                                    // An empty array means there is nothing to report, so no
                                    // request is sent.
                                    if(convLatestTSFeedbackJsonArr.length() > 0){
                                        request_DELIVERED_FEEDBACK(context, convLatestTSFeedbackJsonArr);
                                    }
                                }
                            });

                            // Runs only after the messages were saved, so the broadcast receivers
                            // and the unread counts read the new rows.
                            detectScreenAndShowResult(context);
                        }
                    });
                }else {
                    DLog("receivedMsgList is NULL or EMPTY");
                }
            }
        });
    }

    /**
     * Picks the UI update from the screen ID MTelApp reports. The logs name ID 1 as
     * MContactsActivity (chat-list broadcast plus notification) and ID 5 as ConversationActivity
     * (conversation broadcast only, no notification). Any other screen gets the conversation
     * broadcast and a notification refresh.
     */
    private void detectScreenAndShowResult(Context context) {
        switch (MTelApp.getCurrentActivityID()){
            case 1:
                DLog("detectScreenAndShowResult ON -> MContactsActivity");
                updateChatTabAndShowNotification(context);
                break;
            case 5:
                DLog("detectScreenAndShowResult ON -> ConversationActivity");
                // update conversation and/or chatlist
                Intent intent = new Intent().setAction("ACTION_UPDATE_CONVERSATION");
                // Implicit broadcast carrying only an action; listening screens must register a
                // receiver for this exact action string.
                context.sendBroadcast(intent);
                break;
            default:
                DLog("detectScreenAndShowResult ON -> " + MTelApp.getCurrentActivityName());
                // update conversation and/or chatlist
                Intent intentB = new Intent().setAction("ACTION_UPDATE_CONVERSATION");
                context.sendBroadcast(intentB);
                updateNotification(context);
                break;
        }
    }

    /**
     * Tells the chat list to reload through a broadcast, then recomputes the notification from the
     * DB counts.
     */
    private void updateChatTabAndShowNotification(Context context){
        DLog("updateChatTabAndShowNotification");
        // sending BroadCast
        Intent intentB = new Intent();
        intentB.setAction("ACTION_UPDATE_CHAT");
        context.sendBroadcast(intentB);
        updateNotification(context);
    }

    /**
     * Shows or removes the new-message notification from the current unread count: a count of 0 or
     * less removes it, so reading all messages also clears it.
     */
    public void updateNotification(Context context) {
        getUnreadMsgInfo(context, new OnGetUnreadMsgInfo() {
            @Override
            public void onGetUnreadMsgInfoDone(int unreadCnt, int convCnt) {
                DLog("onGetUnreadMsgInfoDone unreadCnt: " + unreadCnt + ", convCnt:" + convCnt);
                if(unreadCnt > 0){
                    showNotificationNewMsg(context, unreadCnt, convCnt);
                }else{
                    clearNotification(context);
                }
            }
        });
    }

    /**
     * Must use the same notification ID as showNotificationNewMsg, or the shown notification would
     * not be removed.
     */
    public void clearNotification(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(8686);
    }

    /////############# -> REST FUNCTIONS <- ############

    private void _____________REST_REQUEST_____________(){}

    /**
     * Posts origin and alias to the register endpoint. The alias is the self contact's full name,
     * replaced by the phone number when that name equals the app's default selfName string. The
     * raw reply, or null on a network error, goes to the listener; setREGISTRATIONFlagFromResponse
     * turns it into the registered flag.
     */
    public void request_REGISTER(final Context context, final OnResponse_REGISTER listener){
        DLog("Sending request_REGISTER....");
        startTime = System.currentTimeMillis();
        String reqURL = "https://chat.example/chat2/register/REGISTER_KEY_PLACEHOLDER";
        String chatServerAlias = ContactsClient.getInstance().getSelfContactBean(context).getFullName();
        if(context != null && chatServerAlias.equalsIgnoreCase(context.getResources().getString(R.string.selfName))){
            chatServerAlias = MTelClient.getPhoneNumber(context);
        }
        JSONObject json = new JSONObject();
        // A JSONException here is only printed; the request is still sent with whatever fields
        // were added.
        try {
            json.put("origin", MTelClient.getPhoneNumber(context));
            json.put("alias", chatServerAlias);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DLog("reqURL: " + reqURL + ", json: " + json.toString());
        new AsyncHttpClient().post(reqURL, json, new AsyncHttpListener() {
            @Override
            public void onGetDone(JSONObject object) {

            }

            @Override
            public void onPostDone(JSONObject object) {
                if(listener != null){
                    listener.onResponse_REGISTER(object);
                }
            }

            @Override
            public void onError(Exception e) {
                // Uses Log.e directly, so this error is logged even though DLog produces no
                // output.
                Log.e("DTag", "ChatClient: request_REGISTER onError: " + e.toString());
                if(listener != null){
                    listener.onResponse_REGISTER(null);
                }
            }
        });
    }

    /**
     * Sends one message. Without a phone number the listener gets a failure with all IDs at -1 and
     * no request is made; a network error reports the same failure values.
     */
    public void request_OUTMESSAGE(final Context context, final ChatBean chatBean, final OnResponse_OUTMESSAGE listener){
        DLog("Sending request_OUTMESSAGE....");
        startTime = System.currentTimeMillis();
        String phoneNumber = MTelClient.getPhoneNumber(context);
        if(phoneNumber == null){
            DLog("request_OUTMESSAGE - aborted! -> phoneNumber is NULL");
            if(listener != null){
                listener.onResponse_OUTMESSAGEDone(false,-1, -1, -1);
            }
            return;
        }
        String reqURL = "https://chat.example/chat2/message";
        // groupNumber holds the recipients as the comma-separated list built by
        // generateGroupNumberFromPartList, turned here into a JSON array.
        JSONArray jaRecipients = JSONHelper.getJSONArrayFromCSV(chatBean.getGroupNumber());
        JSONObject json = new JSONObject();
        try {
            json.put("from", phoneNumber);
            json.put("to", jaRecipients);
            json.put("payload", chatBean.getMessage());
            // The local UUID travels with the message so the copy later fetched from the server
            // can be matched to the local row in saveRemoteMessagesToDB.
            json.put("msg_uuid", chatBean.getUuid());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DLog("reqURL: " + reqURL + ", json: " + json.toString());
        new AsyncHttpClient().post(reqURL, json, new AsyncHttpListener() {
            @Override
            public void onGetDone(JSONObject object) {

            }

            @Override
            public void onPostDone(JSONObject object) {
                // The response is parsed only when someone listens; without a listener the reply
                // is ignored.
                if(listener != null){
                    handleResponse_OUTMESSAGE(object, listener);
                }
            }

            @Override
            public void onError(Exception e) {
                DLog("request_OUTMESSAGE -> onError e: " + e);
                if(listener != null){
                    listener.onResponse_OUTMESSAGEDone(false,-1, -1, -1);
                }
            }
        });
    }

    /**
     * Fetches conversations for the own phone number, appending the timestamp as an extra path
     * segment when it is 0 or more. Example: timestamp 1700000000 gives the path conversations,
     * origin, 1700000000; -1 gives conversations and origin only, which asks for the whole
     * history. A null number, null reply, non-ok result or network error all end in a null list.
     */
    private void request_CONVERSATIONS(final Context context, long timestamp, final OnResponse_CONVERSATIONS listener) {
        DLog("Sending request_CONVERSATIONS....");
        startTime = System.currentTimeMillis();
        String origin = MTelClient.getPhoneNumber(context);
        if(origin == null){
            if(listener != null){
                listener.onResponse_CONVERSATIONS(null);
            }
            return;
        }
        String reqURL = "https://chat.example/chat2/conversations/"
                + origin;
        if(timestamp > -1){
            reqURL = reqURL + "/" + timestamp;
        }
        DLog("reqURL: " + reqURL);
        new AsyncHttpClient().get(reqURL, new AsyncHttpListener() {
            @Override
            public void onGetDone(JSONObject object) {
                // Parsing runs here, before the listener, so parseConversationLOGIC may already
                // store the own sender ID while this callback is running.
                List<ChatBean> preparedData = handleCONVERSATIONSList(context, object);
                if(listener != null){
                    listener.onResponse_CONVERSATIONS(preparedData);
                }
            }

            @Override
            public void onPostDone(JSONObject object) {

            }

            @Override
            public void onError(Exception e) {
                DLog("request_CONVERSATIONS -> onError");
                if(listener != null){
                    listener.onResponse_CONVERSATIONS(null);
                }
            }
        });
    }

    /**
     * Fire-and-forget: no listener is taken, and the result is only visible later through
     * getTIME_DIFFERENCE.
     */
    public void request_SERVER_TIMESTAMP() {
        DLog("Sending request_SERVER_TIMESTAMP....");
        startTime = System.currentTimeMillis();

        String reqURL = "https://chat.example/chat2/now";

        DLog("reqURL: " + reqURL);
        new AsyncHttpClient().get(reqURL, new AsyncHttpListener() {
            @Override
            public void onGetDone(JSONObject object) {
                long serverTimestamp = handleResponse_SERVER_TIMESTAMP(object);
                setTIME_DIFFERENCE(serverTimestamp);
            }

            @Override
            public void onPostDone(JSONObject object) {

            }
            @Override
            public void onError(Exception e) {
                setTIME_DIFFERENCE(0);
            }
        });
    }

    /**
     * Posts the delivery feedback built by getConversationsLatestTSFeedback; the outcome is only
     * logged and nothing is retried.
     */
    public void request_DELIVERED_FEEDBACK(Context context, JSONArray conversations_feedback) {
        DLog("request_DELIVERED_FEEDBACK....");
        startTime = System.currentTimeMillis();

        JSONObject json = new JSONObject();
        try {
            json.put("from", MTelClient.getPhoneNumber(context));
            json.put("conversations_feedback", conversations_feedback);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String reqURL = "https://chat.example/chat2/delivered";

        DLog("reqURL: " + reqURL + ", json: " + json.toString());
        new AsyncHttpClient().post(reqURL, json, new AsyncHttpListener() {
            @Override
            public void onGetDone(JSONObject object) {

            }

            @Override
            public void onPostDone(JSONObject object) {
                String resVal = handleResponse_DELIVERED_FEEDBACK(object);
                DLog("RESPONSE -> DELIVERED_FEEDBACK: " + resVal);
            }

            @Override
            public void onError(Exception e) {
                DLog("RESPONSE -> DELIVERED_FEEDBACK: onError " + e);
            }
        });
    }


    /////############# -> PREPARE RESPONSE FUNCTION <- ############

    private void _____________PREPARE_RESPONSE_____________(){}

    /**
     * Returns the parsed list only when the result field is ok; any other result and a null
     * response both give null.
     */
    private List<ChatBean> handleCONVERSATIONSList(Context context, JSONObject response) {
        DLog("handleCONVERSATIONSList");
        if(response != null){
            String resultValue = JSONHelper.getJSONValue(response, "result");
            if(resultValue.equalsIgnoreCase("ok")){
                DLog("RESPONSE for CONVERSATIONSList request (ok)");
                JSONArray jaData = JSONHelper.getJSONArray(response, "data");
                return parseConversationLOGIC(context, jaData);
            }else {
                DLog("RESPONSE for CONVERSATIONSList request (error) " + resultValue.toString());
            }
        }else{
            DLog("RESPONSE for CONVERSATIONSList == NULL");
        }
        return null;
    }

    /**
     * Turns the data array into one ChatBean per message. A conversation is skipped unless it has
     * both messages and participants, and a message whose sender ID matches no participant is
     * dropped. An empty array returns null rather than an empty list, which callers treat the same
     * as an empty reply.
     */
    private List<ChatBean> parseConversationLOGIC(Context context, JSONArray jaConversations) {
        DLog("parseConversationLOGIC");
        JSONObject joConversation = null;
        List<ChatBean> chatList = new ArrayList<>();
        int convCnt = jaConversations.length();
        if(convCnt <= 0){
            DLog("### NO NEW CONVERSATIONS! ###");
            chatList = null;
        }else{
            String selfOrigin = MTelClient.getPhoneNumber(context);
            // Ensures updateSelfSenderID is called at most once per response: for the first
            // participant, in any conversation, whose origin equals the own number.
            boolean updatedSelfID = false;
            for(int i=0; i < convCnt; i++){
                try {
                    joConversation = jaConversations.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(joConversation != null){

                    // optLong gives 0 when the id field is missing, so such messages are still
                    // stored, under GID 0.
                    long GID = joConversation.optLong("id");

                    JSONArray jaMessages = null, jaParticipants = null;
                    try {
                        jaMessages = joConversation.getJSONArray("messages");
                        jaParticipants = joConversation.getJSONArray("participants");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        DLog("ERR-9850  - err parsing JSONArray");
                    }

                    if(jaMessages != null && jaMessages.length() > 0 &&
                            jaParticipants != null && jaParticipants.length() > 0){
                        //build ParticipantBeans
                        ArrayList<ParticipantBean> participantList = new ArrayList<>();
                        JSONObject joParticipant = null;
                        for(int j=0; j < jaParticipants.length(); j++){
                            try {
                                joParticipant = jaParticipants.getJSONObject(j);
                            } catch (JSONException e) {
                                DLog("ERR-4866 e: " + e.toString());
                            }
                            if(joParticipant != null){
                                ParticipantBean participant = new ParticipantBean();
                                participant.setId(joParticipant.optInt("id"));
                                participant.setOrigin(joParticipant.optString("origin"));
                                participant.setAlias(joParticipant.optString("alias"));
                                if(!updatedSelfID){
                                    // Origin comparison ignores case, matching the OUTPUT/INPUT
                                    // decision below.
                                    if(selfOrigin.equalsIgnoreCase(joParticipant.optString("origin"))){
                                        updateSelfSenderID(context, joParticipant.optInt("id"));
                                        updatedSelfID = true;
                                    }
                                }
                                participantList.add(participant);
                            }
                        }
                        // build MessageBeans
                        ArrayList<MessageBean> messageList = new ArrayList<>();
                        JSONObject joMessage = null;
                        for(int k=0; k < jaMessages.length(); k++){
                            try {
                                joMessage = jaMessages.getJSONObject(k);
                            } catch (JSONException e) {
                                DLog("ERR-4866 e: " + e.toString());
                            }
                            if(joMessage != null){
                                MessageBean message = new MessageBean();
                                message.setMsg_id(joMessage.optLong("msg_id"));
                                message.setMsg_uuid(joMessage.optString("msg_uuid"));
                                message.setSender(joMessage.optInt("sender"));
                                message.setSent_on(joMessage.optLong("sent_on"));
                                message.setDelivered_on(joMessage.optLong("delivered_on"));
                                message.setSeen_on(joMessage.optLong("seen_on"));
                                message.setMessage(joMessage.optString("message"));
                                messageList.add(message);
                            }
                        }

                        //build and fill ChatBeans
                        for(MessageBean msg: messageList){
                            ChatBean chatBean = new ChatBean();
                            // Links each message to its author by numeric participant ID, so a
                            // message can be attributed only from its own conversation's
                            // participant list.
                            ParticipantBean author = getParticipantForID(msg.getSender(), participantList);
                            if(author != null){
                                chatBean.setMsgID(msg.getMsg_id());
                                chatBean.setUuid(msg.getMsg_uuid());
                                chatBean.setGID(GID);
                                int gCnt = participantList.size();
                                chatBean.setGroupCount(gCnt);
                                ChatType cType;
                                // A message authored from the own phone number counts as outgoing;
                                // every other author makes it incoming.
                                if(author.getOrigin().equalsIgnoreCase(MTelClient.getPhoneNumber(context))){
                                    cType = ChatType.OUTPUT;
                                }else {
                                    cType = ChatType.INPUT;
                                }
                                chatBean.setChatType(cType);

                                chatBean.setSent_on(msg.getSent_on());
                                chatBean.setDelivered_on(msg.getDelivered_on());
                                chatBean.setSeen_on(msg.getSeen_on());

                                chatBean.setMessage(msg.getMessage());
                                // this message is SENT FLAG
                                chatBean.setSent(1);
                                chatBean.setSenderNumber(author.getOrigin());
                                // this is SENDER ID
                                chatBean.setGroupSenderID(author.getId());

                                // Adds the contact's photo URIs when the sender is in the address
                                // book; the group name it sets is replaced a few lines below.
                                chatBean = fillChatBeanWithData(context, chatBean);
                                // Falls back to the server alias when no sender name is set after
                                // the contact lookup.
                                if(chatBean.getSenderName() == null || chatBean.getSenderName().length() <= 0){
                                    chatBean.setSenderName(author.getAlias());
                                }
                                // Name and number depend only on the participant list, so every
                                // message of one conversation gets the same values.
                                String gName = generateGroupNameFromPartList(context, participantList);
                                chatBean.setGroupName(gName);
                                String gNumber = generateGroupNumberFromPartList(participantList);
                                chatBean.setGroupNumber(gNumber);
                                // Own messages are stored as seen; incoming ones start unseen and
                                // count towards the unread total used by updateNotification.
                                if(cType == ChatType.OUTPUT){
                                    chatBean.setSeen(1);
                                }else{
                                    chatBean.setSeen(0);
                                }

                                chatList.add(chatBean);
                            }else{
                                DLog("ERR-0086");
                            }
                        }
                    }else{
                        DLog("ERR-03567");
                    }
                }else {
                    DLog("ERR-0864 - joConversation = NULL");
                }
            }
        }
        return chatList;
    }

    /**
     * Stores the server's ID for this device only when it is positive and none is stored yet
     * (stored value 0 or less), so an existing ID is never overwritten.
     */
    private void updateSelfSenderID(Context context, long senderID) {
        if(senderID > 0){
            long currSenderID = BasicUtils.getLongVALUEFromSharedPrefs(context, "KEY_SENDER_ID");
            if(currSenderID <= 0){
                DLog("updateSelfSenderID -> UPDATED -> " + senderID);
                BasicUtils.setLongVALUEToSharedPrefs(context, "KEY_SENDER_ID", senderID);
            }
        }
    }

    /**
     * Contact lookup by sender number; when no contact matches, the bean is returned unchanged.
     */
    private ChatBean fillChatBeanWithData(Context context, ChatBean chatBean) {
        ContactBean contact = ContactsClient.getInstance().getContactForNumber(context, chatBean.getSenderNumber());
        if(contact != null){
            chatBean.setGroupName(contact.getFullName());
            chatBean.setPhotoUri(contact.getPhotoUri());
            chatBean.setPhotoThumbUri(contact.getPhotoThumbUri());
        }
        return chatBean;
    }

    /**
     * Joins the display names of all participants except the own number with ", ", in list order.
     * Each name falls back from contact full name to alias to origin. Example: participants own
     * number, alias Ana (no contact) and a contact named Bob give "Ana, Bob". Only the own
     * participant gives null.
     */
    private String generateGroupNameFromPartList(Context context, ArrayList<ParticipantBean> participantList) {
        String gName = null;
        for(ParticipantBean author: participantList){
            boolean selfMsg = author.getOrigin().equalsIgnoreCase(MTelClient.getPhoneNumber(context));
            if(!selfMsg){
                ContactBean contactBean = ContactsClient.getInstance().getContactForNumber(context, author.getOrigin());
                String alias = null;
                if(contactBean != null){
                    alias = contactBean.getFullName();
                }
                if(alias == null || alias.length() <= 0){
                    alias = author.getAlias();
                    if(alias == null || alias.length() <= 0){
                        alias = author.getOrigin();
                    }
                }
                if(gName == null){
                    gName = alias;
                }else {
                    gName = gName + ", " + alias;
                }
            }
        }
        return  gName;
    }

    /**
     * Same walk as generateGroupNameFromPartList, but joining the raw origins with ", ";
     * request_OUTMESSAGE later reads this list back as its recipients.
     */
    private String generateGroupNumberFromPartList(ArrayList<ParticipantBean> participantList) {
        String gNumber = null;
        for(ParticipantBean author: participantList){
            boolean selfMsg = author.getOrigin().equalsIgnoreCase(MTelClient.getPhoneNumber(null));
            if(!selfMsg){
                if(gNumber == null){
                    gNumber = author.getOrigin();
                }else {
                    gNumber = gNumber + ", " + author.getOrigin();
                }
            }
        }
        return  gNumber;
    }

    /**
     * Linear scan that returns the first participant with this ID, or null when none matches.
     */
    private ParticipantBean getParticipantForID(int sender, ArrayList<ParticipantBean> participantList) {
        ParticipantBean participantBean = null;
        for(ParticipantBean bean: participantList){
            if(sender == bean.getId()){
                participantBean = bean;
                break;
            }
        }
        return participantBean;
    }

    /**
     * Updates the beans in place and returns the same list; only outgoing rows get a thumbnail,
     * looked up by their group name.
     */
    private List<ChatBean> prepareLocalCONVERSATIONSList(List<ChatBean> chatConversations) {
        for(ChatBean chatBean: chatConversations){
            if(chatBean.getChatType() == ChatType.OUTPUT){

                chatBean.setPhotoThumbUri(getPhotoThumbUriForGroupName(chatBean.getGroupName()));
            }
        }
        return chatConversations;
    }

    /**
     * Gives outgoing rows the self contact's thumbnail, in place.
     */
    private List<ChatBean> prepareLocalCONVERSATION(Context context, List<ChatBean> chatConversationForChatID) {
        for(ChatBean chatBean: chatConversationForChatID){
            if(chatBean.getChatType() == ChatType.OUTPUT){
                chatBean.setPhotoThumbUri(ContactsClient.getInstance().getSelfContactBean(context).getPhotoThumbUri());
            }
        }
        return chatConversationForChatID;
    }

    /**
     * Returns "default" unless a contact with exactly this name is found, in which case that
     * contact's thumbnail URI is returned, even if it is empty.
     */
    private String getPhotoThumbUriForGroupName(String gName) {
        String photoThumbUri = "default";
        ContactBean contactBean = ContactsClient.getInstance().getContactForName(gName);
        if(contactBean != null){
            if(photoThumbUri != null && photoThumbUri.length() > 0){
                photoThumbUri = contactBean.getPhotoThumbUri();
            }
        }
        return  photoThumbUri;
    }

    private ChatBean getLastChatForGID(long gid) {
        ChatBean lastChatBean = null;
        return lastChatBean;
    }


    //// HANDLING RESPONSE ------------------>

    private void _____________HANDLE_RESPONSE_____________(){}

    /**
     * Returns true and sets the registered flag only for an ok result; a null or error response
     * returns false and leaves the flag as it was.
     */
    public boolean setREGISTRATIONFlagFromResponse(JSONObject response) {
        if(response != null){
            DLog("response REGISTER " + response);
            String resultValue = JSONHelper.getJSONValue(response, "result");
            if(resultValue.equalsIgnoreCase("ok")){
                isREGISTERED = true;
                return true;
            }else{
                DLog("RESPONSE for REGISTER request (error) " + response.toString());
            }
        }else{
            DLog("RESPONSE for REGISTER == NULL");
        }
        return false;
    }

    /**
     * Reports success whenever the result is ok, even if the data object is missing; then all
     * three values stay -1. Example: result ok with data holding msg_id 42, conversation_id 7 and
     * sent_on 1700000000 reports true, 42, 7, 1700000000.
     */
    private void handleResponse_OUTMESSAGE(JSONObject response, OnResponse_OUTMESSAGE listener) {
        String res_time = BasicParsing.getResponseTimeForStartTime(startTime);
        DLog("handleResponse_OUTMESSAGE in: " + res_time);
        boolean success;
        long msgID = -1, gID = -1, sent_on = -1;
        if(response != null){
            String resultValue = JSONHelper.getJSONValue(response, "result");
            if(resultValue != null && resultValue.equalsIgnoreCase("ok")){
                DLog("RESPONSE for OUTMESSAGE request (ok)");
                success = true;
                JSONObject dataValue = JSONHelper.getJSONObject(response, "data");
                if(dataValue != null){
                    msgID = JSONHelper.getLongJSONValue(dataValue, "msg_id");
                    gID = JSONHelper.getLongJSONValue(dataValue, "conversation_id");
                    sent_on = JSONHelper.getLongJSONValue(dataValue, "sent_on");
                }
            }else {
                DLog("RESPONSE for OUTMESSAGE request (error) " + response.toString());
                success = false;
            }
        }else{
            DLog("RESPONSE for OUTMESSAGE == NULL");
            success = false;
        }

        if(listener != null){
            listener.onResponse_OUTMESSAGEDone(success, msgID, gID, sent_on);
        }
    }

    /**
     * Returns the server time in seconds for an ok result (the data field), and -1 for a null or
     * non-ok response. msgVal is only used for the log line.
     */
    private long handleResponse_SERVER_TIMESTAMP(JSONObject response) {
        long dataValue = -1;
        String msgVal = "";
        if(response != null){
            String resultValue = JSONHelper.getJSONValue(response, "result");
            if(resultValue != null && resultValue.equalsIgnoreCase("ok")){
                dataValue = JSONHelper.getLongJSONValue(response, "data");

                if(dataValue > 0){
                    // Seconds multiplied by 1000 for the date helper, which takes milliseconds.
                    msgVal = DateTimeParsing.getDateFromUnixTime(1000 * dataValue);
                }
            }else {
                msgVal = "error: " + response.toString();
            }
        }else{
            msgVal = "NULL";
        }
        DLog("RESPONSE -> SERVER_TIMESTAMP: " + msgVal);

        return dataValue;
    }

    /**
     * Only feeds the log line in request_DELIVERED_FEEDBACK: "OK", "error: " plus the reply, or
     * "NULL".
     */
    private String handleResponse_DELIVERED_FEEDBACK(JSONObject response) {
        String msgVal;
        if(response != null){
            String resultValue = JSONHelper.getJSONValue(response, "result");
            if(resultValue != null && resultValue.equalsIgnoreCase("ok")){
                msgVal = "OK";
            }else {
                msgVal = "error: " + response.toString();
            }
        }else{
            msgVal = "NULL";
        }

        return msgVal;
    }


    /////############# -> RECIEVED MESSAGES HANDLING <- ############

    private void ____________MESSAGES_HANDLING____________(){}

    /**
     * Builds one notification with the unread and conversation counts and the default notification
     * sound. Tapping it opens MContactsActivity through a back stack and dismisses it
     * (auto-cancel).
     */
    private void showNotificationNewMsg(Context context, int unreadCnt, int convCnt) {
        int drawableID = R.drawable.new_chat_msg;
        Uri alertSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(alertSound)
                .setSmallIcon(drawableID)
                .setAutoCancel(true)
                .setContentTitle("Nova Chat")
                .setContentText("Imate ukupno " + unreadCnt + " poruka u " + convCnt + " razgovora");

        Intent resultIntent = new Intent(context, MContactsActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras on every call instead of creating new ones.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // the fixed ID allows updating or clearing the notification later on
        mNotificationManager.notify(8686, mBuilder.build());
    }


    /////############# -> OTHER FUNCTIONS <- ############

    private void ____________OTHER____________(){}

    /**
     * Logging sink for this class; its body is empty, so DLog calls produce no output.
     */
    private void DLog(String msg){
    }


    public interface OnChatConversationDataFetched {
        void onChatConversationDataFetched(List<ChatBean> chatBeanList);
    }

    public interface OnLoadConversationForGID{
        void onLoadConversationForGIDDone(List<ChatBean> chatBeanList);
    }

    public interface OnUpdateChatBeanWithIDToSent{
        void onUpdateChatBeanWithIDToSentDone();
    }

    public interface OnInsertChatBeanToDB{
        void onInsertChatBeanToDBDone(long insertedChatID);
    }

    public interface OnMessagesSave {
        void onMessagesSaveDone(long insertCnt, long updateCnt);
    }

    public interface OnGetUnreadMsgInfo{
        void onGetUnreadMsgInfoDone(int unreadCnt, int convCnt);
    }

    /**
     * Exactly one of the two methods is called per getConversationIDWithContact call: the first
     * for an existing conversation, the second when a new ID had to be allocated.
     */
    public interface OnGetConversationIDWithContact{
        void onGetConversationIDWithContactDone(long chatID);
        void onGetNewConversationIDDone(long newConversationID);
    }

    public interface OnGetNewConversationID{
        void onGetNewConversationIDDone(long newConversationID);
    }

    /**
     * On failure msgID, gID and sentOn are all -1; on success they may still be -1 when the reply
     * carried no data.
     */
    public interface OnResponse_OUTMESSAGE{
        void onResponse_OUTMESSAGEDone(boolean success, long msgID, long gID, long sentOn);
    }

    /**
     * Receives null for a missing phone number, a network error, an error reply or a reply with no
     * conversations.
     */
    public interface OnResponse_CONVERSATIONS {
        void onResponse_CONVERSATIONS(List<ChatBean> receivedChatBeans);
    }

    public interface OnGetLatestConversationTSFeedback{
        void onGetLatestConversationTSFeedback(JSONArray feedbackJsonArray);
    }

    /**
     * Receives the raw reply, or null after a network error.
     */
    public interface OnResponse_REGISTER{
        void onResponse_REGISTER(JSONObject response);
    }

}
