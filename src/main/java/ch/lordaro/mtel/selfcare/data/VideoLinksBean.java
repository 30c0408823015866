/*
 * Holds the four playback URLs of a video: a main link and a trailer link, each in a plain and an
 * HLS form. It implements Serializable, and since every field is a String, default Java
 * serialization covers the whole object.
 */
package ch.lordaro.mtel.selfcare.data;

import java.io.Serializable;

public class VideoLinksBean implements Serializable {

    private String link;
    private String trailer_link;
    private String hls_link;
    private String hls_trailer_link;

    /**
     * Leaves all four links null; callers fill them through the setters.
     */
    public VideoLinksBean() {
    }

    /**
     * All four parameters are Strings, so passing them in the wrong order compiles silently.
     */
    public VideoLinksBean(String link, String trailer_link, String hls_link, String hls_trailer_link) {
        this.link = link;
        this.trailer_link = trailer_link;
        this.hls_link = hls_link;
        this.hls_trailer_link = hls_trailer_link;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getTrailer_link() {
        return trailer_link;
    }

    public void setTrailer_link(String trailer_link) {
        this.trailer_link = trailer_link;
    }

    public String getHls_link() {
        return hls_link;
    }

    public void setHls_link(String hls_link) {
        this.hls_link = hls_link;
    }

    public String getHls_trailer_link() {
        return hls_trailer_link;
    }

    public void setHls_trailer_link(String hls_trailer_link) {
        this.hls_trailer_link = hls_trailer_link;
    }
}
