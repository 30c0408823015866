package ch.lordaro.mtel.selfcare.data;

/**
 * One entry of the video catalogue. type is "movie" or "show"; year is text, because it is put
 * straight into a TextView; cover is the file name of the cover thumbnail.
 */
public class VideoBean {

    /**
     * Only getters exist, so these fields stay at their defaults unless filled by reflection.
     */
    private int id;
    private String type;
    private String title;
    private String year;
    private String cover;

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getYear() {
        return year;
    }

    public String getCover() {
        return cover;
    }

    @Override
    public String toString() {
        // cover is left out of this text.
        return "VideoBean -> id: " + id + ", type: " + type + ", title: " + title + ", year: " + year;
    }
}
