/*
 * Plays one video stream full screen, taking its URL and title from the Intent that started it.
 * onCreate pauses the radio service if it is running, then builds a Player on the layout's player
 * view, registers for its state changes and starts playback. onPause and onResume pause and resume
 * that player. onDestroy releases it and reports the watch time. Besides the player, it drives
 * only the title text and a buffering spinner.
 */
package ch.lordaro.mtel.selfcare.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.lordaro.mtel.selfcare.Const;
import ch.lordaro.mtel.selfcare.MTelApp;
import ch.lordaro.mtel.selfcare.Player;
import ch.lordaro.mtel.selfcare.R;
import ch.lordaro.mtel.selfcare.helpers.FirebaseHelper;
import ch.lordaro.mtel.selfcare.services.PlayerControllerService;
import ch.lordaro.mtel.selfcare.util.BasicUtils;

import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

/**
 * Full-screen HLS player for Arena Sport and NetFilm. Extras: KEY_VIDEO_LINK (stream URL) and
 * KEY_VIDEO_TITLE (may be null). Both callers have already checked Wi-Fi.
 */
public class VideoPlayerActivity extends BaseActivity implements Player.PlayerListener {

    private Player player;
    private ProgressBar pbBuffering;
    private String videoTitle;
    /**
     * Set once playback has been started in onCreate. onDestroy measures the viewing time from it.
     */
    private long startTime;

    private void _____________ACTIVITY_METHODS_____________(){}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        DLog("onCreate");

        String videoLink = getIntent().getStringExtra("KEY_VIDEO_LINK");
        videoTitle = getIntent().getStringExtra("KEY_VIDEO_TITLE");

        TextView tvTitle = findViewById(R.id.tv_video_title);
        // "ARENA_SPORT" is a marker that is replaced by a localised title. A null title hides the
        // view instead of showing an empty line.
        if("ARENA_SPORT".equals(videoTitle)){
            tvTitle.setText(R.string.video_title_arena_sport);
        }else if(videoTitle != null){
            tvTitle.setText(videoTitle);
        }else{
            tvTitle.setVisibility(View.GONE);
        }
        pbBuffering = findViewById(R.id.pb_video_player);

        // m:Radio must not keep playing under the video.
        intentACTION_NETFILM_PAUSE();

        SimpleExoPlayerView playerView = findViewById(R.id.sepv_video_player);
        player = new Player(playerView);
        player.setPlayerListener(this);
        // false: HLS source; a fresh player does not start by itself.
        player.loadStream(this, videoLink, false);
        player.play();
        startTime = System.currentTimeMillis();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DLog("onResume");
        ((MTelApp)getApplication()).setCurrentActivityID(9);
        // Restarts the stream after onPause paused it, e.g. when the user returns from another
        // app.
        player.play();
    }

    @Override
    protected void onPause() {
        DLog("onPause");
        // Paused before super.onPause, so playback stops as soon as the screen leaves the
        // foreground.
        player.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        DLog("onDestroy");
        // Released here and not in onPause, so a paused video can resume in onResume without
        // loading the stream again.
        player.releasePlayer();
        // Whole seconds by integer division, e.g. 95,400 ms gives 95. The figure includes time
        // spent paused in the background, because startTime is not adjusted on pause.
        long durationSec = (System.currentTimeMillis() - startTime) / 1000;
        FirebaseHelper.FLogEventWithParams(FirebaseHelper.EVENT_MEASURE_VIDEO_DURATION,
                FirebaseHelper.PARAM_VIDEO_TITLE, videoTitle,
                FirebaseHelper.PARAM_VIDEO_DURATION, "" + durationSec);
        super.onDestroy();
    }

    private void _____________PLAYER_____________(){}

    @Override
    public void onStateChanged(Player.PlayerState state) {
        DLog("onStateChanged: " + state);
        // The spinner shows only while the stream buffers.
        pbBuffering.setVisibility(state == Player.PlayerState.BUFFERING ? View.VISIBLE : View.GONE);
    }

    private void _____________OTHER_____________(){}

    /**
     * Sent only when the radio service runs: starting it just to pause would post its
     * notification with nothing playing.
     */
    private void intentACTION_NETFILM_PAUSE() {
        if(BasicUtils.isServiceRunning(PlayerControllerService.class.getName(), getApplicationContext())){
            DLog("intentACTION_NETFILM_PAUSE");
            Intent intent = new Intent(this, PlayerControllerService.class);
            intent.setAction(Const.PS_NETFILM_PAUSE_ACTION);
            startService(intent);
        }
    }

    private void DLog(String msg){
    }
}
