/*
 * Runs HTTP requests off the main thread and hands their outcome back on it. get, post and
 * download each submit one task to a static pool shared by all instances. Inside that task, open
 * creates the connection and stores it in a shared field, request or writeFile does the transfer,
 * and every result goes through deliver. deliver re-checks the cancelled flag when the callback
 * runs on the main thread. cancel sets that flag for good and never resets it, so an instance
 * stays silent from then on.
 */
package ch.lordaro.mtel.selfcare.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One JSON request per instance (GET, POST or file download) over HttpURLConnection. The network
 * work runs on a shared cached thread pool, and every callback is posted to the main thread.
 *
 * Delivery rules:
 * - A JSON object body goes to onGetDone / onPostDone, also for an HTTP error status, because the
 *   server reports errors as {"status":"error", ...}.
 * - For an AsyncHttpListenerArray GET, a JSON array body goes to onGetArrayDone.
 * - Anything else (network failure, empty or unparsable body, a body of the other JSON type)
 *   goes to onError, so a done callback never receives null.
 * - After cancel() no callback fires.
 */
public class AsyncHttpClient {

    private static final String DTAG = "DTag";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * The connect timeout bounds connection setup. The read timeout bounds each blocking read, not
     * the whole transfer, so a slow but steady download is not cut off.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    /**
     * The pool creates threads as needed and reuses idle ones. It is static, so all clients share
     * it.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Bound to the main looper rather than the caller's, so a client can be created on any thread
     * and still calls back on the main one.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because cancel writes it on the calling thread, while worker threads and
     * main-thread callbacks read it.
     */
    private volatile boolean cancelled = false;
    /**
     * Holds only the latest connection opened by this instance; cancel reads it from another
     * thread.
     */
    private volatile HttpURLConnection connection;

    public AsyncHttpClient() {
    }

