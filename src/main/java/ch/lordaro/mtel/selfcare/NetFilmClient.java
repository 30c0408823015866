/*
 * Sends NetFilm catalogue requests through a new AsyncHttpClient per call and turns each JSON
 * reply into beans for a listener the caller supplies. Each request method builds its URL or body.
 * In the matching done callback it checks the reply with isOk, pulls out its array or object and
 * maps it with the shared Gson instance. On a transport error it passes null instead. parseObject
 * holds the single-object path used for details and links, and callers get the one shared instance
 * from getInstance.
 */
package ch.lordaro.mtel.selfcare;

import android.net.Uri;

import ch.lordaro.mtel.selfcare.data.EpisodeBean;
import ch.lordaro.mtel.selfcare.data.VideoBean;
import ch.lordaro.mtel.selfcare.data.VideoDetailsBean;
import ch.lordaro.mtel.selfcare.data.VideoGroupBean;
import ch.lordaro.mtel.selfcare.data.VideoLinksBean;
import ch.lordaro.mtel.selfcare.network.AsyncHttpClient;
import ch.lordaro.mtel.selfcare.network.AsyncHttpListener;
import ch.lordaro.mtel.selfcare.util.JSONHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * NetFilm catalogue requests. Every reply is {"status":"ok", ...} with the beans keyed on their
 * field names (mapped by Gson). Each listener is called exactly once, on the main thread (where
 * AsyncHttpClient delivers), with null on any failure.
 */
public class NetFilmClient {

    private static final String API_URL = "http://www.videoservice.example/api";

    /**
     * Created lazily. The null check runs inside the lock, so concurrent first calls build only
     * one instance.
     */
    private static NetFilmClient _this;
    private static Object lock = new Object();

    /**
     * One mapper shared by every request's parsing and by parseObject.
     */
    private final Gson gson = new Gson();

    public static NetFilmClient getInstance(){
        synchronized (lock){
            if(_this == null){
                _this = new NetFilmClient();
            }
        }
        return _this;
    }

    /////############# -> INTERFACES <- ############

    private void ____________INTERFACES____________(){}

    public interface OnResponse_SEARCH_LIST {
        void onResponse_SEARCH_LIST(List<VideoGroupBean> searchListData);
    }

    public interface OnResponse_VIDEO_DETAILS {
        void onResponse_VIDEO_DETAILS(VideoDetailsBean videoDetails);
    }

    public interface OnResponse_VIDEO_LINKS {
        void onResponse_VIDEO_LINKS(VideoLinksBean videoLinksBean);
        void onResponse_VIDEO_LINKS_NOTLOGEDIN();
    }

    public interface OnResponse_SHOW_EPISODES {
        void onResponse_SHOW_EPISODES(List<EpisodeBean> _episodesList);
    }

    /////############# -> REST REQUESTS <- ############

    private void ____________REST_REQUESTS____________(){}

