package com.pelvevan.vpailib.youtube;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.YouTubeScopes;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastContentDetails;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamSnippet;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoSnippet;
import com.pelvevan.vpailib.vpaiinterface.EventData;
import com.pelvevan.vpailib.vpaiinterface.YouTubeApi;
import com.pelvevan.vpailib.vpaiinterface.YouTubeApiCallback;
import com.privaria.AppConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The YouTube Data API side of YouTubeApi: the chosen Google account, live events (a broadcast
 * bound to a stream whose ingestion address the camera pushes to) and video upload.
 */
public class YouTubeManager {

    private static final String TAG = "YouTubeManager";
    private static final String PREF_ACCOUNT_NAME = "youtube_account_name";

    private static final String BROADCAST_PARTS = "id,snippet,contentDetails,status";
    private static final long MAX_RESULTS = 50;

    private static YouTubeManager sInstance;

    private final GoogleAccountCredential mCredential;
    private final YouTube mYouTube;
    private Context mContext;

    private YouTubeManager(Context context) {
        // This single scope serves every call below, both live events and upload.
        mCredential = GoogleAccountCredential.usingOAuth2(context,
                Collections.singleton(YouTubeScopes.YOUTUBE));
        mYouTube = new YouTube.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(), mCredential)
                .setRootUrl(AppConfig.youtubeRootUrl)
                .setApplicationName(AppConfig.appName)
                .build();
    }

    /** Creates the manager once and (re)reads the saved account. */
    public static synchronized void init(Context context) {
        // Later calls keep the first client and credential but take the newest context and the
        // saved account.
        if (sInstance == null) {
            sInstance = new YouTubeManager(context);
        }
        // The application context, so the singleton holds no activity.
        sInstance.mContext = context.getApplicationContext();
        sInstance.mCredential.setSelectedAccountName(sInstance.prefs().getString(PREF_ACCOUNT_NAME, null));
    }

    /**
     * null until init has run.
     */
    public static synchronized YouTubeManager getInstance() {
        return sInstance;
    }

    /** The Google sign-in this build carries (the account credential) is always there. */
    public static boolean hasGoogleService(Context context) {
        return true;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    // account

    /** True when an account is chosen; otherwise opens the account chooser. */
    public boolean login(Activity activity) {
        if (getLoginAccountName() != null) {
            return true;
        }
        showLoginGoogleUi(activity);
        return false;
    }

    /** The chooser's result comes back with REQUEST_LOGIN_YOUTUBE and the account name extra. */
    public void showLoginGoogleUi(Activity activity) {
        activity.startActivityForResult(mCredential.newChooseAccountIntent(), YouTubeApi.REQUEST_LOGIN_YOUTUBE);
    }

    public void saveGoogleAccount(String account) {
        prefs().edit().putString(PREF_ACCOUNT_NAME, account).apply();
        // The credential changes too, so the next call uses this account without a new init.
        mCredential.setSelectedAccountName(account);
    }

    public void logoutGoogleAccount() {
        prefs().edit().remove(PREF_ACCOUNT_NAME).apply();
        // Cleared in the credential as well, so login() opens the chooser again.
        mCredential.setSelectedAccountName(null);
    }

    public String getLoginAccountName() {
        return mCredential.getSelectedAccountName();
    }

    /** The account name up to its '@'. */
    public String getLoginAccountNickname() {
        String name = getLoginAccountName();
        if (name == null) {
            return null;
        }
        int at = name.indexOf('@');
        return at > 0 ? name.substring(0, at) : name;
    }

    // live events through this manager's client

    public String createLiveEvent(String title, String resolution, String privacy, long startTime)
            throws IOException {
        return insertLiveEvent(mYouTube, title, resolution, privacy, startTime);
    }

    public List<EventData> getUpcomingAndActiveEvents() throws IOException {
        return getUpcomingAndActiveEvents(mYouTube);
    }

    public List<EventData> getLiveEvents(String broadcastId) throws IOException {
        return getLiveEvents(mYouTube, broadcastId);
    }

    public List<EventData> getBroadcastData(String broadcastId) throws IOException {
        return getBroadcastData(mYouTube, broadcastId);
    }

    /** The broadcast with this id, or null when there is none. */
    public EventData getLiveBroadcastData(String broadcastId) throws IOException {
        List<EventData> events = getBroadcastData(mYouTube, broadcastId);
        return events.isEmpty() ? null : events.get(0);
    }

    public void startEvent(String broadcastId) throws IOException {
        startEvent(mYouTube, broadcastId);
    }

    public void endEvent(String broadcastId) throws IOException {
        endEvent(mYouTube, broadcastId);
    }

    public String getIngestionAddress(String broadcastId) throws IOException {
        return getIngestionAddress(mYouTube, broadcastId);
    }

    // live events on a given client

    /** Creates a 720p event starting in LIVE_SCHEDULED_DATE_OFFSET_MILLIS; a failure is only logged. */
    public static void createLiveEvent(YouTube youTube, String title, String privacy) {
        try {
            insertLiveEvent(youTube, title, YouTubeApi.RESOLUTION_720P, privacy,
                    System.currentTimeMillis() + YouTubeApi.LIVE_SCHEDULED_DATE_OFFSET_MILLIS);
        } catch (IOException e) {
            Log.e(TAG, "createLiveEvent", e);
        }
    }

    /**
     * Inserts a 360° broadcast and an RTMP stream of the given resolution, binds them and returns
     * the broadcast id.
     */
    private static String insertLiveEvent(YouTube youTube, String title, String resolution, String privacy,
                                          long startTime) throws IOException {
        LiveBroadcastSnippet broadcastSnippet = new LiveBroadcastSnippet();
        broadcastSnippet.setTitle(title);
        broadcastSnippet.setScheduledStartTime(new DateTime(startTime));
        LiveBroadcastStatus status = new LiveBroadcastStatus();
        status.setPrivacyStatus(privacy);
        LiveBroadcastContentDetails details = new LiveBroadcastContentDetails();
        // The broadcast is flagged as 360° video.
        details.setProjection("360");
        LiveBroadcast broadcast = new LiveBroadcast();
        broadcast.setSnippet(broadcastSnippet);
        broadcast.setStatus(status);
        broadcast.setContentDetails(details);
        // The returned broadcast carries the id that the bind needs.
        broadcast = youTube.liveBroadcasts().insert("snippet,contentDetails,status", broadcast).execute();

        LiveStreamSnippet streamSnippet = new LiveStreamSnippet();
        streamSnippet.setTitle(title);
        CdnSettings cdn = new CdnSettings();
        cdn.setIngestionType("rtmp");
        cdn.setResolution(resolution);
        cdn.setFrameRate("30fps");
        LiveStream stream = new LiveStream();
        stream.setSnippet(streamSnippet);
        stream.setCdn(cdn);
        stream = youTube.liveStreams().insert("snippet,cdn", stream).execute();

        // Without the bind the broadcast has no bound stream, and toEvents gives it no ingestion
        // address.
        youTube.liveBroadcasts().bind(broadcast.getId(), "id,contentDetails")
                .setStreamId(stream.getId()).execute();
        Log.d(TAG, "created broadcast " + broadcast.getId() + " on stream " + stream.getId());
        return broadcast.getId();
    }

    public static List<EventData> getUpcomingAndActiveEvents(YouTube youTube) throws IOException {
        // Upcoming first, then active; each list holds at most MAX_RESULTS items.
        List<LiveBroadcast> broadcasts = new ArrayList<>(listBroadcasts(youTube, "upcoming", null));
        broadcasts.addAll(listBroadcasts(youTube, "active", null));
        return toEvents(youTube, broadcasts);
    }

    /** The active (live) broadcasts with this id; all of them when the id is null. */
    public static List<EventData> getLiveEvents(YouTube youTube, String broadcastId) throws IOException {
        List<LiveBroadcast> broadcasts = new ArrayList<>();
        // The id is matched only among the first MAX_RESULTS active broadcasts.
        for (LiveBroadcast broadcast : listBroadcasts(youTube, "active", null)) {
            if (broadcastId == null || broadcastId.equals(broadcast.getId())) {
                broadcasts.add(broadcast);
            }
        }
        return toEvents(youTube, broadcasts);
    }

    public static List<EventData> getBroadcastData(YouTube youTube, String broadcastId) throws IOException {
        return toEvents(youTube, listBroadcasts(youTube, null, broadcastId));
    }

    /**
     * Takes the event live: a bound (ready) broadcast is first transitioned to testing, which
     * starts its stream, then to live.
     */
    public static void startEvent(YouTube youTube, String broadcastId) throws IOException {
        LiveBroadcast broadcast = findBroadcast(youTube, broadcastId);
        // Only a ready broadcast passes through testing; any other goes straight to the live
        // transition.
        if (broadcast != null && "ready".equals(broadcast.getStatus().getLifeCycleStatus())) {
            broadcast = youTube.liveBroadcasts().transition("testing", broadcastId, "status").execute();
            // waits, polling once a second for up to a minute, until the test has started
            for (int i = 0; i < 60 && broadcast != null && broadcast.getStatus() != null
                    && "testStarting".equals(broadcast.getStatus().getLifeCycleStatus()); i++) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // The interrupt becomes an IOException, so callers handle it with the other
                    // failures.
                    throw new InterruptedIOException();
                }
                // Re-read each second; null once the broadcast is gone, which ends the wait.
                broadcast = findBroadcast(youTube, broadcastId);
            }
        }
        // Runs even if testing hasn't started within the minute; a refused transition surfaces as
        // an IOException.
        youTube.liveBroadcasts().transition("live", broadcastId, "status").execute();
    }

    /**
     * Ends the event: one that never started (created or ready) is deleted, any other is
     * transitioned to complete (an ended one answers redundantTransition).
     */
    public static void endEvent(YouTube youTube, String broadcastId) throws IOException {
        LiveBroadcast broadcast = findBroadcast(youTube, broadcastId);
        // A broadcast that isn't found gets the complete transition.
        String lifeCycle = broadcast == null ? null : broadcast.getStatus().getLifeCycleStatus();
        if ("created".equals(lifeCycle) || "ready".equals(lifeCycle)) {
            youTube.liveBroadcasts().delete(broadcastId).execute();
        } else {
            youTube.liveBroadcasts().transition("complete", broadcastId, "status").execute();
        }
    }

    /** The RTMP URL (address/stream name) of the stream bound to the broadcast, or null. */
    public static String getIngestionAddress(YouTube youTube, String broadcastId) throws IOException {
        List<EventData> events = getBroadcastData(youTube, broadcastId);
        return events.isEmpty() ? null : events.get(0).getIngestionAddress();
    }

    private static LiveBroadcast findBroadcast(YouTube youTube, String broadcastId) throws IOException {
        List<LiveBroadcast> broadcasts = listBroadcasts(youTube, null, broadcastId);
        return broadcasts.isEmpty() ? null : broadcasts.get(0);
    }

    /** The account's broadcasts in this broadcastStatus, or the one with this id. */
    private static List<LiveBroadcast> listBroadcasts(YouTube youTube, String broadcastStatus, String id)
            throws IOException {
        YouTube.LiveBroadcasts.List request = youTube.liveBroadcasts().list(BROADCAST_PARTS);
        // Only one filter is sent: the id, or else the status with a page size.
        if (id != null) {
            request.setId(id);
        } else {
            request.setBroadcastStatus(broadcastStatus).setMaxResults(MAX_RESULTS);
        }
        List<LiveBroadcast> items = request.execute().getItems();
        // The response leaves items out when nothing matches; an empty list stands in for it here.
        return items == null ? Collections.<LiveBroadcast>emptyList() : items;
    }

    /** Pairs each broadcast with the ingestion address of its bound stream. */
    private static List<EventData> toEvents(YouTube youTube, List<LiveBroadcast> broadcasts) throws IOException {
        // All bound stream ids go into one comma-separated liveStreams.list call, e.g. "s1,s2".
        StringBuilder streamIds = new StringBuilder();
        for (LiveBroadcast broadcast : broadcasts) {
            String streamId = broadcast.getContentDetails() == null ? null
                    : broadcast.getContentDetails().getBoundStreamId();
            if (streamId != null) {
                streamIds.append(streamIds.length() > 0 ? "," : "").append(streamId);
            }
        }
        Map<String, String> addresses = new HashMap<>();
        if (streamIds.length() > 0) {
            List<LiveStream> streams = youTube.liveStreams().list("id,cdn")
                    .setId(streamIds.toString()).execute().getItems();
            if (streams != null) {
                for (LiveStream stream : streams) {
                    // Address and stream name are joined as "address/name", the URL the camera
                    // pushes to.
                    addresses.put(stream.getId(), stream.getCdn().getIngestionInfo().getIngestionAddress()
                            + "/" + stream.getCdn().getIngestionInfo().getStreamName());
                }
            }
        }
        List<EventData> events = new ArrayList<>();
        for (LiveBroadcast broadcast : broadcasts) {
            String streamId = broadcast.getContentDetails() == null ? null
                    : broadcast.getContentDetails().getBoundStreamId();
            // A broadcast with no bound stream, or whose stream wasn't returned, gets a null
            // address; the broadcasts keep their order.
            events.add(new EventData(broadcast, streamId == null ? null : addresses.get(streamId)));
        }
        return events;
    }

    // upload

    /**
     * Uploads the video (resumable, progress to the listener) with the text as its title and
     * description, on the calling thread. The callback gets the new video id, null on failure, or
     * the auth error the user can resolve.
     */
    public void uploadVideo(String text, InputStream stream, long length, YouTubeApiCallback callback,
                            MediaHttpUploaderProgressListener listener) {
        try {
            VideoSnippet snippet = new VideoSnippet();
            snippet.setTitle(text);
            snippet.setDescription(text);
            Video video = new Video();
            video.setSnippet(snippet);
            InputStreamContent content = new InputStreamContent("video/*", stream);
            // length is the byte count the stream will deliver.
            content.setLength(length);
            YouTube.Videos.Insert insert = mYouTube.videos().insert("snippet", video, content);
            insert.getMediaHttpUploader().setProgressListener(listener);
            // Blocks until the upload completes or fails.
            callback.onGotUploadVideoId(insert.execute().getId());
        } catch (UserRecoverableAuthIOException e) {
            callback.onUserRecoverableAuthIOException(e);
        } catch (IOException e) {
            Log.e(TAG, "uploadVideo", e);
            callback.onGotUploadVideoId(null);
        }
    }
}
