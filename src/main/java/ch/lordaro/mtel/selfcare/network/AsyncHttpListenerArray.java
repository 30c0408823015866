/*
 * Extends AsyncHttpListener with a callback for a JSONArray result from a GET.
 */
package ch.lordaro.mtel.selfcare.network;

import org.json.JSONArray;

public interface AsyncHttpListenerArray extends AsyncHttpListener {
    void onGetArrayDone(JSONArray jsonArray);
}