    /**
     * POST {"search_text": text}; a null text sends {} and gets the whole catalogue. The reply's
     * "groups" are the movies group first, then the shows group.
     */
    public void request_SEARCH_LIST(String searchText, final OnResponse_SEARCH_LIST listener) {
        DLog("request_SEARCH_LIST: " + searchText);
        JSONObject json = new JSONObject();
        try {
            json.put("search_text", searchText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new AsyncHttpClient().post(API_URL + "/search", json, new AsyncHttpListener() {
            @Override
            public void onGetDone(JSONObject response) {}

            @Override
            public void onPostDone(JSONObject response) {
                List<VideoGroupBean> result = null;
                // A non-ok status or a missing "groups" array skips parsing, and the listener gets
                // null, not an empty list.
                JSONArray groups = isOk(response) ? response.optJSONArray("groups") : null;
                if(groups != null){
                    try {
                        result = new ArrayList<>();
                        // Groups keep the reply's order. Each becomes a VideoGroupBean whose id
                        // and name come from optString, which yields "" when the key is missing.
                        for(int i = 0; i < groups.length(); i++){
                            JSONObject group = groups.getJSONObject(i);
                            JSONArray items = group.optJSONArray("items");
                            // A group without an "items" array keeps a null video list instead of
                            // failing the whole reply. The TypeToken carries the element type
                            // List<VideoBean>, which a plain Class object loses to erasure.
                            List<VideoBean> videos = items == null ? null : gson.<List<VideoBean>>fromJson(
                                    items.toString(), new TypeToken<List<VideoBean>>(){}.getType());
                            result.add(new VideoGroupBean(group.optString("id"), group.optString("groupName"), videos));
                        }
                    } catch (Exception e) {
                        DLog("request_SEARCH_LIST - parse error: " + e);
                        // A failure in any group drops the whole result, so the listener never
                        // receives a partly built list.
                        result = null;
                    }
                }
                listener.onResponse_SEARCH_LIST(result);
            }

            @Override
            public void onError(Exception e) {
                listener.onResponse_SEARCH_LIST(null);
            }
        });
    }

    /**
     * GET details/{id}?type={type}; the reply's "details" object is a VideoDetailsBean.
     */
    public void request_VIDEO_DETAILS(int videoID, String videoTYPE, final OnResponse_VIDEO_DETAILS listener) {
        // Only the type is URL-encoded; the id is an int and needs no escaping.
        String reqURL = API_URL + "/details/" + videoID + "?type=" + Uri.encode(videoTYPE);
        DLog("request_VIDEO_DETAILS: " + reqURL);
        new AsyncHttpClient().get(reqURL, new AsyncHttpListener() {
            @Override
            public void onGetDone(JSONObject response) {
                listener.onResponse_VIDEO_DETAILS(parseObject(response, "details", VideoDetailsBean.class));
            }

            @Override
            public void onPostDone(JSONObject response) {}

            @Override
            public void onError(Exception e) {
                listener.onResponse_VIDEO_DETAILS(null);
            }
        });
    }

    /**
     * GET links/{id}/{token}?type={type}, with the MTel token ("0" when there is none). The id is
     * a movie id, or an episode id for a show. A rejected token ("error" with
     * ERR_CODE_INVALID_TOKEN) means not logged in.
     */
    public void request_VIDEO_LINKS(int videoID, String videoTYPE, final OnResponse_VIDEO_LINKS listener) {
        // Read at call time, so a login or logout between calls changes the URL of the next
        // request.
        String token = MTelClient.getTokenID();
        if(token == null || token.isEmpty()){
            // An empty token would leave an empty path segment and a double slash in the URL, so a
            // placeholder is sent instead.
            token = "0";
        }
        String reqURL = API_URL + "/links/" + videoID + "/" + Uri.encode(token) + "?type=" + Uri.encode(videoTYPE);
        DLog("request_VIDEO_LINKS: " + reqURL);
        new AsyncHttpClient().get(reqURL, new AsyncHttpListener() {
            @Override
            public void onGetDone(JSONObject response) {
                // The token check runs before any status check. A rejected-token reply goes to the
                // not-logged-in callback. Every other reply, including other errors, goes through
                // parseObject and may end as null.
                if(response != null && "ERR_CODE_INVALID_TOKEN".equals(JSONHelper.getJSONValue(response, "error_code"))){
                    listener.onResponse_VIDEO_LINKS_NOTLOGEDIN();
                } else {
                    listener.onResponse_VIDEO_LINKS(parseObject(response, "links", VideoLinksBean.class));
                }
            }

            @Override
            public void onPostDone(JSONObject response) {}

            @Override
            public void onError(Exception e) {
                // A transport failure is reported as null through the normal callback, never as
                // not logged in.
                listener.onResponse_VIDEO_LINKS(null);
            }
        });
    }

    /**
     * GET episodes/{showId}; the reply's "episodes" array is in display order.
     */
    public void request_SHOW_EPISODES(String videoID, final OnResponse_SHOW_EPISODES listener) {
        String reqURL = API_URL + "/episodes/" + Uri.encode(videoID);
        DLog("request_SHOW_EPISODES: " + reqURL);
        new AsyncHttpClient().get(reqURL, new AsyncHttpListener() {
            @Override
            public void onGetDone(JSONObject response) {
                List<EpisodeBean> result = null;
                // Unlike the search reply, the episode array maps straight to beans with no
                // grouping step.
                JSONArray episodes = isOk(response) ? response.optJSONArray("episodes") : null;
                if(episodes != null){
                    try {
                        result = gson.fromJson(episodes.toString(), new TypeToken<List<EpisodeBean>>(){}.getType());
                    } catch (Exception e) {
                        // result stays null here, so a malformed array reaches the listener the
                        // same way as a failed request.
                        DLog("request_SHOW_EPISODES - parse error: " + e);
                    }
                }
                listener.onResponse_SHOW_EPISODES(result);
            }

            @Override
            public void onPostDone(JSONObject response) {}

            @Override
            public void onError(Exception e) {
                listener.onResponse_SHOW_EPISODES(null);
            }
        });
    }

    /////############# -> PARSING <- ############

    private void ____________PARSING____________(){}

    private static boolean isOk(JSONObject response) {
        // The comparison ignores case, so "OK" also passes. A null reply or an absent status gives
        // false.
        return response != null && "ok".equalsIgnoreCase(JSONHelper.getJSONValue(response, "status"));
    }

    /**
     * The bean under key of an "ok" reply, or null.
     */
    private <T> T parseObject(JSONObject response, String key, Class<T> beanClass) {
        // A non-ok reply, or a value under key that is absent or not an object, ends here with
        // null. A Gson mapping failure below ends the same way.
        JSONObject object = isOk(response) ? response.optJSONObject(key) : null;
        if(object == null){
            DLog("parseObject - no " + key + " in " + response);
            return null;
        }
        try {
            // Re-serialising the org.json object lets Gson map it by field name into the requested
            // class.
            return gson.fromJson(object.toString(), beanClass);
        } catch (Exception e) {
            DLog("parseObject - parse error: " + e);
            return null;
        }
    }

    private void DLog(String msg) {
    }
}
