/*
 * Serves a browse tree of radio stations and their streams to media browser clients, and drives
 * playback by starting and stopping PlayerService. On creation a background thread fetches the
 * station listing XML into stationData, and a MediaSession is set up whose callback handles play,
 * pause, skip and play-from-id; MusicIntentReceiver's broadcasts feed the same callback. Media ids
 * have the form "station_stream", both zero-based list positions. Playing stream 0 starts a looper
 * thread that polls the station's status XML every two seconds for song metadata; other streams
 * show their listing metadata instead.
 */
package com.nortarix.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.media.MediaBrowserService;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MusicService extends MediaBrowserService {

    public static final String CONTENT_STYLE_SUPPORTED = "android.media.browse.CONTENT_STYLE_SUPPORTED";

    public static final String CONTENT_STYLE_BROWSABLE_HINT = "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT";

    public static final String CONTENT_STYLE_PLAYABLE_HINT = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT";

    /**
     * onGetRoot sends this list value for both the browsable and the playable style hint.
     */
    public static final int CONTENT_STYLE_LIST_ITEM_HINT_VALUE = 1;

    public static final int CONTENT_STYLE_GRID_ITEM_HINT_VALUE = 2;

    /**
     * SharedPreferences key for the resume position written by pauseMedia and read by onPlay, in
     * whole seconds.
     */
    private static final String CURRENT_MEDIA_POSITION = "current_media_position";

    private String stationCallsign;

    private String stationAuthToken;

    private String xmlDataUrl;

    /**
     * The parser thread fills this while browse and session callbacks read it on other threads,
     * hence the copy-on-write list; list positions are the station part of every media id.
     */
    private List<StationDataModel> stationData;

    /**
     * Replaced with a fresh list for each station during parsing, so every StationDataModel is
     * given its own list object.
     */
    private ArrayList<StreamDataModel> streamData;

    /**
     * Handler of the thread currently polling live metadata, or null. It is volatile because
     * playback callbacks and the polling thread both write it, and the refresher compares against
     * it to decide whether to keep running.
     */
    private volatile Handler mMetadataRefreshHandler;

    /**
     * Last media id handed to playMedia, in "station_stream" form; null until an item is chosen.
     */
    private String currentMediaId = null;

    /**
     * Title now shown in the session metadata; the refresher only pushes new metadata when the
     * polled song title differs from this value.
     */
    private String currentMediaTitle = null;

    /**
     * Static so other classes can reach the session; it is created in initMediaSession and
     * released in onDestroy.
     */
    public static MediaSession mSession;

    private final static String BROWSEABLE_ROOT = "root";

    private MediaSession.Callback mMediaSessionCallback = new MediaSession.Callback() {

        @Override
        public void onPlay() {
            super.onPlay();

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // A null id makes playMedia fall back to currentMediaId; if nothing was ever chosen
            // nothing starts, and toggleMediaPlaybackState then reports paused because
            // currentMediaId is still null.
            playMedia(sp.getInt(CURRENT_MEDIA_POSITION, 0), currentMediaId);
            toggleMediaPlaybackState(true);
        }

        @Override
        public void onPause() {
            super.onPause();
            pauseMedia();
            toggleMediaPlaybackState(false);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);

            // Listing metadata is set first; for a live stream the poller started inside playMedia
            // later replaces it with song details.
            initMediaMetaData(mediaId);
            playMedia(0, mediaId);
            toggleMediaPlaybackState(true);
        }

        @Override
        public void onPlayFromSearch(final String query, Bundle extras)
        {
            Log.d(MainActivity.TAG, "foo query = " + query);

            switch (query) {
                case "live stream":
                    break;
            }
            // Whatever the query, playback goes to id 0_0, the first stream of the first station.
            final String liveStreamId = "0_0";
            initMediaMetaData(liveStreamId);
            playMedia(0, liveStreamId);
            toggleMediaPlaybackState(true);
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            // Only a two-part id can be skipped; the stream index wraps within the current
            // station, and stations are never changed.
            if(currentMediaId != null && currentMediaId.split("_").length == 2)
            {
                int radioStationIndex = Integer.valueOf(currentMediaId.split("_")[0]);
                int currentStreamIndex = Integer.valueOf(currentMediaId.split("_")[1]);

                int streamLength = stationData.get(radioStationIndex).getStationstreams().size();
                int nextStreamIndex = currentStreamIndex + 1;

                // Example: a station with 3 streams at id 1_2 gives next index 3, which is past 2,
                // so it wraps to 1_0.
                String nextMediaId = radioStationIndex + "_" + (nextStreamIndex > streamLength - 1 ? 0 : nextStreamIndex);
                playMedia(0, nextMediaId);
            }
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();

            if(currentMediaId != null && currentMediaId.split("_").length == 2)
            {
                int radioStationIndex = Integer.valueOf(currentMediaId.split("_")[0]);
                int currentStreamIndex = Integer.valueOf(currentMediaId.split("_")[1]);

                int streamLength = stationData.get(radioStationIndex).getStationstreams().size();
                int nextStreamIndex = currentStreamIndex - 1;

                // Example: at id 1_0 with 3 streams, index -1 wraps to the last stream, giving
                // 1_2.
                String nextMediaId = radioStationIndex + "_" + (nextStreamIndex < 0 ? streamLength - 1 : nextStreamIndex);
                playMedia(0, nextMediaId);
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            super.onCustomAction(action, extras);
        }
    };

    // Media keys arrive as MusicIntentReceiver's broadcast and go to the session callback.
    private final BroadcastReceiver mMediaButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // String.valueOf turns a missing extra into the text "null", which matches no case, so
            // the switch never receives a null string.
            switch (String.valueOf(intent.getStringExtra("action"))) {
                case "togglePlayPause":
                    // The toggle decides from PlayerService.isPlaying rather than from the
                    // session's playback state.
                    if (PlayerService.isPlaying) mMediaSessionCallback.onPause();
                    else mMediaSessionCallback.onPlay();
                    break;
                case "play":
                    mMediaSessionCallback.onPlay();
                    break;
                case "pause":
                // Stop goes through the same path as pause, so the position is saved and a later
                // play resumes from it.
                case "stop":
                    mMediaSessionCallback.onPause();
                    break;
                case "next":
                    mMediaSessionCallback.onSkipToNext();
                    break;
                case "prev":
                    mMediaSessionCallback.onSkipToPrevious();
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        stationCallsign = getString(R.string.station_callsign);
        stationAuthToken = getString(R.string.auth_token);
        // Base listing address; the parser thread appends callsign, token and platform as query
        // parameters.
        xmlDataUrl = "http://radio.example/dx/v9/config_app_carplay.cfm?";

        // Start parsing station/stream data (listings) if parser is pending
        if(stationData == null)
        {
            // Created before the parser starts so browse requests arriving meanwhile see an empty
            // list, and get the placeholder item, rather than null.
            stationData = new CopyOnWriteArrayList<>();

            // The network fetch runs off the main thread; the checked errors are only printed,
            // leaving stationData empty or partly filled.
            Thread xmlParser = new Thread(new Runnable() {
                public void run() {
                    String listingsUrl = xmlDataUrl + "stationcallsign=" + stationCallsign + "&authtoken=" + stationAuthToken + "&platform=androidauto";
                    try {
                        parseStreamXml(listingsUrl);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (SAXException e) {
                        e.printStackTrace();
                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                    }
                }
            });

            xmlParser.start();
        }

        // The session must exist before the receiver is registered, because key broadcasts go
        // straight into the session callback, which uses mSession.
        initMediaSession();
        registerReceiver(mMediaButtonReceiver, new IntentFilter(MusicIntentReceiver.RECEIVER_ACTION));
    }

    @Override
    public void onDestroy() {
        Intent intent = new Intent(getApplicationContext(), PlayerService.class);

        if (PlayerService.isPlaying)
        {
            try
            {
                stopService(intent);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Quitting the looper ends the polling thread so it stops updating the session released on
        // the next line.
        if (mMetadataRefreshHandler != null) mMetadataRefreshHandler.getLooper().quit();
        mSession.release();
        unregisterReceiver(mMediaButtonReceiver);
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        Bundle extras = new Bundle(); // Deliver hints for UI when UI polls the available Browse roots
        extras.putBoolean(CONTENT_STYLE_SUPPORTED, true); // Indicates the app UI supports hints
        extras.putInt(CONTENT_STYLE_BROWSABLE_HINT, CONTENT_STYLE_LIST_ITEM_HINT_VALUE); // Hint for how to render Browseable items (list view, etc.)
        extras.putInt(CONTENT_STYLE_PLAYABLE_HINT, CONTENT_STYLE_LIST_ITEM_HINT_VALUE); // Hint for how to render Playable items (list view, etc.)
        return new BrowserRoot(BROWSEABLE_ROOT, extras);
    }

    @Override
    public void onLoadChildren(String parentMediaId, Result<List<MediaBrowser.MediaItem>> result) {
        // detach allows a deferred answer; getMediaItemsById sends exactly one result on every
        // path before it returns.
        result.detach();
        getMediaItemsById(parentMediaId, result);
    }

    private void initMediaSession() {

        Intent intent = new Intent(getApplicationContext(), PlayerService.class);

        // PlayerService is stopped if it reports playing before a new session replaces the static
        // mSession.
        if (PlayerService.isPlaying) {
            try {
                stopService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mSession = new android.media.session.MediaSession(this, getString(R.string.app_name));
        mSession.setActive(true);
        mSession.setCallback(mMediaSessionCallback);
        // Publishing the token lets browser clients connect to this session and send it transport
        // controls.
        setSessionToken(mSession.getSessionToken());
    }

    private void toggleMediaPlaybackState(boolean playing) {

        PlaybackState playbackState;
        // Skip actions are offered only when the current station has more than one stream, so a
        // single-stream station exposes play/pause alone. Position is always reported as 0 at
        // speed 1.
        if (playing && currentMediaId != null) {
            playbackState = new android.media.session.PlaybackState.Builder()
                    .setActions(stationData.get(Integer.valueOf(currentMediaId.split("_")[0])).getStationstreams().size() > 1 ?
                            PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS : PlaybackState.ACTION_PLAY_PAUSE)
                    .setState(PlaybackState.STATE_PLAYING, 0, 1)
                    .build();

        } else {
            playbackState = new android.media.session.PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY_PAUSE)
                    .setState(PlaybackState.STATE_PAUSED, 0, 1)
                    .build();
        }

        mSession.setPlaybackState(playbackState);
    }

    /**
     * Starts PlayerService on the given stream, or on the current one when mediaId is null, and
     * records it as current; currentPosition is passed on as streamPos.
     */
    private void playMedia(int currentPosition, String mediaId) {

        if(mediaId == null)
            mediaId = currentMediaId;
        else
            currentMediaId = mediaId;

        // Retrieve station & streams; nothing plays before an item was chosen
        if(mediaId != null && mediaId.split("_").length > 1)
        {
            int stationIndex = Integer.valueOf(mediaId.split("_")[0]);
            int streamIndex = Integer.valueOf(mediaId.split("_")[1]);

            // Start playing stream
            Intent playerIntent = new Intent(getApplicationContext(), PlayerService.class);
            playerIntent.putExtra("streamSrc", stationData.get(stationIndex).getStationstreams().get(streamIndex).getStreamurl());
            // Stream index 0 is always sent as live and every other index as ondemand, whatever
            // the listing's streamtype says.
            playerIntent.putExtra("streamType", streamIndex == 0 ? "live" : "ondemand");
            playerIntent.putExtra("streamPos", currentPosition);

            try
            {
                // startService can throw IllegalStateException when the app is not allowed to
                // start services at that moment; the error is only printed and the metadata setup
                // below still runs.
                startService(playerIntent);
            }
            catch(IllegalStateException e)
            {
                e.printStackTrace();
            }

            // For the live stream a poller is started only when the station has a non-empty status
            // URL.
            if(streamIndex == 0) {
                if(stationData.get(stationIndex).getStationstatusurl().length() > 0) {

                    // Show song title/artist info
                    Thread metadataRefreshThread = new Thread(new Runnable() {
                        public void run() {
                            Looper.prepare();

                            mMetadataRefreshHandler = new Handler(Looper.myLooper());
                            // The first refresh runs at once on this thread; later ones are posted
                            // to its handler, and loop blocks until the looper is quit.
                            mMetadataRefresher.run();
                            Looper.loop();
                        }
                    });

                    metadataRefreshThread.start();
                }
            }
            else {
                // Cancel intermittent metadata fetching during ondemand playback
                if (mMetadataRefreshHandler != null) {
                    try {
                        // Quitting ends that thread's loop; clearing the field also makes a
                        // refresh already in progress fail its handler check and stop.
                        mMetadataRefreshHandler.getLooper().quit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mMetadataRefreshHandler = null;
                }

                // Show ondemand metadata info
                initMediaMetaData(mediaId);
            }
            // End playback info
        }
    }

    private void pauseMedia() {
         Intent intent = new Intent(getApplicationContext(), PlayerService.class);

        if (PlayerService.isPlaying) {
            // onPlay resumes from here, in seconds as streamPos takes it.
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putInt(CURRENT_MEDIA_POSITION, (int) (PlayerService.exoPlayer.getCurrentPosition() / 1000)).apply();
            try {
                stopService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Clearing the title makes the next poll treat whatever song is playing as new and push it
        // again.
        currentMediaTitle = null;
    }

    private void initMediaMetaData(String mediaId) {
        // Ids without an underscore, such as a bare station index, leave the metadata unchanged.
        if(mediaId.split("_").length > 1)
        {
            int stationIndex = Integer.valueOf(mediaId.split("_")[0]);
            int streamIndex = Integer.valueOf(mediaId.split("_")[1]);

            final MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();

            metadataBuilder.putText(MediaMetadata.METADATA_KEY_TITLE, stationData.get(stationIndex).getStationstreams().get(streamIndex).getStreamtitle());
            // The parser stores -1 for live streams and milliseconds otherwise.
            metadataBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, stationData.get(stationIndex).getStationstreams().get(streamIndex).getStreamduration());
            metadataBuilder.putText(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, stationData.get(stationIndex).getStationstreams().get(streamIndex).getStreamimage());
            mSession.setMetadata(metadataBuilder.build());

            // Store initial metadata: stream title from xml
            currentMediaTitle = stationData.get(stationIndex).getStationstreams().get(streamIndex).getStreamtitle();
        }
    }

    /**
     * Runs on the polling thread's looper: it fetches the current station's status and, when the
     * song title has changed, replaces the session metadata with the four polled values.
     */
    Runnable mMetadataRefresher = new Runnable() {
        @Override
        public void run() {

            // Check for EPG metadata update
            try {
                // Only I/O and parse errors are caught here; the finally block still reschedules
                // or quits when any other exception passes through.
                if (currentMediaId != null) {
                    try {
                        // The station is read from currentMediaId on every pass, so polling
                        // follows whichever station is current. The list holds title, artist,
                        // album and cover, in that order.
                        ArrayList<String> epgSongUpdate = getMetadataFromXml(stationData.get(Integer.valueOf(currentMediaId.split("_")[0])).stationstatusurl);

                        if (!epgSongUpdate.get(0).equals(currentMediaTitle)) {
                            Log.d("test", "foo song changed: " + currentMediaTitle + " --> " + epgSongUpdate.get(0));
                            currentMediaTitle = epgSongUpdate.get(0);

                            final MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();

                            // Song title
                            metadataBuilder.putText(MediaMetadata.METADATA_KEY_TITLE, epgSongUpdate.get(0));

                            // Artist name
                            metadataBuilder.putText(MediaMetadata.METADATA_KEY_ARTIST, epgSongUpdate.get(1));

                            // Album name
                            metadataBuilder.putText(MediaMetadata.METADATA_KEY_ALBUM, epgSongUpdate.get(2));

                            // Album/song artwork passed through xml
                            metadataBuilder.putText(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, epgSongUpdate.get(3));
                            mSession.setMetadata(metadataBuilder.build());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (SAXException e) {
                        e.printStackTrace();
                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                // Refresh data again after 2 seconds while this thread's handler is the current one;
                // once a later live play or on-demand playback has taken over, this thread ends.
                Handler handler = mMetadataRefreshHandler;
                // Comparing loopers tells this thread whether it is still the active poller; a
                // null handler means on-demand playback has cleared it.
                if (handler != null && handler.getLooper() == Looper.myLooper())
                    handler.postDelayed(mMetadataRefresher, 2000);
                else
                    Looper.myLooper().quit();
            }
        }
    };

    /**
     * Answers one of three listings. The root holds a single browsable Stations folder, and
     * "stations" lists one browsable item per station, or a placeholder with id -1 while the
     * listing is empty. Any other non-empty id is taken as a station index and answered with that
     * station's playable streams.
     */
    private void getMediaItemsById(String query, Result<List<MediaBrowser.MediaItem>> result) {
        boolean sentResult = false;
        List<MediaBrowser.MediaItem> items = new ArrayList<>();

        if (BROWSEABLE_ROOT.equalsIgnoreCase(query)) {
            MediaDescription.Builder builder = new MediaDescription.Builder();
            builder.setMediaId("stations");
            builder.setTitle("Stations");
            items.add(new MediaBrowser.MediaItem(builder.build(), MediaBrowser.MediaItem.FLAG_BROWSABLE));
        }
        else if (!TextUtils.isEmpty(query)) {

            if (query.equals("stations")) {

                // The placeholder stands in until the parser adds a station; the parser's
                // notifyChildrenChanged call then makes clients reload this level.
                if(stationData.size() == 0)
                {
                    MediaDescription.Builder builder = new MediaDescription.Builder();
                    builder.setMediaId(String.valueOf(-1));
                    builder.setTitle(getString(R.string.app_name));
                    items.add(new MediaBrowser.MediaItem(builder.build(), MediaBrowser.MediaItem.FLAG_BROWSABLE));
                }
                else
                {
                    for (int i = 0; i < stationData.size(); i++) {
                        items.add(generateBrowseableMediaItemByStation(i));
                    }
                }
            }
            else {
                result.sendResult(getPlayableMediaItemsByStation(query));
                // Marks the result as sent so the empty items list is not sent a second time
                // below.
                sentResult = true;
            }
        }

        if (!sentResult)
            result.sendResult(items);
    }

    /**
     * The media id is the station's list position, which getPlayableMediaItemsByStation parses
     * back into an index.
     */
    private MediaBrowser.MediaItem generateBrowseableMediaItemByStation(int index) {
        MediaDescription.Builder builder = new MediaDescription.Builder();
        builder.setMediaId(String.valueOf(index));
        builder.setTitle(stationData.get(index).getStationtitle());
        builder.setIconUri(Uri.parse(stationData.get(index).getStationimageurl()));
        return new MediaBrowser.MediaItem(builder.build(), MediaBrowser.MediaItem.FLAG_BROWSABLE);
    }

    private List<MediaBrowser.MediaItem> getPlayableMediaItemsByStation(String id) {
        List<MediaBrowser.MediaItem> items = new ArrayList<>();
        int stationIndex = Integer.valueOf(id);

        // The placeholder shown while no stations are loaded has id -1 and no streams.
        if(stationIndex >= 0 && stationIndex < stationData.size()) {

            for (int i = 0; i < stationData.get(stationIndex).getStationstreams().size(); i++)
                items.add(generatePlayableMediaItem(stationIndex, i));
        }

        return items;
    }

    private MediaBrowser.MediaItem generatePlayableMediaItem(int stationIndex, int streamIndex) {
        MediaDescription.Builder builder = new MediaDescription.Builder();
        // Example: station 2, stream 0 gives id 2_0, the form that playMedia and the skip handlers
        // split on the underscore.
        builder.setMediaId(String.valueOf(stationIndex) + "_" + String.valueOf(streamIndex));
        builder.setTitle(stationData.get(stationIndex).getStationstreams().get(streamIndex).getStreamtitle());
        builder.setIconUri(Uri.parse(stationData.get(stationIndex).getStationstreams().get(streamIndex).getStreamimage()));
        return new MediaBrowser.MediaItem(builder.build(), MediaBrowser.MediaItem.FLAG_PLAYABLE);
    }

    /**
     * Each station element becomes one StationDataModel holding its streams. Only the first
     * element of each child tag is read; a missing tag makes item(0) null and the text call
     * throws, ending the parse with the stations added so far.
     */
    private void parseStreamXml(String url) throws IOException, SAXException, ParserConfigurationException {
        URL streamUrl = new URL(url);
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(streamUrl.openStream());
        NodeList stationNodeList = doc.getElementsByTagName("station");

        String stationcallsign, stationtitle, stationimageurl, stationstatusurl;

        for (int count = 0; count < stationNodeList.getLength(); count++) {
            Element station = (Element) stationNodeList.item(count);

            stationcallsign = station.getElementsByTagName("stationcallsign").item(0).getTextContent();
            stationtitle = station.getElementsByTagName("stationtitle").item(0).getTextContent();
            stationimageurl = station.getElementsByTagName("stationimage").item(0).getTextContent();
            stationstatusurl = station.getElementsByTagName("stationstatusurl").item(0).getTextContent();

            NodeList streamsNodeList = station.getElementsByTagName("stationstreams");

            // Streams from every stationstreams block of this station go into this list, with y
            // restarting at 0 in each block.
            streamData = new ArrayList<>();

            for (int x = 0; x < streamsNodeList.getLength(); x++) {
                Element streamsEl = (Element) streamsNodeList.item(x);

                NodeList streamNodeList = streamsEl.getElementsByTagName("stream");

                String streamtype,streamtitle,streamimage,streamurl;
                long streamduration;

                for (int y = 0; y < streamNodeList.getLength(); y++) {
                    Element stream = (Element) streamNodeList.item(y);

                    streamtype = stream.getElementsByTagName("streamtype").item(0).getTextContent();
                    streamtitle = stream.getElementsByTagName("streamtitle").item(0).getTextContent();
                    streamimage = stream.getElementsByTagName("streamimage").item(0).getTextContent();
                    // A stream with an empty image falls back to the station image.
                    if(streamimage.length() == 0) streamimage = stationimageurl;
                    streamurl = stream.getElementsByTagName("streamurl").item(0).getTextContent();
                    // Duration is rounded to whole seconds, then converted to milliseconds
                    streamduration = streamtype.equals("live") ? -1 : Math.round(Float.valueOf(stream.getElementsByTagName("streamduration").item(0).getTextContent())) * 1000;

                    // Example: a duration text of 125.6 rounds to 126 and is stored as 126000
                    // milliseconds; a live stream stores -1.
                    streamData.add(new StreamDataModel(y, streamtype, streamtitle, streamimage, streamurl, streamduration));
                }
            }

            stationData.add(new StationDataModel(stationcallsign, stationtitle, stationimageurl, stationstatusurl, streamData));

            // Update listing immediately: listings loaded asynchronously after service requested by Android Auto client
            notifyChildrenChanged("stations");
        }
    }

    /**
     * Reads the first playlist element of the status XML and returns its title, artist, album and
     * cover texts in that order, the positions the refresher reads by index.
     */
    private ArrayList<String> getMetadataFromXml(String epgUrl) throws IOException, SAXException, ParserConfigurationException {
        URL url = new URL(epgUrl);
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url.openStream());
        Element epgData = (Element) doc.getElementsByTagName("playlist").item(0);

        String songtitle = epgData.getElementsByTagName("title").item(0).getTextContent();
        String songartist = epgData.getElementsByTagName("artist").item(0).getTextContent();
        String songalbum = epgData.getElementsByTagName("album").item(0).getTextContent();
        String songartwork = epgData.getElementsByTagName("cover").item(0).getTextContent();

        ArrayList<String> metadataValues = new ArrayList<>();
        metadataValues.add(songtitle);
        metadataValues.add(songartist);
        metadataValues.add(songalbum);
        metadataValues.add(songartwork);

        return metadataValues;
    }
}
