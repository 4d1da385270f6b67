/*
 * Shows a list of comments in a RecyclerView, with an optional header view at row 0 and an
 * optional footer view at the last row. getItemCount and getItemViewType both work out the row
 * layout from whether headerView and footerView are set. onCreateViewHolder wraps the supplied
 * header or footer view, or inflates a comment row. onBindViewHolder fills only comment rows,
 * mapping adapter positions to list indexes through commentIndex. Each comment row opens the
 * commenter's user center when its avatar is tapped, and reports long presses to the registered
 * listener with the comment's index.
 */
package com.privaria.community.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qantik.astro.R;
import com.squareup.picasso.Callback;
import com.pelvevan.vpaicloud.community.respond.CommentRsp;
import com.pelvevan.vpaicloud.community.respond.UserCenterInfo;
import com.privaria.community.UserCenterActivity;
import com.privaria.util.DateShowUtil;
import com.privaria.util.VPaiPicasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * 详情页评论数据适配器
 */
public class DetailAdapter extends RecyclerView.Adapter
{

	/**
	 * View type codes; the header is position 0 and the footer the last position, each only when
	 * that extra view is set.
	 */
	private static final int ITEM_TYPE_HEADER = 0;
	private static final int ITEM_TYPE_FOOTER = 1;
	private static final int ITEM_TYPE_CONTENT = 2;
	
	/**
	 * Kept by reference as passed to the constructor, so the adapter reads the caller's current
	 * list on every count and bind.
	 */
	private List<CommentRsp> comments;

	private Context context;

	/**
	 * Null until addHeader or addFooter is called; whether each one is set decides the row count,
	 * the view types and the position-to-index shift.
	 */
	private View headerView;
	private View footerView; 
	
	/**
	 * The long-press handler calls this without a null check, so it has to be set before a comment
	 * row is long-pressed.
	 */
	private OnCommentLongClickListener longClickListener;

	public DetailAdapter(Context context, List<CommentRsp> comments)
	{
		 this.comments = comments;
		this.context = context;
	}

