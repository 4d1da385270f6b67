/*
 * Shows a pull-to-refresh list of recommended community posts beneath an endlessly swiping,
 * auto-advancing image banner, laying out three posts across every two rows. Construction inflates
 * the layout, builds the banner header, registers with EventBus, asks the server for the forum
 * list and fills the list from the local post and banner caches. The first forum's id is stored in
 * default SharedPreferences under "forumid", and every later post, banner and praise request reads
 * it from there. Post requests come in three kinds (full reload, newer posts, older posts), which
 * share the posts list, the loadedFromCache flag and the isLoading guard. Clicking a like area
 * toggles a praise on the server, clicking an item cell opens a photo or video screen, and
 * EventBus events from other screens keep like counts, comment counts and deletions in step.
 */
package com.privaria.community.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qantik.astro.R;
import com.squareup.picasso.Callback;
import com.pelvevan.vpaicloud.community.CommunityClient;
import com.pelvevan.vpaicloud.community.callback.CommunityHttpCallback;
import com.pelvevan.vpaicloud.community.request.PostListReq;
import com.pelvevan.vpaicloud.community.request.PraiseReq;
import com.pelvevan.vpaicloud.community.request.UserIdReq;
import com.pelvevan.vpaicloud.community.respond.BannerAd;
import com.pelvevan.vpaicloud.community.respond.Forum;
import com.pelvevan.vpaicloud.community.respond.Likes;
import com.pelvevan.vpaicloud.community.respond.Post;
import com.privaria.VPaiApplication;
import com.privaria.cloud.CloudConfig;
import com.privaria.community.PhotoSpaceActivity;
import com.privaria.community.VideoSpaceActivity;
import com.privaria.community.event.PostHolder;
import com.privaria.community.event.PraiseRequest;
import com.privaria.community.event.PraiseState;
import com.privaria.community.session.CommunityUserStore;
import com.privaria.database.VpaiCommunityBannerAdDataHelpler;
import com.privaria.database.VpaiCommunityRecommendPartDataHelpler;
import com.privaria.util.UIUtils;
import com.privaria.util.VPaiPicasso;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own refresh listener, click listener for the post cells' item and like areas, and
 * scroll listener for the list, so onRefresh, onClick and the two scroll callbacks below are
 * driven by the views it owns.
 */
public class RecommendView extends FrameLayout implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        AbsListView.OnScrollListener
{
    private static final String TAG = RecommendView.class.getSimpleName();

    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private View bannerView;

    private CommunityClient communityClient;
    /**
     * First forum returned by the forum-list request. It stays null until one succeeds; while it
     * is null, loadPosts and getBannerList do nothing and onRefresh asks for the forum list again.
     */
    private Forum forum;

    private PostAdapter adapter;

    private BannerViewPager bannerViewPager;
    private LinearLayout indicatorLayout;
    /**
     * Footer row with a progress text. It is inflated once in initBanner but is only added to the
     * list after a full reload returns more than five posts; load-more toggles its visibility.
     */
    private RelativeLayout footLayout;
    private TextView footText;

    /**
     * Local caches for posts and banners. saveLocalPosts and saveLocalBanners replace all of their
     * rows, and loadLocalData reads them back at start-up.
     */
    private VpaiCommunityRecommendPartDataHelpler postDataHelper;
    private VpaiCommunityBannerAdDataHelpler bannerDataHelper;

    /**
     * Backing list for PostAdapter, shared by all three request kinds. Newer posts are put at the
     * front and older posts are appended, and the ranks of the first and last entries are the
     * cursors for those requests.
     */
    private List<Post> posts = new ArrayList<>();
    private List<BannerAd> bannerAds = new ArrayList<>();

    /**
     * True while the list still shows cached posts. loadLocalData sets it and a server load that
     * replaces the list clears it; onRefresh uses it to choose a full reload (0) over an
     * incremental one (1).
     */
    private boolean loadedFromCache = false;

    /**
     * Guards against overlapping load-more requests. loadPosts and the scroll handler set it, and
     * every post-list callback clears it at the end, whatever the reply code.
     */
    private boolean isLoading = false;
    /**
     * Whether the last list row was visible in the latest onScroll call; read when scrolling stops
     * to decide whether to load older posts.
     */
    private boolean isAtBottom = false;
    /**
     * Kind of the most recent loadPosts request (0, 1 or 2).
     */
    private int requestType = 0;

    /**
     * Post whose praise or cancel request is in flight; the callbacks find the matching entry in
     * posts by this post's id.
     */
    private Post praisePost;

