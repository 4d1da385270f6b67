/*
 * Static entry point to the YouTube features held by YouTubeManager: sign-in and account lookup,
 * live broadcast creation, listing, start and end, ingestion address lookup, and video upload.
 * There are two call styles. Overloads that take a YouTube client call YouTubeManager's static
 * methods directly. The rest go through the single manager object cached by instance(). init must
 * run first with a Context, and the application does this at startup. Each method only forwards
 * its arguments and passes the result or IOException back unchanged.
 */
package com.pelvevan.vpailib.vpaiinterface;

import android.app.Activity;
import android.content.Context;

import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.services.youtube.YouTube;
import com.pelvevan.vpailib.youtube.YouTubeManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class YouTubeApi {

    public static final String TAG = "YouTubeApi";

    /**
     * Resolution labels, passed as plain strings such as uploadVideo's first argument.
     */
    public static final String RESOLUTION_240P = "240p";
    public static final String RESOLUTION_360P = "360p";
    public static final String RESOLUTION_480P = "480p";
    public static final String RESOLUTION_720P = "720p";
    public static final String RESOLUTION_1080P = "1080p";
    public static final String RESOLUTION_1440P = "1440p";

    /**
     * Privacy values, passed as strings to the createLiveEvent overloads.
     */
    public static final String PRIVACY_PUBLIC = "public";
    public static final String PRIVACY_PRIVATE = "private";
    public static final String PRIVACY_UNLIST = "unlist";

    public static final String BROADCAST_ID_KEY = "broadcastId";
    public static final String RTMP_URL_KEY = "rtmpUrl";

    public static final String LIVE_EVENT_URL = "https://www.youtube.com/my_live_events";
    public static final String LIVE_WATCH_URL_PREFIX = "http://www.youtube.com/watch?v=";

    /**
     * Five seconds, in milliseconds.
     */
    public static final int LIVE_SCHEDULED_DATE_OFFSET_MILLIS = 5000;

    /**
     * Cached manager: filled on the first instance() call and reused after that.
     */
    private static YouTubeManager mInstance = null;
    /**
     * Request codes for sign-in and authorization results. They are public and not final, so other
     * code can reassign them.
     */
    public static int REQUEST_LOGIN_YOUTUBE = 0x100;
    public static int REQUEST_YOUTUBE_AUTHORIZATION = 0x101;


    public static void init(Context context) {
        YouTubeManager.init(context);
    }

    /**
     * Synchronized so that concurrent first calls fetch and store the manager only once. If
     * getInstance returns null, nothing is cached and the next call asks again.
     */
    public static synchronized YouTubeManager instance() {
        if (mInstance == null) {
            mInstance = YouTubeManager.getInstance();
        }
        return mInstance;
    }


    public static boolean loginYouTube(Activity activity) {
        return instance().login(activity);
    }

    /**
     * Unlike the four-argument overload below, this one takes an explicit client, returns nothing
     * and declares no IOException.
     */
    public static void createLiveEvent(YouTube youTube, final String title, final String privacy) {
        YouTubeManager.createLiveEvent(youTube, title, privacy);
    }

    public static List<EventData> getUpcomingAndActiveEvents(YouTube youTube) throws IOException {
        return YouTubeManager.getUpcomingAndActiveEvents(youTube);
    }

    public static List<EventData> getLiveEvents(final YouTube youTube, String broadcastId) throws IOException {
        return YouTubeManager.getLiveEvents(youTube, broadcastId);
    }

    public static List<EventData> getBroadcastData(YouTube youTube , final String broadcastId) throws IOException {
        return YouTubeManager.getBroadcastData(youTube , broadcastId);
    }

    public static void startEvent(final YouTube youTube, final String broadcastId)
            throws IOException {
        YouTubeManager.startEvent(youTube , broadcastId);
    }

    public static void endEvent(final YouTube youTube, final String broadcastId) throws IOException{
        YouTubeManager.endEvent(youTube , broadcastId);
    }

    public static String getIngestionAddress(final YouTube youTube, final String broadcastId) throws IOException {
        return YouTubeManager.getIngestionAddress(youTube , broadcastId);
    }

    /**
     * Hands the stream, its length and both listeners to the cached manager. The callback
     * interface carries either the new video id or a user-recoverable auth error.
     */
    public static void uploadVideo(String resolution, InputStream stream, long length, YouTubeApiCallback callback,
                                   MediaHttpUploaderProgressListener listener) {
        instance().uploadVideo(resolution, stream, length, callback, listener);
    }

    public static boolean hasGoogleService(Context context) {
        return YouTubeManager.hasGoogleService(context);
    }


    //for account
    public static boolean checkLogin() {
        // Signed in here simply means the manager reports a non-null account name.
        return getLoginAccountName() != null;
    }

    public static String getLoginAccountName(){
        return instance().getLoginAccountName();
    }

    public static String getLoginAccountNickname() {
        return instance().getLoginAccountNickname();
    }

    //for login
    public static void showLoginGoogleUi(Activity activity) {
        instance().showLoginGoogleUi(activity);
    }

    public static void saveGoogleAccount(String account) {
        instance().saveGoogleAccount(account);
    }

    public static void logoutGoogleAccount() {
        instance().logoutGoogleAccount();
    }

    /**
     * This overload needs no client argument but adds a description and a start time, and returns
     * the manager's string result.
     */
    public static String createLiveEvent(String title, String desc, String privacy, long startTime)
            throws IOException {
        return instance().createLiveEvent(title, desc, privacy, startTime);
    }

    public static List<EventData> getUpcomingAndActiveEvents() throws IOException {
        return instance().getUpcomingAndActiveEvents();
    }
    /**
     * Unlike its neighbours this is an instance method, so it needs a YouTubeApi object; the work
     * is still done by the shared manager.
     */
    public List<EventData> getLiveEvents(String broadcastId) throws IOException {
        return instance().getLiveEvents(broadcastId);
    }

    public static List<EventData> getBroadcastData(String broadcastId) throws IOException {
        return instance().getBroadcastData(broadcastId);
    }

    /**
     * Returns a single EventData, where getBroadcastData returns a list.
     */
    public static EventData getLiveBroadcastData(String broadcastId) throws IOException {
        return instance().getLiveBroadcastData(broadcastId);
    }

    public static void startEvent(String broadcastId) throws IOException {
        instance().startEvent(broadcastId);
    }

    public static void endEvent(String broadcastId) throws IOException {
        instance().endEvent(broadcastId);
    }

    public static String getIngestionAddress(String broadcastId) throws IOException {
        return instance().getIngestionAddress(broadcastId);
    }
}
