/*
 * Stores a local call log and a chat message log in one SQLite database with two tables, voip_log
 * and chat_log, and maps their rows to VoipBean and ChatBean objects. Each method opens the
 * database through the helper, runs one statement, and turns cursor rows into beans by fixed
 * column positions. Those positions must match the column order that onCreate declares.
 * Conversations are rows sharing one gid, and read state and send state are small integer flags
 * that several queries filter on. Raising the schema version rebuilds both tables empty.
 */
package ch.lordaro.mtel.selfcare.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import ch.lordaro.mtel.selfcare.R;
import ch.lordaro.mtel.selfcare.data.ChatBean;
import ch.lordaro.mtel.selfcare.data.UniBean;
import ch.lordaro.mtel.selfcare.data.VoipBean;
import ch.lordaro.mtel.selfcare.data.enums.ChatType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One helper instance serves both tables; the framework runs onCreate or onUpgrade on the first
 * open, before any query method reaches the tables.
 */
public class DBHelper extends SQLiteOpenHelper {

    // ++ VAR:

    private final static int DB_VERSION = 5;

    /**
     * File name passed with DB_VERSION to the helper; raising DB_VERSION makes the framework call
     * onUpgrade, which here drops and rebuilds both tables.
     */
    private final static String DATABASE_NAME = "contactsManager.db";

    /**
     * Values stored in the seen column. NOTSEEN marks an unread message and is spliced into the
     * unread-count queries, so changing it changes which rows those queries count.
     */
    private int NOTSEEN = 0;
    private int SEEN    = 1;

    /**
     * TABLES:
     */
    private static final String TABLE_CHAT_LOG = "chat_log";
    private static final String TABLE_VOIP_LOG = "voip_log";

    /**
     * chat_log -> Columns names
     * iCHAT_XXX -> *** id of column in Cursor ***
     */
    private static final String   CHAT_ID       = "_id";
    private static final String   CHAT_MSGID    = "msg_id";
    private static final String   CHAT_MSGUUID  = "msg_uuid";
    /**
     * gid ties messages into one conversation; conversation listing, unread counts and new
     * conversation ids are all built on it.
     */
    private static final String   CHAT_GID      = "gid";
    private static final String   CHAT_GROUPNAME     = "group_name";
    private static final String   CHAT_GROUPNUMBER   ="group_number";
    private static final String   CHAT_GROUP_SENDER_ID = "group_sender_id";
    private static final String   CHAT_GROUPCOUNT    = "group_count";
    private static final String   CHAT_CONTACTNAME   = "contact_name";
    private static final String   CHAT_NUMBER   = "number";
    /**
     * sent_on holds a long timestamp; conversation order and the latest-timestamp queries sort and
     * aggregate on it.
     */
    private static final String   CHAT_SENT_ON     = "sent_on";
    private static final String   CHAT_DELIVERED_ON    = "delivered_on";
    private static final String   CHAT_SEEN_ON    = "seen_on";
    private static final String   CHAT_PHOTOTHUMBURI    = "photo_thumb_uri";
    private static final String   CHAT_PHOTOURI    = "photo_uri";
    private static final String   CHAT_MESSAGE      = "message";
    /**
     * seen holds SEEN or NOTSEEN, and sent holds 0 for an unsent message and 1 once it is marked
     * sent.
     */
    private static final String   CHAT_SEEN     = "seen";
    private static final String   CHAT_USERTYPE = "user_type";
    private static final String   CHAT_SENT     = "sent";

    /**
     * Positions of the chat_log columns in a SELECT * row. They follow the column order of the
     * CREATE TABLE in onCreate, so adding or reordering a column there means shifting these to
     * match, or every reader gets the wrong fields.
     */
    private static final int iCHAT_ID = 0;
    private static final int iCHAT_MSGID = 1;
    private static final int iCHAT_MSGUUID = 2;
    private static final int iCHAT_GID = 3;
    private static final int iCHAT_GROUPNAME = 4;
    private static final int iCHAT_GROUPNUMBER = 5;
    private static final int iCHAT_GROUP_SENDER_ID = 6;
    private static final int iCHAT_GROUPCOUNT = 7;
    private static final int iCHAT_CONTACTNAME = 8;
    private static final int iCHAT_NUMBER = 9;
    private static final int iCHAT_SENT_ON = 10;
    private static final int iCHAT_DELIVERED_ON = 11;
    private static final int iCHAT_SEEN_ON = 12;
    private static final int iCHAT_PHOTOTHUMBURI = 13;
    private static final int iCHAT_PHOTOURI = 14;
    private static final int iCHAT_MESSAGE = 15;
    private static final int iCHAT_SEEN = 16;
    private static final int iCHAT_USERTYPE = 17;
    private static final int iCHAT_SENT = 18;
    /**
     * Index of the last table column, sent. getChatConversations reads its computed unread count
     * at iCHAT_MAX + 1, which is 19, the first column after the 19 table columns.
     */
    private static final int iCHAT_MAX = 18;

