/*
 * Lists live events in a ListView, each row showing a thumbnail, a title and controls that depend
 * on the event's life status. The host activity must implement Callbacks, checked in onAttach; it
 * supplies the image loader for thumbnails and handles start and end requests from rows. Events
 * arrive through setEvents, which builds the adapter on the first call and swaps the list
 * afterward. Row buttons can share an ingestion or watch URL through a system chooser.
 */
package com.privaria.camera;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.qantik.astro.R;
import com.pelvevan.vpailib.vpaiinterface.EventData;

import java.util.List;

public class EventsListFragment extends Fragment {
    private static final String TAG = EventsListFragment.class.getName();
    /**
     * Request code passed with the share chooser.
     */
    private static final int SHARE_URL = 1001;
    private ListView mListView;
    private TextView mEmptyView;
    private LiveEventAdapter mListViewAdapter;
    private ImageLoader mImageLoader;
    /**
     * Set in onAttach and cleared in onDetach; row buttons call it directly, so they only work
     * while attached.
     */
    private Callbacks mCallbacks;

    public EventsListFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_fragment, container, false);
        mListView = (ListView) view.findViewById(R.id.list_view);
        mEmptyView = (TextView) view.findViewById(android.R.id.empty);
        // ListView shows the empty view while it has no adapter or the adapter reports zero items.
        mListView.setEmptyView(mEmptyView);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Calls made while the fragment is not added are dropped. The list is kept by reference, and a
     * null list shows as empty.
     */
    public void setEvents(List<EventData> events) {
        if (isAdded()) {
            if (mListViewAdapter == null) {
                mListViewAdapter = new LiveEventAdapter(events);    // first time
                mListView.setAdapter(mListViewAdapter);
            } else {
                Log.v(TAG, "set events");
                mListViewAdapter.setEvents(events);
                // If the view was recreated, the new ListView has no adapter, so the existing one
                // is attached again.
                if (mListView.getAdapter() != mListViewAdapter) {
                    mListView.setAdapter(mListViewAdapter);
                }
            }
        }
    }

    /**
     * Needs onCreateView to have run, since mEmptyView is only set there.
     */
    public void setEmptyViewText(int emptyTextResId) {
        mEmptyView.setText(emptyTextResId);
    }

    /**
     * Looks up views in getView(), so it must be called after the view exists; the avatar only
     * gets a default image and no URL.
     */
    public void setProfile(String name) {
        TextView displayName = (TextView) getView().findViewById(R.id.display_name);
        displayName.setText(name);

        NetworkImageView avatar = (NetworkImageView) getView().findViewById(R.id.avatar);
        avatar.setDefaultImageResId(R.drawable.youtube);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host without Callbacks fails here at attach time rather than later when a row button
        // is pressed.
        if (!(activity instanceof Callbacks)) {
            throw new ClassCastException("Activity must implement callbacks.");
        }

        mCallbacks = (Callbacks) activity;
        // Fetched once per attach and passed to each row's NetworkImageView.
        mImageLoader = mCallbacks.onGetImageLoader();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
        mImageLoader = null;
    }

    private void shareUrl(String url) {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, url);
        sharingIntent.setType("text/plain");
        startActivityForResult(Intent.createChooser(sharingIntent, getString(R.string.share_to)), SHARE_URL);
    }

    public static enum ListMode {
        ACTIVE, UPCOMING, COMPLETED
    }

    private class LiveEventAdapter extends BaseAdapter {
        private List<EventData> mEvents;

        private LiveEventAdapter(List<EventData> events) {
            mEvents = events;
        }

        @Override
        public int getCount() {
            return mEvents != null ? mEvents.size() : 0;
        }

        public void setEvents(List<EventData> events) {
            mEvents = events;
            notifyDataSetChanged();
        }

        @Override
        public Object getItem(int index) {
            return mEvents.get(index);
        }

        @Override
        public long getItemId(int index) {
            // The row id is the hash of the event id string, so events with equal ids get equal
            // row ids.
            return mEvents.get(index).getId().hashCode();
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            // Recycled rows keep old listeners and visibility, so every branch below sets
            // visibility again; branches that set no listeners hide the buttons holding them.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).
                        inflate(R.layout.list_item, parent, false);
            }

            final EventData event = mEvents.get(index);
            NetworkImageView thumb = (NetworkImageView) convertView.findViewById(R.id.thumbnail);
            String thumbUri = event.getThumbUri();
            thumb.setImageUrl(thumbUri, mImageLoader);

            TextView text = (TextView) convertView.findViewById(android.R.id.text1);
            View ctlLayout = convertView.findViewById(R.id.livevideo_ctlbtn);
            Button ctl = (Button) convertView.findViewById(R.id.livevideo_ctl);
            Button watch = (Button) convertView.findViewById(R.id.livevideo_url);
            TextView status = (TextView) convertView.findViewById(R.id.livevideo_status);

            // Statuses are matched exactly and case-sensitively; getLifeStatus must not return
            // null.
            String lifeStatus = event.getLifeStatus();
            // For ready events the control button starts the event through the host and the second
            // button shares the ingestion address.
            if (lifeStatus.equals("ready")) {
                ctlLayout.setVisibility(View.VISIBLE);
                status.setVisibility(View.GONE);
                ctl.setText(R.string.start_live);
                watch.setText(R.string.start_stream);

                final String url = event.getIngestionAddress();
                watch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.v(TAG, "streaming url is " + url);
                        shareUrl(url);
                    }
                });

                ctl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mCallbacks.onStartEvent(event);
                    }
                });

                text.setText(getString(R.string.livevideo_upcoming) + ": " + event.getTitle());
            } else if (lifeStatus.equals("live")) {
                ctlLayout.setVisibility(View.VISIBLE);
                status.setVisibility(View.GONE);
                ctl.setText(R.string.stop_live);
                watch.setText(R.string.share_watch_url);

                final String url = event.getWatchUri();
                watch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.v(TAG, "watch url is " + url);
                        shareUrl(url);
                    }
                });

                ctl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mCallbacks.onEndEvent(event);
                    }
                });

                text.setText(getString(R.string.livevideo_active) + ": " + event.getTitle());
            } else if (lifeStatus.equals("liveStarting")) {
                ctlLayout.setVisibility(View.GONE);
                status.setVisibility(View.VISIBLE);
                status.setText(R.string.live_video_starting);
                text.setText(getString(R.string.livevideo_upcoming) + ": " + event.getTitle());
            } else {
                ctlLayout.setVisibility(View.GONE);
                status.setVisibility(View.VISIBLE);
                status.setText(lifeStatus);
                text.setText(event.getTitle());
            }

            return convertView;
        }
    }

    /**
     * Implemented by the host activity: start and end are called from row buttons with that row's
     * event, and onGetImageLoader is called once in onAttach.
     */
    public static interface Callbacks {
        void onStartEvent(EventData event);
        void onEndEvent(EventData event);
        ImageLoader onGetImageLoader();
    }
}
