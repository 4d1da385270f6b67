package com.pelvevan.vpailib.vpaiinterface;

import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.Thumbnail;
import com.google.api.services.youtube.model.ThumbnailDetails;

/**
 * One YouTube live event: the broadcast and the ingestion address of the stream bound to it (null
 * while none is bound).
 */
public class EventData {

    private final LiveBroadcast mEvent;
    private final String mIngestionAddress;

    public EventData(LiveBroadcast event, String ingestionAddress) {
        mEvent = event;
        mIngestionAddress = ingestionAddress;
    }

    public String getId() {
        // Every getter reads the broadcast, so a null event throws.
        return mEvent.getId();
    }

    public String getTitle() {
        // Unlike thumbnails, the snippet is not checked for null.
        return mEvent.getSnippet().getTitle();
    }

    public String getThumbUri() {
        ThumbnailDetails thumbnails = mEvent.getSnippet().getThumbnails();
        // Null when the broadcast has no default-size thumbnail.
        Thumbnail thumbnail = thumbnails == null ? null : thumbnails.getDefault();
        return thumbnail == null ? null : thumbnail.getUrl();
    }

    /** The broadcast's life cycle status: created, ready, testing, live, complete... */
    public String getLifeStatus() {
        return mEvent.getStatus().getLifeCycleStatus();
    }

    public String getIngestionAddress() {
        return mIngestionAddress;
    }

    public String getWatchUri() {
        // Built from the id alone; no request is made.
        return YouTubeApi.LIVE_WATCH_URL_PREFIX + getId();
    }
}
