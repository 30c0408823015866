/*
 * Fetches an image by its hash in the background and turns it into a Drawable. doInBackground
 * builds the URL from a fixed base plus the hash given to the constructor and reads the response
 * code. Only on HTTP 200 does it decode the body with Drawable.createFromStream. The connection,
 * once opened, is disconnected before returning, and the Drawable becomes the task's result; it is
 * null when the status was not 200 or the request threw.
 */
package ch.lordaro.mtel.selfcare.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadImage extends AsyncTask {
    HttpURLConnection httpURLConnection = null;
    private URL url;
    /**
     * Stays 0 when building the URL or opening the connection throws, so the HTTP_OK check below
     * skips the read.
     */
    private int httpResult = 0;
    InputStream inputStream;
    Bitmap bitmap = null;
    File file;
    FileOutputStream fOutStream = null;
    Drawable drawable;
    private String hash;
    Context context;

    public DownloadImage(String hash, Context context) {
        this.hash = hash;
        this.context = context;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            url = new URL("http://media-host.example/uploaded/files/" + hash);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpResult = httpURLConnection.getResponseCode();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (httpResult == HttpURLConnection.HTTP_OK) {

            try {
                this.inputStream = new BufferedInputStream(httpURLConnection.getInputStream());
                this.drawable = Drawable.createFromStream(this.inputStream, "src");


            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Closes the stream and frees the connection.
        if (httpURLConnection != null) httpURLConnection.disconnect();

        return drawable;
    }
}
