package ch.lordaro.mtel.selfcare.data;

import java.io.Serializable;

/**
 * One phone-book contact (one per number) or the own contact. Serializable, so it can travel in an
 * Intent extra ("KEY_CONTACT_BEAN"). photoUri "default" means no photo.
 */
public class ContactBean implements Serializable {

    /**
     * Every field is a String or boolean, so the bean serializes as a whole; a new field must be
     * Serializable too.
     */
    private String CID;
    private String number;
    private String fullName;
    private String photoUri;
    private String photoThumbUri;
    private boolean isMTELContact = false;

    public ContactBean() {
    }

    /**
     * Copies the contact fields of a call-log row, e.g. to call that number back.
     */
    public ContactBean(VoipBean voipBean) {
        this.CID = voipBean.getCID();
        this.number = voipBean.getNumber();
        this.fullName = voipBean.getFullName();
        this.photoUri = voipBean.getPhotoUri();
        this.photoThumbUri = voipBean.getPhotoThumbUri();
    }

    public String getCID() {
        return CID;
    }

    public void setCID(String CID) {
        this.CID = CID;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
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

    public boolean isMTELContact() {
        return isMTELContact;
    }

    public void setMTELContact(boolean MTELContact) {
        isMTELContact = MTELContact;
    }

    @Override
    public String toString() {
        // Leaves out the photo URIs and the m:tel flag; toStringFull adds them.
        return "ContactBean -> CID: " + CID + ", fullName: " + fullName + ", number: " + number;
    }

    /**
     * Adds the photo URIs and the m:tel flag to the toString fields.
     */
    public String toStringFull() {
        return "ContactBean -> CID: " + CID + ", fullName: " + fullName + ", number: " + number
                + ", isMTELContact: " + isMTELContact + ", photoUri: " + photoUri
                + ", photoThumbUri: " + photoThumbUri;
    }
}
