/*
 * Holds one station's metadata, its artwork and its songs. The songs live in two lists: songList
 * in arrival order, and songShuffleList, which SongListContent.parseJSONData fills with the same
 * SongBean instances and then shuffles. Position-based access and the song count use songList
 * only.
 */
package ch.lordaro.mtel.selfcare.data;

import android.graphics.drawable.Drawable;

import ch.lordaro.mtel.selfcare.util.BasicParsing;

import java.util.ArrayList;

public class StationBean {

    private boolean isSelected = false;
    private int id;
    private String name;
    private String description;
    private String background_hash;
    /**
     * Taken from the server data and not tied to songList's size, which getSongCount reports
     * instead.
     */
    private int tracks_counter;
    private int total_duration;
    private Drawable image;
    /**
     * Computed from total_duration in the constructor; setTotal_duration does not recompute it.
     */
    private String total_duration_str;
    /**
     * Both lists start empty and non-null. setSongList and setSongShuffleList replace the list
     * object itself, so the list a caller passes in is shared with this bean.
     */
    private ArrayList<SongBean> songList = new ArrayList<>();
    private ArrayList<SongBean> songShuffleList = new ArrayList<>();

    public StationBean(int id, String name, String description, String background_hash, int tracks_counter, int total_duration, Drawable image) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.background_hash = background_hash;
        this.tracks_counter = tracks_counter;
        this.total_duration = total_duration;
        this.image = image;
        this.total_duration_str = BasicParsing.parseMilliseconds(total_duration);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBackground_hash() {
        return background_hash;
    }

    public void setBackground_hash(String background_hash) {
        this.background_hash = background_hash;
    }

    public int getTracks_counter() {
        return tracks_counter;
    }

    public void setTracks_counter(int tracks_counter) {
        this.tracks_counter = tracks_counter;
    }

    public int getTotal_duration() {
        return total_duration;
    }

    public void setTotal_duration(int total_duration) {
        this.total_duration = total_duration;
    }

    public String getTotal_duration_str() {
        return total_duration_str;
    }

    public void setTotal_duration_str(String total_duration_str) {
        this.total_duration_str = total_duration_str;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public Drawable getImage() {
        return image;
    }

    public void setImage(Drawable image) {
        this.image = image;
    }

    /**
     * Returns the live list rather than a copy, so changes made by the caller show up here and in
     * any other bean sharing this list object.
     */
    public ArrayList<SongBean> getSongList() {
        return songList;
    }

    public void setSongList(ArrayList<SongBean> songList) {
        this.songList = songList;
    }

    public ArrayList<SongBean> getSongShuffleList() {
        return songShuffleList;
    }

    public void setSongShuffleList(ArrayList<SongBean> songShuffleList) {
        this.songShuffleList = songShuffleList;
    }

    public void addSong(SongBean song) {
        this.songList.add(song);
    }

    public void addShuffleSong(SongBean song) {
        this.songShuffleList.add(song);
    }

    public int getSongCount() {
        // Counts the songs actually loaded, which can differ from tracks_counter.
        return this.songList.size();
    }

    /**
     * Indexes into songList order, not shuffle order. An index outside 0..size-1 makes ArrayList
     * throw IndexOutOfBoundsException.
     */
    public SongBean getSongByPosition(int position) {
        return this.songList.get(position);
    }

    /**
     * Clears the flags on songList entries. Shuffle list entries are cleared too whenever both
     * lists hold the same instances.
     */
    public void resetSongListSelection() {
        for(SongBean bean:songList) {
            bean.setSelected(false);
        }
    }

    @Override
    public String toString() {
        return "StationBean -> id: " + id
                + ", name: " + name
                + " songs cnt: " + songList.size()
                + " REF_HASH: " + hashCode();
    }
}
