/*
 * Runs the playback-control notification as a started service driven by intent actions. A
 * start-foreground action builds the notification with placeholder text and posts it with
 * startForeground. An update-info action rebuilds its views from extras packed into a
 * NotifBarBean, and a stop-foreground action takes it down and stops the service. The play/pause,
 * previous and next buttons send pending intents back to this same service, which relays each one
 * to PlayerControllerService as a new action. The notification, its two RemoteViews and the
 * NotificationManager are fields shared between these paths, and tapping the notification body
 * opens MRadioActivity.
 */
package ch.lordaro.mtel.selfcare.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import ch.lordaro.mtel.selfcare.Const;
import ch.lordaro.mtel.selfcare.R;
import ch.lordaro.mtel.selfcare.activities.MRadioActivity;
import ch.lordaro.mtel.selfcare.data.NotifBarBean;
import ch.lordaro.mtel.selfcare.helpers.FabricUtil;

public class NotificationService extends Service {

    // Main Variables
    private final int NOTIFICATION_ID = 11;
    private TelephonyManager telephonyManager;
    private PhoneStateListener listener;
    /**
     * Set only in initNotificationBar, in the same call that creates notification, so it is
     * non-null whenever notification is.
     */
    private NotificationManager notificationManager;
    /**
     * Null until the start-foreground action arrives; updateNotificationGUI checks it to tell
     * whether the notification exists yet.
     */
    private Notification notification;
    /**
     * Collapsed layout: it has no album name and hides album art, showing the app icon instead.
     */
    private RemoteViews notifViewSmall;
    private RemoteViews notifViewExpanded;

    // ########## SYSTEM METHODS ############################################
    // ######################################################################
    // ######################################################################
    @Override
    public void onDestroy() {
        Log.d("DTag", "NotificationService: onDestroy");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("DTag", "NotificationService: onBind");
        return null;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("DTag", "NotificationService: onCreate");
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the system does not restart the service after killing it unless
        // start intents are still waiting to be delivered.
        int SERVICE_FLAG = Service.START_NOT_STICKY;
        // If Null
        if(intent == null) {
            // With no intent there is nothing to dispatch, so the call only logs and returns the
            // flag.
            Log.d("DTag", "NotificationService: onStartCommand -> intent == NULL");
        }else {
            // Else If Action Null
            final String IACTION_STR = intent.getAction();
            if (IACTION_STR == null) {
                Log.d("DTag", "NotificationService: onStartCommand -> intent.ACTION == NULL");
            } else if (IACTION_STR.equals("ch.lordaro.mtel.selfcare.action.startforeground")) {
                Log.d("DTag", "NotificationService: onStartCommand.ACTION.STARTFOREGROUND_ACTION");
                initNotificationBar();
            } else if (IACTION_STR.equals("ch.lordaro.mtel.selfcare.action.toggle_play")) {
                // Button taps on the notification arrive here as service intents and are relayed
                // to the player service.
                intentACTION_TOGGLE_PLAY();
            } else if (IACTION_STR.equals("ch.lordaro.mtel.selfcare.action.prev")) {
                intentACTION_PREVIOUS();
            } else if (IACTION_STR.equals("ch.lordaro.mtel.selfcare.action.next")) {
                intentACTION_NEXT();
            }else if (IACTION_STR.equals("ch.lordaro.mtel.selfcare.action.updateinfo")) {
                // The sender must attach extras to this action. Each key it leaves out becomes -1
                // or null in the bean, and updateNotificationGUI skips those values.
                updateNotificationGUI(getNotificationBarBeanFromExtras(intent.getExtras()));
            }else if (IACTION_STR.equals("ch.lordaro.mtel.selfcare.action.stopforeground")) {
                Log.d("DTag", "NotificationService: onStartCommand.ACTION.STOPFOREGROUND_ACTION");
                // Passing false leaves foreground state without removing the notification, so the
                // explicit cancel below removes it. notificationManager is still null if this
                // action comes before start-foreground, which is why it is checked.
                stopForeground(false);
                stopSelf();
                if(notificationManager!= null) { notificationManager.cancel(NOTIFICATION_ID); }
            }else {
                Log.d("DTag", "NotificationService: onStartCommand -> UNKNOWN ACTION");
            }
        }
        return SERVICE_FLAG;
    }

    private void ___________INTENT_ACTIONS_TO_PLAYER_SERVICE___________() {}