	/**
	 * Setting a header moves every comment down one row, because commentIndex then subtracts one
	 * from each position.
	 */
	public void addHeader(View headerView)
	{
		this.headerView = headerView;
		notifyItemInserted(0);

	}
	public void addFooter(View footerView)
	{
		this.footerView = footerView;
		// getItemCount already counts the new footer, so count minus one is the footer's row: with
		// a header and 5 comments that is 7 - 1 = 6.
		notifyItemInserted(getItemCount()-1);
	}
	@Override
	public int getItemViewType(int position) {
	    int itemType = ITEM_TYPE_CONTENT;
	    // With neither extra view set, every row is a comment.
	    if(headerView == null && footerView == null){
	        return itemType;
	    }
	    // With a header, a footer and 3 comments the count is 5: row 0 is the header, row 4 is the
	    // footer and rows 1 to 3 are comments.
	    if(headerView != null && position == 0){
	        itemType = ITEM_TYPE_HEADER;
	    }else if(footerView != null && position == getItemCount()-1){
	        itemType = ITEM_TYPE_FOOTER;
	    }else{
	        itemType = ITEM_TYPE_CONTENT;
	    }
	    return itemType;
	}
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	    // Header and footer holders wrap the single view given to addHeader or addFooter rather
	    // than inflating a layout.
	    if(headerView!=null && viewType == ITEM_TYPE_HEADER) {
	        return new CommentViewHolder(headerView);
	    }
	    if(footerView != null && viewType == ITEM_TYPE_FOOTER){
	        return new CommentViewHolder(footerView);
	    }
	    View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.community_photo_detail_comment_item, parent, false);

	    return new CommentViewHolder(layout);
	}

	@Override
	public void onBindViewHolder(final  RecyclerView.ViewHolder holder, int position) {
	    // Only comment rows are bound; header and footer rows keep whatever their own views show.
	    if(getItemViewType(position) == ITEM_TYPE_CONTENT) {
             //非头部和尾部的赋值
			if (!(holder instanceof CommentViewHolder)) {
				return;
			}
			// Comments sit at position - 1 when a header occupies row 0; the check keeps
			// the footer row from reading past the list.
			int index = commentIndex(position);
			if(index < comments.size()) {
				CommentRsp comment = comments.get(index);
				try {
					// With no image URL the avatar shows me_normal directly; otherwise Picasso
					// loads the URL with me_normal as both placeholder and error image.
					if(!TextUtils.isEmpty(comment.replyImg))
					{
						VPaiPicasso.networkPicasso(context).load(comment.replyImg)
								.placeholder(R.drawable.me_normal).error(R.drawable.me_normal).into(
								((CommentViewHolder) holder).avatar, new Callback() {
									// Both callbacks set CENTER_CROP, so a loaded picture and the
									// error drawable are cropped the same way.
									@Override
									public void onSuccess() {
										((CommentViewHolder) holder).avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
									}

									@Override
									public void onError() {
										((CommentViewHolder) holder).avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
									}
								});
					}
					else
					{
						((CommentViewHolder) holder).avatar.setImageResource(R.drawable.me_normal);
					}

					if (!TextUtils.isEmpty(comment.replyname)) {
						((CommentViewHolder) holder).username.setText(comment.replyname);
					}
					// The time is cleared when it is empty so a reused row does not show an
					// earlier comment's time; username and content are written only when
					// non-empty.
					if (!TextUtils.isEmpty(comment.time)) {
						((CommentViewHolder) holder).time.setText(DateShowUtil.getTime(comment.time, context));
					} else {
						((CommentViewHolder) holder).time.setText("");
					}
					if (!TextUtils.isEmpty(comment.content)) {
						((CommentViewHolder) holder).content.setText(comment.content);
					}
				} catch (Exception e) {
					// Any exception while binding is logged, and the row stays as far as binding
					// got.
					Log.e("DetailAdapter", "onBindViewHolder():" + e.getMessage());
				}

			}
		} else if(getItemViewType(position) == ITEM_TYPE_HEADER) {
	        return;
	    }else{
	        return;
	    }
	}


	/** The comments index of an adapter position: one lower when a header takes row 0. */
	private int commentIndex(int position) {
		return headerView != null ? position - 1 : position;
	}

	@Override
	public int getItemCount()
	{
	    // One extra row each for the header and the footer: 4 comments with both set gives 6.
	    if(null == headerView && null == footerView){
	        return comments.size();
	    }else if(null == headerView && null!=footerView){
	        return comments.size()+1;
	    }else if(null!= headerView && null == footerView){
	        return comments.size()+1;
	    }else{
	        return comments.size()+2;
	    }
	}

	public void setOnCommentLongClickListener(OnCommentLongClickListener listener)
	{
		this.longClickListener = listener;
	}
	
	public  interface OnCommentLongClickListener
	{
		/**
		 * Receives the pressed view and the comment's list index, already shifted for the header.
		 */
		void onLongClick2(View view, int index);
	}


	/**
	 * Holds the child views of one comment row; for the header or footer row it holds only the
	 * item view.
	 */
	class CommentViewHolder extends RecyclerView.ViewHolder
	{


		CircleImageView avatar;
		LinearLayout layout;
		TextView username;
		TextView time;
		TextView content;
		ImageView icon;

		public CommentViewHolder(View itemView)
		{
			super(itemView);
			// For the header or footer view, the lookups and listeners are skipped and every field
			// stays null; onBindViewHolder never reads them for those rows.
			if (itemView == headerView || itemView == footerView) {
		        return;
		    }
			avatar = (CircleImageView) itemView.findViewById(R.id.photo_detail_comment_circleimg);
			layout = (LinearLayout) itemView.findViewById(R.id.photo_detail_comment_layout);
			username = (TextView) itemView.findViewById(R.id.photo_detail_comment_username);
			time = (TextView) itemView.findViewById(R.id.photo_detail_comment_time);
			content = (TextView) itemView.findViewById(R.id.photo_detail_comment_content);
			icon = (ImageView) itemView.findViewById(R.id.photo_detail_comment_icon);
			// 子条目长按事件
			layout.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					// 减去头部占用的位置，得到评论列表中的索引
					longClickListener.onLongClick2(v, commentIndex(getAdapterPosition()));
					// Returning false reports the long click as not consumed.
					return false;
				}
			});

			avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Builds a UserCenterInfo from the tapped comment's user id, avatar URL and
					// name, with an empty location, and passes it to UserCenterActivity under the
					// key lookeduser.
					Intent intent = new Intent(context, UserCenterActivity.class);
					UserCenterInfo info = new UserCenterInfo();
					// Subtracts 1 for the header row when present; getAdapterPosition() returns NO_POSITION
					// (-1) during layout changes, so the tap is ignored then.
					int pos = getAdapterPosition();
					if (pos == RecyclerView.NO_POSITION) {
						return;
					}
					int index = commentIndex(pos);
					info.lookedUserId = comments.get(index).userid;
					info.lookedUserHeadImg = comments.get(index).replyImg;
					info.lookedUserName = comments.get(index).replyname;
					info.lookedUserLocation = "";
					intent.putExtra("lookeduser",info);
					context.startActivity(intent);
				}
			});
		}
	}
}