    public void get(final String url, final AsyncHttpListener listener) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Object json = request(url, "GET", null);
                    // An array listener accepts only a JSON array and a plain listener only a JSON
                    // object; every other pairing falls to the else branch.
                    if (listener instanceof AsyncHttpListenerArray && json instanceof JSONArray) {
                        final JSONArray array = (JSONArray) json;
                        deliver(new Runnable() {
                            public void run() { ((AsyncHttpListenerArray) listener).onGetArrayDone(array); }
                        });
                    } else if (!(listener instanceof AsyncHttpListenerArray) && json instanceof JSONObject) {
                        final JSONObject object = (JSONObject) json;
                        deliver(new Runnable() {
                            public void run() { listener.onGetDone(object); }
                        });
                    } else {
                        // Caught just below and routed to onError, so a reply of the wrong JSON
                        // type never reaches a done callback.
                        throw new JSONException("unexpected reply type for GET " + url);
                    }
                } catch (Exception e) {
                    deliverError(listener, e);
                }
            }
        });
    }

    public void post(final String url, final JSONObject body, final AsyncHttpListener listener) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null body is sent as "{}", so every POST carries a JSON body and request
                    // always takes its output branch.
                    Object json = request(url, "POST", body == null ? "{}" : body.toString());
                    if (!(json instanceof JSONObject)) {
                        throw new JSONException("unexpected reply type for POST " + url);
                    }
                    final JSONObject object = (JSONObject) json;
                    deliver(new Runnable() {
                        public void run() { listener.onPostDone(object); }
                    });
                } catch (Exception e) {
                    deliverError(listener, e);
                }
            }
        });
    }

    /**
     * Saves the reply body to target and reports its absolute path. A JSON reply (Content-Type
     * containing "json", or an HTTP error status with a JSON body) is reported as a JSONObject
     * instead, and an empty reply as a null JSONObject; nothing is written then.
     */
    public void download(final String url, final File target, final AsyncHttpDownloadListener listener) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = open(url, "GET");
                    int code = conn.getResponseCode();
                    String contentType = conn.getContentType();
                    // Matches "application/json; charset=UTF-8" as well as other types containing
                    // "json".
                    boolean isJson = contentType != null && contentType.toLowerCase().contains("json");
                    if (code >= 400 || isJson) {
                        // Reads the error stream for status 400 and above, because getInputStream
                        // throws for those codes.
                        String text = readText(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
                        conn.disconnect();
                        final JSONObject object;
                        // Only a blank success reply maps to null. A blank error reply goes on to
                        // parse, fails there and ends in onError.
                        if (text.trim().length() == 0 && code < 400) {
                            object = null;
                        } else {
                            Object json = parse(text);
                            if (!(json instanceof JSONObject)) {
                                // A JSON array or other non-object reply is turned into an error,
                                // so onDownloadDone gets a JSONObject or null here.
                                throw new IOException("HTTP " + code + " for download " + url);
                            }
                            object = (JSONObject) json;
                        }
                        deliver(new Runnable() {
                            public void run() { listener.onDownloadDone(object); }
                        });
                        // Returns before writeFile, so target is left untouched for a JSON reply.
                        return;
                    }
                    final long written = writeFile(conn, target, listener);
                    conn.disconnect();
                    // FileOutputStream has already created target, so an empty body leaves a
                    // zero-length file; it is removed and reported like an empty JSON reply.
                    if (written == 0) {
                        target.delete();
                        deliver(new Runnable() {
                            public void run() { listener.onDownloadDone((JSONObject) null); }
                        });
                    } else {
                        final String path = target.getAbsolutePath();
                        deliver(new Runnable() {
                            public void run() { listener.onDownloadDone(path); }
                        });
                    }
                } catch (final Exception e) {
                    // Catches every failure, including the cancel IOException from writeFile.
                    // After cancel, deliver drops the resulting onError.
                    Log.e(DTAG, "AsyncHttpClient: download " + url + " -> " + e.toString());
                    deliver(new Runnable() {
                        public void run() { listener.onError(e); }
                    });
                }
            }
        });
    }

    /** Stops the request in flight; no callback of this client fires afterwards. */
    public void cancel() {
        // Set before anything else, so deliver and the write loop see it even when no connection
        // is open yet.
        cancelled = true;
        // Copied to a local because a worker may replace the field at any moment.
        final HttpURLConnection conn = connection;
        if (conn != null) {
            // disconnect closes the socket, which is kept off the main thread
            EXECUTOR.execute(new Runnable() {
                // Closing the socket can make a worker blocked in a read fail with an IOException;
                // its onError is then dropped by deliver.
                public void run() { conn.disconnect(); }
            });
        }
    }

    // _____________INTERNALS_____________

    private HttpURLConnection open(String url, String method) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Published here so cancel can reach the connection while the request is still in flight.
        connection = conn;
        conn.setRequestMethod(method);
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        return conn;
    }

    /** Sends the request and returns the parsed reply body (JSONObject or JSONArray). */
    private Object request(String url, String method, String body) throws IOException, JSONException {
        HttpURLConnection conn = open(url, method);
        conn.setRequestProperty("Accept", "application/json");
        try {
            if (body != null) {
                byte[] bytes = body.getBytes(UTF8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // Uses the byte length, not the string length: "é" is one char but two UTF-8
                // bytes. Writing a different number of bytes than declared fails the request.
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }
            // Waits for the status line; for a GET this is the call that actually sends the
            // request.
            int code = conn.getResponseCode();
            String text = readText(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            try {
                return parse(text);
            } catch (JSONException e) {
                // An unparsable error body becomes an IOException naming the status, while a
                // parsable one is returned normally. A malformed success body keeps its
                // JSONException.
                if (code >= 400) {
                    throw new IOException("HTTP " + code + " for " + method + " " + url);
                }
                throw e;
            }
        } finally {
            // Runs on every path, including exceptions, so no connection is left open.
            conn.disconnect();
        }
    }

    private static Object parse(String text) throws JSONException {
        Object json = new JSONTokener(text).nextValue();
        // A bare string, number or literal such as true is rejected, so callers receive only an
        // object or an array.
        if (json instanceof JSONObject || json instanceof JSONArray) {
            return json;
        }
        throw new JSONException("reply is not a JSON object or array");
    }

    private static String readText(InputStream in) throws IOException {
        // getErrorStream can return null when the server sent no error body; this becomes "",
        // which parse then rejects.
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            // Always decodes as UTF-8 and ignores any charset in Content-Type.
            return new String(buffer.toByteArray(), UTF8);
        } finally {
            in.close();
        }
    }

    /** Streams the body to target (creating its folder) and returns the number of bytes written. */
    private long writeFile(HttpURLConnection conn, File target, final AsyncHttpDownloadListener listener) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent.getAbsolutePath());
        }
        // -1 when the server sends no length; progress is then never reported.
        long total = conn.getContentLength();
        long written = 0;
        int lastPercent = -1;
        InputStream in = conn.getInputStream();
        OutputStream out = new FileOutputStream(target);
        boolean complete = false;
        try {
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                // Checked once per chunk, so a cancelled download stops at the next read and its
                // file is removed in the finally block.
                if (cancelled) {
                    throw new IOException("download cancelled");
                }
                out.write(chunk, 0, n);
                written += n;
                if (total > 0) {
                    // Computed in long: 30,000,000 bytes times 100 would overflow an int. Example:
                    // 4096 of 8192 bytes gives 50, and that value is posted only because it
                    // differs from the last one.
                    final int percent = (int) (written * 100 / total);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        deliver(new Runnable() {
                            public void run() { listener.onDownloadProgress(percent); }
                        });
                    }
                }
            }
            // Reached only when the loop ends normally; any exception leaves it false and the file
            // is deleted.
            complete = true;
        } finally {
            out.close();
            in.close();
            if (!complete) {
                // no partial file is left behind
                target.delete();
            }
        }
        // A result of 0 tells download that the body was empty.
        return written;
    }

    private void deliverError(final AsyncHttpListener listener, final Exception e) {
        Log.e(DTAG, "AsyncHttpClient: " + e.toString());
        deliver(new Runnable() {
            public void run() { listener.onError(e); }
        });
    }

    /** Runs the callback on the main thread, unless the client was cancelled meanwhile. */
    private void deliver(final Runnable callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the posted callback runs, not when it is posted, so a callback
                // queued just before cancel is dropped too.
                if (!cancelled) {
                    callback.run();
                }
            }
        });
    }
}
