/*
 * Binds one Post, read from the intent, to a RecyclerView whose adapter wraps the comment list
 * between a header built from the post and a footer that shows the end-of-list notice. Every
 * server call goes through the shared CommunityClient with a callback. Each callback edits the
 * post's counters or likes in place, redraws the header through updateCounts and notifies the
 * adapter. Two guards stop overlapping work: requestSerial with loading for comment pages, and
 * praising for likes. A 505 from any call except the post report goes to postGone, which closes
 * the screen.
 */
package com.privaria.community;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.qantik.astro.R;
import com.pelvevan.vpaicloud.community.CommunityClient;
import com.pelvevan.vpaicloud.community.callback.CommunityHttpCallback;
import com.pelvevan.vpaicloud.community.request.CommentCancelReq;
import com.pelvevan.vpaicloud.community.request.CommentListReq;
import com.pelvevan.vpaicloud.community.request.CommentPostReq;
import com.pelvevan.vpaicloud.community.request.PraiseReq;
import com.pelvevan.vpaicloud.community.request.ReportAddReq;
import com.pelvevan.vpaicloud.community.respond.CommentRsp;
import com.pelvevan.vpaicloud.community.respond.Likes;
import com.pelvevan.vpaicloud.community.respond.Post;
import com.privaria.VPaiApplication;
import com.privaria.cloud.CloudConfig;
import com.privaria.community.adapter.DetailAdapter;
import com.privaria.community.event.PostHolder;
import com.privaria.community.event.PraiseRequest;
import com.privaria.community.event.PraiseState;
import com.privaria.community.listener.EndlessRecyclerOnScrollListener;
import com.privaria.community.session.CommunityUserStore;
import com.privaria.community.views.dialog.ReportDialog;
import com.privaria.util.DateShowUtil;
import com.privaria.util.VPaiPicasso;
import com.privaria.widget.VPaiDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * A post (extra "post") with its comments: the list pages back by comment time, a comment is added
 * from the box at the bottom, a long press deletes one's own comment or reports another's, and the
 * post itself can be liked or reported. Comment changes go out as PraiseState, likes as
 * PraiseRequest, a post found deleted (505) as PostHolder.
 */
public class PhotoDetailActivity extends Activity implements View.OnClickListener {

	/**
	 * A page shorter than this means there are no older comments left.
	 */
	private static final int PAGE_SIZE = 10;