    /**
     * voip_log -> Columns names
     * iVOIP_XXX -> *** id of column in Cursor ***
     */
    private static final String VOIP_ID     = "_id";
    private static final String VOIP_CID    = "cid";
    private static final String VOIP_FULLNAME = "full_name";
    private static final String VOIP_NUMBER = "number";
    private static final String VOIP_DATE   = "date";
    private static final String VOIP_DURATION = "duration";
    private static final String VOIP_CALL_TYPE = "call_type";
    private static final String VOIP_PHOTOTHUMBURI = "photo_thumb_uri";
    private static final String   VOIP_PHOTOURI = "photo_uri";

    /**
     * Same rule for voip_log: positions 0 to 8 follow the CREATE TABLE order.
     */
    private static final int iVOIP_ID = 0;
    private static final int iVOIP_CID = 1;
    private static final int iVOIP_FULLNAME = 2;
    private static final int iVOIP_NUMBER = 3;
    private static final int iVOIP_DATE = 4;
    private static final int iVOIP_DURATION = 5;
    private static final int iVOIP_CALL_TYPE = 6;
    private static final int iVOIP_PHOTOTHUMBURI = 7;
    private static final int iVOIP_PHOTOURI = 8;

    // -- VAR:

    // ++ misc:
    public DBHelper(Context context) {
        // No cursor factory is given, so default cursors are used; the database itself is opened
        // on the first getReadableDatabase or getWritableDatabase call.
        super(context, DATABASE_NAME, null, DB_VERSION);
    }

    // -- misc:

    // ++ BASIC: onCreate, onUpgrade, ... etc

    private void _________BASIC__________() {} // separator

