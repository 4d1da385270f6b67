/*
 * Shows a scrolling list of community posts with pull-to-refresh and a loading footer. On creation
 * it first shows posts cached in a local database, then fetches the forum list, stores the first
 * forum's id under "forumid" in default shared preferences, and asks the server for the newest
 * posts. requestPosts has three modes: replace the list (UP), merge newer posts at the top (DOWN),
 * or append older posts (BOTTOM). The fields loadMode, loading and loadedFromDb are shared between
 * each request and its callback. Praise, comment-count and delete events arriving through EventBus
 * edit posts in place, and PostAdapter binds each post to a row whose buttons open detail, user,
 * share, report, delete and praise actions.
 */
package com.privaria.community.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qantik.astro.R;
import com.pelvevan.vpaicloud.community.CommunityClient;
import com.pelvevan.vpaicloud.community.callback.CommunityHttpCallback;
import com.pelvevan.vpaicloud.community.request.PostListReq;
import com.pelvevan.vpaicloud.community.request.PraiseReq;
import com.pelvevan.vpaicloud.community.request.UserIdReq;
import com.pelvevan.vpaicloud.community.respond.Forum;
import com.pelvevan.vpaicloud.community.respond.Likes;
import com.pelvevan.vpaicloud.community.respond.Post;
import com.pelvevan.vpaicloud.community.respond.UserCenterInfo;
import com.privaria.VPaiApplication;
import com.privaria.cloud.CloudConfig;
import com.privaria.community.PhotoDetailActivity;
import com.privaria.community.PhotoSpaceActivity;
import com.privaria.community.ReportActivity;
import com.privaria.community.UserCenterActivity;
import com.privaria.community.VideoSpaceActivity;
import com.privaria.community.event.IndexHolder;
import com.privaria.community.event.PostHolder;
import com.privaria.community.event.PraiseRequest;
import com.privaria.community.event.PraiseState;
import com.privaria.community.session.CommunityUserStore;
import com.privaria.community.views.dialog.FuncPopupWindow;
import com.privaria.database.VpaiCommunityNewPartDataHelpler;
import com.privaria.util.DateShowUtil;
import com.privaria.util.VPaiPicasso;
import com.privaria.widget.VPaiDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own refresh listener and list scroll listener, so pull gestures and list-end
 * detection both feed requestPosts.
 */
