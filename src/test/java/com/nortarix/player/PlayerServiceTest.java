/*
 * PlayerService is checked as it plays StationServer's audio file from streamSrc, streamType and
 * streamPos extras. RealTimeAudioTrack makes playback advance with the test clock, so isPlaying
 * and positions behave as they do while audio is heard. await drives the main looper until a
 * condition holds, and play starts the service and waits for playback; the other test classes
 * reuse both. Checks read the static PlayerService.exoPlayer and isPlaying, and the recorded
 * PLAYERSERVICE_RESULT broadcasts, for start, stop, errors, start positions, the wifi lock and
 * audio focus.
 */
package com.nortarix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import example.radio.StationServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    /**
     * Plays what ExoPlayer writes at the pace of the test clock, as a speaker does. Robolectric's
     * own AudioTrack counts each written frame as played at once, so a stream ended as it started.
     * robolectric.properties installs it for every test.
     */
    @Implements(AudioTrack.class)
    public static class RealTimeAudioTrack extends ShadowAudioTrack {
        @RealObject private AudioTrack track;
        /**
         * Before play(), uptime minus Long.MAX_VALUE is negative, and the max in
         * getPlaybackHeadPosition turns that into 0 frames heard.
         */
        private long playingSince = Long.MAX_VALUE;

        @Implementation
        protected void play() {
            super.play();
            playingSince = SystemClock.uptimeMillis();
        }

        @Implementation
        protected int getPlaybackHeadPosition() {
            // Frames heard are elapsed ms times sample rate divided by 1000, so 500 ms at 44100 Hz
            // gives 22050. The result is capped at the frames the base shadow counts, so the head
            // never passes what was written.
            long heard = Math.max(0, SystemClock.uptimeMillis() - playingSince) * track.getSampleRate() / 1000;
            return (int) Math.min(heard, super.getPlaybackHeadPosition());
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the main looper, and with it ExoPlayer's clock, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // A 20 s wall-clock limit, so a condition that never holds fails with "timed out" instead
        // of hanging.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Each round moves the looper clock 100 ms so ExoPlayer's scheduled work runs, then
            // sleeps 20 ms of real time for other threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Starts PlayerService with the intent, as Android does, and waits until it plays. */
    static ServiceController<PlayerService> play(Intent intent) throws InterruptedException {
        ServiceController<PlayerService> player = Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1);
        await(() -> PlayerService.isPlaying);
        return player;
    }

    private Intent stream(String type, int position) {
        return new Intent(app, PlayerService.class)
                .putExtra("streamSrc", "http://radio.example/audio/silence.wav")
                .putExtra("streamType", type)
                .putExtra("streamPos", position);
    }

    private List<String> broadcasts() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> PlayerService.PLAYERSERVICE_RESULT.equals(intent.getAction()))
                .map(intent -> intent.getStringExtra("PLAYERSERVICE_MESSAGE"))
                .collect(Collectors.toList());
    }

    @Before
    public void startStationServer() throws Exception {
        StationServer.start();
    }

    @Test
    public void playsTheStreamInTheForegroundAndBroadcastsItsStatus() throws Exception {
        ServiceController<PlayerService> player = play(stream("live", 0));
        // broadcasts() keeps every status this test sent, in order, so the list must be exactly
        // this.
        assertEquals(List.of("playerstarted"), broadcasts());

        Notification notification = shadowOf(player.get()).getLastForegroundNotification();
        assertEquals("Now playing: Radio Player", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's content intent must open MainActivity.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        player.destroy();
        assertEquals(List.of("playerstarted", "playerstopped"), broadcasts());
    }

    @Test
    public void answersErrorWithoutAStream() {
        // An intent without streamSrc answers "error" at once, with no playback to wait for.
        ServiceController<PlayerService> player = Robolectric.buildService(PlayerService.class, new Intent(app, PlayerService.class)).create().startCommand(0, 1);
        assertEquals(List.of("error"), broadcasts());
        player.destroy();
    }

    @Test
    public void startsAnOnDemandStreamAtItsPositionAndALiveOneAtTheStart() throws Exception {
        ServiceController<PlayerService> player = Robolectric.buildService(PlayerService.class, stream("ondemand", 1)).create().startCommand(0, 1);
        // streamPos is in seconds, so 1 becomes a start position of 1000 ms.
        assertEquals(1000, PlayerService.exoPlayer.getCurrentPosition());
        // The private wifi lock is read by reflection so that it can be checked after the next
        // start.
        Field wifiLock = PlayerService.class.getDeclaredField("mWifiLock");
        wifiLock.setAccessible(true);
        WifiManager.WifiLock firstLock = (WifiManager.WifiLock) wifiLock.get(player.get());

        // A second start on the same instance with a live stream begins at 0 despite streamPos 1,
        // and releases the first stream's lock.
        player.withIntent(stream("live", 1)).startCommand(0, 2);
        assertEquals(0, PlayerService.exoPlayer.getCurrentPosition());
        assertFalse(firstLock.isHeld());
        player.destroy();
    }

    @Test
    public void losingAudioFocusPausesAndGainingItResumes() throws Exception {
        ServiceController<PlayerService> player = play(stream("live", 0));
        // The listener is taken from the last focus request the service made when it started
        // playing.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;

        // A transient loss only pauses. playWhenReady turns false and no new status broadcast
        // follows.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(PlayerService.exoPlayer.getPlayWhenReady());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("playerstarted"), broadcasts());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(PlayerService.exoPlayer.getPlayWhenReady());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(PlayerService.exoPlayer.getPlayWhenReady());
        player.destroy();
    }
}
