package ch.lordaro.mtel.selfcare.data;

/**
 * One entry of the video catalogue. type is "movie" or "show"; year is text, because it is put
 * straight into a TextView; cover is the file name of the cover thumbnail.
 */
public class VideoBean {

    private int id;
    private String type;
    private String title;
    private String year;
    private String cover;

    public VideoBean(){}

    public VideoBean(int id, String type, String title, String year, String cover) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.year = year;
        this.cover = cover;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    @Override
    public String toString() {
        return "VideoBean -> id: " + id + ", type: " + type + ", title: " + title + ", year: " + year;
    }
}
