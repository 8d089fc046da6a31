/*
 * MusicService's media browsing and session callbacks are checked against the listing that
 * StationServer serves. Two shadows record what the service sets on its MediaSession and which
 * parents it reports as changed. createWithListing starts the server, creates the service and
 * polls onLoadChildren until the real listing has replaced the placeholder. session() then gives
 * the recorded callback, so the tests call play, pause, skip and search on it as the system would.
 * They then read the recorded metadata and playback state, or the PlayerService start intent with
 * its streamSrc, streamType and streamPos extras.
 */
package com.nortarix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.service.media.MediaBrowserService;

import example.radio.StationServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MusicServiceTest.RecordingMediaSession.class, MusicServiceTest.RecordingBrowserService.class})
public class MusicServiceTest {

    // The stream URL of item 0_1, whose on-demand metadata, start and resume are checked.
    private static final String MORNING_SHOW = "http://radio.example/audio/silence.wav?stream=morning";
    // The stream URL of item 0_0, the first station's live stream, which both skips and voice
    // search reach.
    private static final String LIVE = "http://radio.example/audio/silence.wav?stream=demo-live";

    /** Records what the service sets on its session, which a controller can't read back here. */
    @Implements(MediaSession.class)
    public static class RecordingMediaSession extends ShadowMediaSession {
        /**
         * The handler is ignored, so tests call the callback directly on the test thread.
         */
        MediaSession.Callback callback;
        /**
         * Volatile because await reads it from the test thread while the live song refresh may set
         * it from a MusicService thread.
         */
        volatile MediaMetadata metadata;
        PlaybackState state;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            this.callback = callback;
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            this.state = state;
        }
    }

    /** Records the parent ids whose children the service says have changed. */
    @Implements(MediaBrowserService.class)
    public static class RecordingBrowserService extends ShadowService {
        /**
         * A concurrent list, since the test thread reads it while the service may add parents from
         * another thread as the listing arrives.
         */
        final List<String> changed = new CopyOnWriteArrayList<>();

        @Implementation
        protected void notifyChildrenChanged(String parentId) {
            changed.add(parentId);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @SuppressWarnings("unchecked")
    static List<MediaBrowser.MediaItem> children(MusicService service, String parentId) {
        // onLoadChildren must answer before returning. verify fails if sendResult was not called,
        // and the captor keeps the list that was sent.
        MediaBrowserService.Result<List<MediaBrowser.MediaItem>> result = mock(MediaBrowserService.Result.class);
        service.onLoadChildren(parentId, result);
        ArgumentCaptor<List<MediaBrowser.MediaItem>> items = ArgumentCaptor.forClass(List.class);
        verify(result).sendResult(items.capture());
        return items.getValue();
    }

    /** Creates MusicService as Android does and waits until it has loaded the listing. */
    static MusicService createWithListing() throws Exception {
        StationServer.start();
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        // Two stations mean the listing has loaded. Until then, "stations" holds a single
        // placeholder.
        PlayerServiceTest.await(() -> children(service, "stations").size() == 2);
        return service;
    }

    /** The session that MusicService made, whose callback the tests call as the system does. */
    static RecordingMediaSession session() {
        // mSession is static, so this shadows whichever session was last stored there.
        return Shadow.extract(MusicService.mSession);
    }

    /** Threads running MusicService's own code, such as the live song refresh. */
    private static Set<Thread> serviceThreads() {
        // A thread counts when any frame on its stack belongs to a nested or anonymous class of
        // MusicService, whose names start with its name plus "$".
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(thread -> Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith(MusicService.class.getName() + "$")))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    private Intent startedPlayer() {
        Intent player = shadowOf(app).getNextStartedService();
        // getNextStartedService removes the intent it returns, so successive calls walk the starts
        // in order.
        assertEquals(PlayerService.class.getName(), player.getComponent().getClassName());
        return player;
    }

    @Test
    public void browsesRootStationsAndStreams() throws Exception {
        StationServer.start();
        // Port 0 gives a free loopback port, and closing the socket leaves nothing listening
        // there. Pointing http.proxyPort at it makes the first service's listing fetch fail.
        try (ServerSocket nothingThere = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyPort", String.valueOf(nothingThere.getLocalPort()));
        }
        MusicService offline = Robolectric.buildService(MusicService.class).create().get();
        List<MediaBrowser.MediaItem> placeholder = children(offline, "stations");
        // Offline, "stations" holds one placeholder titled with the app name, and that placeholder
        // has no children.
        assertEquals(1, placeholder.size());
        assertEquals("Radio Player", placeholder.get(0).getDescription().getTitle());
        String placeholderId = placeholder.get(0).getMediaId();
        assertEquals(0, children(offline, placeholderId).size());

        // createWithListing calls StationServer.start again, which points http.proxyPort back at
        // the server, so this service does load the listing.
        MusicService service = createWithListing();
        RecordingBrowserService recorded = Shadow.extract(service);
        // The first changed parent is "stations", reported when the listing replaces the
        // placeholder.
        assertEquals("stations", recorded.changed.get(0));
        assertEquals(0, children(service, placeholderId).size());
        // Any client package name is used here. The root id it gets back lists a "Stations" item
        // first.
        String root = service.onGetRoot("com.google.android.projection.gearhead", 0, null).getRootId();
        assertEquals("Stations", children(service, root).get(0).getDescription().getTitle());

        List<MediaBrowser.MediaItem> stations = children(service, "stations");
        assertEquals("Demo Radio", stations.get(0).getDescription().getTitle());
        assertEquals("Demo Talk", stations.get(1).getDescription().getTitle());
        assertEquals("http://radio.example/images/demo.png", stations.get(0).getDescription().getIconUri().toString());

        // Streams of station 0 have ids of the form station_stream. For example, the second is
        // 0_1.
        List<MediaBrowser.MediaItem> streams = children(service, "0");
        assertEquals(3, streams.size());
        assertEquals("0_1", streams.get(1).getMediaId());
        assertEquals("Morning Show", streams.get(1).getDescription().getTitle());
        assertTrue(streams.get(1).isPlayable());
        // The third stream's icon equals the first station's icon.
        assertEquals("http://radio.example/images/demo.png", streams.get(2).getDescription().getIconUri().toString());
    }

    @Test
    public void playFromMediaIdSetsMetadataAndStateAndStartsThePlayer() throws Exception {
        createWithListing();
        session().callback.onPlayFromMediaId("0_1", null);

        MediaMetadata metadata = session().metadata;
        assertEquals("Morning Show", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        // 1_801_000 ms is 1801 s, that is 30 minutes and 1 second.
        assertEquals(1_801_000, metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
        assertEquals("http://radio.example/images/morning.png", metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI));
        assertEquals(PlaybackState.STATE_PLAYING, session().state.getState());
        // The session allows play/pause and skips both ways, combined as one bit mask.
        assertEquals(PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS,
                session().state.getActions());

        Intent player = startedPlayer();
        assertEquals(MORNING_SHOW, player.getStringExtra("streamSrc"));
        assertEquals("ondemand", player.getStringExtra("streamType"));
        // A newly chosen on-demand stream starts at position 0.
        assertEquals(0, player.getIntExtra("streamPos", -1));
    }

    @Test
    public void liveStreamShowsTheSongFromTheStatusXml() throws Exception {
        // Threads already running are noted, so only those started in this test must end.
        Set<Thread> earlier = serviceThreads();
        MusicService service = createWithListing();
        session().callback.onPlayFromMediaId("0_0", null);

        // The song comes from the status XML fetched in the background, so the looper is run until
        // the title appears.
        PlayerServiceTest.await(() -> "Quiet Song".equals(session().metadata.getString(MediaMetadata.METADATA_KEY_TITLE)));
        assertEquals("The Placeholders", session().metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals("Silence", session().metadata.getString(MediaMetadata.METADATA_KEY_ALBUM));

        service.onDestroy();
        // After onDestroy, every MusicService thread started here, such as the live refresh, must
        // finish.
        PlayerServiceTest.await(() -> earlier.containsAll(serviceThreads()));
    }

    @Test
    public void pauseStopsThePlayerAndPlayResumesWhereItPaused() throws Exception {
        createWithListing();
        session().callback.onPlayFromMediaId("0_1", null);
        ServiceController<PlayerService> player = PlayerServiceTest.play(startedPlayer());
        // Seeking 2000 ms ahead makes the heard position at least 2 s once playback resumes.
        PlayerService.exoPlayer.seekTo(2000);
        PlayerServiceTest.await(() -> PlayerService.isPlaying);
        // Integer division keeps whole seconds, so 2350 ms gives 2. The resume intent's streamPos
        // must equal exactly that.
        long heardSeconds = PlayerService.exoPlayer.getCurrentPosition() / 1000;
        assertTrue(heardSeconds >= 2);

        session().callback.onPause();
        // The stop is only recorded, so the controller's destroy is called here to end the player.
        assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        player.destroy();
        assertEquals(PlaybackState.STATE_PAUSED, session().state.getState());

        session().callback.onPlay();
        Intent resumed = startedPlayer();
        assertEquals(MORNING_SHOW, resumed.getStringExtra("streamSrc"));
        // Play resumes at the saved position in seconds, not at 0.
        assertEquals(heardSeconds, resumed.getIntExtra("streamPos", -1));
        assertEquals(PlaybackState.STATE_PLAYING, session().state.getState());
    }

    @Test
    public void playAndSkipDoNothingBeforeAnItemIsChosen() throws Exception {
        createWithListing();
        session().callback.onPlay();
        session().callback.onSkipToNext();
        session().callback.onSkipToPrevious();

        // Null means no service start was recorded at all.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(PlaybackState.STATE_PAUSED, session().state.getState());
    }

    @Test
    public void skipsWrapAtBothEndsOfAStation() throws Exception {
        createWithListing();
        session().callback.onPlayFromMediaId("0_0", null);
        // The first start is consumed so that the following reads see only the skip results.
        startedPlayer();

        // Previous from 0_0 wraps to the last stream, news (0_2). Next from there wraps to 0_0,
        // and the next one after that gives 0_1.
        session().callback.onSkipToPrevious();
        assertEquals("http://radio.example/audio/silence.wav?stream=news", startedPlayer().getStringExtra("streamSrc"));
        session().callback.onSkipToNext();
        assertEquals(LIVE, startedPlayer().getStringExtra("streamSrc"));
        session().callback.onSkipToNext();
        assertEquals(MORNING_SHOW, startedPlayer().getStringExtra("streamSrc"));
    }

    @Test
    public void voiceSearchPlaysTheFirstStationsLiveStream() throws Exception {
        createWithListing();
        // A query naming the first station plays its live stream, item 0_0, with streamType
        // "live".
        session().callback.onPlayFromSearch("play demo radio", null);

        Intent player = startedPlayer();
        assertEquals(LIVE, player.getStringExtra("streamSrc"));
        assertEquals("live", player.getStringExtra("streamType"));
    }
}