    /**
     * Created during construction, so it posts to the looper of the thread that builds the view;
     * it is only used to delay the load-more request.
     */
    private Handler handler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {

        }
    };

    /**
     * Timer that advances the banner one page every four seconds while no finger is on it.
     */
    private AutoScroller autoScroller;

    /**
     * initViews must run first because initBanner uses the list and the refresh layout. The banner
     * header is also added before initData calls setAdapter, an order that older ListView versions
     * require for header views.
     */
    public RecommendView(Context context)
    {
        super(context);
        initViews();
        initBanner();
        initData();
    }

    /**
     * Same three steps in the same order as the one-argument constructor; the attributes are only
     * passed on to FrameLayout.
     */
    public RecommendView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews();
        initBanner();
        initData();
    }

    public RecommendView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initViews();
        initBanner();
        initData();
    }

    private void initViews()
    {
        // Inflating with this view as the root attaches the layout's contents directly under this
        // FrameLayout, which is why the lookups below go through root.
        View root = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.community_recommend_view, this);

        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_community_recommend);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        refreshLayout.setDistanceToTriggerSync(300);
        refreshLayout.setSize(SwipeRefreshLayout.DEFAULT);

        listView = (ListView) root.findViewById(R.id.lv_community_recommend);
    }

    private void initBanner()
    {
        // The timer is reused if it already exists, and start clears any pending tick before
        // scheduling the first one four seconds out.
        if (autoScroller == null)
        {
            autoScroller = new AutoScroller();
        }
        autoScroller.start();

        // Inflated without a parent because it becomes a list header below rather than a child of
        // this view.
        bannerView = inflate(getContext(), R.layout.community_recommend_item_banner, null);
        bannerViewPager = (BannerViewPager) bannerView.findViewById(R.id.vp_layout_community_recommend_item_banner);
        indicatorLayout = (LinearLayout) bannerView.findViewById(R.id.layout_layout_community_recommend_item_banner);

        bannerViewPager.setAdapter(new BannerAdapter());
        bannerViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
                // With no ads there are no indicator dots, and the modulo below would divide by
                // zero.
                if (bannerAds == null || bannerAds.size() <= 0) return;
                // Pager positions run over the whole int range, so the modulo folds them onto ad
                // indexes. With three ads, the starting page 1073741823 gives 1073741823 % 3 = 0,
                // the first dot.
                int current = position % bannerAds.size();
                int size = indicatorLayout.getChildCount();
                for (int i = 0; i < size; i++)
                {
                    indicatorLayout.getChildAt(i).setBackgroundResource(current == i ? R.drawable.indicator_selected_shape : R.drawable.indicator_normal_shape);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });
        // Pauses auto-scrolling while the banner is touched and, during a drag, disables
        // pull-to-refresh so that a horizontal swipe is not taken for a pull; lifting or
        // cancelling the touch restores both.
        bannerViewPager.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        autoScroller.stop();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        autoScroller.stop();
                        refreshLayout.setEnabled(false);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        refreshLayout.setEnabled(true);
                        autoScroller.start();
                        break;
                }
                // Returning false leaves the event unconsumed, so the ViewPager still does its own
                // paging.
                return false;
            }
        });
        // 1073741823 is Integer.MAX_VALUE / 2, the middle of the adapter's range, so the user can
        // swipe in either direction for a very long time without reaching an end.
        bannerViewPager.setCurrentItem(1073741823);
        updateIndicators();

        // As a header, the banner sits at list position 0 and scrolls away with the posts;
        // PostAdapter positions do not include it.
        listView.addHeaderView(bannerView);

        // Not added to the list here; loadPosts adds it after a large enough full reload.
        footLayout = (RelativeLayout) inflate(getContext(), R.layout.community_photo_detail_foot, null);
        footText = (TextView) footLayout.findViewById(R.id.photo_detail_foot_tv);
    }

    /**
     * Rebuilds the dot row from scratch, one 20 dp square view per ad, with 0.5 added before
     * truncation to round the pixel size. The first dot starts selected and later dots get a 12 dp
     * left margin as spacing. Called whenever bannerAds is replaced; with no ads it leaves the row
     * empty.
     */
    private void updateIndicators()
    {
        indicatorLayout.removeAllViews();
        for (int i = 0; i < bannerAds.size(); i++)
        {
            View view = new View(getContext());
            view.setBackgroundResource(R.drawable.indicator_normal_shape);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    (int) (UIUtils.dp2px(getContext(), 20.0f) + 0.5f), (int) (UIUtils.dp2px(getContext(), 20.0f) + 0.5f)
            );
            if (i != 0)
            {
                params.leftMargin = (int) UIUtils.dp2px(getContext(), 12.0f);
                params.bottomMargin = (int) UIUtils.dp2px(getContext(), 20.0f);
            } else
            {
                view.setBackgroundResource(R.drawable.indicator_selected_shape);
            }

            indicatorLayout.addView(view, params);
        }
    }

    /**
     * Pager over an endless range of positions; each position is mapped onto an ad by modulo, and
     * every page gets a fresh ImageView.
     */
    private class BannerAdapter extends PagerAdapter
    {

        @Override
        public int getCount()
        {
            // An effectively unbounded count lets the banner wrap around forever; instantiateItem
            // folds positions onto the real ads.
            return Integer.MAX_VALUE;
        }

        @Override
        public int getItemPosition(Object object)
        {
            // Reporting every page as gone makes notifyDataSetChanged destroy and recreate all
            // current pages, so a new ad list shows at once instead of leaving stale images.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position)
        {
            final ImageView imageView = new ImageView(getContext());

            if (bannerAds != null && bannerAds.size() > 0)
            {
                // Folds the page position onto an ad index; the negative check keeps the index in
                // range should a position ever be negative.
                int pos = position % bannerAds.size();
                if (pos < 0)
                    pos += bannerAds.size();
                // An ad without an image URL still gets a page, which is added and given a click
                // listener but left blank.
                if (!TextUtils.isEmpty(bannerAds.get(pos).imageurl))
                {
                    // The placeholder and error states draw the same colour; either way the view
                    // switches to CENTER_CROP when the load finishes.
                    VPaiPicasso.networkPicasso(getContext()).load(bannerAds.get(pos).imageurl)
                            .placeholder(R.color.pic_load_fail_back2)
                            .error(R.color.pic_load_fail_back2)
                            .into(imageView, new Callback()
                            {
                                @Override
                                public void onSuccess()
                                {
                                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                }

                                @Override
                                public void onError()
                                {
                                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                }
                            });
                }

                // Added to the container here and removed again in destroyItem.
                container.addView(imageView);
                imageView.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // 点击横幅暂无操作
                    }
                });

            }
            return imageView;
        }
    }

    /**
     * Registers for EventBus events straight away, before the view is attached. It then wires the
     * adapter and scroll listener, gets the two cache helpers and requests the forum list; cached
     * data is put on screen last.
     */
    private void initData()
    {
        EventBus.getDefault().register(RecommendView.this);

        adapter = new PostAdapter();
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);

        postDataHelper = VpaiCommunityRecommendPartDataHelpler.getInstance(getContext());
        VpaiCommunityBannerAdDataHelpler bannerAdDataHelpler = bannerDataHelper;
        bannerDataHelper = VpaiCommunityBannerAdDataHelpler.getInstance(getContext());

        communityClient = CommunityClient.getClient();
        UserIdReq forumlistReq = new UserIdReq();
        forumlistReq.userid = CommunityUserStore.getInstance(getContext()).userId;
        forumlistReq.unionid = CommunityUserStore.getInstance(getContext()).unionId;

        // On success the first forum is kept and its id is committed to default preferences before
        // loadPosts(0) and getBannerList run, because both read the id back from there (falling
        // back to 1). On failure only the refresh spinner is stopped.
        communityClient.requestForumList(forumlistReq,
                new CommunityHttpCallback()
                {
                    @Override
                    public void onCommunityHttpCallback(int code, int subcode, List list)
                    {
                        List<Forum> forums;
                        if (code == 0 && !list.isEmpty())
                        {
                            forums = list;
                            forum = forums.get(0);
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                            editor.putLong("forumid", forum.id);
                            // commit writes synchronously, so the requests that follow already see
                            // the new forum id.
                            editor.commit();
                            loadPosts(0);
                            getBannerList();
                        } else
                        {
                            refreshLayout.setRefreshing(false);
                            if (requestType == 0)
                            {

                            }
                        }
                    }
                }
        );

        // Sets loadedFromCache even when nothing is cached, so until a server load succeeds a
        // refresh does a full reload.
        loadLocalData();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // The check is needed because the constructor already registers; this re-registers the
        // view after it has been detached and attached again.
        if (!EventBus.getDefault().isRegistered(RecommendView.this))
        {
            EventBus.getDefault().register(RecommendView.this);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Unregistering on detach stops events from reaching the view while it is off screen;
        // onAttachedToWindow registers it again.
        if (EventBus.getDefault().isRegistered(RecommendView.this))
        {
            EventBus.getDefault().unregister(RecommendView.this);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Reverses a like on the local copy. It lowers the count and, instead of shrinking the array,
     * zeroes the user id in every entry that matches the current user. praise then no longer finds
     * the user there, so the next click sends a new praise.
     */
    private void undoLike(Post post)
    {
        post.up--;
        for (int i = 0; post.likes != null && i < post.likes.length; i++)
        {
            if (post.likes[i].userid == CommunityUserStore.getInstance(getContext()).userId)
            {
                post.likes[i].userid = 0;
            }
        }
    }

    /**
     * Records a like on the local copy by raising the count and appending an entry for the current
     * user. For example, two existing entries become a new array of three with the user at index
     * 2; a null or empty array becomes a one-entry array.
     */
    private void addLike(Post post)
    {
        post.up++;
        if (post.likes == null || post.likes.length <= 0)
        {
            post.likes = new Likes[1];
            Likes myself = new Likes();
            myself.userid = CommunityUserStore.getInstance(getContext()).userId;
            post.likes[0] = myself;
        } else
        {
            Likes[] tmpLikes = new Likes[post.likes.length + 1];
            for (int i = 0; i < post.likes.length; i++)
            {
                tmpLikes[i] = post.likes[i];
            }
            Likes myself = new Likes();
            myself.userid = CommunityUserStore.getInstance(getContext()).userId;
            tmpLikes[post.likes.length] = myself;
            post.likes = tmpLikes;
        }
    }

    /**
     * Fills the list and the banner from the local caches. Each is replaced only when its cache
     * has rows, so an empty cache leaves the in-memory list as it is.
     */
    private void loadLocalData()
    {
        loadedFromCache = true;

        List postlist = postDataHelper.getAllPost();
        if (postlist != null && postlist.size() > 0)
        {
            posts.clear();
            posts.addAll(postlist);
        }

        adapter.notifyDataSetChanged();

        List adlist = bannerDataHelper.getAllBannerAd();
        if (adlist != null && adlist.size() > 0)
        {
            bannerAds.clear();
            bannerAds.addAll(adlist);
            updateIndicators();
        }
    }

    /**
     * Replaces the whole post cache with the current list. An empty list is never written, so the
     * cache is never emptied this way.
     */
    private void saveLocalPosts()
    {
        if (posts != null && posts.size() > 0 && postDataHelper != null)
        {
            postDataHelper.deleteAllPost();
            for (Post post : posts)
            {
                postDataHelper.insertPost(post);
            }
        }
    }

    /**
     * Same replace-all rule for banner ads: nothing is written unless there is at least one ad.
     */
    private void saveLocalBanners()
    {
        if (bannerAds != null && bannerAds.size() > 0 && bannerDataHelper != null)
        {
            bannerDataHelper.deleteAllBannerAd();
            for (BannerAd bannerAd : bannerAds)
            {
                bannerDataHelper.insertBannerAd(bannerAd);
            }
        }
    }

    /**
     * Defers the work to the view's message queue with post.
     */
    @Override
    public void onRefresh()
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                // A missing forum means the start-up request failed, so the forum list is
                // requested again and its callback starts the loads just as initData's does.
                if (forum == null)
                {
                    final UserIdReq forumlistReq = new UserIdReq();
                    forumlistReq.userid = CommunityUserStore.getInstance(getContext()).userId;
                    forumlistReq.unionid = CommunityUserStore.getInstance(getContext()).unionId;
                    communityClient.requestForumList(forumlistReq,
                            new CommunityHttpCallback()
                            {
                                @Override
                                public void onCommunityHttpCallback(int code, int subcode, List list)
                                {
                                    List<Forum> forums;
                                    if (code == 0 && !list.isEmpty())
                                    {
                                        forums = list;
                                        forum = forums.get(0);
                                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                                        editor.putLong("forumid", forum.id);
                                        editor.commit();
                                        loadPosts(0);
                                        getBannerList();
                                    } else
                                    {
                                        refreshLayout.setRefreshing(false);
                                    }
                                }
                            }
                    );
                } else
                {
                    // Cached posts are replaced by a full reload; posts that already came from the
                    // server are only topped up with newer ones.
                    if (loadedFromCache)
                    {
                        loadPosts(0);
                    } else
                    {
                        loadPosts(1);
                    }
                    getBannerList();
                }
            }
        });
    }

    /**
     * Fetches banner ads for the stored forum id. A successful, non-empty reply replaces the ads,
     * rebuilds the dots, recreates the pager pages and rewrites the cache; a failure or an empty
     * reply keeps the current ads.
     */
    private void getBannerList()
    {
        if (forum != null)
        {
            final UserIdReq req = new UserIdReq();
            req.userid = CommunityUserStore.getInstance(getContext()).userId;
            req.unionid = CommunityUserStore.getInstance(getContext()).unionId;
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            req.forumid = sharedPreferences.getLong("forumid", 1L);
            communityClient.requestBannerList(req, new CommunityHttpCallback()
            {
                @Override
                public void onCommunityHttpCallback(int code, int subcode, List list)
                {
                    if (code == 0 && list != null && list.size() > 0)
                    {
                        bannerAds.clear();
                        bannerAds.addAll(list);
                        updateIndicators();
                        // Recreates the visible pages because getItemPosition returns
                        // POSITION_NONE.
                        bannerViewPager.getAdapter().notifyDataSetChanged();
                        saveLocalBanners();
                    }
                }
            });
        }
    }

    /**
     * Requests up to ten posts in one of three modes and merges the reply into posts. Mode 0
     * replaces the list, 1 fetches posts newer than the first entry's rank, and 2 fetches older
     * posts after the last entry's rank. Does nothing until a forum is known.
     */
    private void loadPosts(final int type)
    {
        if (forum != null)
        {
            isLoading = true;
            PostListReq postListReq = new PostListReq();
            if (type == 0)
            {
                requestType = 0;
                postListReq.updatetm = 0;
                postListReq.history = 0;
            } else if (type == 2)
            {
                requestType = 2;
                // Mode 2 needs at least one post, since the last entry supplies the cursor. The
                // scroll handler only asks for it when there are more than two rows, which means
                // four or more posts.
                List<Post> tmpPosts = posts;
                postListReq.updatetm = tmpPosts.get(tmpPosts.size() - 1).rank;
                postListReq.history = 1;
            } else if (type == 1)
            {
                requestType = 1;
                // An empty list has no rank to start from, so 0 is sent.
                if (posts.size() == 0)
                {
                    postListReq.updatetm = 0;
                } else
                {
                    postListReq.updatetm = posts.get(0).rank;
                }
                postListReq.history = 0;
            }
            postListReq.forumid = PreferenceManager.getDefaultSharedPreferences(getContext()).getLong("forumid", 1L);
            postListReq.count = 10;
            postListReq.best = 1;
            postListReq.userid = CommunityUserStore.getInstance(getContext()).userId;
            postListReq.unionid = CommunityUserStore.getInstance(getContext()).unionId;

            communityClient.requestPostList(postListReq,
                    new CommunityHttpCallback()
                    {
                        @Override
                        public void onCommunityHttpCallback(int code, int subcode, List list)
                        {
                            // The footer and the spinner are cleared for every reply, whether it
                            // succeeded or not.
                            footLayout.setVisibility(View.GONE);
                            refreshLayout.setRefreshing(false);
                            if (code == 0)
                            {
                                if (type == 2)
                                {
                                    // An empty page of older posts means there are no more; the
                                    // footer text says so and the list stays unchanged.
                                    if (list.size() == 0)
                                    {
                                        footText.setText(R.string.loading_no_more);
                                    } else
                                    {
                                        // Older posts are appended without the duplicate check
                                        // used for newer posts.
                                        posts.addAll(list);
                                    }
                                } else if (type == 0)
                                {
                                    // An empty full reload keeps whatever is shown, including
                                    // cached posts, and leaves loadedFromCache unchanged.
                                    if (list.size() > 0)
                                    {
                                        posts.clear();
                                        posts.addAll(0, list);
                                        loadedFromCache = false;
                                        saveLocalPosts();
                                    }
                                    // The footer is only attached once a full reload returns more
                                    // than five posts, so short lists never show it.
                                    if (list.size() > 5)
                                    {
                                        listView.addFooterView(footLayout);
                                    }
                                } else if (type == 1)
                                {
                                    if (list.size() > 0)
                                    {
                                        // If the list still holds cached posts, the new posts are
                                        // put in front of them and that combined list is written
                                        // to the cache. The in-memory list is then emptied, so
                                        // only the fresh posts stay on screen.
                                        if (loadedFromCache)
                                        {
                                            posts.addAll(0, list);
                                            saveLocalPosts();
                                            posts.clear();
                                            loadedFromCache = false;
                                        }

                                        // New posts go in front, and duplicates by postid are
                                        // dropped keeping the first copy, so a fresh server copy
                                        // wins over an older one. For example, [P3, P2] plus the
                                        // reply [P4, P3] gives [P4, P3, P3, P2] and then [P4, P3,
                                        // P2].
                                        posts.addAll(0, list);
                                        List<Post> tmp = new ArrayList<Post>();
                                        for (Post post : posts)
                                        {
                                            boolean find = false;
                                            for (int i = 0; i < tmp.size(); i++)
                                            {
                                                if (post.postid == tmp.get(i).postid)
                                                {
                                                    find = true;
                                                    break;
                                                }
                                            }
                                            if (!find)
                                            {
                                                tmp.add(post);
                                            }
                                        }
                                        posts.clear();
                                        posts.addAll(tmp);
                                    }
                                }
                                // Refreshes the rows after every successful reply, even one that
                                // changed nothing.
                                adapter.notifyDataSetChanged();
                            }
                            // Cleared after failures too, so the next load-more can retry.
                            isLoading = false;
                        }
                    }
            );
        }
    }

    /**
     * Starts a load of older posts once scrolling stops at the bottom, no load is running and
     * there are more than two rows. isLoading is set at once, so further idle events do nothing
     * during the 800 ms delay; it is cleared just before loadPosts(2) sets it again.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
        {
            if (isAtBottom && !isLoading && adapter.getCount() > 2)
            {
                // Has a visible effect only if a full reload has attached the footer.
                footLayout.setVisibility(View.VISIBLE);
                isLoading = true;
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        isLoading = false;
                        loadPosts(2);
                    }
                }, 800);
            }
        }
        Log.d(TAG, "scrollState:" + scrollState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // The last item is visible when first plus visible reaches the total, which counts the
        // banner header and any footer. For example, first 5, 4 visible and 9 in total gives true.
        isAtBottom = (firstVisibleItem + visibleItemCount == totalItemCount);
    }

    /**
     * Lays out posts three per two rows: even rows hold two posts, one twice as wide as the other,
     * and odd rows hold one.
     */
    private class PostAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            if (posts != null)
            {
                // Row count is posts.size() / 1.5, rounded half up. 3 posts give 2 rows; 4 give
                // 2.67 and so 3 rows; 7 give 4.67 and so 5 rows (two, one, two, one, one posts).
                BigDecimal div = new BigDecimal(posts.size() / 1.5);
                return div.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            }

            return 0;
        }

        @Override
        public Object getItem(int position)
        {
            if (posts == null) return null;
            return posts.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view;
            ItemHolder holder;

            // A new row view gets its holder and its click listeners once; recycled rows keep both
            // and only receive fresh data and tags below.
            if (convertView == null)
            {
                view = View.inflate(getContext(), R.layout.community_recommend_item, null);
                holder = new ItemHolder();

                holder.leftItem = (RelativeLayout) view.findViewById(R.id.layout_community_recommend_item_left);
                holder.rightItem = (RelativeLayout) view.findViewById(R.id.layout_community_recommend_item_right);
                holder.leftImage = (ImageView) view.findViewById(R.id.iv_community_recommend_item_left);
                holder.rightImage = (ImageView) view.findViewById(R.id.iv_community_recommend_item_right);
                holder.leftComment = view.findViewById(R.id.layout_community_recommend_item_left_comment);
                holder.rightComment = view.findViewById(R.id.layout_community_recommend_item_right_comment);
                holder.leftCommentCount = (TextView) view.findViewById(R.id.tv_community_recommend_item_left_comment);
                holder.rightCommentCount = (TextView) view.findViewById(R.id.tv_community_recommend_item_right_comment);
                holder.leftLike = (LinearLayout) view.findViewById(R.id.layout_community_recommend_item_left_like);
                holder.rightLike = (LinearLayout) view.findViewById(R.id.layout_community_recommend_item_right_like);
                holder.leftLikeCount = (TextView) view.findViewById(R.id.tv_community_recommend_item_left_like);
                holder.rightLikeCount = (TextView) view.findViewById(R.id.tv_community_recommend_item_right_like);

                // All clicks go to onClick, which tells like areas from item cells by their view
                // class and reads the Post from the tag set below.
                holder.leftItem.setOnClickListener(RecommendView.this);
                holder.rightItem.setOnClickListener(RecommendView.this);
                holder.leftLike.setOnClickListener(RecommendView.this);
                holder.rightLike.setOnClickListener(RecommendView.this);
                holder.leftComment.setOnClickListener(RecommendView.this);

                view.setTag(holder);
            } else
            {
                view = convertView;
                holder = (ItemHolder) view.getTag();
            }

            try
            {
                // 每两行显示三个帖子：偶数行两个，奇数行一个
                int index = position + position / 2;
                // Final copy of the holder for the image-load callbacks. Each row's start index is
                // position + position / 2 (row 0 gives 0, row 2 gives 3, row 4 gives 6); odd rows
                // step one further, so row 1 shows post 2 and row 3 shows post 5.
                final ItemHolder holderCopy = holder;
                // Odd rows show a single post, the one after the start index, in the left cell,
                // with the right cell hidden.
                if (position % 2 != 0)
                {
                    if (index + 1 >= posts.size())
                    {
                        // 第二部分不存在，填充空格
                        holder.rightItem.setVisibility(View.GONE);
                        holder.leftComment.setVisibility(View.VISIBLE);
                        holder.leftLike.setVisibility(View.VISIBLE);
                    } else
                    {
                        index++;
                        Post post = posts.get(index);
                        holder.leftItem.setTag(post);
                        holder.leftLike.setTag(post);

                        holder.leftComment.setTag(post);
                        holder.leftItem.setVisibility(VISIBLE);
                        holder.rightItem.setVisibility(View.GONE);

                        try
                        {
                            holder.leftCommentCount.setText(String.valueOf(post.comments));
                            holder.leftLikeCount.setText(String.valueOf(post.up));
                        } catch (Exception e)
                        {
                            holder.leftCommentCount.setText("0");
                            holder.leftLikeCount.setText("0");
                        }

                        // FIT_CENTER while the placeholder colour shows; the callback switches to
                        // CENTER_CROP once the thumbnail arrives, and a recycled row starts again
                        // from FIT_CENTER.
                        holder.leftImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        holder.leftComment.setVisibility(View.VISIBLE);
                        holder.leftLike.setVisibility(View.VISIBLE);

                        if (!TextUtils.isEmpty(post.thumburl))
                        {
                            // Thumbnails are resized to 640 by 320 before display.
                            VPaiPicasso.networkPicasso(getContext()).load(post.thumburl)
                                    .resize(640, 320)
                                    .placeholder(R.color.pic_load_fail_back1)
                                    .error(R.color.pic_load_fail_back1)
                                    .into(holder.leftImage, new Callback()
                                    {
                                        @Override
                                        public void onSuccess()
                                        {
                                            holderCopy.leftImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        }

                                        @Override
                                        public void onError()
                                        {
                                            holderCopy.leftImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                        }
                                    });
                        }
                    }
                } else
                {
                    // The wide cell alternates between even rows: row 0 has start index 0 and a
                    // wide left cell, row 2 has index 3 and a wide right cell, and row 4 has index
                    // 6 and a wide left cell again. The narrow side hides its comment area.
                    if (index % 2 == 0)
                    {
                        // 左边大
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.leftItem.getLayoutParams();
                        params.weight = 2f;
                        holder.leftItem.setLayoutParams(params);
                        holder.leftComment.setVisibility(View.VISIBLE);
                        holder.leftLike.setVisibility(View.VISIBLE);

                        params = (LinearLayout.LayoutParams) holder.rightItem.getLayoutParams();
                        params.weight = 1f;
                        holder.rightItem.setLayoutParams(params);
                        holder.rightComment.setVisibility(View.GONE);
                        holder.rightLike.setVisibility(View.VISIBLE);
                    } else
                    {
                        // 右边大
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.leftItem.getLayoutParams();
                        params.weight = 1f;
                        holder.leftItem.setLayoutParams(params);
                        holder.leftComment.setVisibility(View.GONE);
                        holder.leftLike.setVisibility(View.VISIBLE);
                        params = (LinearLayout.LayoutParams) holder.rightItem.getLayoutParams();
                        params.weight = 2f;
                        holder.rightItem.setLayoutParams(params);
                        holder.rightComment.setVisibility(View.VISIBLE);
                        holder.rightLike.setVisibility(View.VISIBLE);
                    }

                    // Past the end of the list the right cell is hidden.
                    if (index >= posts.size())
                    {
                        holder.rightItem.setVisibility(View.GONE);
                        holder.leftComment.setVisibility(View.VISIBLE);
                        holder.leftLike.setVisibility(View.VISIBLE);
                    } else
                    {
                        Post post = posts.get(index);
                        holder.leftItem.setTag(post);
                        holder.leftLike.setTag(post);
                        holder.leftComment.setTag(post);
                        holder.leftItem.setVisibility(VISIBLE);

                        try
                        {
                            holder.leftCommentCount.setText(String.valueOf(post.comments));
                            holder.leftLikeCount.setText(String.valueOf(post.up));
                        } catch (Exception e)
                        {
                            holder.leftCommentCount.setText("0");
                            holder.leftLikeCount.setText("0");
                        }

                        holder.leftImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        if (!TextUtils.isEmpty(post.thumburl))
                        {
                            VPaiPicasso.networkPicasso(getContext()).load(post.thumburl)
                                    .resize(640, 320)
                                    .placeholder(R.color.pic_load_fail_back1)
                                    .error(R.color.pic_load_fail_back1)
                                    .into(holder.leftImage, new Callback()
                                    {
                                        @Override
                                        public void onSuccess()
                                        {
                                            holderCopy.leftImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        }

                                        @Override
                                        public void onError()
                                        {
                                            holderCopy.leftImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                        }
                                    });
                        }

                        // 填充第二张图片
                        if (index + 1 < posts.size())
                        {
                            // The right cell takes the next post; when there is none, the else
                            // branch hides it.
                            index++;
                            post = posts.get(index);
                            holder.rightItem.setTag(post);
                            holder.rightLike.setTag(post);
                            holder.rightItem.setVisibility(VISIBLE);

                            try
                            {
                                holder.rightCommentCount.setText(String.valueOf(post.comments));
                                holder.rightLikeCount.setText(String.valueOf(post.up));
                            } catch (Exception e)
                            {
                                holder.rightCommentCount.setText("0");
                                holder.rightLikeCount.setText("0");
                            }

                            holder.rightImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            if (!TextUtils.isEmpty(post.thumburl))
                            {
                                VPaiPicasso.networkPicasso(getContext()).load(post.thumburl)
                                        .resize(640, 320)
                                        .placeholder(R.color.pic_load_fail_back1)
                                        .error(R.color.pic_load_fail_back1)
                                        .into(holder.rightImage, new Callback()
                                        {
                                            @Override
                                            public void onSuccess()
                                            {
                                                holderCopy.rightImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                            }

                                            @Override
                                            public void onError()
                                            {
                                                holderCopy.rightImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                            }
                                        });
                            }
                        } else
                        {
                            // 第二部分不存在，填充空格
                            holder.rightItem.setVisibility(View.GONE);
                            holder.leftComment.setVisibility(View.VISIBLE);
                            holder.leftLike.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } catch (Exception e)
            {
                // Any error while binding is logged, and the row is returned as far as it was
                // filled.
                Log.e(TAG, "getView():" + e.getMessage());
            }

            return view;
        }
    }

    /**
     * Child views of one row, looked up once and kept as the row's tag so that recycled rows skip
     * findViewById.
     */
    private class ItemHolder
    {
        RelativeLayout leftItem;
        RelativeLayout rightItem;
        ImageView leftImage;
        ImageView rightImage;
        View leftComment;
        View rightComment;
        TextView leftCommentCount;
        TextView rightCommentCount;
        LinearLayout leftLike;
        LinearLayout rightLike;
        TextView leftLikeCount;
        TextView rightLikeCount;
    }

    /**
     * Set while a praise or cancel request is in flight; praise ignores clicks until the callback
     * clears it.
     */
    private boolean isPraising = false;

    @Override
    public void onClick(View v)
    {
        // Like areas are LinearLayouts and item cells are RelativeLayouts, so the view class
        // decides between praising and opening; a click on a view of any other class does nothing.
        if (v instanceof LinearLayout)
        {
            Object obj = v.getTag();
            if (obj != null && obj instanceof Post)
            {
                Post post = (Post) obj;
                praise(post);
            }
        } else if (v instanceof RelativeLayout)
        {
            Object obj = v.getTag();
            if (obj != null && obj instanceof Post)
            {
                Post post = (Post) obj;
                // The cast assumes the view was created with an Activity context.
                Activity activity = (Activity) getContext();
                // Posts without attachments are not opened.
                if (post.atts == null || post.atts.length == 0)
                {
                    return;
                }
                // The screen opened depends on the type of the first attachment: type 1 opens the
                // video screen, anything else opens the photo screen.
                if (post.atts[0].type == 1)
                {
                    // The post itself travels as the "post" extra.
                    Intent intent = new Intent(activity, VideoSpaceActivity.class);
                    intent.putExtra("post", post);
                    activity.startActivity(intent);
                } else
                {
                    Intent intent = new Intent(activity, PhotoSpaceActivity.class);
                    intent.putExtra("post", post);
                    activity.startActivity(intent);
                }
                Log.d(TAG, "postlist: click postid:" + post.postid);
            }
        }
    }

    /**
     * Sends either a praise or a cancel, depending on whether the current user's id appears in the
     * post's likes. The local copy is updated only after the server answers with code 0.
     */
    private void praise(Post post)
    {
        if (isPraising) return;
        // Logged-out users get a notice and no request is sent.
        if (!CloudConfig.curUser().isCommunityLogin())
        {
            VPaiApplication.showToast(R.string.not_login_notice);
            return;
        }

        isPraising = true;
        praisePost = post;

        // The request carries the stored forum id (default 1) and the current user's ids.
        PraiseReq praiseReq = new PraiseReq();
        praiseReq.forumid = PreferenceManager.getDefaultSharedPreferences(getContext()).getLong("forumid", 1L);
        praiseReq.postid = praisePost.postid;
        praiseReq.userid = CommunityUserStore.getInstance(getContext()).userId;
        praiseReq.unionid = CommunityUserStore.getInstance(getContext()).unionId;

        // Stays true unless the scan finds the user, in which case a cancel is sent instead.
        boolean isPraise = true;
        Likes[] likes = post.likes;
        if (likes != null && likes.length > 0)
        {
            for (int i = 0; i < likes.length; i++)
            {
                if (praiseReq.userid == likes[i].userid)
                {
                    isPraise = false;
                    communityClient.requestPraiseCancel(praiseReq,
                            new CommunityHttpCallback()
                            {
                                @Override
                                public void onCommunityHttpCallback(int code, int subcode, List list)
                                {
                                    isPraising = false;
                                    if (code == 0)
                                    {
                                        if (posts != null && posts.size() > 0)
                                        {
                                            for (Post post : posts)
                                            {
                                                // The post is matched by postid against praisePost,
                                                // so whichever entry is in the list when the reply
                                                // arrives is the one updated.
                                                if (post.postid == praisePost.postid)
                                                {
                                                    undoLike(post);
                                                    // The event is tagged with the recommend origin, so
                                                    // other screens update their copies while
                                                    // EventOnPraiseEvent here ignores it and does not
                                                    // change the post a second time.
                                                    EventBus.getDefault().post(new PraiseRequest(false, post.postid, PraiseRequest.PraiseWhere.PraiseWhere_Recommend));
                                                    adapter.notifyDataSetChanged();
                                                }
                                            }
                                        }
                                    } else if (code == 505)
                                    {
                                        // For code 505 a PostHolder event is posted with the post;
                                        // this view's own EventOnPostDelEvent receives it too and
                                        // drops the post from the list.
                                        VPaiApplication.showToast(R.string.user_comment_fail_505);
                                        EventBus.getDefault().post(new PostHolder(praisePost));
                                    } else
                                    {
                                        VPaiApplication.showToast(R.string.user_praisecancel_fail);
                                    }
                                }
                            }
                    );
                    // Stops the scan, so only one cancel is sent even if the user appears more
                    // than once.
                    break;
                }
            }
        }
        if (isPraise)
        {
            // No entry for the user was found (or there are no likes), so a praise is sent; on
            // success addLike appends the user.
            communityClient.requestPraise(
                    praiseReq,
                    new CommunityHttpCallback()
                    {
                        @Override
                        public void onCommunityHttpCallback(int code, int subcode, List list)
                        {
                            isPraising = false;
                            if (code == 0)
                            {
                                if (posts != null && posts.size() > 0)
                                {
                                    for (Post post : posts)
                                    {
                                        if (post.postid == praisePost.postid)
                                        {
                                            addLike(post);
                                            EventBus.getDefault().post(new PraiseRequest(true, post.postid, PraiseRequest.PraiseWhere.PraiseWhere_Recommend));
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            } else if (code == 505)
                            {
                                VPaiApplication.showToast(R.string.user_comment_fail_505);
                                EventBus.getDefault().post(new PostHolder(praisePost));
                            } else
                            {
                                VPaiApplication.showToast(R.string.user_praise_fail);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Applies praise changes made on other screens to the matching post here. Events from this
     * view are skipped because its own copy is already updated. The post is matched against the
     * event's timestamp field, and only the first match is changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventOnPraiseEvent(PraiseRequest praiseRequest)
    {
        if (praiseRequest == null) return;
        if (praiseRequest.where == PraiseRequest.PraiseWhere.PraiseWhere_Recommend) return;
        Log.d(TAG, "EventOnPraiseEvent():isPraise:" + praiseRequest.praised);
        for (Post post : posts)
        {
            if (post.postid == praiseRequest.timestamp)
            {
                if (praiseRequest.praised)
                {
                    addLike(post);
                } else
                {
                    undoLike(post);
                }
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Keeps comment counts in step with other screens: a praised flag of true adds one comment and
     * false removes one, on the first post whose postid equals the event's timestamp.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventOnCommentEvent(PraiseState praiseState)
    {
        if (praiseState == null) return;
        Log.d(TAG, "EventOnCommentEvent():isComment:" + praiseState.praised);
        for (Post post : posts)
        {
            if (post.postid == praiseState.timestamp)
            {
                if (praiseState.praised)
                {
                    post.comments++;
                } else
                {
                    post.comments--;
                }
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Drops a post from the list when a PostHolder event names it; the local cache is not
     * rewritten here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventOnPostDelEvent(PostHolder postHolder)
    {
        if (postHolder == null) return;
        for (Post post : posts)
        {
            if (post.postid == postHolder.post.postid)
            {
                posts.remove(post);
                adapter.notifyDataSetChanged();
                // Breaking right after the remove is required, because continuing a for-each over
                // a list that was just modified would throw ConcurrentModificationException.
                break;
            }
        }
    }

    /**
     * Self-rescheduling task on this view's message queue: each run advances the pager one page
     * and queues the next run four seconds later, until stop removes it.
     */
    private class AutoScroller implements Runnable
    {
        @Override
        public void run()
        {
            int real = bannerViewPager.getCurrentItem();
            bannerViewPager.setCurrentItem(real + 1);
            postDelayed(this, 4000);
        }

        public void start()
        {
            // Removing any pending run first keeps at most one in the queue, so repeated starts do
            // not speed up the scrolling.
            stop();
            postDelayed(this, 4000);
        }

        public void stop()
        {
            removeCallbacks(this);
        }
    }
}
