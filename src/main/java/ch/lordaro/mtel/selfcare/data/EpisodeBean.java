package ch.lordaro.mtel.selfcare.data;

/**
 * One episode of a show: its id (used to request the episode's video links) and its title.
 */
public class EpisodeBean {

    /**
     * No constructor or setter assigns these fields, so id stays 0 and title null unless filled by
     * reflection.
     */
    private int id;
    private String title;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
