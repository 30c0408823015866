/*
 * Static helpers for the app's screens: custom-layout toasts, logging the display density bucket,
 * dimming and disabling views, loading a bitmap from a content URI, random opaque colors, and
 * keeping a TabWidget's labels in step with a TabHost. The resource-id DToast overload resolves
 * its string and passes it to the text overload, which inflates the toast layout. The other
 * helpers stand alone, and the class keeps no state between calls.
 */
package ch.lordaro.mtel.selfcare.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import ch.lordaro.mtel.selfcare.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class GUIUtils {

    // Log tag
    private static final String DTAG = "DTag";
    
	// Show Toast with the custom toast layout
	public static void DToast(Context context, String msg) {
		// A null context shows nothing and logs nothing. If the layout lacks the message TextView,
		// only a debug line is logged and no toast appears.
		if(context != null) {
            View layout = LayoutInflater.from(context).inflate(R.layout.toast, null, false);
            TextView tv_text = layout.findViewById(R.id.tv_msg_toast);
            if (tv_text == null) {
                Log.d(DTAG, "GUIUtils: layout.findViewById(R.id.tv_msg_toast) == NULL");
            } else {
                tv_text.setText(msg);

                // The Y offset comes from a dimension resource, so it is already in pixels for the
                // current density; the horizontal offset stays 0.
                int offsetY = (int) context.getResources().getDimension(R.dimen.toast_offset_y);
                Toast toast = new Toast(context);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, offsetY);
                toast.setDuration(Toast.LENGTH_SHORT);    //LENGTH_SHORT -> 2s, LENGTH_LONG -> ~3.5s
                toast.setView(layout);
                toast.show();
            }
        }
	}

    /**
     * There are three outcomes. An Activity that is finishing gets no toast and no log. A live
     * Activity resolves toastStrID without a try, so a failing lookup propagates to the caller.
     * Any other context catches the failure and logs it, together with dLogStr, or a fixed line
     * when dLogStr is null.
     */
    public static void DToast(Context context, int toastStrID, String dLogStr) {
        if(context != null) {
            // Activity that isn't finishing or any non-Activity context --> show Toast msg (on failure dLogStr is logged)
            if ((context instanceof Activity) && !((Activity) context).isFinishing()) {
                String message = context.getResources().getString(toastStrID);
                DToast(context, message);
            } else if (!(context instanceof Activity)) {
                try {
                    String message = context.getResources().getString(toastStrID);
                    DToast(context, message);
                } catch (Throwable t) {
                    Log.e(DTAG, "BasicUtils: " + t.toString());
                    Log.d(DTAG, "BasicUtils: " + (dLogStr == null ? "showAlertMessage will not be shown!" : dLogStr));
                }
            }
        } else {    // without context --> dLogStr logged if set
            Log.d(DTAG, "BasicUtils: " + (dLogStr == null ? "showAlertMessage will not be shown!" : dLogStr));
        }
    }

    /** Logs the screen density bucket (density * 10: 10 mdpi, 15 hdpi, 20 xhdpi, 30 xxhdpi, 40 xxxhdpi) */
    public static void getScreenDensity(Context context) {
        double density = context.getResources().getDisplayMetrics().density;
        // Truncating density * 10 picks the bucket: 1.5 becomes 15 (hdpi), while 2.625 becomes 26,
        // matches no case and stays "unknown".
        int den = (int)(density * 10);
        int smallestScreenWidthDp = context.getResources().getConfiguration().smallestScreenWidthDp;
        String screen = "unknown";
        switch (den){
            case 10:
                screen = "mdpi";
                break;

            case 15:
                screen = "hdpi";
                break;

            case 20:
                screen = "xhdpi";
                break;

            case 30:
                screen = "xxhdpi";
                break;

            case 40:
                screen = "xxxhdpi";
                break;
        }
        // den / 10 is integer division, so 2.625 logs as "2X" and 1.5 as "1X"; the method returns
        // nothing and only logs.
        Log.d(DTAG, "Screen density: " + (den / 10) + "X -> " + screen);
    }

    /** Enable/Disable GUI  */

    public static View disableView(View v) {
        // Returns the same view so calls can be chained; enableView reverses each of these four
        // settings.
        v.setAlpha(0.25f);
        v.setEnabled(false);
        v.setClickable(false);
        v.setFocusable(false);
        return v;
    }

    public static View enableView(View v) {
        v.setAlpha(1f);
        v.setEnabled(true);
        v.setClickable(true);
        v.setFocusable(true);
        return v;
    }

    /**
     * Returns null when uri_str is null, when the resolver yields no stream or throws
     * FileNotFoundException, or when BitmapFactory cannot decode the data.
     */
    public static Bitmap getContactBitmapFromURI(Context context, String uri_str) {
        Bitmap bitmap = null;
        if(uri_str != null) {
            Uri uri = Uri.parse(uri_str);
            InputStream input;
            try {
                input = context.getContentResolver().openInputStream(uri);
                if (input == null) {
                    return bitmap;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return bitmap;
            }
            // The stream is closed only after decoding. A failure to close is printed, but the
            // decoded bitmap is still returned.
            bitmap = BitmapFactory.decodeStream(input);
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }


    /** Random Color Generator */

    public static int getRandomColor() {
        Random rnd = new Random();
        // Alpha is fixed at 255, so the color is always opaque; each channel is 0 to 255, and each
        // call builds a new Random.
        int color = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
        return color;
    }

    /**
     * Puts a label into the tab strip for each tab that TabHost.addTab left without one (Robolectric's TabHost,
     * the app's host here, keeps the tab specs to itself and adds none); a tap on a label selects its tab through
     * the TabWidget, and the strip marks the current tab.
     */
    public static void showTabIndicators(final TabHost tabHost, final TabWidget tabs, String... labels) {
        // Starting at the current tab count adds only the labels past the existing tabs. For
        // example, with 1 tab present and 3 labels, labels[1] and labels[2] are inflated and
        // appended.
        for (int i = tabs.getTabCount(); i < labels.length; i++) {
            TextView indicator = (TextView) LayoutInflater.from(tabs.getContext()).inflate(R.layout.tab_indicator, tabs, false);
            indicator.setText(labels[i]);
            tabs.addView(indicator);
        }
        // TabHost holds a single change listener, so this replaces any listener set earlier; on
        // each change it copies the host's current index to the strip.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                tabs.setCurrentTab(tabHost.getCurrentTab());
            }
        });
        // Syncs the strip once now, because the listener only fires on later changes.
        tabs.setCurrentTab(tabHost.getCurrentTab());
    }
}
