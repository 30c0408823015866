package ch.lordaro.mtel.selfcare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * Intent actions and extra keys shared by the player service, the radio screen and the message
 * sender service. Every action value is distinct, because the receivers dispatch with an
 * if/else chain of equals(); PS_* broadcasts are implicit, hence the package prefix.
 */
public class Const {

    /**
     * The trailing dot ends the prefix, so every action reads PS + name. Senders and receivers
     * compare these strings with equals(), so both sides must build them from these constants.
     */
    private static final String PS = "ch.lordaro.mtel.selfcare.playerservice.";
    private static final String MSS = "ch.lordaro.mtel.selfcare.messagesender.";

    // PlayerControllerService actions (some are also broadcast back to MRadioActivity)
    public static final String PS_PLAY_ACTION = PS + "PLAY";
    public static final String PS_PAUSE_ACTION = PS + "PAUSE";
    public static final String PS_STOP_ACTION = PS + "STOP";
    public static final String PS_NEXT_ACTION = PS + "NEXT";
    public static final String PS_PREVIOUS_ACTION = PS + "PREVIOUS";
    /**
     * This is an action despite lacking the _ACTION suffix, so it must stay distinct from every
     * other value here.
     */
    public static final String PS_PREVIOUS_NEXT_LOGIC = PS + "PREVIOUS_NEXT_LOGIC";
    public static final String PS_SEEKTO_ACTION = PS + "SEEKTO";
    public static final String PS_UPDATE_ISPLAYING_ACTION = PS + "UPDATE_ISPLAYING";
    public static final String PS_GETPOSANDDURATION_ACTION = PS + "GETPOSANDDURATION";
    public static final String PS_RELEASE_PLAYER_ACTION = PS + "RELEASE_PLAYER";
    public static final String PS_TOGGLE_PLAY_ACTION = PS + "TOGGLE_PLAY";
    public static final String PS_REPEAT_ACTION = PS + "REPEAT";
    public static final String PS_SHUFFLE_ACTION = PS + "SHUFFLE";
    public static final String PS_NETFILM_PAUSE_ACTION = PS + "NETFILM_PAUSE";

    // broadcasts from PlayerControllerService to MRadioActivity
    public static final String PS_PREPARE_STREAM = PS + "PREPARE_STREAM";
    public static final String PS_STREAM_READY = PS + "STREAM_READY";
    public static final String PS_ERROR_ACTION = PS + "ERROR";

    // extra keys
    public static final String PS_KEY_SEEKTO_VALUE = PS + "KEY_SEEKTO_VALUE";        // int, ms
    public static final String PS_KEY_STATE_REPEAT = PS + "KEY_STATE_REPEAT";        // boolean
    public static final String PS_KEY_STATE_SHUFFLE = PS + "KEY_STATE_SHUFFLE";      // boolean
    public static final String PS_DURATION_INFO = PS + "DURATION_INFO";              // long, ms
    public static final String PS_CURRENTPOS_INFO = PS + "CURRENTPOS_INFO";          // long, ms

    // MessageSenderService actions
    public static final String MSS_NEW_MSG = MSS + "NEW_MSG";
    public static final String MSS_STOP = MSS + "STOP";

    /**
     * The default cover for the notification bar, never null: the drawable undefined_image_station
     * decoded, or drawn into a bitmap when it is not a raster image.
     */
    public static Bitmap getDefaultAlbumArt(Context context) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.undefined_image_station);
        // decodeResource returns null when the resource is not a raster image, such as a vector or
        // XML drawable. Such a drawable is rendered onto a canvas instead.
        if (bitmap == null) {
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.undefined_image_station);
            // getIntrinsicWidth/Height are -1 for drawables without a size, such as shapes or
            // colours. 128 px is used then, because createBitmap rejects sizes of zero or below. A
            // shape drawable gives a 128x128 bitmap.
            int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 128;
            int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 128;
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Without bounds the drawable draws into an empty rect and the bitmap stays
            // transparent.
            drawable.setBounds(0, 0, w, h);
            drawable.draw(canvas);
        }
        return bitmap;
    }
}
