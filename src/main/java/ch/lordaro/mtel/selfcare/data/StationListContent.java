/*
 * Keeps app-wide static state for stations: ITEMS rebuilt from a JSON array, the station the user
 * selected, and a separate copy of the station that is streaming. parseJSONData creates a
 * StationBean for each element, fetches artwork when a background_hash is present, and marks the
 * entry whose id matches the streaming station. Lookups by station id scan ITEMS in order.
 * SongListContent reads the streaming station set here to move between songs.
 */
package ch.lordaro.mtel.selfcare.data;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import ch.lordaro.mtel.selfcare.R;
import ch.lordaro.mtel.selfcare.network.DownloadImage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationListContent {

    public static final List<StationBean> ITEMS = new ArrayList<>();
    /**
     * Starts at 1 and is set to 3 by parseJSONData when the streaming station's id reappears in
     * new data; parseJSONData never sets it back.
     */
    public static int STATION_LOAD_TYPE = 1;
    private static StationBean streamingStation;
    private static StationBean selectedStation;


    public static StationBean getSelectedStation() {
        return selectedStation;
    }

    public static void setSelectedStation(StationBean selectedStation) {
        StationListContent.selectedStation = selectedStation;
    }

    public static StationBean getStreamingStation() {
        return streamingStation;
    }

    /**
     * Needs a non-null argument, since the argument is logged first. Stores a new StationBean
     * copied field by field and always marked selected. The streaming station is therefore a
     * different object from any entry in ITEMS and is matched to them by id. The song lists are
     * not copied: the new bean shares the source's list objects, so songs added to the source
     * later appear in the streaming station too.
     */
    public static void setStreamingStation(StationBean streamingStation) {
        Log.d("DTag", "StationListContent: setStreamingStation: " + streamingStation.toString());

        //fill new StationBean with given params

        int id = streamingStation.getId();
        String name = streamingStation.getName();
        String description = streamingStation.getDescription();
        String background_hash = streamingStation.getBackground_hash();
        int tracks_counter = streamingStation.getTracks_counter();
        int total_duration = streamingStation.getTotal_duration();
        String total_duration_str = streamingStation.getTotal_duration_str();
        Drawable image = streamingStation.getImage();
        ArrayList<SongBean> songList = streamingStation.getSongList();
        ArrayList<SongBean> songShuffleList = streamingStation.getSongShuffleList();

        StationBean newStationBean = new StationBean(id, name, description, background_hash, tracks_counter, total_duration, image);
        // Copies the stored string instead of relying on the constructor's recomputation, so a
        // custom value set on the source is kept.
        newStationBean.setTotal_duration_str(total_duration_str);
        newStationBean.setSelected(true); //yes it is really streaming station!
        newStationBean.setImage(image);
        newStationBean.setSongList(songList);
        newStationBean.setSongShuffleList(songShuffleList);

        StationListContent.streamingStation = newStationBean;
    }

    /**
     * Clears ITEMS first, so stations from earlier calls are dropped. An element that fails to
     * parse, or whose image fetch fails, is logged and left out.
     */
    public static void parseJSONData(Context context, JSONArray stationData) {
        //clear StationList content first before rebuilding...
        ITEMS.clear();

        Drawable image = null;

        //if called from Activity context get default drawable image
        if(context != null && context instanceof Activity) {
            // From Lollipop on, the context theme is passed to getDrawable; older versions use the
            // single-argument call.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                image = context.getResources().getDrawable(R.drawable.undefined_image_station, context.getTheme());
            } else {
                image = context.getResources().getDrawable(R.drawable.undefined_image_station);
            }
        }

        for (int i = 0; i < stationData.length(); i++) {
            try {
                JSONObject jsonObject = stationData.getJSONObject(i);

                if (jsonObject != null) {
                    int id = jsonObject.optInt("id");
                    String name = jsonObject.optString("name");
                    String description = jsonObject.optString("description");
                    String background_hash = jsonObject.optString("background_hash");
                    int tracks_counter = jsonObject.optInt("tracks_counter");
                    int total_duration = jsonObject.optInt("total_duration");

                    // A station with no background_hash gets the default image.
                    Drawable stationImage = image;
                    // optString returns "" for a missing key, so a station without that key also
                    // keeps the default image.
                    if(!background_hash.equals("")) {
                        // Start lengthy operation in a background thread
                        stationImage = (Drawable) new DownloadImage(background_hash, context).execute().get();
                    }

                    StationBean stationBean = new StationBean(id, name, description, background_hash, tracks_counter, total_duration, stationImage);

                    //if station content already loaded before check if it is streaming station
                    if(getStreamingStation() != null && id == getStreamingStation().getId()) {
                        STATION_LOAD_TYPE = 3;
                        stationBean.setSelected(true);
                    }

                    ITEMS.add(stationBean);
                }

            } catch (JSONException e) {
                Log.d("DTag", "StationListContent: JSONException @@@@@@@@@@@@@@@");
                e.printStackTrace();
            } catch (InterruptedException e) {
                Log.d("DTag", "StationListContent: InterruptedException @@@@@@@@@@@@@@@");
                e.printStackTrace();
            } catch (ExecutionException e) {
                Log.d("DTag", "StationListContent: ExecutionException @@@@@@@@@@@@@@@");
                e.printStackTrace();
            }
        }
    }

    private void DLog(String msg) {
    }

    /**
     * Returns true at the first entry with that id, and false for an empty list or no match.
     */
    public static boolean containsIdStation(int id) {
        boolean result;
        for(int i = 0; i < ITEMS.size(); i++) {
            if(ITEMS.get(i).getId() == id) {
                result = true;
                return result;
            }
        }
        result = false;
        return result;
    }

    /**
     * Gives the index of the first matching entry, or -1 when none matches.
     */
    public static int returnIndexOfStation(int id) {

        for(int i = 0; i < ITEMS.size(); i++) {
            if(ITEMS.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

}