    /**
     * Run by the framework only when the database file does not exist yet. It builds both tables,
     * each with an autoincrement _id that later methods use to address single rows. Voip columns
     * are all TEXT, so call dates and durations are stored as strings, while chat timestamps and
     * flags are INTEGER.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // TABLE_VOIP_LOG
        DLog("######### onCreate DB -> TABLE_VOIP_LOG and TABLE_CHAT_LOG");
        String CREATE_VOIP_LOG_TABLE =
                "CREATE TABLE " + TABLE_VOIP_LOG + "(" +
                        VOIP_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                        VOIP_CID + " TEXT," +
                        VOIP_FULLNAME + " TEXT," +
                        VOIP_NUMBER + " TEXT," +
                        VOIP_DATE + " TEXT," +
                        VOIP_DURATION + " TEXT," +
                        VOIP_CALL_TYPE + " TEXT," +
                        VOIP_PHOTOTHUMBURI + " TEXT," +
                        VOIP_PHOTOURI + " TEXT" + ")";
        db.execSQL(CREATE_VOIP_LOG_TABLE);

        // TABLE_CHAT_LOG
        String CREATE_TABLE_CHAT_LOG =
                "CREATE TABLE " + TABLE_CHAT_LOG + "(" +
                        CHAT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                        CHAT_MSGID + " INTEGER," +
                        CHAT_MSGUUID + " TEXT," +
                        CHAT_GID + " INTEGER," +
                        CHAT_GROUPNAME + " TEXT," +
                        CHAT_GROUPNUMBER + " TEXT," +
                        CHAT_GROUP_SENDER_ID + " INTEGER," +
                        CHAT_GROUPCOUNT + " INTEGER," +
                        CHAT_CONTACTNAME + " TEXT," +
                        CHAT_NUMBER + " TEXT," +
                        CHAT_SENT_ON + " INTEGER," +
                        CHAT_DELIVERED_ON + " INTEGER," +
                        CHAT_SEEN_ON + " INTEGER," +
                        CHAT_PHOTOTHUMBURI + " TEXT," +
                        CHAT_PHOTOURI + " TEXT," +
                        CHAT_MESSAGE + " TEXT," +
                        CHAT_SEEN + " INTEGER," +
                        CHAT_USERTYPE + " INTEGER," +
                        CHAT_SENT + " INTEGER" + ")";
        db.execSQL(CREATE_TABLE_CHAT_LOG);
    }

    /**
     * There is no migration: raising DB_VERSION drops both tables and recreates them through
     * onCreate, so every stored call and chat row is lost. Dropping first matters, because the
     * CREATE TABLE statements carry no IF NOT EXISTS and would fail on an existing table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DLog("######### onUpgrade DB ->  ver: " + db.getVersion() + ", db: " + db.toString() + ", oldVer: " + oldVersion + ", newVer: " + newVersion);
        // Drop older TABLEs if exists
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_VOIP_LOG);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT_LOG);
        // Create tables again
        onCreate(db);
    }

    // -- BASIC: onCreate, onUpgrade, ... etc

    // ++ CRUD - TABLE_VOIP_LOG: insert(), select(), update(), delete()

    private void _________CRUD_TABLE_VOIP_LOG__________() {} // separator

    // insert -> TABLE_VOIP_LOG
    public int insertVoipLog(VoipBean voipBean) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Every column except _id is filled from the bean; _id is assigned by SQLite.
        values.put(VOIP_CID, voipBean.getCID());
        values.put(VOIP_FULLNAME, voipBean.getFullName());
        values.put(VOIP_NUMBER, voipBean.getNumber());
        values.put(VOIP_DATE, voipBean.getDate());
        values.put(VOIP_DURATION, voipBean.getDuration());
        values.put(VOIP_CALL_TYPE, voipBean.getCallType());
        values.put(VOIP_PHOTOTHUMBURI, voipBean.getPhotoThumbUri());
        values.put(VOIP_PHOTOURI, voipBean.getPhotoUri());
        // insert returns the new row id or -1 on failure. The long is narrowed to int, and the id
        // is copied into the bean only on success, so a failed insert leaves the bean's id
        // unchanged.
        int _id = (int) db.insert(TABLE_VOIP_LOG, null, values);
        if (_id > -1) {
            voipBean.setID(_id);
        }
        db.close();
        return _id;
    }

    // read last entry in TABLE_VOIP_LOG for given CID, null when it has none
    public VoipBean getLastVoipLogForCID(int cid) {
        SQLiteDatabase db = this.getReadableDatabase();
        // cid is an int, so it goes into the SQL text as a number literal rather than as a bound
        // argument.
        String sqlQuery = "SELECT * FROM " + TABLE_VOIP_LOG + " WHERE " + VOIP_CID + " = " + cid + ";";

        Cursor cursor = db.rawQuery(sqlQuery, null);
        // The query has no ORDER BY, so last means the final row in the order SQLite returns them.
        // moveToLast is false on an empty result, which gives the null return.
        if (!cursor.moveToLast()) {
            cursor.close();
            db.close();
            return null;
        }

        // Fields are read by fixed position (see iVOIP_*), which relies on SELECT * returning
        // columns in table order.
        VoipBean voipBean = new VoipBean();
        voipBean.setCID(cursor.getString(iVOIP_CID));
        voipBean.setFullName(cursor.getString(iVOIP_FULLNAME));
        voipBean.setNumber(cursor.getString(iVOIP_NUMBER));
        voipBean.setDate(cursor.getString(iVOIP_DATE));
        voipBean.setDuration(cursor.getString(iVOIP_DURATION));
        voipBean.setCallType(cursor.getString(iVOIP_CALL_TYPE));
        voipBean.setPhotoThumbUri(cursor.getString(iVOIP_PHOTOTHUMBURI));
        voipBean.setPhotoUri(cursor.getString(iVOIP_PHOTOURI));
        cursor.close();

        db.close();
        return voipBean;
    }

    // read List of all elements in TABLE_VOIP_LOG
    public List<VoipBean> getAllVoipLogs(Context context) {
        List<VoipBean> voipBeanList = new ArrayList<VoipBean>();
        String sqlQuery = "SELECT * FROM " + TABLE_VOIP_LOG;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sqlQuery, null);

        // A zero count skips the loop, so an empty table yields an empty list, not null.
        if (cursor != null && cursor.getCount() > 0) {
            // Walking from the last row back to the first reverses the result order, so the row
            // SQLite returned last lands at index 0; rows A, B, C come back as [C, B, A].
            cursor.moveToLast();
            do {
                VoipBean voipBean = new VoipBean();
                voipBean.setCID(cursor.getString(iVOIP_CID));
                voipBean.setNumber(cursor.getString(iVOIP_NUMBER));
                voipBean.setDate(cursor.getString(iVOIP_DATE));
                voipBean.setDuration(cursor.getString(iVOIP_DURATION));
                voipBean.setCallType(cursor.getString(iVOIP_CALL_TYPE));
                voipBean.setPhotoThumbUri(cursor.getString(iVOIP_PHOTOTHUMBURI));
                voipBean.setPhotoUri(cursor.getString(iVOIP_PHOTOURI));

                // fall back to the "unknown" name when no full name is stored
                String contactDisplayName = cursor.getString(iVOIP_FULLNAME);
                // Only the bean gets the resource text; the stored row keeps its empty or null
                // name.
                if (contactDisplayName == null || contactDisplayName.length() <= 0) {
                    contactDisplayName = context.getResources().getString(R.string.contactUnknownName);
                }
                voipBean.setFullName(contactDisplayName);
                voipBeanList.add(voipBean);
            } while (cursor.moveToPrevious());

        } else {
            DLog("No data in table: " + TABLE_VOIP_LOG);
        }
        cursor.close();

        db.close();
        return voipBeanList;
    }

    // Delete One row in TABLE_VOIP_LOG with **Given** _ID
    public void deleteVoipLog(String logID) {
        SQLiteDatabase db = this.getWritableDatabase();
        // logID is bound as a selection argument; when no row has that _id, nothing is deleted.
        db.delete(TABLE_VOIP_LOG, VOIP_ID + " = ?",new String[] { logID });
        db.close();
    }

    // Count all rows in TABLE_VOIP_LOG
    public int getVoipLogsCount() {
        String sqlQuery = "SELECT * FROM " + TABLE_VOIP_LOG;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sqlQuery, null);
        // The count comes from loading every row into the cursor, not from COUNT(*).
        int count = cursor.getCount();
        cursor.close();

        db.close();
        return count;
    }

    // returns ID of current TABLE_VOIP_LOG row
    public int getCurrentVoipLogID(VoipBean voipBean) {
        // A row is identified by the pair of number and date, both bound as arguments.
        String sqlQuery = "SELECT * FROM " + TABLE_VOIP_LOG + " WHERE " + VOIP_NUMBER + " = ?" +
                " AND " + VOIP_DATE + " = ?" + ";";
        DLog("sqlQuery: " + sqlQuery);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cur = db.rawQuery(sqlQuery,
                new String[] { String.valueOf(voipBean.getNumber()), String.valueOf(voipBean.getDate()) });
        int result = -1;
        // Only an exact single match yields an id. Zero rows and duplicate (number, date) pairs
        // both give -1, so callers cannot tell the two apart.
        if (cur != null && cur.getCount() == 1) {
            cur.moveToFirst();
            // The _id position is looked up by name here, unlike the fixed indexes used by the
            // other readers.
            result = cur.getInt(cur.getColumnIndex(VOIP_ID));
        } else {
            DLog("No Response for Query: " + TABLE_VOIP_LOG + "  OR: cur.getCount() != 1");
        }
        cur.close();
        db.close();
        return result;
    }

    // update VOIP_DURATION -> for given VOIP_ID
    public int updateVoipLog_DURATION(VoipBean voipBean) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        // Only duration is written, and the row is chosen by the bean's id, so the bean must carry
        // the _id that insertVoipLog set. The return value is the number of rows changed, 0 when
        // no row has that id.
        values.put(VOIP_DURATION, voipBean.getDuration());

        return db.update(TABLE_VOIP_LOG, values,
                VOIP_ID + " = ?", new String[] { String.valueOf(voipBean.getID()) });
    }

    // update VOIP_CALL_TYPE -> for given VOIP_ID
    public int updateVoipLog_CALL_TYPE(VoipBean voipBean) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        // Same pattern as the duration update, touching only call_type.
        values.put(VOIP_CALL_TYPE, voipBean.getCallType());

        int numOfupdatedRows = db.update(TABLE_VOIP_LOG, values,
                VOIP_ID + " = ?", new String[] { String.valueOf(voipBean.getID()) });
        return numOfupdatedRows;
    }

    // ----------------------------------------------------------------------
    // -------------- All operations with TABLE_CHAT_LOG -------------------------------
    // ----------------------------------------------------------------------

    private void _________CRUD_TABLE_CHAT_LOG__________() {} // separator

    // insert -> TABLE_CHAT_LOG
    public long insertChatLog(ChatBean chatBean) {
        // A null bean returns -1 without opening the database, the same value insert itself
        // returns on failure.
        long result = -1;
        if (chatBean != null) {
            SQLiteDatabase db = this.getWritableDatabase();
            // The stored sent_on is the value returned by DateTimeParsing.validateSentOnDateValue,
            // not the bean's raw value, and the bean itself is left unchanged.
            long sentOn = DateTimeParsing.validateSentOnDateValue(chatBean.getSent_on());
            DLog("insertChatLog -> msgID: " + chatBean.getMsgID() + ", sent_on: " + sentOn);
            ContentValues values = new ContentValues();

            values.put(CHAT_GID, chatBean.getGID());
            values.put(CHAT_MSGID, chatBean.getMsgID());
            values.put(CHAT_MSGUUID, chatBean.getUuid());
            values.put(CHAT_GROUPNAME, chatBean.getGroupName());
            values.put(CHAT_GROUPNUMBER, chatBean.getGroupNumber());
            values.put(CHAT_GROUP_SENDER_ID, chatBean.getGroupSenderID());
            values.put(CHAT_GROUPCOUNT, chatBean.getGroupCount());
            values.put(CHAT_CONTACTNAME, chatBean.getSenderName());
            values.put(CHAT_NUMBER, chatBean.getSenderNumber());
            values.put(CHAT_SENT_ON, sentOn);
            values.put(CHAT_DELIVERED_ON, chatBean.getDelivered_on());
            values.put(CHAT_SEEN_ON, chatBean.getSeen_on());
            values.put(CHAT_PHOTOTHUMBURI, chatBean.getPhotoThumbUri());
            values.put(CHAT_PHOTOURI, chatBean.getPhotoUri());
            values.put(CHAT_MESSAGE, chatBean.getMessage());
            values.put(CHAT_SEEN, chatBean.getSeen());
            // The chat type is stored as its enum ordinal. Readers map only the INPUT ordinal back
            // to INPUT and every other number to OUTPUT, so reordering ChatType would flip the
            // meaning of stored rows.
            values.put(CHAT_USERTYPE, chatBean.getChatType().ordinal());
            values.put(CHAT_SENT, chatBean.getSent());

            // Returns the new _id, or -1 if SQLite rejects the insert; unlike insertVoipLog, the
            // bean's own id is not set here.
            result = db.insert(TABLE_CHAT_LOG, null, values);
            DLog("insertChatLog id: " + result + " -> chatBean: " + chatBean != null ? chatBean.toString() : "-");
            db.close();
        }
        return result;
    }

    // read one row per Conversation (GROUP BY gid) in TABLE_CHAT_LOG, with count of unread messages
    public List<ChatBean> getChatConversations() {
        DLog("getChatConversations");
        List<ChatBean> chatBeenList = new ArrayList<ChatBean>();
        // Each result row stands for one gid. The bare "*" columns come from the group's row with
        // the MAX sent_on (its newest message), while the extra column counts that group's rows
        // with seen = 0. For example, 3 unread messages out of 5 in one gid gives 3.
        String sqlQuery = "SELECT *, COUNT(CASE WHEN " + CHAT_SEEN + " = " + NOTSEEN + " THEN 1 END) AS neprocitana, MAX(" + CHAT_SENT_ON + ") FROM " +
                TABLE_CHAT_LOG + " GROUP BY " + CHAT_GID + " ORDER BY " + CHAT_SENT_ON + " DESC;";
        DLog("sqlQuery: " + sqlQuery);
        DLog("------------------------------------------------------------------");
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sqlQuery, null);

        // moveToFirst is false on an empty table, which returns an empty list.
        if (cursor.moveToFirst()) {
            do {
                ChatBean chatBeen = new ChatBean();
                int userType;
                chatBeen.setID(cursor.getLong(iCHAT_ID));
                chatBeen.setGID(cursor.getLong(iCHAT_GID));
                chatBeen.setMsgID(cursor.getLong(iCHAT_MSGID));
                chatBeen.setUuid(cursor.getString(iCHAT_MSGUUID));
                chatBeen.setGroupName(cursor.getString(iCHAT_GROUPNAME));
                chatBeen.setGroupNumber(cursor.getString(iCHAT_GROUPNUMBER));
                chatBeen.setGroupSenderID(cursor.getLong(iCHAT_GROUP_SENDER_ID));
                chatBeen.setGroupCount(cursor.getInt(iCHAT_GROUPCOUNT));
                chatBeen.setSenderName(cursor.getString(iCHAT_CONTACTNAME));
                chatBeen.setSenderNumber(cursor.getString(iCHAT_NUMBER));
                chatBeen.setSent_on(cursor.getLong(iCHAT_SENT_ON));
                chatBeen.setDelivered_on(cursor.getLong(iCHAT_DELIVERED_ON));
                chatBeen.setSeen_on(cursor.getLong(iCHAT_SEEN_ON));
                chatBeen.setPhotoThumbUri(cursor.getString(iCHAT_PHOTOTHUMBURI));
                chatBeen.setPhotoUri(cursor.getString(iCHAT_PHOTOURI));
                chatBeen.setMessage(cursor.getString(iCHAT_MESSAGE));
                chatBeen.setSeen(cursor.getInt(iCHAT_SEEN));
                userType = cursor.getInt(iCHAT_USERTYPE);
                chatBeen.setChatType(userType == ChatType.INPUT.ordinal() ? ChatType.INPUT : ChatType.OUTPUT);
                chatBeen.setSent(cursor.getInt(iCHAT_SENT));
                // Column 19 is the query's unread count, just past the 19 table columns.
                // MAX(sent_on) follows at 20 and is not read, because the bare sent_on column
                // already holds that same newest value.
                chatBeen.setUnreadMsg(cursor.getInt(iCHAT_MAX+1));
                chatBeenList.add(chatBeen);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return chatBeenList;
    }

    /***
     * Read List of all messages of the Conversation with given group id,
     * query sorted DESC, rows read from last to first
     * @param groupID id of the Conversation
     * @return List of all messages with given group id
     */
    public List<ChatBean> getChatConversationWithGID(long groupID) {
        DLog("getChatConversationWithGID: groupID: " + groupID);
        List<ChatBean> chatBeenList = new ArrayList<ChatBean>();
        // groupID is a long written into the SQL as a literal. Rows come newest first, and _id
        // DESC breaks ties between equal sent_on values.
        String sqlQuery = "SELECT * FROM " + TABLE_CHAT_LOG + " WHERE " + CHAT_GID + " = " + groupID + " ORDER BY " + CHAT_SENT_ON + " DESC, " + CHAT_ID + " DESC";
        DLog("sqlQuery: " + sqlQuery);
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sqlQuery, null);

