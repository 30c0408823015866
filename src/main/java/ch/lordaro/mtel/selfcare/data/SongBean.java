/*
 * Holds one song's metadata as parsed from a station's JSON song list, plus two UI flags for
 * playing and selected that start false and change only through their setters. The constructor
 * works out the displayed artist and a formatted duration once. Later setters store values exactly
 * as given and recompute neither of those. Each song keeps a reference to the StationBean it was
 * parsed for, and toString reads that station's name.
 */
package ch.lordaro.mtel.selfcare.data;

import ch.lordaro.mtel.selfcare.util.BasicParsing;

public class SongBean{

    private boolean isPlaying = false;
    private boolean isSelected = false;
    private int id;
    private String name;
    private String genre_code;
    private String genre_name;
    private int duration;
    private String album_name;
    private String artist_name;
    private String lead_artists_name;
    private String song_hash;
    private boolean hlsExists;
    private String mp3URL;
    private StationBean itemParent;
    /**
     * Formatted once from duration by the constructor. setDuration does not refresh it, so change
     * both together or also call setDuration_parsed.
     */
    private String duration_parsed;

    public SongBean(int id, String name, String genre_code, String genre_name, int duration, String album_name, String artist_name, String lead_artists_name, String song_hash, boolean hlsExists, String mp3URL, StationBean itemParent) {
        this.id = id;
        this.name = name;
        this.genre_code = genre_code;
        this.genre_name = genre_name;
        this.duration = duration;
        this.album_name = album_name;
        // A null reference, or the text "null" in any letter case, falls back to
        // lead_artists_name. That value is stored unchecked and may itself be null or "null".
        // lead_artists_name keeps its own value either way.
        if(artist_name != null && !artist_name.equalsIgnoreCase("null")) {
            this.artist_name = artist_name;
        } else {
            //if no artist name then take lead artist
            this.artist_name = lead_artists_name;
        }
        this.lead_artists_name = lead_artists_name;
        this.song_hash = song_hash;
        this.hlsExists = hlsExists;
        this.mp3URL = mp3URL;
        this.itemParent = itemParent;
        //msec > time format
        this.duration_parsed = BasicParsing.parseMilliseconds(duration);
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

    public String getGenre_code() {
        return genre_code;
    }

    public void setGenre_code(String genre_code) {
        this.genre_code = genre_code;
    }

    public String getGenre_name() {
        return genre_name;
    }

    public void setGenre_name(String genre_name) {
        this.genre_name = genre_name;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Only the raw milliseconds change here; duration_parsed keeps the text computed from the old
     * value.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getAlbum_name() {
        return album_name;
    }

    public void setAlbum_name(String album_name) {
        this.album_name = album_name;
    }

    public String getArtist_name() {
        return artist_name;
    }

    /**
     * Stores the value as given, without the lead-artist fallback that the constructor applies.
     */
    public void setArtist_name(String artist_name) {
        this.artist_name = artist_name;
    }

    public String getLead_artists_name() {
        return lead_artists_name;
    }

    public void setLead_artists_name(String lead_artists_name) {
        this.lead_artists_name = lead_artists_name;
    }

    public String getSong_hash() {
        return song_hash;
    }

    public void setSong_hash(String song_hash) {
        this.song_hash = song_hash;
    }

    public boolean isHlsExists() {
        return hlsExists;
    }

    public void setHlsExists(boolean hlsExists) {
        this.hlsExists = hlsExists;
    }

    public String getMp3URL() {
        return mp3URL;
    }

    public void setMp3URL(String mp3URL) {
        this.mp3URL = mp3URL;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    public String getDuration_parsed() {
        return duration_parsed;
    }

    public void setDuration_parsed(String duration_parsed) {
        this.duration_parsed = duration_parsed;
    }

    public StationBean getItemParent() {
        return itemParent;
    }

    public void setItemParent(StationBean itemParent) {
        this.itemParent = itemParent;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    /**
     * Two beans match only when both id and name are the same; every other field is ignored.
     * Collection lookups such as indexOf do not use this method: equals is not overridden, so they
     * compare references.
     */
    public boolean isEqual(SongBean compare) {
        boolean retValue = true;

        if(compare != null) {
            if(this.id != compare.id) {
                retValue = false;
            } else if(!this.name.equals(compare.name)) {
                retValue = false;
            }
        } else {
            // A null argument never matches.
            retValue = false;
        }
        return retValue;
    }

    @Override
    public String toString() {
        // Reads the parent station's name, so itemParent must be set. hashCode is the identity
        // hash here, which shows which instance is printed.
        return "SongBean -> id: " + id
                + ", songTitle: " + name
                + ", stationName: " + getItemParent().getName()
                + ", REF_HASH: " + hashCode();
    }


}
