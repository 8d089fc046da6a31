/*
 * Media-button and audio-becoming-noisy broadcasts sent to the app are checked by their effects on
 * MusicService and PlayerService. A next key must start PlayerService on the following stream, and
 * a pause key must stop it and leave the recorded session paused. Unplugging headphones must show
 * a toast. MusicServiceTest's session shadow records the callback and state that these checks
 * read, and PlayerServiceTest's helpers run the player until it plays.
 */
package com.nortarix.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MusicServiceTest.RecordingMediaSession.class)
public class MusicIntentReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void press(int keyCode) {
        // A bare ACTION_DOWN event carries only the key code. The looper is idled so the receiver
        // has run before the caller asserts.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mediaKeysSkipAndPauseThroughMusicService() throws Exception {
        MusicServiceTest.createWithListing();
        // Choosing 0_0 first gives skip a current item, and play() runs the resulting
        // PlayerService start until audio is playing.
        MusicServiceTest.session().callback.onPlayFromMediaId("0_0", null);
        ServiceController<PlayerService> player = PlayerServiceTest.play(shadowOf(app).getNextStartedService());

        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        Intent next = shadowOf(app).getNextStartedService();
        // Next from 0_0 is 0_1, the Morning Show stream, as in MusicServiceTest's wrap test.
        assertEquals("http://radio.example/audio/silence.wav?stream=morning", next.getStringExtra("streamSrc"));
        // Start id 2 hands the new stream to the same PlayerService instance instead of creating
        // another.
        player.withIntent(next).startCommand(0, 2);
        PlayerServiceTest.await(() -> PlayerService.isPlaying);

        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(PlaybackState.STATE_PAUSED, MusicServiceTest.session().state.getState());
        player.destroy();
    }

    @Test
    public void headphonesOutShowsAToast() {
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Headphones disconnected.", ShadowToast.getTextOfLatestToast());
    }
}
