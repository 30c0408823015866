/*
 * Keeps one shared, in-memory copy of the device phone book and the user's own profile contact,
 * and looks contacts up by number or name. loadAndroidPhoneBookContacts fills contactList, and
 * getContactForNumber, getContactForName and getContactNumberForName scan that list, so they
 * return null until a load has run. fixNumberToMtelFormat normalises numbers both when contacts
 * are loaded and when MTelClient stores the own number, so lookups expect that same form. The
 * class also posts a batch of numbers to a server to learn which are registered, and wraps
 * DBHelper calls that read and write VoIP call-log rows. prepareAndInsertMissedCallToDB joins a
 * pushed missed call to a contact before storing it.
 */
package ch.lordaro.mtel.selfcare;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Profile;

import ch.lordaro.mtel.selfcare.data.ContactBean;
import ch.lordaro.mtel.selfcare.data.VoipBean;
import ch.lordaro.mtel.selfcare.network.AsyncHttpClient;
import ch.lordaro.mtel.selfcare.network.AsyncHttpListener;
import ch.lordaro.mtel.selfcare.util.DBHelper;
import ch.lordaro.mtel.selfcare.util.DateTimeParsing;
import ch.lordaro.mtel.selfcare.util.JSONHelper;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reached through getInstance, which lazily creates one shared object; the fields below are the
 * state its methods share.
 */
public class ContactsClient {

    private static ContactsClient instance;
    private static Object lock = new Object();
    /**
     * The same list object is reused across loads: a reload clears it in place, so a reference
     * earlier returned by getContactList sees the new rows, or an empty list if the reload's query
     * throws after clearing.
     */
    private List<ContactBean> contactList;
    /**
     * Built lazily by getSelfContactBean on first use and replaceable through setSelfContactBean.
     */
    private ContactBean mSelfContactBean;
    /**
     * Set to the current time when request_CHEK_NUM_REG starts; the phone-book load keeps its own
     * local of the same name instead.
     */
    public long startTime;
    private String token;
    private final int REQUEST_READ_CONTACTS = 345;


    public ContactsClient() {}

