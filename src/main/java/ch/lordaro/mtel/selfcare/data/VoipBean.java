/*
 * Holds one call-log entry as a mutable record. The contact part (CID, name, number and both photo
 * URIs) can be copied from a ContactBean in one step; the call part (date, duration, call type and
 * row ID) is then filled in through the setters.
 */
package ch.lordaro.mtel.selfcare.data;

/**
 * One row of the call log. date is the text written by DateTimeParsing.getFormatedCurentDateTime;
 * callType is "CALL_TYPE_IN", "CALL_TYPE_OUT" or "CALL_TYPE_MISSED". ID is the database row id.
 */
public class VoipBean {

    /**
     * An int, so it reads 0 until setID is called; a bean built from a contact has no row id yet.
     */
    private int ID;
    private String CID;
    private String fullName;
    private String number;
    private String date;
    /**
     * Kept as text and never parsed here, so its format is whatever the caller passes to
     * setDuration.
     */
    private String duration;
    private String callType;
    private String photoUri;
    private String photoThumbUri;

    /**
     * Leaves every String null and ID at 0; callers fill the fields through the setters.
     */
    public VoipBean() {
    }

    /**
     * Copies the contact fields; date, duration, call type and ID are left unset.
     */
    public VoipBean(ContactBean contactBean) {
        // The contact's values are taken as they are, so a null from the contact stays null here.
        this.CID = contactBean.getCID();
        this.fullName = contactBean.getFullName();
        this.number = contactBean.getNumber();
        this.photoUri = contactBean.getPhotoUri();
        this.photoThumbUri = contactBean.getPhotoThumbUri();
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getCID() {
        return CID;
    }

    public void setCID(String CID) {
        this.CID = CID;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    public String getPhotoThumbUri() {
        return photoThumbUri;
    }

    public void setPhotoThumbUri(String photoThumbUri) {
        this.photoThumbUri = photoThumbUri;
    }

    @Override
    public String toString() {
        // Leaves out CID, duration and both photo URIs, so the text is meant for log lines and
        // cannot rebuild a bean.
        return "VoipBean -> ID: " + ID + ", fullName: " + fullName + ", number: " + number
                + ", date: " + date + ", callType: " + callType;
    }
}
