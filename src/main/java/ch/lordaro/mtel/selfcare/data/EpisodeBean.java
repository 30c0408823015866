package ch.lordaro.mtel.selfcare.data;

/**
 * One episode of a show: its id (used to request the episode's video links) and its title.
 */
public class EpisodeBean {

    private int id;
    private String title;

    public EpisodeBean(){}

    public EpisodeBean(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
