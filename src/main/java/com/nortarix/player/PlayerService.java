/*
 * Runs a foreground service that streams one audio source with ExoPlayer and reports its state to
 * the app through broadcasts. onCreate posts the ongoing notification and enters the foreground.
 * Each start command reads streamSrc, streamPos and streamType from the intent, requests audio
 * focus, replaces any earlier player with a new one prepared on a progressive source, and takes a
 * Wi-Fi lock. Playback starts only if focus was granted. State is shared through public static
 * fields, and results go out as PLAYERSERVICE_RESULT broadcasts carrying "error", "playerstarted"
 * or "playerstopped". onDestroy pauses the player, drops the Wi-Fi lock and gives up focus.
 */
package com.nortarix.player;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class PlayerService extends Service {

    /**
     * The single current player, rebuilt on every start command; static, so the focus listener and
     * other classes reach the same instance.
     */
    public static SimpleExoPlayer               exoPlayer;
    private static AudioManager                 audioManager;
    /**
     * Result of the most recent focus request; only AUDIOFOCUS_REQUEST_GRANTED lets the start
     * command begin playback.
     */
    private static int                          audioFocusRequest;
    /**
     * Set in onDestroy and cleared at each start, so a ready event arriving after destruction does
     * not broadcast "playerstarted".
     */
    private static boolean                      isShuttingDown;
    /**
     * Set when focus was granted at start; a later AUDIOFOCUS_GAIN resumes playback only while
     * this is true.
     */
    private static boolean                      shouldPlay;
    private MediaSource                         mediaSource;
    private DataSource.Factory                  dataSourceFactory;
    private Notification notification;
    private NotificationCompat.Builder          notificationBuilder;
    /**
     * Notification id passed to startForeground.
     */
    private static final int                    ID_SERVICE = 101;
    private BandwidthMeter                      bandwidthMeter;
    private ExtractorsFactory                   extractorsFactory;
    private ExoTrackSelection.Factory           trackSelectionFactory;
    private TrackSelector                       trackSelector;
    private DefaultBandwidthMeter               defaultBandwidthMeter;
    private WifiManager.WifiLock mWifiLock;

    /**
     * Public mirrors of the playback state and the last start command's extras; streamPos is in
     * seconds, as seekTo below multiplies it by 1000.
     */
    public static boolean                       isPlaying;
    public static String                        streamSrc;
    public static int                           streamPos;
    public static String                        streamType;

    /**
     * Broadcast action for every result; the message travels in the extra "PLAYERSERVICE_MESSAGE".
     */
    public static final String                  PLAYERSERVICE_RESULT      = "com.nortarix.player.PlayerService.PLAYERSERVICE_RESULT";

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not offered, so clients can only drive the service through start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent or one without streamSrc cannot be played, so an "error" result is
        // broadcast and nothing is set up.
        if(intent == null || intent.getStringExtra("streamSrc") == null) {
            sendResult("error");
            return START_NOT_STICKY;
        }

        // Re-enables "playerstarted" reports that an earlier onDestroy suppressed.
        isShuttingDown = false;
        streamSrc = intent.getStringExtra("streamSrc");
        streamPos = intent.getIntExtra("streamPos", 0);
        streamType = intent.getStringExtra("streamType");

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Focus is requested before the player is built; the result decides at the end whether
        // playback actually starts.
        audioFocusRequest = audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // Releases the previous player so two streams never play at once; its listener goes with
        // it.
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }

        bandwidthMeter = new DefaultBandwidthMeter();
        extractorsFactory = new DefaultExtractorsFactory();
        trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        trackSelector = new DefaultTrackSelector(trackSelectionFactory);
        defaultBandwidthMeter = new DefaultBandwidthMeter();
        // Builds the byte source for the stream with a user-agent string and the bandwidth meter.
        dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "mediaPlayerSample"), defaultBandwidthMeter);
        exoPlayer = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build();

        // A progressive source reads streamSrc as a single stream, probing its format with the
        // default extractors.
        mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                .createMediaSource(Uri.parse(streamSrc));
        exoPlayer.prepare(mediaSource);

        exoPlayer.addListener(new Player.EventListener() {

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onSeekProcessed() {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            // Only a change into the ready state while playWhenReady is set reports "playerstarted";
            // a pause in the ready state (focus loss) reports nothing. Any other state reports
            // "playerstopped" once, guarded by isPlaying so buffering or ending does not repeat
            // the broadcast.
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (playbackState == Player.STATE_READY) {
                    if(!isShuttingDown && playWhenReady) {
                        isPlaying = true;
                        sendResult("playerstarted");
                    }
                } else {
                    if (isPlaying == true) {
                        isPlaying = false;
                        sendResult("playerstopped");
                    }
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // Errors clear isPlaying directly, so the state callback will not send a separate
                // "playerstopped" afterwards.
                isPlaying = false;
                sendResult("error");
            }
        });

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The lock of an earlier start command is released before it is replaced.
        if (mWifiLock != null && mWifiLock.isHeld()) mWifiLock.release();
        // WIFI_MODE_FULL keeps the Wi-Fi radio active while streaming with the screen off.
        mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "g6_lock");
        mWifiLock.acquire();

        // Without granted focus the player stays prepared but paused, and shouldPlay keeps its old
        // value.
        if(audioFocusRequest == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            shouldPlay = true;
            // Only on-demand streams honour a start position; other types start where the source
            // begins.
            if(streamType.equals("ondemand")) {
                // Converts seconds to milliseconds, e.g. streamPos 45 seeks to 45000 ms; zero or
                // negative positions skip the seek.
                if(streamPos > 0) exoPlayer.seekTo(streamPos * 1000);
            }
            exoPlayer.setPlayWhenReady(true);
        }

        // The system will not recreate the service after killing it; a new start intent is needed.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Tapping the notification opens MainActivity, reusing it if it is already on top.
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; older versions ignore the channel id
        // given to the builder.
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel(notificationManager);
        } else {
            channelId = "";
        }
        notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notification =
                notificationBuilder.setOngoing(true)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText("Now playing: " + getString(R.string.app_name))
                        .setPriority(NotificationCompat.PRIORITY_MIN)
                        .setAutoCancel(false)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setContentIntent(pendingIntent)
                        .build();
        // Entering the foreground in onCreate happens before the first start command is handled.
        startForeground(ID_SERVICE, notification);
    }

    @Override
    public void onDestroy() {
        // "playerstopped" is broadcast unconditionally, even if the state listener already sent
        // one.
        Log.e(MainActivity.TAG, "onDestroy");
        sendResult("playerstopped");
        isPlaying = false;
        // Set before the player is paused so no late ready event reports a start.
        isShuttingDown = true;
        // The player is paused, not released; the next start command releases it. Without a start
        // command that got as far as the Wi-Fi lock (set after exoPlayer and audioManager), there
        // is nothing to pause or release.
        if (mWifiLock == null) return;
        exoPlayer.setPlayWhenReady(false);
        if(mWifiLock.isHeld()) mWifiLock.release();
        audioManager.abandonAudioFocus(afChangeListener);
    }

    /**
     * Wraps a message in a PLAYERSERVICE_RESULT broadcast; a null message yields a broadcast with
     * no extra.
     */
    private void sendResult(String message) {
        Intent intent = new Intent(PLAYERSERVICE_RESULT);
        if(message != null) {
            intent.putExtra("PLAYERSERVICE_MESSAGE", message);
            Log.d(MainActivity.TAG, "foo message = " + message);
        }
        sendBroadcast(intent);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(NotificationManager notificationManager) {
        // Creating a channel whose id already exists does not add a duplicate, so calling this on
        // every onCreate is harmless.
        String channelId = "playback_service_channel_id";
        String channelName = "Audio Playback Service";
        NotificationChannel notificationChannel = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_LOW);
        // Low importance posts the notification without sound.
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
        // Shows the full notification on the lock screen.
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(notificationChannel);
        return channelId;
    }

    /**
     * Kept as one field because abandonAudioFocus must receive the same listener instance that
     * requestAudioFocus registered.
     */
    private final AudioManager.OnAudioFocusChangeListener afChangeListener =
        new AudioManager.OnAudioFocusChangeListener() {

            @Override
            public void onAudioFocusChange(int focusChange) {
                // Transient and permanent losses both pause; a gain resumes only a paused player
                // that was meant to play, and other changes, such as may-duck losses, leave
                // playback as it is.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                if(exoPlayer.getPlayWhenReady() == true) exoPlayer.setPlayWhenReady(false);
                }
                else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (shouldPlay == true && exoPlayer.getPlayWhenReady() == false) exoPlayer.setPlayWhenReady(true);
                }
                else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                if (exoPlayer.getPlayWhenReady() == true) exoPlayer.setPlayWhenReady(false);
                }
            }
    };

}