        if (cursor != null && cursor.getCount() > 0) {
            // Reading from the last row back undoes the DESC order, so the list runs oldest first.
            // For example, sent_on 300, 100, 200 sort to 300, 200, 100 and are returned as 100,
            // 200, 300; equal timestamps end up in ascending _id order.
            cursor.moveToLast();
            do {
                ChatBean chatBeen = new ChatBean();
                int userType;
                chatBeen.setID(cursor.getLong(iCHAT_ID));
                chatBeen.setGID(cursor.getInt(iCHAT_GID));
                chatBeen.setMsgID(cursor.getLong(iCHAT_MSGID));
                chatBeen.setUuid(cursor.getString(iCHAT_MSGUUID));
                chatBeen.setGroupName(cursor.getString(iCHAT_GROUPNAME));
                chatBeen.setGroupNumber(cursor.getString(iCHAT_GROUPNUMBER));
                chatBeen.setGroupSenderID(cursor.getLong(iCHAT_GROUP_SENDER_ID));
                chatBeen.setGroupCount(cursor.getInt(iCHAT_GROUPCOUNT));
                chatBeen.setSenderName(cursor.getString(iCHAT_CONTACTNAME));
                chatBeen.setSenderNumber(cursor.getString(iCHAT_NUMBER));
                chatBeen.setSent_on(cursor.getLong(iCHAT_SENT_ON));
                chatBeen.setDelivered_on(cursor.getLong(iCHAT_DELIVERED_ON));
                chatBeen.setSeen_on(cursor.getLong(iCHAT_SEEN_ON));
                chatBeen.setPhotoThumbUri(cursor.getString(iCHAT_PHOTOTHUMBURI));
                chatBeen.setPhotoUri(cursor.getString(iCHAT_PHOTOURI));
                chatBeen.setMessage(cursor.getString(iCHAT_MESSAGE));
                chatBeen.setSeen(cursor.getInt(iCHAT_SEEN));
                userType = cursor.getInt(iCHAT_USERTYPE);
                chatBeen.setChatType(userType == ChatType.INPUT.ordinal() ? ChatType.INPUT : ChatType.OUTPUT);
                chatBeen.setSent(cursor.getInt(iCHAT_SENT));
                chatBeenList.add(chatBeen);
            } while (cursor.moveToPrevious());

        } else {
            DLog("No data in table: " + TABLE_CHAT_LOG);
        }
        cursor.close();

