/*
 * Receiver of download results: a finished JSONObject or path, progress as an int, or an
 * exception.
 */
package ch.lordaro.mtel.selfcare.network;

import org.json.JSONObject;

public interface AsyncHttpDownloadListener {

    void onDownloadDone(JSONObject jsonObject);

    void onDownloadProgress(int value);

    void onDownloadDone(String path);

    void onError(Exception exception);
}
