/*
 * Bundles three int values, a cover byte array and three strings named for a track's name, artist
 * and album. The no-argument constructor starts every int at -1 and every reference at null. The
 * other constructor takes all seven values at once, and a setter per field lets each one change
 * afterwards.
 */
package ch.lordaro.mtel.selfcare.data;

public class NotifBarBean {

    private int B_PREV_SEL;
    private int B_NEXT_SEL;
    private int B_PLPA;
    private byte[] I_COVER;
    private String T_NAME;
    private String T_ARTIST;
    private String T_ALBUM;

    /**
     * Starts the three ints at -1 rather than Java's default 0. The null assignments match the
     * defaults the fields would have anyway.
     */
    public NotifBarBean() {
        this.B_PREV_SEL = -1;
        this.B_NEXT_SEL = -1;
        this.B_PLPA = -1;
        this.I_COVER = null;
        this.T_NAME = null;
        this.T_ARTIST = null;
        this.T_ALBUM = null;
    }

    public NotifBarBean(int B_PREV_SEL, int B_NEXT_SEL, int B_PLPA, byte[] I_COVER, String T_NAME, String T_ARTIST, String T_ALBUM) {
        this.B_PREV_SEL = B_PREV_SEL;
        this.B_NEXT_SEL = B_NEXT_SEL;
        this.B_PLPA = B_PLPA;
        // The byte array is stored as passed, and getI_COVER returns that same array, so any
        // change to it is shared between the caller and this bean.
        this.I_COVER = I_COVER;
        this.T_NAME = T_NAME;
        this.T_ARTIST = T_ARTIST;
        this.T_ALBUM = T_ALBUM;
    }

    public int getB_PREV_SEL() {
        return B_PREV_SEL;
    }

    public void setB_PREV_SEL(int b_PREV_SEL) {
        B_PREV_SEL = b_PREV_SEL;
    }

    public int getB_NEXT_SEL() {
        return B_NEXT_SEL;
    }

    public void setB_NEXT_SEL(int b_NEXT_SEL) {
        B_NEXT_SEL = b_NEXT_SEL;
    }

    public int getB_PLPA() {
        return B_PLPA;
    }

    public void setB_PLPA(int b_PLPA) {
        B_PLPA = b_PLPA;
    }

    public byte[] getI_COVER() {
        return I_COVER;
    }

    public void setI_COVER(byte[] i_COVER) {
        I_COVER = i_COVER;
    }

    public String getT_NAME() {
        return T_NAME;
    }

    public void setT_NAME(String t_NAME) {
        T_NAME = t_NAME;
    }

    public String getT_ARTIST() {
        return T_ARTIST;
    }

    public void setT_ARTIST(String t_ARTIST) {
        T_ARTIST = t_ARTIST;
    }

    public String getT_ALBUM() {
        return T_ALBUM;
    }

    public void setT_ALBUM(String t_ALBUM) {
        T_ALBUM = t_ALBUM;
    }
}