        db.close();
        return chatBeenList;
    }

    // read latest TimeStamp (MAX sent_on) of each gid in TABLE_CHAT_LOG
    public JSONArray getConversationLatestTSFeedback(long selfID) {
        DLog("getConversationLatestTSFeedback");
        JSONArray convFeedbackJsonArr = new JSONArray();
        // Aliasing MAX(sent_on) as sent_on keeps the column name, but the loop reads by position
        // anyway, gid at 0 and the maximum at 1.
        String sqlQuery = "SELECT " + CHAT_GID + ", MAX(" + CHAT_SENT_ON + ") as " + CHAT_SENT_ON + " FROM " + TABLE_CHAT_LOG + " GROUP BY " + CHAT_GID + ";";

        DLog("sqlQuery: " + sqlQuery);
        DLog("------------------------------------------------------------------");
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sqlQuery, null);

        if (cursor.moveToFirst()) {
            do {
                JSONObject convFeedbackJson = new JSONObject();
                try {
                    // Each gid becomes one object carrying the caller's selfID as user_id, the gid
                    // as conversation_id and its newest sent_on as last_msg_ts; gids 3 and 5 give
                    // an array of two objects, and an empty table gives an empty array.
                    convFeedbackJson.put("user_id", selfID);
                    convFeedbackJson.put("conversation_id", cursor.getLong(0));
                    convFeedbackJson.put("last_msg_ts", cursor.getLong(1));
                } catch (JSONException e) {
                    DLog("getConversationLatestTSFeedback -> JSONException " + e.toString());
                    cursor.close();
                    // A JSON error drops the whole array and returns null, so callers must handle
                    // null as well as an empty array.
                    return null;
                }
                convFeedbackJsonArr.put(convFeedbackJson);
            } while (cursor.moveToNext());

        }
        cursor.close();
        db.close();
        return convFeedbackJsonArr;
    }

    /**
     * return List with all messages witch are unsent -> sent = 0
     * @return List<ChatBean>
     */
    public List<ChatBean> getUnsendChatBeanList() {
        DLog("getUnsendChatBeanList");
        List<ChatBean> chatBeenList = new ArrayList<ChatBean>();
        // A NULL sent value does not satisfy sent = 0 in SQL, so only rows stored with an explicit
        // 0 are returned.
        String sqlQuery = "SELECT * FROM " + TABLE_CHAT_LOG + " WHERE " + CHAT_SENT + " = 0 "
                + " ORDER BY " + CHAT_ID + " DESC";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sqlQuery, null);

        if (cursor != null && cursor.getCount() > 0) {
            // The query sorts by _id DESC and is read backwards, giving ascending _id order;
            // unsent rows with _id 4, 9 and 12 come back as 4, 9, 12.
            cursor.moveToLast();
            do {
                ChatBean chatBeen = new ChatBean();
                int userType;
                chatBeen.setID(cursor.getLong(iCHAT_ID));
                chatBeen.setGID(cursor.getInt(iCHAT_GID));
                chatBeen.setMsgID(cursor.getLong(iCHAT_MSGID));
                chatBeen.setUuid(cursor.getString(iCHAT_MSGUUID));
                chatBeen.setGroupName(cursor.getString(iCHAT_GROUPNAME));
                chatBeen.setGroupNumber(cursor.getString(iCHAT_GROUPNUMBER));
                chatBeen.setGroupCount(cursor.getInt(iCHAT_GROUPCOUNT));
                chatBeen.setSenderName(cursor.getString(iCHAT_CONTACTNAME));
                chatBeen.setSenderNumber(cursor.getString(iCHAT_NUMBER));
                chatBeen.setGroupSenderID(cursor.getLong(iCHAT_GROUP_SENDER_ID));
                chatBeen.setSent_on(cursor.getLong(iCHAT_SENT_ON));
                chatBeen.setDelivered_on(cursor.getLong(iCHAT_DELIVERED_ON));
                chatBeen.setSeen_on(cursor.getLong(iCHAT_SEEN_ON));
                chatBeen.setPhotoThumbUri(cursor.getString(iCHAT_PHOTOTHUMBURI));
                chatBeen.setPhotoUri(cursor.getString(iCHAT_PHOTOURI));
                chatBeen.setMessage(cursor.getString(iCHAT_MESSAGE));
                chatBeen.setSeen(cursor.getInt(iCHAT_SEEN));
                userType = cursor.getInt(iCHAT_USERTYPE);
                chatBeen.setChatType(userType == ChatType.INPUT.ordinal() ? ChatType.INPUT : ChatType.OUTPUT);
                chatBeen.setSent(cursor.getInt(iCHAT_SENT));
                chatBeenList.add(chatBeen);
                DLog(chatBeen.toStringFull());
            } while (cursor.moveToPrevious());
        } else {
            DLog("No UNSENT messages!");
        }
        cursor.close();

        db.close();
        return chatBeenList;
    }

    // Count all rows in TABLE_CHAT_LOG
    public int getChatLogsCount() {
        // Same full-row count as getVoipLogsCount, applied to chat_log.
        String sqlQuery = "SELECT * FROM " + TABLE_CHAT_LOG;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sqlQuery, null);
        int count = cursor.getCount();
        cursor.close();

        db.close();
        return count;
    }

    // Return new Conversation ID: MAX(gid) + 1
    public long getNewConversationID() {
        SQLiteDatabase db = this.getReadableDatabase();
        // MAX over the whole table yields a single value, the highest gid stored so far.
        SQLiteStatement stmt = db.compileStatement("SELECT MAX(" + CHAT_GID + ") FROM " + TABLE_CHAT_LOG);
        long result = stmt.simpleQueryForLong();
        // A non-negative maximum is bumped by one, so 7 becomes 8; a negative one is replaced by
        // -1.
        if (result >= 0) {
            result++;
        } else {
            result = -1;
        }
        db.close();
        return result;
    }

    /**
     * Search TABLE_CHAT_LOG for given number or conversation name,
     * if doesn't exist return -1, else return GID of the last match
     * @param userNumber
     * @param convName
     * @return GID if match found or -1
     */
    public long getConversationIDWithUser(String userNumber, String convName) {

        // In SQL, AND binds tighter than OR, so the OR is bracketed: "number matches" OR "group
        // name matches", in conversations of two (group_count <= 2) only.
        String sqlQuery =
                // CHAT_NUMBER
                "SELECT * FROM " +
                        TABLE_CHAT_LOG + " WHERE (" + CHAT_NUMBER + " = ?" +
                        " OR " + CHAT_GROUPNAME + " = ?)" +
                        " AND " + CHAT_GROUPCOUNT + " <= 2;";

        DLog(sqlQuery);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sqlQuery,
                new String[] { String.valueOf(userNumber), String.valueOf(convName) });

        // cnt is used only for the log message.
        int cnt = cursor.getCount();
        DLog("cnt: " + cnt);
        long chatID;
        // moveToLast takes the final matching row in the order SQLite returns them, since there is
        // no ORDER BY. Its gid is read as an int and widened to long, and no match gives -1.
        if(cursor.moveToLast()) {
            chatID = cursor.getInt(iCHAT_GID);
        }
        else {
            chatID = -1;
        }
        cursor.close();
        db.close();
        return chatID;
    }

    // update ChatBean entity in row with given ID, row is marked as seen
    public int updateChatBeanWithID(long ID, ChatBean chatBean) {
        DLog("updateChatBeanWithID  -> msgID: " + chatBean.getMsgID() + ", sentOn: " + chatBean.getSeen_on());
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        // Every column except _id is overwritten from the bean, so the caller must pass a fully
        // filled bean, not only the changed fields.
        values.put(CHAT_GID, chatBean.getGID());
        values.put(CHAT_MSGID, chatBean.getMsgID());
        values.put(CHAT_MSGUUID, chatBean.getUuid());
        values.put(CHAT_GROUPNAME, chatBean.getGroupName());
        values.put(CHAT_GROUPNUMBER, chatBean.getGroupNumber());
        values.put(CHAT_GROUP_SENDER_ID, chatBean.getGroupSenderID());
        values.put(CHAT_GROUPCOUNT, chatBean.getGroupCount());
        values.put(CHAT_CONTACTNAME, chatBean.getSenderName());
        values.put(CHAT_NUMBER, chatBean.getSenderNumber());
        // sent_on is written exactly as the bean holds it, without the DateTimeParsing step that
        // insertChatLog applies.
        values.put(CHAT_SENT_ON, chatBean.getSent_on());
        values.put(CHAT_DELIVERED_ON, chatBean.getDelivered_on());
        values.put(CHAT_SEEN_ON, chatBean.getSeen_on());
        values.put(CHAT_PHOTOTHUMBURI, chatBean.getPhotoThumbUri());
        values.put(CHAT_PHOTOURI, chatBean.getPhotoUri());
        values.put(CHAT_MESSAGE, chatBean.getMessage());
        // seen is set to SEEN whatever the bean's own seen value is, so this update always marks
        // the row as read.
        values.put(CHAT_SEEN, SEEN);
        values.put(CHAT_USERTYPE, chatBean.getChatType().ordinal());
        values.put(CHAT_SENT, chatBean.getSent());
        // The row id is concatenated into the WHERE clause. The return value is the number of rows
        // changed, 0 when no row has that _id.
        int numOfUpdatedRows = db.update(TABLE_CHAT_LOG, values, CHAT_ID + " = " + ID, null);

        return numOfUpdatedRows;
    }

    // update all rows of given convID: seen = 1
    public int updateConversationWithIDToSeen(long groupID) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        // The string "1" goes into an INTEGER column, whose affinity stores it as the integer 1,
        // so the seen = 0 unread queries stop counting these rows.
        values.put(CHAT_SEEN, "1");
        // Matches every message of the conversation, read or not. A gid with 5 messages, 3 of them
        // unread, reports 5 updated rows.
        int numOfUpdatedRows = db.update(TABLE_CHAT_LOG, values, CHAT_GID + " = " + groupID, null);
        DLog("updateConversationGIDToSeen -> groupID: " + groupID +
                ", numOfUpdatedRows: " + numOfUpdatedRows);
        return numOfUpdatedRows;
    }

    // mark row with chatBean ID as sent, update its gid and sent_on
    public int updateChatBeanWithIDToSent(ChatBean chatBean) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Besides setting sent to 1, the row takes the bean's gid and sent_on, so one update can
        // move a message into another conversation and change its timestamp. The row is chosen by
        // the bean's _id.
        values.put(CHAT_SENT, "1");
        values.put(CHAT_GID, chatBean.getGID());
        values.put(CHAT_SENT_ON, chatBean.getSent_on());
        int numOfUpdatedRows = db.update(TABLE_CHAT_LOG, values, CHAT_ID + " = " + chatBean.getID(), null);

        return numOfUpdatedRows;
    }

    /* *
     * Read timestamp of latest sent msg with a msg_id
     */
    public long getLatestMsgTimestamp() {
        long latestTimestamp = 0;
        // Only rows that are sent and carry a msg_id that is neither NULL nor 0 count. The
        // aggregate has no GROUP BY, so it always yields exactly one row and moveToFirst succeeds
        // even on an empty table.
        String sqlQuery = "SELECT MAX(" + CHAT_SENT_ON + ") AS max FROM " + TABLE_CHAT_LOG + " WHERE " +
                CHAT_SENT + " = 1 AND " + CHAT_MSGID + " IS NOT null AND " + CHAT_MSGID + " != 0;";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sqlQuery, null);
        cursor.moveToFirst();
        // The column is found by its alias, max.
        latestTimestamp = cursor.getLong(cursor.getColumnIndex("max"));
        cursor.close();
        db.close();
        return latestTimestamp;
    }

    /**
     * return rows ID in TABLE_CHAT_LOG for given msgID OR msgUUID
     * @param msgId -> always used
     * @param msgUuid -> used if not null and not empty
     * @return long -> ID of row or -1 if none
     */
    public long getIDOfRowWithMsgIDOrMsgUUID(long msgId, String msgUuid) {
        DLog("getIDOfRowWithMsgIDOrMsgUUID -> msgID: " + msgId + ", msgUUID: " + msgUuid);
        String sqlQueryB = "";
        String[] selectionArgs = null;
        // The uuid clause is added only for a non-empty uuid, and the argument array is built to
        // match; without a uuid the query has no placeholder and the arguments stay null. For
        // example, msgId 42 with uuid "" gives WHERE msg_id = 42.
        if (msgUuid != null && !msgUuid.isEmpty()) {
            sqlQueryB = " OR " + CHAT_MSGUUID + " = ?";
            selectionArgs = new String[] { msgUuid };
        }
        String sqlQuery = "SELECT * FROM " + TABLE_CHAT_LOG + " WHERE " + CHAT_MSGID + " = " + msgId + sqlQueryB + ";";
        DLog(sqlQuery);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sqlQuery, selectionArgs);
        long ID = -1;
        if (cursor != null && cursor.getCount() > 0) {
            // When several rows match, by id or by uuid, the _id of the first returned row is
            // used.
            cursor.moveToFirst();
            ID = cursor.getLong(cursor.getColumnIndex(CHAT_ID));
        }
        cursor.close();
        db.close();
        return ID;
    }

    // count unread messages and the conversations they belong to
    public UniBean getUnreadMsgInfo() {
        DLog("getUnreadMsgInfo");
        // COUNT(seen) counts rows whose seen is not NULL, and since the WHERE keeps only seen = 0
        // rows, that is every unread row. COUNT(DISTINCT gid) gives how many conversations they
        // span: 3 unread messages in gids 2, 2 and 7 give unreadNum 3 and convNum 2.
        String sqlQuery = "SELECT COUNT(" + CHAT_SEEN+ ") AS unreadNum, COUNT(DISTINCT " + CHAT_GID + ") AS convNum FROM " +
                TABLE_CHAT_LOG + " WHERE " + CHAT_SEEN + " = " + NOTSEEN + ";";
        DLog(sqlQuery);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sqlQuery, null);
        int unreadNum = -1, convNum = -1;
        // An aggregate without GROUP BY returns one row, so nothing unread gives (0, 0); the -1
        // defaults remain only when the cursor has no row.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            unreadNum = cursor.getInt(cursor.getColumnIndex("unreadNum"));
            convNum = cursor.getInt(cursor.getColumnIndex("convNum"));
        }
        cursor.close();
        db.close();
        return new UniBean(unreadNum, convNum);
    }

    // -- CRUD - TABLE_CHAT_LOG: insert(), select(), update(), delete()

    // -----------------------------------------------------------------
    // --------------- private methods -> DEMO / DUMMY -----------------------------
    // -----------------------------------------------------------------
    private void _________DUMMY_CONTENT__________() {}

    // logging is disabled
    private void DLog(String msg) {
    }

}
