/*
 * A single header view and a single footer view are added to all three adapters. showTab swaps
 * which adapter the RecyclerView uses and reloads that tab's list from its first page. lookedUser
 * starts as the passed object, is replaced when requestInfo answers, and updateHeader redraws the
 * header from it after each change. Paging uses one request counter for all tabs, so a tab switch
 * drops the old tab's pending page. Follow and like changes are written to the in-memory objects
 * only after the server returns 0.
 */
package com.privaria.community;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.qantik.astro.R;
import com.pelvevan.vpaicloud.community.CommunityClient;
import com.pelvevan.vpaicloud.community.callback.CommunityHttpCallback;
import com.pelvevan.vpaicloud.community.request.FollowReq;
import com.pelvevan.vpaicloud.community.request.PraiseReq;
import com.pelvevan.vpaicloud.community.request.UserCenterReq;
import com.pelvevan.vpaicloud.community.request.UserFanListReq;
import com.pelvevan.vpaicloud.community.request.UserFollowListReq;
import com.pelvevan.vpaicloud.community.request.UserPostListReq;
import com.pelvevan.vpaicloud.community.respond.Likes;
import com.pelvevan.vpaicloud.community.respond.Post;
import com.pelvevan.vpaicloud.community.respond.UserCenterInfo;
import com.privaria.VPaiApplication;
import com.privaria.cloud.CloudConfig;
import com.privaria.community.adapter.UserCenterAdapter;
import com.privaria.community.adapter.UserFanAdapter;
import com.privaria.community.adapter.UserFollowAdapter;
import com.privaria.community.event.PostHolder;
import com.privaria.community.event.PraiseRequest;
import com.privaria.community.listener.EndlessRecyclerOnScrollListener;
import com.privaria.community.session.CommunityUserStore;
import com.privaria.util.VPaiPicasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * A user's centre (extra "lookeduser"): the user's details and counts, and under them one of three
 * lists, switched by the counts: the user's posts, fans or follows, each paged back by time. The
 * user in the header and each listed user can be followed or unfollowed, a post liked.
 */
public class UserCenterActivity extends Activity implements View.OnClickListener {

	/**
	 * A page shorter than this means there is nothing older; used as the request count too.
	 */
	private static final int PAGE_SIZE = 10;
	/**
	 * Values of tab, which picks both the list and the request class in requestList.
	 */
	private static final int TAB_POSTS = 0;
	private static final int TAB_FANS = 1;
	private static final int TAB_FOLLOWS = 2;

	/**
	 * Replaced whole by the server's copy in requestInfo; read by every request.
	 */
	private UserCenterInfo lookedUser;
	private CommunityClient client;
	private RecyclerView recyclerView;
	/**
	 * Kept so showTab can reset its paging state when the list changes.
	 */
	private EndlessRecyclerOnScrollListener scrollListener;
	/**
	 * The same view is added to all three adapters, so its ids are looked up once, here.
	 */
	private View headerView;
	private TextView footText;
	private TextView followView;

