/*
 * Keeps app-wide static state for songs: ITEMS, filled by the parse and fill methods, and the song
 * currently streaming. parseJSONData turns a JSON array into SongBeans and adds each one to ITEMS
 * and to both song lists of the given station, then shuffles that station's shuffle list. Next and
 * previous navigation read the streaming song from here and the streaming station from
 * StationListContent. ControllerContent's STATE_SHUFFLE flag picks the shuffled or plain list, and
 * STATE_REPEAT decides whether to wrap at the ends.
 */
package ch.lordaro.mtel.selfcare.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongListContent {

    /**
     * Rebuilt by parseJSONData, which clears it first; fillITEMSFromSelectedStationSongList
     * appends to it without clearing.
     */
    public static final List<SongBean> ITEMS = new ArrayList<>();
    private static SongBean streamingSong;

    public static SongBean getStreamingSong() {
        return streamingSong;
    }

    public static void setStreamingSong(SongBean streamingSong) {
        SongListContent.streamingSong = streamingSong;
    }

    /**
     * Returns null when ITEMS is empty.
     */
    public static SongBean getFirstSongOfList() {
        SongBean resultBean = null;
        if(ITEMS != null && !ITEMS.isEmpty()) {
            resultBean = ITEMS.get(0);
        }
        return resultBean;
    }

    /**
     * Needs a streaming station to be set whenever a streaming song is set. The song's position
     * comes from indexOf, a reference match, so it must be the same instance held in the station's
     * lists.
     */
    public static SongBean getNextBeanInList() {
        SongBean bean = null;

        if(streamingSong != null) {
            StationBean streamingStation = StationListContent.getStreamingStation();
            List<SongBean> streamingSongList;
            if(ControllerContent.STATE_SHUFFLE) {
                streamingSongList = streamingStation.getSongShuffleList();
            } else {
                streamingSongList = streamingStation.getSongList();
            }

            // Example with five songs: at index 2 the result is index 3. At index 4, the last, the
            // result is index 0 if repeat is on, otherwise index 0 if shuffle is on, otherwise
            // null. A song not in the list gives -1, which is below lastPos, so index 0 is
            // returned.
            int curPos = streamingSongList.indexOf(streamingSong);
            int lastPos = (streamingSongList.size()-1);

            if(curPos >= lastPos) {
                //IF: back at position 0
                if(ControllerContent.STATE_REPEAT) {

                    bean = streamingSongList.get(0);

                } else if(ControllerContent.STATE_SHUFFLE) {

                    bean = streamingSongList.get(0);
                }

            } else {

                bean = streamingSongList.get(curPos+1);
            }
        }
        return bean;
    }

    public static SongBean getPreviousBeanInList() {
        SongBean bean = null;

        if(streamingSong != null) {
            StationBean streamingStation = StationListContent.getStreamingStation();
            List<SongBean> streamingSongList;
            if(ControllerContent.STATE_SHUFFLE) {
                streamingSongList = streamingStation.getSongShuffleList();
            } else {
                streamingSongList = streamingStation.getSongList();
            }

            int curPos = streamingSongList.indexOf(streamingSong);
            int lastPos = (streamingSongList.size()-1);

            // At index 0, repeat wraps to the last index, shuffle alone returns index 0 (the same
            // first song), and with neither flag the result is null. A song that is not found
            // gives -1 and takes this same branch.
            if(curPos <= 0) {
                //IF: back at position 0
                if(ControllerContent.STATE_REPEAT) {

                    bean = streamingSongList.get(lastPos);

                } else if(ControllerContent.STATE_SHUFFLE) {

                    bean = streamingSongList.get(0);
                }

            } else {
                bean = streamingSongList.get(curPos-1);
            }
        }

        return bean;
    }

    /**
     * Looks in the plain song list even when shuffle is on, so the index is the unshuffled
     * position; it is -1 when the song is absent.
     */
    public static int getPositionOfSongInStreamingSongList(SongBean song) {
        List<SongBean> songList;
        songList = StationListContent.getStreamingStation().getSongList();

        return songList.indexOf(song);
    }

    /**
     * Clears only ITEMS. The station's song and shuffle lists are appended to, so the station must
     * start with empty lists or songs are duplicated. optInt and optString give 0 and "" for
     * missing keys, so an element lacking fields still yields a song.
     */
    public static void parseJSONData(JSONArray stationData, StationBean stationBean) {
        ITEMS.clear();

        for (int i = 0; i < stationData.length(); i++) {
            try {
                JSONObject jsonObject = stationData.getJSONObject(i);

                if (jsonObject != null) {
                    int id = jsonObject.optInt("id");
                    String name = jsonObject.optString("name");
                    String genre_code = jsonObject.optString("genre_code");
                    String genre_name = jsonObject.optString("genre_name");
                    int duration = jsonObject.optInt("duration");
                    String album_name = jsonObject.optString("album_name");
                    String artist_name = jsonObject.optString("artist_name");
                    String lead_artists_name = jsonObject.optString("lead_artists_name");
                    String song_hash = jsonObject.optString("song_hash");
                    boolean hlsExists = jsonObject.optBoolean("hash_exists");
                    String mp3URL = jsonObject.optString("mp3_url");

                    SongBean songBean = new SongBean(
                            id,
                            name,
                            genre_code,
                            genre_name,
                            duration,
                            album_name,
                            artist_name,
                            lead_artists_name,
                            song_hash,
                            hlsExists,
                            mp3URL,
                            stationBean);

                    // The same SongBean instance goes into all three lists, so a reference found
                    // in one can be located in the others by indexOf.
                    stationBean.addSong(songBean);
                    stationBean.addShuffleSong(songBean);
                    SongListContent.ITEMS.add(songBean);
                }

            } catch (JSONException e) {
                // A malformed element is logged and skipped, and the rest of the array still
                // parses.
                Log.d("DTag", "SongListContent: JSONException @@@@@@@@@@@@@@@");
                e.printStackTrace();
            }
        }

        long seed = System.nanoTime();
        // Shuffling happens once, after all songs are added, and the nanoTime seed gives a
        // different order on each parse. Only the shuffle list is reordered; songList keeps the
        // JSON order.
        Collections.shuffle(stationBean.getSongShuffleList(), new Random(seed));
    }

    /**
     * Appends the station's songs to ITEMS without clearing it first.
     */
    public static void fillITEMSFromSelectedStationSongList(StationBean selectedStation) {
        ITEMS.addAll(selectedStation.getSongList());
    }

    public static boolean areCurrentSongsEqualsWith(JSONArray freshSongs) {
        boolean retValue = false;
        for (int i = 0; i < freshSongs.length(); i++) {
            try {
                JSONObject jsonObject = freshSongs.getJSONObject(i);

                if (jsonObject != null) {
                    jsonObject.optInt("id");
                    jsonObject.optString("song_hash");
                }

            } catch (JSONException e) {
                Log.d("DTag", "StationListContent: JSONException @@@@@@@@@@@@@@@");
                e.printStackTrace();
            }
        }
        return retValue;
    }

}