    private void intentACTION_TOGGLE_PLAY() {
        DLog("intentACTION_PAUSE");
        // Each relay builds a fresh explicit intent for PlayerControllerService carrying a Const
        // action; startService delivers it to that service's onStartCommand and starts the service
        // if needed.
        Intent serviceIntent = new Intent(this, PlayerControllerService.class);
        serviceIntent.setAction(Const.PS_TOGGLE_PLAY_ACTION);
        startService(serviceIntent);
    }

    private void intentACTION_PREVIOUS() {
        DLog("intentACTION_PREVIOUS");
        Intent serviceIntent = new Intent(this, PlayerControllerService.class);
        serviceIntent.setAction(Const.PS_PREVIOUS_ACTION);
        startService(serviceIntent);
    }

    private void intentACTION_NEXT() {
        DLog("intentACTION_NEXT");
        Intent serviceIntent = new Intent(this, PlayerControllerService.class);
        serviceIntent.setAction(Const.PS_NEXT_ACTION);
        startService(serviceIntent);
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////   NotificationBar   /////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void initNotificationBar() {

        //////////////// Assign BUTTON Listeners //////////////////////////////////
        // toggleplay
        Intent toggleplay_Intent = new Intent(this, NotificationService.class);
        toggleplay_Intent.setAction("ch.lordaro.mtel.selfcare.action.toggle_play");
        // All four button PendingIntents use request code 0 and target this service. They stay
        // distinct only because their actions differ, since PendingIntent matching compares
        // actions. Flags 0 reuses an existing matching PendingIntent as is.
        PendingIntent ptoggleplayIntent = PendingIntent.getService(this, 0, toggleplay_Intent, 0);

        // play_prev
        Intent previousIntent = new Intent(this, NotificationService.class);
        previousIntent.setAction("ch.lordaro.mtel.selfcare.action.prev");
        PendingIntent ppreviousIntent = PendingIntent.getService(this, 0, previousIntent, 0);

        // play_next
        Intent nextIntent = new Intent(this, NotificationService.class);
        nextIntent.setAction("ch.lordaro.mtel.selfcare.action.next");
        PendingIntent pnextIntent = PendingIntent.getService(this, 0, nextIntent, 0);

        // close
        Intent closeIntent = new Intent(this, NotificationService.class);
        closeIntent.setAction("ch.lordaro.mtel.selfcare.action.stopforeground");
        PendingIntent pcloseIntent = PendingIntent.getService(this, 0, closeIntent, 0);

        // Using RemoteViews to bind custom layouts into Notification
        notifViewSmall = new RemoteViews(getApplicationContext().getPackageName(), R.layout.status_bar);
        notifViewExpanded = new RemoteViews(getApplicationContext().getPackageName(), R.layout.status_bar_expanded);

        // Init NotificationBar views
        notifViewSmall.setViewVisibility(R.id.status_bar_icon, View.VISIBLE);
        notifViewSmall.setViewVisibility(R.id.status_bar_album_art, View.GONE);
        notifViewExpanded.setImageViewBitmap(R.id.status_bar_album_art, Const.getDefaultAlbumArt(this));
        // The pause icon is shown first, the same image updateNotificationGUI sets when B_PLPA is
        // 1.
        notifViewSmall.setImageViewResource(R.id.status_bar_play_pause, R.drawable.btn_pause_notif);
        notifViewExpanded.setImageViewResource(R.id.status_bar_play_pause, R.drawable.btn_pause_notif);
        notifViewSmall.setImageViewResource(R.id.status_bar_prev, R.drawable.btn_rewind);
        notifViewExpanded.setImageViewResource(R.id.status_bar_prev, R.drawable.btn_rewind);
        notifViewSmall.setImageViewResource(R.id.status_bar_next, R.drawable.btn_forward_notif);
        notifViewExpanded.setImageViewResource(R.id.status_bar_next, R.drawable.btn_forward_notif);
        // Placeholder dashes stay until an update-info action supplies track, artist and album.
        notifViewSmall.setTextViewText(R.id.status_bar_track_name, "-");
        notifViewExpanded.setTextViewText(R.id.status_bar_track_name, "-");
        notifViewSmall.setTextViewText(R.id.status_bar_artist_name, "-");
        notifViewExpanded.setTextViewText(R.id.status_bar_artist_name, "-");
        notifViewExpanded.setTextViewText(R.id.status_bar_album_name, "-");


        // Handling button click
        notifViewSmall.setOnClickPendingIntent(R.id.status_bar_play_pause, ptoggleplayIntent);
        notifViewExpanded.setOnClickPendingIntent(R.id.status_bar_play_pause, ptoggleplayIntent);
        notifViewSmall.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);
        notifViewExpanded.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);
        notifViewSmall.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);
        notifViewExpanded.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);
        // The collapse button sends the stop-foreground action, which cancels the notification and
        // stops this service.
        notifViewSmall.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);
        notifViewExpanded.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);





        // Return to activity intent
        Intent activityIntent = new Intent(getApplicationContext(), MRadioActivity.class);
        activityIntent.putExtra("KEY_FROMNOTIFICATIONBAR", true);

        // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take this intent's extras,
        // so KEY_FROMNOTIFICATIONBAR reaches the activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The builder's output serves as an empty shell, and its public fields are then set
        // directly.
        notification = new Notification.Builder(getApplicationContext()).build();
        notification.contentView = notifViewSmall;
        notification.bigContentView = notifViewExpanded;
        // FLAG_ONGOING_EVENT keeps the notification from being dismissed by swiping.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        notification.icon = R.drawable.ic_top_bar_notification;
        notification.contentIntent = pendingIntent;


        // get a reference to the notification manager; the notification is posted with the
        // service in the foreground, so the system does not stop it in the background.
        notificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts the notification under NOTIFICATION_ID and moves the service to the foreground.
        startForeground(NOTIFICATION_ID, notification);

    }


    /**
     * Returns the decoded cover, or the default album art when the bytes are null, empty or not a
     * decodable image. For example, a zero-length array skips decoding and yields the default.
     */
    private Bitmap getCoverBitmapFromByteArray(byte[] iCover) {
        Bitmap bmp = null;
        if (iCover != null && iCover.length > 0) {
            bmp = BitmapFactory.decodeByteArray(iCover, 0, iCover.length);
            // decodeByteArray returns null instead of throwing when it cannot decode the bytes.
            if (bmp == null) {
                bmp = Const.getDefaultAlbumArt(getApplicationContext());
            }
        } else {
            bmp = Const.getDefaultAlbumArt(getApplicationContext());
        }
        return bmp;
    }










    /**
     * Unpacks the update-info extras into a bean. The three button states default to -1, and the
     * texts and cover default to null when a key is absent.
     */
    private NotifBarBean getNotificationBarBeanFromExtras(Bundle extras) {
        NotifBarBean notBarBean = new NotifBarBean();
        notBarBean.setB_PREV_SEL(extras.getInt("B_PREV_SEL", -1));
        notBarBean.setB_NEXT_SEL(extras.getInt("B_NEXT_SEL", -1));
        notBarBean.setB_PLPA(extras.getInt("B_PLPA", -1));
        notBarBean.setI_COVER(extras.getByteArray("I_COVER"));
        notBarBean.setT_NAME(extras.getString("T_NAME", null));
        notBarBean.setT_ARTIST(extras.getString("T_ARTIST", null));
        notBarBean.setT_ALBUM(extras.getString("T_ALBUM", null));
        return notBarBean;
    }


    /**
     * Rebuilds both RemoteViews from their layouts and reposts the notification under the same ID.
     * Because the views start from the layout each time, a field left at -1 or null shows the
     * layout's own content, not the previous value or the dash placeholder.
     */
    private void updateNotificationGUI(NotifBarBean notifBarBean) {
        // notification is null when update-info arrives before start-foreground. In that case an
        // UNEXPECTED event is logged and nothing is posted.
        if(notification == null) {
            FabricUtil.addFabricAnswerLog(getApplicationContext(), "UNEXPECTED", "NULL notification", "");
        }else {
            // play_prev
            Intent previousIntent = new Intent(this, NotificationService.class);
            previousIntent.setAction("ch.lordaro.mtel.selfcare.action.prev");
            PendingIntent ppreviousIntent = PendingIntent.getService(this, 0, previousIntent, 0);

            // toggleplay
            Intent toggleplay_Intent = new Intent(this, NotificationService.class);
            toggleplay_Intent.setAction("ch.lordaro.mtel.selfcare.action.toggle_play");
            PendingIntent ptoggleplayIntent = PendingIntent.getService(this, 0, toggleplay_Intent, 0);

            // play_next
            Intent nextIntent = new Intent(this, NotificationService.class);
            nextIntent.setAction("ch.lordaro.mtel.selfcare.action.next");
            PendingIntent pnextIntent = PendingIntent.getService(this, 0, nextIntent, 0);

            // close
            Intent closeIntent = new Intent(this, NotificationService.class);
            closeIntent.setAction("ch.lordaro.mtel.selfcare.action.stopforeground");
            PendingIntent pcloseIntent = PendingIntent.getService(this, 0, closeIntent, 0);

            // Using RemoteViews to bind custom layouts into Notification
            notifViewSmall = new RemoteViews(getApplicationContext().getPackageName(), R.layout.status_bar);
            notifViewExpanded = new RemoteViews(getApplicationContext().getPackageName(), R.layout.status_bar_expanded);

            // Init NotificationBar Small
            notifViewSmall.setViewVisibility(R.id.status_bar_icon, View.VISIBLE);
            notifViewSmall.setViewVisibility(R.id.status_bar_album_art, View.GONE);


            // Check cover
            if (notifBarBean.getI_COVER() != null) {
                Bitmap bmp = getCoverBitmapFromByteArray(notifBarBean.getI_COVER());
                notifViewExpanded.setImageViewBitmap(R.id.status_bar_album_art, bmp);
            }

            // Check PLPA
            if(notifBarBean.getB_PLPA() == 1){
                notifViewSmall.setImageViewResource(R.id.status_bar_play_pause, R.drawable.btn_pause_notif);
                notifViewExpanded.setImageViewResource(R.id.status_bar_play_pause, R.drawable.btn_pause_notif);
                notifViewSmall.setViewVisibility(R.id.status_bar_collapse, View.GONE);
                notifViewExpanded.setViewVisibility(R.id.status_bar_collapse, View.GONE);
            }else if(notifBarBean.getB_PLPA() == 0) {
                notifViewSmall.setImageViewResource(R.id.status_bar_play_pause, R.drawable.btn_play_notif);
                notifViewExpanded.setImageViewResource(R.id.status_bar_play_pause, R.drawable.btn_play_notif);
                notifViewSmall.setViewVisibility(R.id.status_bar_collapse, View.VISIBLE);
                notifViewExpanded.setViewVisibility(R.id.status_bar_collapse, View.VISIBLE);
            }


            // 1 selects the normal previous icon and 0 the grey one. The click handler is attached
            // in either case, as with next below.
            if(notifBarBean.getB_PREV_SEL() == 1) {
                notifViewSmall.setImageViewResource(R.id.status_bar_prev, R.drawable.btn_rewind);
                notifViewExpanded.setImageViewResource(R.id.status_bar_prev, R.drawable.btn_rewind);
            }else if(notifBarBean.getB_PREV_SEL() == 0){
                notifViewSmall.setImageViewResource(R.id.status_bar_prev, R.drawable.btn_previous_grey);
                notifViewExpanded.setImageViewResource(R.id.status_bar_prev, R.drawable.btn_previous_grey);
            }

            if(notifBarBean.getB_NEXT_SEL() == 1) {
                notifViewSmall.setImageViewResource(R.id.status_bar_next, R.drawable.btn_forward_notif);
                notifViewExpanded.setImageViewResource(R.id.status_bar_next, R.drawable.btn_forward_notif);
            }else if(notifBarBean.getB_NEXT_SEL() == 0){
                notifViewSmall.setImageViewResource(R.id.status_bar_next, R.drawable.btn_next_grey_notif);
                notifViewExpanded.setImageViewResource(R.id.status_bar_next, R.drawable.btn_next_grey_notif);
            }

            // Check Name
            if (notifBarBean.getT_NAME() != null) {
                notifViewSmall.setTextViewText(R.id.status_bar_track_name, notifBarBean.getT_NAME());
                notifViewExpanded.setTextViewText(R.id.status_bar_track_name, notifBarBean.getT_NAME());
            }

            // check Artist
            if (notifBarBean.getT_ARTIST() != null) {
                notifViewSmall.setTextViewText(R.id.status_bar_artist_name, notifBarBean.getT_ARTIST());
                notifViewExpanded.setTextViewText(R.id.status_bar_artist_name, notifBarBean.getT_ARTIST());
            }

            // check Album
            if (notifBarBean.getT_ALBUM() != null) {
                notifViewExpanded.setTextViewText(R.id.status_bar_album_name, notifBarBean.getT_ALBUM());
            }

            // Handling button click
            notifViewSmall.setOnClickPendingIntent(R.id.status_bar_play_pause, ptoggleplayIntent);
            notifViewExpanded.setOnClickPendingIntent(R.id.status_bar_play_pause, ptoggleplayIntent);
            notifViewSmall.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);
            notifViewExpanded.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);
            notifViewSmall.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);
            notifViewExpanded.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);
            notifViewSmall.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);
            notifViewExpanded.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);


            // The new views are swapped onto the shared notification object, and notify with
            // NOTIFICATION_ID updates the foreground notification in place.
            notification.contentView = notifViewSmall;
            notification.bigContentView = notifViewExpanded;
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }







    private void DLog(String msg) {}
}