	private Post post;
	private CommunityClient client;
	private List<CommentRsp> comments = new ArrayList<>();
	private DetailAdapter adapter;
	private TextView footText;
	private EditText commentEdit;
	private ImageView likeIcon;
	private TextView likeCount;
	private TextView commentCount;
	/**
	 * True from the start of a page request until the answer to the latest request arrives; it
	 * only blocks older-page requests.
	 */
	private boolean loading = false;
	/**
	 * Bumped by each page request; a callback whose captured serial no longer matches is ignored.
	 */
	private int requestSerial = 0;
	/**
	 * Set while a like or unlike is in flight, so a second tap is dropped until the answer comes.
	 */
	private boolean praising = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_photo_detail);
		// Every method reads post, so the extra must be present.
		post = (Post) getIntent().getSerializableExtra("post");
		client = CommunityClient.getClient();

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.photo_detail_rv);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		adapter = new DetailAdapter(this, comments);
		// initHeader has to run before anything calls updateCounts, since it assigns likeIcon,
		// likeCount and commentCount.
		adapter.addHeader(initHeader(recyclerView));
		View footer = LayoutInflater.from(this).inflate(R.layout.community_photo_detail_foot, recyclerView, false);
		footText = (TextView) footer.findViewById(R.id.photo_detail_foot_tv);
		adapter.addFooter(footer);
		adapter.setOnCommentLongClickListener(new DetailAdapter.OnCommentLongClickListener() {
			@Override
			public void onLongClick2(View view, int index) {
				// Indices outside the comment list are ignored.
				if (index >= 0 && index < comments.size()) {
					onCommentAction(comments.get(index));
				}
			}
		});
		recyclerView.setAdapter(adapter);
		// currentPage is not used: the older page is found from the last comment's time instead.
		recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {
			@Override
			public void onLoadMore(int currentPage) {
				requestComments(CommentListReq.TYPE_HISTORY);
			}
		});

		commentEdit = (EditText) findViewById(R.id.photo_detail_et);
		findViewById(R.id.photo_detail_back).setOnClickListener(this);
		findViewById(R.id.photo_detail_report).setOnClickListener(this);
		findViewById(R.id.photo_detail_send).setOnClickListener(this);

		requestComments(CommentListReq.TYPE_NEWEST);
	}

	private View initHeader(RecyclerView parent) {
		View header = LayoutInflater.from(this).inflate(R.layout.community_photo_detail_head, parent, false);
		((TextView) header.findViewById(R.id.photo_detail_head_username)).setText(post.author);
		((TextView) header.findViewById(R.id.photo_detail_head_content)).setText(post.content);
		// With no creation time the time view keeps its layout text.
		if (!TextUtils.isEmpty(post.createtime)) {
			((TextView) header.findViewById(R.id.photo_detail_head_time)).setText(DateShowUtil.getTime(post.createtime, this));
		}
		CircleImageView avatar = (CircleImageView) header.findViewById(R.id.photo_detail_head_circleimg);
		if (!TextUtils.isEmpty(post.authorimg)) {
			VPaiPicasso.networkPicasso(this).load(post.authorimg).placeholder(R.drawable.me_normal)
					.error(R.drawable.me_normal).into(avatar);
		}
		ImageView image = (ImageView) header.findViewById(R.id.photo_detail_head_iv);
		if (!TextUtils.isEmpty(post.thumburl)) {
			VPaiPicasso.networkPicasso(this).load(post.thumburl).placeholder(R.color.pic_load_fail_back1)
					.error(R.color.pic_load_fail_back1).into(image);
		}
		likeIcon = (ImageView) header.findViewById(R.id.photo_detail_head_like);
		likeIcon.setOnClickListener(this);
		likeCount = (TextView) header.findViewById(R.id.photo_detail_head_like_count);
		commentCount = (TextView) header.findViewById(R.id.photo_detail_head_comment_count);
		updateCounts();
		return header;
	}

	private void updateCounts() {
		likeCount.setText(String.valueOf(post.up));
		commentCount.setText(String.valueOf(post.comments));
		likeIcon.setSelected(isLiked());
	}

	/**
	 * Compares the stored community user id with each like's userid; null entries are skipped.
	 */
	private boolean isLiked() {
		long me = CommunityUserStore.getInstance(this).userId;
		if (post.likes != null) {
			for (Likes like : post.likes) {
				if (like != null && like.userid == me) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.photo_detail_back:
			finish();
			break;
		case R.id.photo_detail_send:
			addComment();
			break;
		case R.id.photo_detail_head_like:
			togglePraise();
			break;
		case R.id.photo_detail_report:
			reportPost();
			break;
		default:
			break;
		}
	}

	/**
	 * TYPE_NEWEST reloads the first page; TYPE_HISTORY asks for the comments older than the last
	 * one shown.
	 */
	private void requestComments(final int history) {
		// Older pages are skipped while a page is loading, or when there is no last comment to
		// page from; a TYPE_NEWEST reload always goes out.
		if (history == CommentListReq.TYPE_HISTORY && (loading || comments.isEmpty())) {
			return;
		}
		// A reload supersedes a page still under way, whose answer is then dropped.
		final int serial = ++requestSerial;
		loading = true;
		CommentListReq req = new CommentListReq();
		req.postid = post.postid;
		req.count = PAGE_SIZE;
		req.history = history;
		if (history == CommentListReq.TYPE_HISTORY) {
			// The last shown comment's time string is the paging cursor, so the list has to stay
			// in the order the server returns it.
			req.updatetm = Long.valueOf(comments.get(comments.size() - 1).time);
		}
		client.requestCommentList(req, new CommunityHttpCallback() {
			@Override
			public void onCommunityHttpCallback(int resultCode, int id, List list) {
				// Example: opening sends serial 1, then posting a comment reloads with serial 2;
				// if the answer to 1 arrives after that, it is dropped here.
				if (serial != requestSerial) {
					return;
				}
				// Cleared only by the answer to the latest request; a dropped answer leaves
				// loading to the newer one.
				loading = false;
				if (resultCode == 0) {
					if (history == CommentListReq.TYPE_NEWEST) {
						comments.clear();
					}
					comments.addAll(list);
					// Example: 7 comments (fewer than 10) show the no-more text; a full page of 10
					// clears the footer so scrolling can load more.
					footText.setText(list.size() < PAGE_SIZE ? getString(R.string.loading_no_more) : "");
					adapter.notifyDataSetChanged();
				} else if (resultCode == 505) {
					postGone();
				}
			}
		});
	}

	private void addComment() {
		final String content = commentEdit.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			return;
		}
		// Checked before the request is built; a logged-out user only sees a toast.
		if (!CloudConfig.curUser().isCommunityLogin()) {
			VPaiApplication.showToast(R.string.not_login_notice);
			return;
		}
		CommunityUserStore me = CommunityUserStore.getInstance(this);
		CommentPostReq req = new CommentPostReq();
		req.forumid = post.forumid;
		req.postid = post.postid;
		// The author is stored by unionId, which onCommentAction compares to decide whether a
		// comment is the user's own.
		req.replyuid = me.unionId;
		req.replyname = me.nickname;
		req.replyimg = me.imageUrl;
		req.content = content;
		client.requestCommentPost(req, new CommunityHttpCallback() {
			@Override
			public void onCommunityHttpCallback(int resultCode, int commentId, List list) {
				if (resultCode == 0) {
					commentEdit.setText("");
					// The count is raised locally instead of refetching the post, then the first
					// page is reloaded to show the new comment.
					post.comments++;
					updateCounts();
					// PraiseState true marks a comment added; the delete path posts false.
					EventBus.getDefault().post(new PraiseState(true, post.postid));
					requestComments(CommentListReq.TYPE_NEWEST);
				} else if (resultCode == 505) {
					postGone();
				} else {
					VPaiApplication.showToast(R.string.comment_add_fail);
				}
			}
		});
	}

	/**
	 * One's own comment can be deleted (after a confirmation); another user's is reported through
	 * ReportActivity.
	 */
	private void onCommentAction(final CommentRsp comment) {
		final CommunityUserStore me = CommunityUserStore.getInstance(this);
		// A logged-out user, or a comment by someone else, goes to the report screen instead of
		// the delete dialog.
		if (!CloudConfig.curUser().isCommunityLogin() || !TextUtils.equals(comment.replyuid, me.unionId)) {
			Intent intent = new Intent(this, ReportActivity.class);
			intent.putExtra("post", post);
			intent.putExtra("commentrsp", comment);
			startActivity(intent);
			return;
		}
		VPaiDialog.Builder builder = new VPaiDialog.Builder(this);
		builder.setTitle(getString(R.string.show_delete_title));
		builder.setMessage(getString(R.string.comment_delete_message));
		builder.setNegativeButton(getString(R.string.show_delete_cancel), null);
		builder.setPositiveButton(getString(R.string.show_delete_ensure), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CommentCancelReq req = new CommentCancelReq();
				req.forumid = post.forumid;
				req.postid = post.postid;
				req.commentid = comment.commentid;
				req.replyid = comment.replyid;
				req.replyuid = me.unionId;
				client.requestCommentCancel(req, new CommunityHttpCallback() {
					@Override
					public void onCommunityHttpCallback(int resultCode, int id, List list) {
						if (resultCode == 0) {
							// Removes this comment object from the list; the rest stay in place
							// without a reload.
							comments.remove(comment);
							post.comments--;
							updateCounts();
							adapter.notifyDataSetChanged();
							EventBus.getDefault().post(new PraiseState(false, post.postid));
						} else if (resultCode == 505) {
							postGone();
						} else {
							VPaiApplication.showToast(R.string.comment_delete_fail);
						}
					}
				});
			}
		});
		builder.create().show();
	}

	/**
	 * Liked means the user's id is in post.likes, as in the feeds.
	 */
	private void togglePraise() {
		if (praising) {
			return;
		}
		if (!CloudConfig.curUser().isCommunityLogin()) {
			VPaiApplication.showToast(R.string.not_login_notice);
			return;
		}
		praising = true;
		final CommunityUserStore me = CommunityUserStore.getInstance(this);
		PraiseReq req = new PraiseReq();
		req.forumid = post.forumid;
		req.postid = post.postid;
		req.userid = me.userId;
		req.unionid = me.unionId;
		// Decided when tapped, from whether the user's id is in post.likes.
		final boolean praise = !isLiked();
		CommunityHttpCallback callback = new CommunityHttpCallback() {
			@Override
			public void onCommunityHttpCallback(int resultCode, int id, List list) {
				// Cleared before the result is checked, so a failed toggle can be tried again.
				praising = false;
				if (resultCode == 0) {
					// Rebuilds the likes without the user's own entry, then adds one back on a
					// like, so the user appears at most once. Example: [A, me, B] unliked becomes
					// [A, B]; [A, B] liked becomes [A, B, me].
					List<Likes> likes = new ArrayList<>();
					if (post.likes != null) {
						for (Likes like : post.likes) {
							if (like != null && like.userid != me.userId) {
								likes.add(like);
							}
						}
					}
					if (praise) {
						Likes like = new Likes();
						like.userid = me.userId;
						likes.add(like);
					}
					post.likes = likes.toArray(new Likes[0]);
					// The shown count moves by one to match the new likes array.
					post.up += praise ? 1 : -1;
					updateCounts();
					// Lets the feeds update their copy of this post; the Detail origin tells them
					// where the change came from.
					EventBus.getDefault().post(new PraiseRequest(praise, post.postid, PraiseRequest.PraiseWhere.PraiseWhere_Detail));
				} else if (resultCode == 505) {
					postGone();
				} else {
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

	private void reportPost() {
		final ReportDialog dialog = new ReportDialog(this);
		dialog.setListener(new ReportDialog.ReportListener() {
			@Override
			public void onSubmit(String reason, int reportType) {
				// -1 means no reason was chosen; the dialog stays open.
				if (reportType == -1) {
					VPaiApplication.showToast(R.string.report_dialog_not_choose);
					return;
				}
				CommunityUserStore me = CommunityUserStore.getInstance(PhotoDetailActivity.this);
				ReportAddReq req = new ReportAddReq();
				req.userid = me.userId;
				req.unionid = me.unionId;
				req.forumid = post.forumid;
				req.postid = post.postid;
				req.reporteduserid = post.authorid;
				req.content = reason;
				req.type = reportType;
				client.requestReportAdd(req, new CommunityHttpCallback() {
					@Override
					public void onCommunityHttpCallback(int resultCode, int id, List list) {
						if (resultCode == 0) {
							VPaiApplication.showToast(R.string.report_dialog_success);
							// Dismissed only on success, so after a failure the user can submit
							// again.
							dialog.dismiss();
						} else {
							VPaiApplication.showToast(R.string.report_dialog_fail);
						}
					}
				});
			}

			@Override
			public void onCancel() {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * The post was deleted on the server: the feeds drop it and this screen closes.
	 */
	private void postGone() {
		VPaiApplication.showToast(R.string.user_comment_fail_505);
		// Subscribers get the deleted post so they can drop it.
		EventBus.getDefault().post(new PostHolder(post));
		finish();
	}
}