    /**
     * Creation happens while holding lock, so concurrent first calls end up with one object.
     */
    public static ContactsClient getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new ContactsClient();
            }
        }
        return instance;

    }

    public interface OnVoipLogDataFetched {
        void onVoipLogDataFetched(List<VoipBean> voipLogs);
    }

    public interface OnResponse_CHEK_NUM_REG{
        void onResponse_CHEK_NUM_REG(ArrayList<String> myContNumbers);
    }

    public interface OnGetSelfInfoFromAndroidPhoneBook{
        void onGetSelfInfoFromAndroidPhoneBookDone(ContactBean selfBean);

    }

    public interface OnLoadingContactsDone {
        void onLoadingContactsDone();
    }

    // ____________INTERFACES____________ ---------------------------------------------------------


    // _____________LOCAL_REQUEST_____________ -----------------------------------------------------


    public void loadAndroidPhoneBookContacts(Context context, OnLoadingContactsDone listener) {
        // Reads every phone data row sorted by display name, so a person with two numbers becomes
        // two entries. The listener is called synchronously once the cursor is drained; if the
        // query throws, the method returns without calling it.
        DLog("loadContactsFromAndroidPhoneBook");
        long startTime = System.currentTimeMillis();
        if(contactList != null){
            contactList.clear();
        } else {
            contactList = new ArrayList<>();
        }
        Cursor cursor;
        try {
            cursor = context.getContentResolver().query(Phone.CONTENT_URI, null,
                    null, null, Phone.DISPLAY_NAME + " ASC");
        } catch (Exception e) {
            DLog("LOADING CONTACT FAILED!!! -> "+e);
            return;
        }

        // A null cursor skips reading and leaves the list empty, but the listener still fires.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ContactBean contact = new ContactBean();
                String phonebookNum = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                // Numbers are stored normalised, e.g. "0660 123" becomes "43660123", so later
                // matches must use the same form; an unusable number is stored as "".
                String mTelNumber = ContactsClient.getInstance().fixNumberToMtelFormat(phonebookNum);
                contact.setNumber(mTelNumber);

                String cid = cursor.getString(cursor.getColumnIndex(Phone.CONTACT_ID));
                contact.setCID(cid);
                String temp_fullName = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
                // Keeps ASCII letters, digits, spaces and the listed Latin letters with
                // diacritics; other characters are dropped. A null DISPLAY_NAME becomes "-" below.
                String fullName_alphaOnly = temp_fullName == null ? null : temp_fullName.replaceAll("[^a-zA-Z0-9 šđčćžŠĐČĆŽ]+","");
                // Names of one character or fewer after filtering become "-"; longer ones get a
                // capital first letter, e.g. "john doe!" gives "John doe".
                if(fullName_alphaOnly != null && fullName_alphaOnly.length() > 1){
                    fullName_alphaOnly = fullName_alphaOnly.substring(0,1).toUpperCase() + fullName_alphaOnly.substring(1);
                } else {
                    fullName_alphaOnly = "-";
                }
                contact.setFullName(fullName_alphaOnly);
                String photoThumbUri = cursor.getString(cursor.getColumnIndex(Phone.PHOTO_THUMBNAIL_URI));
                contact.setPhotoThumbUri(photoThumbUri);
                String photoUri = cursor.getString(cursor.getColumnIndex(Phone.PHOTO_URI));
                // A missing full-size photo falls back to the "default" marker, while a missing
                // thumbnail stays null.
                if(photoUri == null || photoUri.length() <= 0) {
                    photoUri = "default";
                }
                contact.setPhotoUri(photoUri);
                // Phone-book rows start out as not registered.
                contact.setMTELContact(false);
                contactList.add(contact);
            }
            cursor.close();
        }
        long endTime = System.currentTimeMillis();
        DLog("num. of contacts: "+contactList.size()+", load TIME: " + (endTime-startTime)+" ms");

        if(listener != null){
            listener.onLoadingContactsDone();
        }
    }

    /**
     * Starts from getDefaultSelfContact and overwrites CID, name and photos from the device
     * owner's profile row, keeping the number taken from MTelClient. When a listener is given, it
     * is called and the bean is returned on both the error path and the normal path.
     */
    private ContactBean getSelfContactInfoFromAndroidPhoneBook(Context context, OnGetSelfInfoFromAndroidPhoneBook listener) {
        mSelfContactBean = getDefaultSelfContact(context);
        Cursor cursor;
        try {
            cursor = context.getContentResolver().query(Profile.CONTENT_URI, null, null, null, null);
            // A failed query, or a null cursor (moveToFirst on null throws), lands in the catch,
            // which hands out the default contact unchanged.
            cursor.moveToFirst();
        } catch (Exception e) {
            e.printStackTrace();
            DLog("ERR-0846 - LOADING CONTACT FAILED!!! -> "+e);
            // in case of error just return default user object
            if(listener != null){
                listener.onGetSelfInfoFromAndroidPhoneBookDone(mSelfContactBean);
            }
            return mSelfContactBean;
        }

        // fill the self ContactBean with values from android phone-book
        String cid = "-";
        if( cursor != null ){
            try{
                // An empty profile leaves the CID as "-".
                if(cursor.getCount() != 0){
                    cid = cursor.getString(cursor.getColumnIndex("_id"));
                }
            } finally {
                mSelfContactBean.setCID(cid);
            }
        }
        mSelfContactBean.setCID(cid);

        String fullName_alphaOnly = null;
        // Each column read sits in its own try so that one failing read does not stop the others.
        // A null name, or one with nothing left after filtering, throws here and yields "-"; a
        // one-letter name is kept, unlike in loadAndroidPhoneBookContacts.
        try{
            String displayName = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
            fullName_alphaOnly = displayName.replaceAll("[^a-zA-Z0-9 šđčćžŠĐČĆŽ]+","");
            fullName_alphaOnly = fullName_alphaOnly.substring(0,1).toUpperCase() + fullName_alphaOnly.substring(1);
        } catch (Exception e){
            fullName_alphaOnly = "-";
        } finally {
            mSelfContactBean.setFullName(fullName_alphaOnly);
        }

        // For both photos only an exception gives "default"; a null column value is stored as
        // null.
        String photoThumbUri = null;
        try {
            photoThumbUri = cursor.getString(cursor.getColumnIndex(Phone.PHOTO_THUMBNAIL_URI));
        } catch (Exception e){
            photoThumbUri = "default";
        } finally {
            mSelfContactBean.setPhotoThumbUri(photoThumbUri);
        }

        String photoUri = null;
        try{
            photoUri = cursor.getString(cursor.getColumnIndex(Phone.PHOTO_URI));
        } catch (Exception e){
            photoUri = "default";
        } finally {
            mSelfContactBean.setPhotoUri(photoUri);
        }

        // Only this path marks the own contact as registered; the error path returns it without
        // setting the flag.
        mSelfContactBean.setMTELContact(true);
        cursor.close();
        DLog("getSelfContactInfoFromAndroidPhoneBook -> "+mSelfContactBean.toStringFull());

        if(listener != null){
            listener.onGetSelfInfoFromAndroidPhoneBookDone(mSelfContactBean);
        }
        return mSelfContactBean;
    }

    /**
     * Fallback own contact: the stored own number ("-" when none is known), the localized selfName
     * string and "default" photo markers, with the CID left unset.
     */
    private ContactBean getDefaultSelfContact(Context context) {
        ContactBean defBean = new ContactBean();
        String number = MTelClient.getPhoneNumber(context);
        if(number == null || number.length() <= 0) {
            number = "-";
        DLog("ERR-0673");
        }

        String name = context.getResources().getString(R.string.selfName);
        defBean.setFullName(name);
        defBean.setNumber(number);
        defBean.setPhotoUri("default");
        defBean.setPhotoThumbUri("default");

        return defBean;
    }


    /**
     * Turns a pushed payload's origin number into a missed-call log row stamped with the current
     * time and the matching contact's CID, name and photos. When no contact matches, the phone
     * book is reloaded and the lookup retried once; the row is stored only if the retry matches.
     * Nothing is stored when origin is missing.
     */
    public void prepareAndInsertMissedCallToDB(final Context context, JSONObject json){
        final VoipBean voipBean = new VoipBean();
        // Origin is compared as-is against normalised contact numbers, so it only matches when it
        // already has the 43-prefixed, digits-only form.
        final String origin = JSONHelper.getJSONValue(json, "origin");
        if(origin != null){
            voipBean.setNumber(origin);
            // The time comes from the device clock at handling, not from the payload.
            voipBean.setDate(new DateTimeParsing(context).getFormatedCurentDateTime());
            ContactBean contactBean = getContactForNumber(context, origin);
            if(contactBean != null){
                voipBean.setCID(contactBean.getCID());
                voipBean.setFullName(contactBean.getFullName());
                voipBean.setPhotoUri(contactBean.getPhotoUri());
                voipBean.setPhotoThumbUri(contactBean.getPhotoThumbUri());
                voipBean.setCallType("CALL_TYPE_MISSED");
                // store voip log to DB
                insertVoipLogToDB(context, voipBean);
            } else {
                // reload Android Phone book
                ContactsClient.getInstance().loadAndroidPhoneBookContacts(context, new ContactsClient.OnLoadingContactsDone() {
                    @Override
                    public void onLoadingContactsDone() {
                        DLog("onLoadingContactsDone");
                        // Runs synchronously at the end of the reload; a reload whose query throws
                        // never reaches this callback, so the call is then not logged.
                        ContactBean contactB = ContactsClient.getInstance().getContactForNumber(context, origin);
                        if(contactB != null){
                            voipBean.setCID(contactB.getCID());
                            voipBean.setFullName(contactB.getFullName());
                            voipBean.setPhotoUri(contactB.getPhotoUri());
                            voipBean.setPhotoThumbUri(contactB.getPhotoThumbUri());
                            voipBean.setCallType("CALL_TYPE_MISSED");
                            // store voip log to DB
                            insertVoipLogToDB(context, voipBean);
                        } else {
                            DLog("ERR-038467");
                        }
                    }
                });
            }
        } else {
            DLog("ERR-93792");
        }

    }

    // _____________REST_REQUEST_____________ -------------------------------------------------------
    /**
     * Asks the server which of the given numbers are registered.
     *
     * @param myContNumList -> JSONArray of numbers from the local contact list to be checked
     */
    public void request_CHEK_NUM_REG(final JSONArray myContNumList, final OnResponse_CHEK_NUM_REG listener) {
        // Posts {"numbers": [...]} and reports through the listener from the HTTP client's
        // callback: the parsed list on success, or null on a transport error, so callers can tell
        // a failure from an empty answer.
        DLog("Sending request for STATUS request_CHEK_NUM_REG....");
        startTime = System.currentTimeMillis();
        String reqURL = "https://carrier.example/selfcare/api/checknumreg";

        JSONObject json = new JSONObject();
        try {
            // If put throws, the body goes out without numbers; the request is still sent.
            json.put("numbers", myContNumList);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final AsyncHttpClient client = new AsyncHttpClient();
        AsyncHttpListener authListener = new AsyncHttpListener() {
            // Left empty because this request is only sent with post.
            @Override
            public void onGetDone(JSONObject object) {
            }

            @Override
            public void onPostDone(JSONObject object) {
                DLog("object: " + object);
                // A reply without status "ok" still yields an empty list, not null.
                ArrayList<String> myContNumbers = prepareMTelNumReg(object);
                if(listener != null){
                    listener.onResponse_CHEK_NUM_REG(myContNumbers);
                }
            }

            @Override
            public void onError(Exception e) {
                if(listener != null){
                    listener.onResponse_CHEK_NUM_REG(null);
                }
            }
        };
        client.post(reqURL, json, authListener);
    }

    // _____________VOIP_DB_REQUEST_____________ -------------------------------------------------------

    public void loadVoipLogData(Context context, OnVoipLogDataFetched listener){
        // Reads all stored log rows synchronously and hands them to the listener on the calling
        // thread before returning.
        DBHelper dbHandler = new DBHelper(context);

        List<VoipBean> dbAllVoipLogsData = dbHandler.getAllVoipLogs(context);
        List<VoipBean> preparedData = prepareVoipListData(dbAllVoipLogsData);

        if(listener != null){
            listener.onVoipLogDataFetched(preparedData);
        }
    }

    /**
     * Insert new line into VoipLog table in Sqlite database
     * @param context
     * @param voipLog -> data of this voip call
     * @return
     */
    public int insertVoipLogToDB(Context context, VoipBean voipLog){
        DBHelper dbHandler = new DBHelper(context);
        return dbHandler.insertVoipLog(voipLog);
    }

    /**
     * Update CallType attribute in VoipLog table in Sqlite database
     * @param context
     * @param voipLog -> data of this voip call
     */
    public void updateVoipLog_CALL_TYPE(Context context, VoipBean voipLog){
        // Each of these wrappers opens a fresh DBHelper for its single call.
        DBHelper dbHandler = new DBHelper(context);
        dbHandler.updateVoipLog_CALL_TYPE(voipLog);
    }

    /**
     * Update Duration attribute in VoipLog table in Sqlite database
     * @param context
     * @param voipLog -> data of this voip call
     */
    public void updateVoipLog_DURATION(Context context, VoipBean voipLog){
        DBHelper dbHandler = new DBHelper(context);
        dbHandler.updateVoipLog_DURATION(voipLog);
    }

    /**
     * Get ID of current voipLog in VoipLog-Table in Sqlite database
     * @param context
     * @param voipLog -> data of this voip call
     */
    public int getCurrentVoipLogID(Context context, VoipBean voipLog) {
        DBHelper dbHandler = new DBHelper(context);
        return dbHandler.getCurrentVoipLogID(voipLog);
    }

    // _____________PREPARE_RESPONSE_____________ ---------------------------------------------------


    private List<VoipBean> prepareVoipListData(List<VoipBean> dbCompleteVoipList) {
        // Returns the database list itself, unfiltered and in DBHelper's order.
        List<VoipBean> returnList = dbCompleteVoipList;
        return returnList;
    }

    /**
     * Parse and get registered numbers from the check numbers response
     *
     * @param response -> check numbers response
     * @return List<String> -> list of registered numbers from the "details" array
     */
    private ArrayList<String> prepareMTelNumReg(JSONObject response){
        // The result is an empty list, not null, for a null response, a non-ok status or a missing
        // details array.
        ArrayList<String> mtelNumRegList = new ArrayList<>();
        if(response != null){
            String statusValue =  JSONHelper.getJSONValue(response, "status");
            if(statusValue != null && statusValue.equalsIgnoreCase("ok")){
                JSONArray jaDetails = JSONHelper.getJSONArray(response,"details");
                if(jaDetails != null){
                    for(int i=0; i < jaDetails.length(); i++){
                        String mRegNum = null;
                        try {
                            // An entry that getString rejects is still added, as null, so the list
                            // length matches details.
                            mRegNum = jaDetails.getString(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mtelNumRegList.add(mRegNum);
                    }
                }
            }
        }
        return mtelNumRegList;
    }

    // ____________DATA_HANDLING____________ -------------------------------------------------------

    public ContactBean getSelfContactBean(Context context) {
        // Loads from the profile on the first call; later calls return the cached bean until
        // setSelfContactBean replaces it.
        if(mSelfContactBean == null) {
            mSelfContactBean = getSelfContactInfoFromAndroidPhoneBook(context, null);
        }
        return mSelfContactBean;
    }

    public void setSelfContactBean(ContactBean selfContactBean) {
        this.mSelfContactBean = selfContactBean;
    }

    public List<ContactBean> getContactList() {
        return contactList;
    }

    public void setContactList(List<ContactBean> contactList) {
        this.contactList = contactList;
    }

    /**
     * The caller's own number (compared ignoring case against MTelClient's stored number) maps to
     * the own contact; any other number returns the first phone-book entry with an exactly equal
     * number. The own-number check only runs when the phone book is loaded and non-empty, so
     * before a load even the own number gives null.
     */
    public ContactBean getContactForNumber(Context context, String number) {
        if(number == null){
            DLog("getContactForNumber : "+(number == null?"NULL":number));
            return null;
        }
        if( contactList != null && !contactList.isEmpty() ){
            if(number.equalsIgnoreCase(MTelClient.getPhoneNumber(context))){
                return getSelfContactBean(context);
            } else {
                for(ContactBean currentContact : contactList){
                    if(currentContact.getNumber().equals(number)){
                        return currentContact;
                    }
                }
            }
        } else {
            DLog("ERR-0000 - ContactList NOT loaded or empty");
        }
        return null;
    }

    /**
     * Returns the first entry whose filtered name equals name ignoring case. Stored names are
     * filtered and capitalised, so e.g. "-" matches the first contact with no usable name.
     */
    public ContactBean getContactForName(String name) {
        if( contactList != null && !contactList.isEmpty() ){
            for(ContactBean currentContact : contactList){
                if(currentContact.getFullName().equalsIgnoreCase(name)){
                    return currentContact;
                }
            }
        } else {
            DLog("contactList is null or empty");
        }
        return null;
    }

    /**
     * Uses the same name match as getContactForName but returns only the number.
     */
    public String getContactNumberForName(String name) {
        if( contactList != null && !contactList.isEmpty() ){
            for(ContactBean currentContact : contactList){
                if(currentContact.getFullName().equalsIgnoreCase(name)){
                    return currentContact.getNumber();
                }
            }
        } else {
            DLog("ERR-4746 - contactList is NULL or empty!");
        }
        return null;
    }

    // ____________OTHER____________ ---------------------------------------------------------------

    /**
     * helping function to format any phonenumber to mTel format:
     * keeps digits only, drops leading zeros and prefixes 43 when it is missing.
     * @param inputNumber -> phone number to be formatted
     * @return formatted number, or "" if it could not be formatted
     */
    public String fixNumberToMtelFormat(String inputNumber) {
        // URL-decoding runs first and turns a literal '+' into a space, so "+43 660 1" decodes to
        // " 43 660 1" and cleans to "436601". Null or badly encoded input throws and the method
        // returns "".
        String returnNum = "";
        try{
            String numClean = URLDecoder.decode(inputNumber, "utf8").replaceAll("[^0123456789\\+]", "");
            if(numClean != null && !numClean.isEmpty()){
                numClean = numClean.replace(" ","").replace("+","");
                // Leading zeros are removed first, so "0043 660" and "0660" both end as "43660".
                while (numClean.startsWith("0")){ numClean = numClean.substring(1); }
                // Any number that starts with 43 at this point is taken as already prefixed.
                if(numClean.startsWith("43")){
                    returnNum = numClean;
                } else {
                    numClean = "43" + numClean;
                    returnNum = numClean;
                }
            }
        } catch (Exception e){
            DLog("ERR-89437");
        }
        return returnNum;
    }


    // _____________LOG_MESSAGES_____________ -------------------------------------------------------

    private void DLog(String msg) {
    }
}
