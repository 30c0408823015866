/*
 * Receiver of JSON results for GET and POST requests, plus an error path.
 */
package ch.lordaro.mtel.selfcare.network;

import org.json.JSONObject;

public interface AsyncHttpListener {
    void onGetDone(JSONObject jSonObject);

    void onPostDone(JSONObject jSonObject);

    void onError(Exception exception);
}