public class NewestView extends LinearLayout implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

	//LOG标签
	private static final String TAG = RecommendView.class.getSimpleName();
	//UI组件
	private SwipeRefreshLayout refreshLayout;
	private ListView listView;
	//分享弹窗
	private SharePopupWindow2 sharePopup;
	//应用相关
	private CommunityClient client;
	/**
	 * Set only from the first entry of a successful forum-list reply; while it is null,
	 * requestPosts sends nothing.
	 */
	private Forum forum;
	/**
	 * The list the adapter reads directly, so every change to it has to be followed by
	 * adapter.notifyDataSetChanged() before the ListView sees it.
	 */
	private List<Post> posts = new ArrayList<>();
	private PostAdapter adapter;
	/**
	 * The post whose praise or cancel request is in flight; the callbacks find list entries by its
	 * postid.
	 */
	private Post currentPost;
	//布尔状态
	private boolean praiseInProgress = false;
	/**
	 * True while the list holds rows read from the database; it makes the next refresh use UP
	 * (full replace) instead of DOWN (merge).
	 */
	private boolean loadedFromDb = false;
	/**
	 * Raised when a post-list request is sent and lowered in its callback whatever the result;
	 * bottom loading is blocked while it is true.
	 */
	private boolean loading = false;
	/**
	 * Updated on every scroll callback and read when scrolling stops, to decide whether to fetch
	 * an older page.
	 */
	private boolean atBottom = false;
	//相关事务
	private VpaiCommunityNewPartDataHelpler dataHelper;
	//自定义相关
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
	private RelativeLayout footerLayout;
	private TextView footerText;
	/**
	 * Mode of the most recent request. The reply callback reads this field, not its own parameter,
	 * so the reply is handled according to whichever request was sent last.
	 */
	private int loadMode = 0;
	//常量定义
	private static final int LOAD_MODE_UP = 0;
	private static final int LOAD_MODE_DOWN = 1;
	private static final int LOAD_MODE_BOTTOM = 2;

	/**
	 * All three constructors run the same steps in the same order. initViews must come first
	 * because initData uses listView, and loadPostsFromDb calls the adapter that initData creates.
	 */
	public NewestView(Context context) {
		super(context);
		initViews();
		initPlaceholder();
		initData();
	}

	public NewestView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
		initPlaceholder();
		initData();
	}

	public NewestView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
		initPlaceholder();
		initData();
	}

	/**************************
	 ****   3.3 初始化分支   ****
	 **************************/

	//初始化组件
	private void initViews() {
		// Inflating with this view as the root attaches the layout's children directly inside this
		// LinearLayout.
		View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.community_newest_view, this);
		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_community_new);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light, android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		// How far the user has to pull down before onRefresh fires.
		refreshLayout.setDistanceToTriggerSync(300);
		refreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
		listView = (ListView) view.findViewById(R.id.lv_community_new);
		// The footer is inflated without a parent and added to the list once. It is shown while a
		// bottom page loads and hidden again when any post-list reply arrives.
		footerLayout = (RelativeLayout) inflate(getContext(), R.layout.community_photo_detail_foot, null);
		footerText = (TextView) footerLayout.findViewById(R.id.photo_detail_foot_tv);
		listView.addFooterView(footerLayout);
	}

	//初始化占位
	private void initPlaceholder() {

	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// initData has already registered this view during construction. The isRegistered check
		// prevents a second registration on first attach, which EventBus rejects with an
		// exception, and it re-registers the view when it is attached again after a detach.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Unregistering on detach stops the bus from holding this view and delivering events to it
		// while it is off screen.
		EventBus.getDefault().unregister(this);
		super.onDetachedFromWindow();
	}

	//初始化逻辑分支
	private void initData() {
		// Registers with EventBus for the praise, comment, delete and tab events below. It is
		// unregistered when the view leaves the window and registered again when it returns.
		EventBus.getDefault().register(this);
		// The adapter is attached before any data arrives, so the cached and network loads below
		// only need to notify it.
		adapter = new PostAdapter();
		listView.setAdapter(adapter);
		listView.setOnScrollListener(this);
		dataHelper = VpaiCommunityNewPartDataHelpler.getInstance(getContext());
		client = CommunityClient.getClient();
		UserIdReq req = new UserIdReq();
		req.userid = CommunityUserStore.getInstance(getContext()).userId;
		req.unionid = CommunityUserStore.getInstance(getContext()).unionId;
		client.requestForumList(req, new CommunityHttpCallback() {
			@Override
			public void onCommunityHttpCallback(int resultCode, int resultString, List communityList) {
				// Only the first forum in the reply is used. Its id is saved so that requestPosts
				// and the praise requests can read "forumid", which falls back to 1 when it was
				// never stored.
				if (resultCode == 0 && !communityList.isEmpty()) {
					NewestView.this.forum = (Forum) communityList.get(0);
					SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(NewestView.this.getContext()).edit();
					edit.putLong("forumid", forum.id);
					edit.commit();
					NewestView.this.requestPosts(NewestView.LOAD_MODE_UP);
				} else {
					// On failure or an empty forum list, this only stops the refresh spinner; no
					// post request is made.
					refreshLayout.setRefreshing(false);
					if (loadMode == LOAD_MODE_UP) {
					}
				}
			}
		});
		// Called right after the forum request is sent, so the cached posts fill the list without
		// waiting for that reply.
		loadPostsFromDb();
	}

	/**************************
	 ****   3.2 独立分支   ****
	 **************************/

	//删除集合中某个点赞信息
	private void removeLike(Post post) {
		post.up -= 1;
		for (int i = 0; post.likes != null && i < post.likes.length; i++) {
			if (post.likes[i].userid == CommunityUserStore.getInstance(getContext()).userId) {
				post.likes[i].userid = 0;
			}
		}
	}

	//添加集合中某个点赞信息
	private void addLike(Post post) {
		post.up += 1;
		if (post.likes != null && post.likes.length > 0) {
			Likes[] likes = new Likes[post.likes.length + 1];
			for (int i = 0; i < post.likes.length; i++) {
				likes[i] = post.likes[i];
			}
			Likes like = new Likes();
			like.userid = CommunityUserStore.getInstance(getContext()).userId;
			likes[post.likes.length] = like;
			post.likes = likes;
		} else {
			Likes[] likes = new Likes[1];
			Likes like = new Likes();
			like.userid = CommunityUserStore.getInstance(getContext()).userId;
			likes[0] = like;
			post.likes = likes;
		}
	}

	//从数据库加载所有帖子
	private void loadPostsFromDb() {
		// The flag is set even when the database holds no posts. In that case the list is left as
		// it was, but the adapter is still notified.
		loadedFromDb = true;
		List<Post> dbPosts = null;
		dbPosts = dataHelper.getAllPost();
		if (dbPosts != null && dbPosts.size() > 0) {
			posts.clear();
			posts.addAll(dbPosts);
		}
		adapter.notifyDataSetChanged();
	}

	//保存所有帖子到数据库
	private void savePostsToDb() {
		if (posts != null && posts.size() > 0 && dataHelper != null) {
			dataHelper.deleteAllPost();
			for (Post post : posts) {
				dataHelper.insertPost(post);
			}
		}
	}

	/**************************
	 ****   3.1 外部重写   ****
	 **************************/

	@Override
	public void onRefresh() {
		// The work is posted to the view's message queue. It picks one of three paths: fetch the
		// forum first if it is still unknown, do a full replace while showing cached rows, or
		// otherwise merge newer posts.
		post(new Runnable() {
			@Override
			public void run() {
				if (forum == null) {
					UserIdReq userReq = new UserIdReq();
					userReq.userid = CommunityUserStore.getInstance(NewestView.this.getContext()).userId;
					userReq.unionid = CommunityUserStore.getInstance(NewestView.this.getContext()).unionId;
					client.requestForumList(userReq, new CommunityHttpCallback() {
						@Override
						public void onCommunityHttpCallback(int resultCode, int resultString, List communityList) {
							if (resultCode == 0 && !communityList.isEmpty()) {
								forum = (Forum) communityList.get(0);
								SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(NewestView.this.getContext()).edit();
								edit.putLong("forumid", forum.id);
								edit.commit();
								requestPosts(LOAD_MODE_UP);
							} else {
								refreshLayout.setRefreshing(false);
							}
						}
					});
				} else if (loadedFromDb) {
					requestPosts(LOAD_MODE_UP);
				} else {
					requestPosts(LOAD_MODE_DOWN);
				}
			}
		});
	}

	//通信请求事件
	private void requestPosts(final int loadMode) {
		if (forum != null) {
			loading = true;
			PostListReq req = new PostListReq();
			if (loadMode == LOAD_MODE_UP) {
				this.loadMode = LOAD_MODE_UP;
				req.updatetm = 0;
				req.history = 0;
			} else if (loadMode == LOAD_MODE_BOTTOM) {
				this.loadMode = LOAD_MODE_BOTTOM;
				// BOTTOM reads the last post, so it needs a non-empty list; onScrollStateChanged
				// only asks for it when the adapter has more than two rows. createtime is parsed
				// with Long.valueOf, so a non-numeric value throws NumberFormatException.
				String postTime = posts.get(posts.size() - 1).createtime;
				if (TextUtils.isEmpty(postTime)) {
					req.updatetm = 0;
				} else {
					req.updatetm = Long.valueOf(postTime);
				}
				req.history = 1;
			} else if (loadMode == LOAD_MODE_DOWN) {
				this.loadMode = LOAD_MODE_DOWN;
				if (posts.size() == 0) {
					req.updatetm = 0;
				} else {
					// DOWN asks for posts newer than the first, newest row. With an empty list it
					// sends 0, the same as a first-page request.
					String postTime = posts.get(0).createtime;
					if (TextUtils.isEmpty(postTime)) {
						req.updatetm = 0;
					} else {
						req.updatetm = Long.valueOf(postTime);
					}
				}
				req.history = 0;
			}
			// Uses the forum id saved by the forum-list callback, or 1 if none was saved.
			req.forumid = PreferenceManager.getDefaultSharedPreferences(getContext()).getLong("forumid", 1L);
			// Each page asks for 10 posts with best set to 0.
			req.count = 10;
			req.best = 0;
			req.userid = CommunityUserStore.getInstance(getContext()).userId;
			req.unionid = CommunityUserStore.getInstance(getContext()).unionId;
			client.requestPostList(req, new CommunityHttpCallback() {
				@Override
				public void onCommunityHttpCallback(int resultCode, int resultString, List newPosts) {
					// The footer is hidden and the spinner stopped for every reply, including
					// failures.
					footerLayout.setVisibility(View.GONE);
					refreshLayout.setRefreshing(false);
					if (resultCode == 0) {
						if (NewestView.this.loadMode == LOAD_MODE_BOTTOM) {
							int count = newPosts.size();
							// An empty older page changes the footer text to the no-more message
							// and leaves the list unchanged.
							if (count == 0) {
								footerText.setText(R.string.loading_no_more);
							} else {
								posts.addAll(newPosts);
							}
						} else if (NewestView.this.loadMode == LOAD_MODE_UP) {
							// A full replace happens only when the server returns posts. An empty
							// reply keeps the current rows, including cached ones, and keeps
							// loadedFromDb as it was.
							if (newPosts.size() > 0) {
								posts.clear();
								posts.addAll(0, newPosts);
								loadedFromDb = false;
								savePostsToDb();
							}
						} else if (NewestView.this.loadMode == LOAD_MODE_DOWN) {
							if (newPosts.size() > 0) {
								// While cached rows are shown, the new posts are put in front of
								// them and the combined list is saved, then the list is emptied.
								// For example, cached [A, B] with new [C] saves [C, A, B] to the
								// database, while the list ends up holding only [C] after the next
								// line.
								if (loadedFromDb) {
									posts.addAll(0, newPosts);
									savePostsToDb();
									posts.clear();
									loadedFromDb = false;
								}
								// New posts are prepended and then duplicates are removed by
								// postid, keeping the first copy seen. The fresh copies come
								// first, so they win. For example, [D', C'] added to [C, D] gives
								// [D', C', C, D], which reduces to [D', C'].
								posts.addAll(0, newPosts);
								List<Post> temPosts = new ArrayList<>();
								for (Post post1 : NewestView.this.posts) {
									boolean show = false;
									for (int i = 0; i < temPosts.size(); i++) {
										if (post1.postid == temPosts.get(i).postid) {
											show = true;
											break;
										}
									}
									if (!show) {
										temPosts.add(post1);
									}
								}
								posts.clear();
								posts.addAll(temPosts);
							}
						}
						// The adapter is only refreshed on success. On failure the rows stay as
						// they were, while loading is still cleared below.
						adapter.notifyDataSetChanged();
					}
					loading = false;
				}
			});
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A bottom load starts only when scrolling has stopped at the list end, no request is
		// running, and there are at least three posts. The adapter count excludes the footer.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& atBottom && !loading
				&& adapter.getCount() > 2) {
			footerLayout.setVisibility(View.VISIBLE);
			//加载具体-->
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					requestPosts(LOAD_MODE_BOTTOM);
				}
			}, 800);
		}
		Log.d(TAG, "scrollState:" + scrollState);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// totalItemCount includes the footer row. For example, first 5 plus 6 visible equals a
		// total of 11, so atBottom becomes true once the footer is in view.
		atBottom = (firstVisibleItem + visibleItemCount == totalItemCount);
	}

	/***************************
	 ****  3.4 事件总线分支   ****
	 **************************/

	//点赞或取消点赞
	private void togglePraise(Post post) {
		if (!praiseInProgress) {
			if (CloudConfig.curUser().isCommunityLogin()) {
				praiseInProgress = true;
				currentPost = post;
				PraiseReq request = new PraiseReq();
				request.forumid = PreferenceManager.getDefaultSharedPreferences(getContext()).getLong("forumid", 1L);
				request.postid = currentPost.postid;
				request.userid = CommunityUserStore.getInstance(getContext()).userId;
				request.unionid = CommunityUserStore.getInstance(getContext()).unionId;
				boolean isNeedPraise = true;
				Likes[] likes = currentPost.likes;
				if (likes != null && likes.length > 0) {
					for (int i = 0; i < likes.length; i++) {
						if (request.userid == likes[i].userid) {
							client.requestPraiseCancel(request, new CommunityHttpCallback() {
								@Override
								public void onCommunityHttpCallback(int resultCode, int resultString, List byteList) {
									praiseInProgress = false;
									if (resultCode == 0) {
										// The loop has no break, so every list entry with the
										// post's id gets the like change. The PraiseRequest is
										// tagged Newest so that EventOnPraiseEvent in this view
										// skips it while other listeners apply it.
										if (posts != null && posts.size() > 0) {
											Post item;
											for (Post post : posts) {
												if (post.postid == currentPost.postid) {
													item = post;
													removeLike(item);
													PraiseRequest praise = new PraiseRequest(false, item.postid,
															PraiseRequest.PraiseWhere.PraiseWhere_Newest);
													EventBus.getDefault().post(praise);
													adapter.notifyDataSetChanged();
												}
											}
										}
									} else if (resultCode == 505) {
										VPaiApplication.showToast(R.string.user_comment_fail_505);
										PostHolder postHolder = new PostHolder(currentPost);
										EventBus.getDefault().post(postHolder);
									} else {
										VPaiApplication.showToast(R.string.user_praisecancel_fail);
									}
								}
							});
							// Marks that a cancel was sent, so the praise branch below is skipped;
							// break stops scanning the remaining likes.
							isNeedPraise = false;
							break;
						}
					}
				}
				if (isNeedPraise) {
					client.requestPraise(request, new CommunityHttpCallback() {
						@Override
						public void onCommunityHttpCallback(int resultCode, int resultString, List byteList) {
							// The same flow as the cancel callback, but adding the user's like and
							// posting a praised PraiseRequest.
							praiseInProgress = false;
							if (resultCode == 0) {
								if (posts != null && posts.size() > 0) {
									Post item;
									for (Post post : posts) {
										if (post.postid == currentPost.postid) {
											item = post;
											addLike(item);
											PraiseRequest praise = new PraiseRequest(true, item.postid, PraiseRequest.PraiseWhere.PraiseWhere_Newest);
											EventBus.getDefault().post(praise);
											adapter.notifyDataSetChanged();
										}
									}
								}
							} else if (resultCode == 505) {
								VPaiApplication.showToast(R.string.user_comment_fail_505);
								PostHolder postHolder = new PostHolder(currentPost);
								EventBus.getDefault().post(postHolder);
							} else {
								VPaiApplication.showToast(R.string.user_praise_fail);
							}
						}
					});
				}
			} else {
				VPaiApplication.showToast(R.string.not_login_notice);
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void EventOnPraiseEvent(PraiseRequest event) {
		// Applies praise changes made in other screens. Events this view posted itself are
		// skipped, so a like is not counted twice. The event's timestamp field is compared with
		// postid, and only the first matching post is changed.
		if (event != null && event.where != PraiseRequest.PraiseWhere.PraiseWhere_Newest) {
			Log.d(TAG, "EventOnPraiseEvent():isPraise:" + event.praised);
			for (Post post : posts) {
				if (post.postid == event.timestamp) {
					if (event.praised) {
						addLike(post);
					} else {
						removeLike(post);
					}
					adapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void EventOnCommentEvent(PraiseState event) {
		if (event != null) {
			Log.d(TAG, "EventOnCommentEvent():isComment:" + event.praised);
			for (Post post : posts) {
				if (post.postid == event.timestamp) {
					if (event.praised) {
						post.comments += 1;
					} else {
						post.comments -= 1;
					}
					adapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void EventOnPostDelEvent(PostHolder post) {
		if (post != null) {
			for (Post item : NewestView.this.posts) {
				if (item.postid == post.post.postid) {
					posts.remove(item);
					adapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void EventOnPublicEvent(IndexHolder indexHolder) {
		if (indexHolder != null) {
			if (indexHolder.index == 0) {
				if (loadedFromDb) {
					requestPosts(LOAD_MODE_UP);
				} else {
					requestPosts(LOAD_MODE_DOWN);
				}
			}
		}
	}

	/**************************
	 **** 4 内部数据分支   ****
	 **************************/

	//视图持有者
	private class ViewHolder {
		LinearLayout layout;
		CircleImageView avatar;
		TextView userName;
		TextView location;
		TextView publicTime;
		ImageView image;
		ImageView typeIcon;
		TextView intro;
		ImageView commentButton;
		ImageView likeButton;
		ImageView shareButton;
		ImageView moreButton;
		TextView commentCount;
		TextView likeCount;
	}

	//普通适配器
	private class PostAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return posts == null ? 0 : posts.size();
		}

		@Override
		public Object getItem(int position) {
			return posts == null ? null : posts.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the row position, so it changes whenever posts are inserted or removed
			// above a row.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Only a new row is inflated and looked up; a recycled row reuses the holder saved in
			// its tag.
			if (convertView == null) {
				convertView = View.inflate(getContext(), R.layout.community_newest_item, null);
				holder = new ViewHolder();
				holder.layout = (LinearLayout) convertView.findViewById(R.id.community_new_layout);
				holder.avatar = (CircleImageView) convertView.findViewById(R.id.community_new_circleimg);
				holder.userName = (TextView) convertView.findViewById(R.id.community_new_username);
				holder.location = (TextView) convertView.findViewById(R.id.community_new_location);
				holder.publicTime = (TextView) convertView.findViewById(R.id.community_new_publictime);
				holder.image = (ImageView) convertView.findViewById(R.id.community_new_iv);
				holder.typeIcon = (ImageView) convertView.findViewById(R.id.community_new_type);
				holder.intro = (TextView) convertView.findViewById(R.id.community_new_tv_intro);
				holder.commentButton = (ImageView) convertView.findViewById(R.id.iv_community_new_comment);
				holder.likeButton = (ImageView) convertView.findViewById(R.id.iv_community_new_like);
				holder.shareButton = (ImageView) convertView.findViewById(R.id.iv_community_new_share);
				holder.moreButton = (ImageView) convertView.findViewById(R.id.iv_community_new_else);
				holder.commentCount = (TextView) convertView.findViewById(R.id.tv_community_new_comment);
				holder.likeCount = (TextView) convertView.findViewById(R.id.tv_community_new_like);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				// Guards against a position past the current list size.
				if (position < NewestView.this.posts.size()) {
					final Post post = posts.get(position);
					if (!TextUtils.isEmpty(post.author)) {
						holder.userName.setText(post.author);
					}
					if (!TextUtils.isEmpty(post.addr)) {
						holder.location.setText(post.addr);
					}
					if (TextUtils.isEmpty(post.content)) {
						holder.intro.setVisibility(View.GONE);
					} else {
						holder.intro.setText(post.content);
						holder.intro.setVisibility(View.VISIBLE);
					}
					if (!TextUtils.isEmpty(post.createtime)) {
						holder.publicTime.setText(DateShowUtil.getTime(post.createtime, getContext()));
					} else {
						holder.publicTime.setText("");
					}
					// Reset to FIT_CENTER before each load, because a recycled row may still be
					// CENTER_CROP from an earlier successful load; a successful load switches it
					// back.
					holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
					if (!TextUtils.isEmpty(post.thumburl)) {
						final ViewHolder imageHolder = holder;
						VPaiPicasso.networkPicasso(getContext())
								.load(post.thumburl)
								.placeholder(R.color.pic_load_fail_back1)
								.error(R.color.pic_load_fail_back1)
								.into(holder.image, new com.squareup.picasso.Callback() {
									@Override
									public void onSuccess() {
										imageHolder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
									}

									@Override
									public void onError() {
										imageHolder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
									}
								});
					} else {
						holder.image.setImageResource(R.color.pic_load_fail_back1);
					}

					if (!TextUtils.isEmpty(post.authorimg)) {
						final ViewHolder avatarHolder = holder;
						VPaiPicasso.networkPicasso(getContext())
								.load(post.authorimg)
								.placeholder(R.drawable.me_normal)
								.error(R.drawable.me_normal)
								.into(holder.avatar, new com.squareup.picasso.Callback() {
									@Override
									public void onSuccess() {
										avatarHolder.avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
									}

									@Override
									public void onError() {
										avatarHolder.avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
									}
								});
					} else {
						holder.avatar.setImageResource(R.drawable.me_normal);
					}

					holder.commentCount.setText(String.valueOf(post.comments));
					holder.likeCount.setText(String.valueOf(post.up));

					// A post without attachments ignores the tap. A first attachment of type 1
					// opens the video screen; any other type opens the photo screen. The post is
					// passed under the "post" extra.
					holder.image.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final Activity context = (Activity) NewestView.this.getContext();
							if (post.atts == null || post.atts.length == 0) {
								return;
							}
							// atts[0] with type 1 opens the video screen. The same check is
							// repeated at line 709.
							if (post.atts[0].type == 1) {
								Intent intent = new Intent(context, VideoSpaceActivity.class);
								intent.putExtra("post", post);
								context.startActivity(intent);
							} else {
								Intent intent = new Intent(context, PhotoSpaceActivity.class);
								intent.putExtra("post", post);
								context.startActivity(intent);
							}
						}
					});

					holder.commentButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final Activity context = (Activity) NewestView.this.getContext();
							Intent intent = new Intent(context, PhotoDetailActivity.class);
							intent.putExtra("post", post);
							context.startActivity(intent);
						}
					});

					// Opens the author's user center, passing the id, avatar, name and address
					// from the post as a UserCenterInfo under "lookeduser".
					holder.avatar.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final Activity context = (Activity) NewestView.this.getContext();
							Intent goToUser = new Intent(context, UserCenterActivity.class);
							UserCenterInfo lookedUser = new UserCenterInfo();
							lookedUser.lookedUserId = post.authorid;
							lookedUser.lookedUserHeadImg = post.authorimg;
							lookedUser.lookedUserName = post.author;
							lookedUser.lookedUserLocation = post.addr;
							goToUser.putExtra("lookeduser", lookedUser);
							context.startActivity(goToUser);
						}
					});

					holder.likeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							togglePraise(post);
						}
					});

					// Uses the same type-1 test as the image tap to show the marker icon on posts
					// treated as videos.
					if (post.atts[0].type == 1) {
						holder.typeIcon.setVisibility(View.VISIBLE);
					} else {
						holder.typeIcon.setVisibility(View.GONE);
					}

					holder.shareButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Creates a new share popup on each tap, shown at the bottom of the
							// screen and raised by the tab bar height. It is anchored to the
							// footer only to reach the window.
							sharePopup = new SharePopupWindow2((Activity) NewestView.this.getContext(), post);
							sharePopup.showAtLocation(footerLayout,
									Gravity.BOTTOM, 0, (int) getResources().getDimension(R.dimen.tab_heigh));

						}
					});

					final ViewHolder moreHolder = holder;
					holder.moreButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							FuncPopupWindow popup;
							// The popup is built with true when the post's author id equals the
							// logged-in user's id, and false otherwise.
							if (post.authorid == CommunityUserStore.getInstance(getContext()).userId) {
								popup = new FuncPopupWindow((Activity) getContext(), true);
							} else {
								popup = new FuncPopupWindow((Activity) getContext(), false);
							}
							final FuncPopupWindow finalPopup = popup;
							popup.setListener(new FuncPopupWindow.FuncListener() {
								@Override
								public void downloadFun() {
								}

								@Override
								public void cutFunc() {
								}

								// Deletion asks for confirmation first. Only the positive button
								// sends the delete request.
								@Override
								public void deleteFun() {
									finalPopup.dismiss();
									final VPaiDialog.Builder builder = new VPaiDialog.Builder(NewestView.this.getContext());
									builder.setTitle(NewestView.this.getContext().getString(R.string.show_delete_title));
									builder.setMessage(NewestView.this.getContext().getString(R.string.show_delete_message));
									builder.setNegativeButton(NewestView.this.getContext().getString(R.string.show_delete_cancel), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
									builder.setPositiveButton(NewestView.this.getContext().getString(R.string.show_delete_ensure), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// authoruid is set to the user's union id on the post
											// object itself before it is sent.
											post.authoruid = CommunityUserStore.getInstance(getContext()).unionId;
											client.requestPostDel(post, new CommunityHttpCallback() {
												@Override
												public void onCommunityHttpCallback(int resultCode, int resultString, List byteList) {
													// On success a PostHolder is posted, and this view's
													// own EventOnPostDelEvent removes the row.
													if (resultCode == 0) {
														PostHolder postHolder = new PostHolder(post);
														EventBus.getDefault().post(postHolder);
														VPaiApplication.showToast(R.string.post_delete_ok);
													} else {
														VPaiApplication.showToast(R.string.post_delete_fail);
													}
												}
											});
											dialog.dismiss();
										}
									});
									builder.create().show();
								}

								@Override
								public void reportFun() {
									finalPopup.dismiss();
									Intent intent = new Intent(NewestView.this.getContext(), ReportActivity.class);
									intent.putExtra("post", post);
									NewestView.this.getContext().startActivity(intent);
								}

								@Override
								public void transferFun() {

								}

								@Override
								public void vr180() {

								}
							});
							// The transfer, download and cut entries are hidden before the popup
							// is shown; their handlers above are empty, leaving delete and report
							// as the acting entries.
							popup.hideVideoTransfer();
							popup.hideDownloadAndCut();
							popup.showAsDropDown(moreHolder.moreButton, 0, 0, 5);
						}
					});
				}
			} catch (Exception exception) {
				Log.e(TAG, "getView():" + exception.getMessage());
			}
			return convertView;
		}
	}
}