	private List<Post> posts = new ArrayList<>();
	private List<UserCenterInfo> fans = new ArrayList<>();
	private List<UserCenterInfo> follows = new ArrayList<>();
	private UserCenterAdapter postAdapter;
	private UserFanAdapter fanAdapter;
	private UserFollowAdapter followAdapter;
	private int tab = TAB_POSTS;
	private boolean loading = false;
	/**
	 * Bumped by each list request in any tab; a callback with an older serial is ignored.
	 */
	private int requestSerial = 0;
	/**
	 * Set while a like or unlike is in flight; further taps are dropped.
	 */
	private boolean praising = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_user_center);
		// Must be present: the header and every request read it.
		lookedUser = (UserCenterInfo) getIntent().getSerializableExtra("lookeduser");
		client = CommunityClient.getClient();

		recyclerView = (RecyclerView) findViewById(R.id.user_center_rv);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		headerView = LayoutInflater.from(this).inflate(R.layout.community_user_center_head, recyclerView, false);
		View footer = LayoutInflater.from(this).inflate(R.layout.community_photo_detail_foot, recyclerView, false);
		footText = (TextView) footer.findViewById(R.id.photo_detail_foot_tv);
		followView = (TextView) headerView.findViewById(R.id.user_center_head_follow);
		followView.setOnClickListener(this);
		headerView.findViewById(R.id.user_center_head_posts).setOnClickListener(this);
		headerView.findViewById(R.id.user_center_head_fans).setOnClickListener(this);
		headerView.findViewById(R.id.user_center_head_follows).setOnClickListener(this);
		findViewById(R.id.user_center_back).setOnClickListener(this);

		postAdapter = new UserCenterAdapter(this, posts);
		postAdapter.addHeader(headerView);
		postAdapter.addFooter(footer);
		postAdapter.setOnPostActionListener(new UserCenterAdapter.OnPostActionListener() {
			@Override
			public void onAction(View view, int position) {
				togglePraise(posts.get(position));
			}
		});
		fanAdapter = new UserFanAdapter(this, fans);
		fanAdapter.addHeader(headerView);
		fanAdapter.addFooter(footer);
		fanAdapter.setOnActionListener(new UserFanAdapter.OnFanActionListener() {
			@Override
			public void onAction(View view, int position) {
				toggleFollow(fans.get(position));
			}
		});
		followAdapter = new UserFollowAdapter(this, follows);
		// The follow adapter takes its header and footer through differently named setters.
		followAdapter.setHeaderView(headerView);
		followAdapter.setFooterView(footer);
		followAdapter.setOnItemClickListener(new UserFollowAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				toggleFollow(follows.get(position));
			}
		});
		// The posts tab shows first, matching tab's starting value.
		recyclerView.setAdapter(postAdapter);
		scrollListener = new EndlessRecyclerOnScrollListener(layoutManager) {
			@Override
			public void onLoadMore(int currentPage) {
				// The history constant of the post request is used for all three tabs; the request
				// classes share it.
				requestList(UserPostListReq.TYPE_HISTORY);
			}
		};
		recyclerView.addOnScrollListener(scrollListener);

		// The header is drawn from the passed object at once, then again when requestInfo answers.
		updateHeader();
		requestInfo();
		requestList(UserPostListReq.TYPE_NEWEST);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_center_back:
			finish();
			break;
		case R.id.user_center_head_follow:
			toggleFollow(lookedUser);
			break;
		case R.id.user_center_head_posts:
			showTab(TAB_POSTS, postAdapter);
			break;
		case R.id.user_center_head_fans:
			showTab(TAB_FANS, fanAdapter);
			break;
		case R.id.user_center_head_follows:
			showTab(TAB_FOLLOWS, followAdapter);
			break;
		default:
			break;
		}
	}

	private void showTab(int newTab, RecyclerView.Adapter adapter) {
		// Choosing the tab already shown does nothing, keeping its list and scroll position.
		if (tab == newTab) {
			return;
		}
		tab = newTab;
		// The footer is shared, so the old tab's no-more text is cleared.
		footText.setText("");
		recyclerView.setAdapter(adapter);
		// Without this the scroll listener's counters would carry over from the previous list.
		scrollListener.resetState();
		// The newer serial drops any page still loading for the previous tab.
		requestList(UserPostListReq.TYPE_NEWEST);
	}

	/**
	 * False while logged out, so then no user counts as the current one.
	 */
	private boolean isMe(long userId) {
		return CloudConfig.curUser().isCommunityLogin() && userId == CommunityUserStore.getInstance(this).userId;
	}

	private void updateHeader() {
		((TextView) findViewById(R.id.user_center_title)).setText(lookedUser.lookedUserName);
		((TextView) headerView.findViewById(R.id.user_center_head_username)).setText(lookedUser.lookedUserName);
		((TextView) headerView.findViewById(R.id.user_center_head_location)).setText(lookedUser.lookedUserLocation);
		((TextView) headerView.findViewById(R.id.user_center_head_posts)).setText(getString(R.string.user_center_posts, lookedUser.postnum));
		((TextView) headerView.findViewById(R.id.user_center_head_fans)).setText(getString(R.string.user_center_fans, lookedUser.fannum));
		((TextView) headerView.findViewById(R.id.user_center_head_follows)).setText(getString(R.string.user_center_follows, lookedUser.follownum));
		CircleImageView avatar = (CircleImageView) headerView.findViewById(R.id.user_center_head_circleimg);
		if (!TextUtils.isEmpty(lookedUser.lookedUserHeadImg)) {
			VPaiPicasso.networkPicasso(this).load(lookedUser.lookedUserHeadImg).placeholder(R.drawable.me_normal)
					.error(R.drawable.me_normal).into(avatar);
		}
		// As in the fan and follow rows: no button on one's own centre, else follow or unfollow.
		if (isMe(lookedUser.lookedUserId)) {
			followView.setVisibility(View.GONE);
		} else if (lookedUser.isFollowed == 1) {
			followView.setVisibility(View.VISIBLE);
			followView.setText(R.string.user_center_unfollow);
			followView.setBackgroundResource(R.drawable.user_center_followed_view_shape);
			// Unfollow shows no plus icon.
			followView.setCompoundDrawables(null, null, null, null);
		} else {
			followView.setVisibility(View.VISIBLE);
			followView.setText(R.string.user_center_follow);
			followView.setBackgroundResource(R.drawable.user_center_follow_view_shape);
			Drawable drawableLeft = getResources().getDrawable(R.drawable.follow_view_selector);
			// setCompoundDrawables draws with the drawable's own bounds, which are empty until set
			// here.
			drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
			followView.setCompoundDrawables(drawableLeft, null, null, null);
		}
	}

	private void requestInfo() {
		CommunityUserStore me = CommunityUserStore.getInstance(this);
		UserCenterReq req = new UserCenterReq();
		req.lookeduserid = lookedUser.lookedUserId;
		req.userid = me.userId;
		req.unionid = me.unionId;
		// Forum id from the default preferences, 1 when unset.
		req.forumid = PreferenceManager.getDefaultSharedPreferences(this).getLong("forumid", 1L);
		client.requestUserCenterInfo(req, new CommunityHttpCallback() {
			@Override
			public void onCommunityHttpCallback(int resultCode, int id, List list) {
				// Only a success with a first element replaces lookedUser; otherwise the passed
				// copy stays.
				if (resultCode == 0 && list.get(0) != null) {
					lookedUser = (UserCenterInfo) list.get(0);
					updateHeader();
				}
			}
		});
	}

	/**
	 * Loads the current tab's list: TYPE_NEWEST the first page, TYPE_HISTORY the entries older
	 * than the last one shown. The three request classes share these fields and constants.
	 */
	private void requestList(final int history) {
		// The tab is captured now; a tab switch later bumps the serial, so the answer cannot land
		// in another tab's list.
		final int listTab = tab;
		final List current = listTab == TAB_POSTS ? posts : listTab == TAB_FANS ? fans : follows;
		if (history == UserPostListReq.TYPE_HISTORY && (loading || current.isEmpty())) {
			return;
		}
		// A first page (of this or another tab) supersedes a page still under way, whose answer
		// is then dropped.
		final int serial = ++requestSerial;
		// 0 for a first page; only older pages send a cursor.
		long updatetm = 0;
		if (history == UserPostListReq.TYPE_HISTORY) {
			Object last = current.get(current.size() - 1);
			// Posts page by their createtime, fans and follows by their time; both are strings
			// parsed to long. Example: a last post with createtime "1500" sends updatetm 1500.
			updatetm = Long.valueOf(last instanceof Post ? ((Post) last).createtime : ((UserCenterInfo) last).time);
		}
		CommunityUserStore me = CommunityUserStore.getInstance(this);
		long forumId = PreferenceManager.getDefaultSharedPreferences(this).getLong("forumid", 1L);
		CommunityHttpCallback callback = new CommunityHttpCallback() {
			@Override
			public void onCommunityHttpCallback(int resultCode, int id, List list) {
				if (serial != requestSerial) {
					return;
				}
				// Cleared only by the answer to the latest request; a dropped answer leaves
				// loading to the newer one.
				loading = false;
				if (resultCode == 0) {
					if (history == UserPostListReq.TYPE_NEWEST) {
						current.clear();
					}
					current.addAll(list);
					// Example: a page of 4 shows the no-more text; a full page of 10 leaves the
					// footer blank.
					footText.setText(list.size() < PAGE_SIZE ? getString(R.string.loading_no_more) : "");
					// The adapter shown now belongs to listTab, since any tab switch since the
					// request would have made this answer stale.
					recyclerView.getAdapter().notifyDataSetChanged();
				}
			}
		};
		// Set after the cursor is read and before the request goes out.
		loading = true;
		if (listTab == TAB_POSTS) {
			UserPostListReq req = new UserPostListReq();
			req.lookeduserid = lookedUser.lookedUserId;
			req.userid = me.userId;
			req.unionid = me.unionId;
			req.forumid = forumId;
			req.history = history;
			req.updatetm = updatetm;
			req.count = PAGE_SIZE;
			client.requestUserCenterPostList(req, callback);
		} else if (listTab == TAB_FANS) {
			UserFanListReq req = new UserFanListReq();
			req.lookeduserid = lookedUser.lookedUserId;
			req.userid = me.userId;
			req.unionid = me.unionId;
			req.forumid = forumId;
			req.history = history;
			req.updatetm = updatetm;
			req.count = PAGE_SIZE;
			client.requestUserFanList(req, callback);
		} else {
			UserFollowListReq req = new UserFollowListReq();
			req.lookeduserid = lookedUser.lookedUserId;
			req.userid = me.userId;
			req.unionid = me.unionId;
			req.forumid = forumId;
			req.history = history;
			req.updatetm = updatetm;
			req.count = PAGE_SIZE;
			client.requestUserFollowList(req, callback);
		}
	}

	/**
	 * Follows the user, or unfollows one already followed (type 1 / 0, as postlike).
	 */
	private void toggleFollow(final UserCenterInfo user) {
		if (!CloudConfig.curUser().isCommunityLogin()) {
			VPaiApplication.showToast(R.string.not_login_notice);
			return;
		}
		CommunityUserStore me = CommunityUserStore.getInstance(this);
		final FollowReq req = new FollowReq();
		req.lookeduserid = user.lookedUserId;
		req.userid = me.userId;
		req.unionid = me.unionId;
		req.forumid = PreferenceManager.getDefaultSharedPreferences(this).getLong("forumid", 1L);
		// Type 0 unfollows a user already followed (isFollowed 1); any other value follows.
		req.type = user.isFollowed == 1 ? 0 : 1;
		client.requestFollow(req, new CommunityHttpCallback() {
			@Override
			public void onCommunityHttpCallback(int resultCode, int id, List list) {
				if (resultCode != 0) {
					VPaiApplication.showToast(R.string.user_follow_fail);
					return;
				}
				// Example: following gives type 1 and +1; unfollowing gives type 0 and -1.
				int change = req.type == 1 ? 1 : -1;
				// The row's object is changed in place, so notifying the adapter redraws its
				// button.
				user.isFollowed = req.type;
				// Following the user whose centre is shown changes their fan count; on one's own
				// centre, following someone in a list changes the follow count instead.
				if (user.lookedUserId == lookedUser.lookedUserId) {
					lookedUser.isFollowed = req.type;
					lookedUser.fannum += change;
				} else if (isMe(lookedUser.lookedUserId)) {
					lookedUser.follownum += change;
				}
				// Both the header and the current list are redrawn from the changed objects.
				updateHeader();
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		});
	}

	/**
	 * Liked means the user's id is in post.likes, as in the feeds; the feeds follow through
	 * PraiseRequest, and drop a post found deleted (505) through PostHolder.
	 */
	private void togglePraise(final Post post) {
		if (praising) {
			return;
		}
		if (!CloudConfig.curUser().isCommunityLogin()) {
			VPaiApplication.showToast(R.string.not_login_notice);
			return;
		}
		final CommunityUserStore me = CommunityUserStore.getInstance(this);
		// Built before the request: everyone else's likes, without the user's own entry or nulls.
		final List<Likes> likes = new ArrayList<>();
		boolean liked = false;
		if (post.likes != null) {
			for (Likes like : post.likes) {
				if (like != null && like.userid == me.userId) {
					liked = true;
				} else if (like != null) {
					likes.add(like);
				}
			}
		}
		// Like when the user's id was not found, unlike when it was.
		final boolean praise = !liked;
		praising = true;
		PraiseReq req = new PraiseReq();
		req.forumid = post.forumid;
		req.postid = post.postid;
		req.userid = me.userId;
		req.unionid = me.unionId;
		CommunityHttpCallback callback = new CommunityHttpCallback() {
			@Override
			public void onCommunityHttpCallback(int resultCode, int id, List list) {
				praising = false;
				if (resultCode == 0) {
					// Example: likes [A, me] unliked become [A]; [A] liked becomes [A, me].
					if (praise) {
						Likes like = new Likes();
						like.userid = me.userId;
						likes.add(like);
					}
					post.likes = likes.toArray(new Likes[0]);
					// The count moves by one to match the rebuilt likes array.
					post.up += praise ? 1 : -1;
					postAdapter.notifyDataSetChanged();
					// Lets the feeds update their copy; the UserCenter origin tells them where the
					// change came from.
					EventBus.getDefault().post(new PraiseRequest(praise, post.postid, PraiseRequest.PraiseWhere.PraiseWhere_UserCenter));
				} else if (resultCode == 505) {
					VPaiApplication.showToast(R.string.user_comment_fail_505);
					// The deleted post leaves this list too, and the feeds drop it through
					// PostHolder.
					posts.remove(post);
					postAdapter.notifyDataSetChanged();
					EventBus.getDefault().post(new PostHolder(post));
				} else {
					// praising was cleared first, so the same toggle can be tried again.
					VPaiApplication.showToast(praise ? R.string.user_praise_fail : R.string.user_praisecancel_fail);
				}
			}
		};
		if (praise) {
			client.requestPraise(req, callback);
		} else {
			client.requestPraiseCancel(req, callback);
		}
	}
}
