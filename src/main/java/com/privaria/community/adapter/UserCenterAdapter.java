/*
 * Lists a user's posts in a RecyclerView, with an optional header view and an optional footer view
 * around the post rows. getItemCount and getItemViewType work out the rows from which extra views
 * are set. onCreateViewHolder wraps the supplied view or inflates a post row, and onBindViewHolder
 * fills each post row from posts at position minus one. Tapping a post row opens the video or
 * photo screen, depending on the first attachment's type. Tapping the like icon reports the post's
 * index to the registered OnPostActionListener.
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
import com.pelvevan.vpaicloud.community.respond.Post;
import com.privaria.community.PhotoSpaceActivity;
import com.privaria.community.VideoSpaceActivity;
import com.privaria.util.DateShowUtil;
import com.privaria.util.VPaiPicasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * 用户中心帖子列表适配器
 */
public class UserCenterAdapter extends RecyclerView.Adapter
{
	/**
	 * Kept by reference; rows read it at adapter position minus one.
	 */
	private List<Post> posts;
	private Context context;
	/**
	 * Null until addHeader or addFooter is called; each one that is set adds a row to
	 * getItemCount.
	 */
	private View headerView;
	private View footerView;

	/**
	 * The like icon's click handler calls this without a null check, so set it before rows can be
	 * tapped.
	 */
	private OnPostActionListener actionListener;

	public UserCenterAdapter(Context context, List<Post> posts)
	{

		this.posts = posts;
		this.context = context;

	}

	public void addHeader(View headerView)
	{
		this.headerView = headerView;
		// Reports a row inserted at 0, the row that getItemViewType gives to the header.
		notifyItemInserted(0);
	}

	public void addFooter(View footerView)
	{
		this.footerView = footerView;
		// getItemCount now includes the footer, so the footer's row is count minus one: 10 posts
		// with a header give 12 - 1 = 11.
		notifyItemInserted(getItemCount() - 1);
}

	@Override
	public int getItemViewType(int position) {
	    // Type codes: 0 is the header, 1 the footer and 2 a post row.
	    int itemType = 2;
	    if(null == headerView && null == footerView){
	        return itemType;
	    }
	    if(position == 0){
	        itemType = 0;
	    }else if(position == getItemCount()-1 && null != footerView){
	        itemType = 1;
	    }else{
	        itemType = 2;
	    }
	    return itemType;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	    if(null != headerView && viewType == 0){
	        return new PostViewHolder(headerView);
	    }
	    if(null != footerView && viewType == 1){
	        return new PostViewHolder(footerView);
	    }
	    View layout = LayoutInflater.from(parent.getContext()).
	            inflate(R.layout.community_user_center_item, parent, false);
	    return new PostViewHolder(layout);
	}

	@Override
	public void onBindViewHolder (final  RecyclerView.ViewHolder holder, int position) {
	    // Only type 2 rows are bound.
	    if(getItemViewType(position) == 2) {
	        //非头部和尾部的赋值
            if (!(holder instanceof PostViewHolder)) {
                return;
            }
            final PostViewHolder pholder = (PostViewHolder) holder;

			// With a header at row 0, position 1 shows posts.get(0); the size check stops the
			// index from passing the end of the list.
			if(position-1 < posts.size()) {
				Post post = posts.get(position - 1);

				// Null entries are skipped without binding.
				if (post == null) {
					return;
				}
				try {
					// Username, time, intro and location are written on every bind, set to an
					// empty string when their value is missing, so a reused row does not keep an
					// earlier post's text.
					if (!TextUtils.isEmpty(post.author)) {
						pholder.username.setText(post.author);
					} else {
						pholder.username.setText("");
					}
					if (!TextUtils.isEmpty(post.createtime)) {
						pholder.publicTime.setText(DateShowUtil.getTime(post.createtime, context));
					} else {
						pholder.publicTime.setText("");
					}
					// The avatar uses me_normal as both placeholder and error image, and
					// CENTER_CROP is applied whether the load succeeds or fails.
					if (!TextUtils.isEmpty(post.authorimg)) {
						VPaiPicasso.networkPicasso(context).load(post.authorimg).placeholder(R.drawable.me_normal).
								error(R.drawable.me_normal).into(pholder.avatar, new Callback() {
							@Override
							public void onSuccess() {
								pholder.avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
							}

							@Override
							public void onError() {
								pholder.avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
							}
						});
					} else {
						pholder.avatar.setImageResource(R.drawable.me_normal);
					}
					// The thumbnail falls back to the pic_load_fail_back1 color resource while
					// loading, on failure, and directly when there is no URL.
					if (!TextUtils.isEmpty(post.thumburl)) {
						VPaiPicasso.networkPicasso(context).load(post.thumburl).placeholder(R.color.pic_load_fail_back1).
								error(R.color.pic_load_fail_back1).into(pholder.image, new Callback() {
							@Override
							public void onSuccess() {
								pholder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
							}

							@Override
							public void onError() {
								pholder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
							}
						});
					} else {
						pholder.image.setImageResource(R.color.pic_load_fail_back1);
					}
					if (!TextUtils.isEmpty(post.content)) {

						pholder.intro.setText(post.content);

					} else {
						pholder.intro.setText("");
					}
					// The intro is hidden entirely when the post has no content, rather than left
					// as an empty line.
					if (TextUtils.isEmpty(post.content)) {
						pholder.intro.setVisibility(View.GONE);
					} else {
						pholder.intro.setText(post.content);
						pholder.intro.setVisibility(View.VISIBLE);
					}
					if (!TextUtils.isEmpty(post.addr)) {
						pholder.location.setText(post.addr);
					} else {
						pholder.location.setText("");
					}
					// comments and up are shown as plain numbers.
					pholder.commentCount.setText(String.valueOf(post.comments));
					pholder.likeCount.setText(String.valueOf(post.up));

					// 首个附件类型为1时显示类型图标
						if(post.atts[0].type==1){
							pholder.typeIcon.setVisibility(View.VISIBLE);
						}
						else{
							pholder.typeIcon.setVisibility(View.GONE);
						}
				} catch (Exception e) {
					// Any exception thrown while binding, such as one from reading atts[0], is
					// logged under UserCenterHolder, and the row keeps whatever was set before it.
					Log.e("UserCenterHolder", "onBindViewHolder():" + e.getMessage());
				}
			}

	    } else if(getItemViewType(position) == 0){
	        return;
	    }else{
	        return;
	    }
	}

	@Override
	public int getItemCount()
	{
	    // One extra row per extra view: 7 posts with only a footer give 8.
	    if(null == headerView && null == footerView){
	        return posts.size();
	    }else if(null == headerView && null!=footerView){
	        return posts.size()+1;
	    }else if(null!= headerView && null == footerView){
	        return posts.size()+1;
	    }else{
	        return posts.size()+2;
	    }
	}

	public void setOnPostActionListener(OnPostActionListener listener)
	{
		this.actionListener = listener;
	}

	public interface OnPostActionListener
	{
		/**
		 * Receives the clicked view and the adapter position minus one.
		 */
		void onAction(View view, int position);
	}

	/**
	 * Holds the views of one post row.
	 */
	class PostViewHolder extends RecyclerView.ViewHolder
	{

		CircleImageView avatar;
		ImageView typeIcon;
		LinearLayout layout;
		TextView username;
		TextView location;
		TextView publicTime;
		ImageView image;
		TextView intro;
		TextView commentCount;
		TextView likeCount;
		ImageView likeIcon;
		LinearLayout shareLayout;
		LinearLayout elseLayout;

		public PostViewHolder(final View itemView)
		{
			super(itemView);
			// Header and footer views get no lookups or listeners, so their fields stay null;
			// binding skips those rows, so the null fields are not read.
			if (itemView == headerView || itemView == footerView) {
		        return;
		    }

			avatar = (CircleImageView) itemView.findViewById(R.id.community_user_center_item_circleimg);
			typeIcon = (ImageView) itemView.findViewById(R.id.community_user_center_item_type);
			layout = (LinearLayout) itemView.findViewById(R.id.user_center_layout);
			username = (TextView) itemView.findViewById(R.id.community_user_center_item_username);
			location = (TextView) itemView.findViewById(R.id.community_user_center_item_location);
			publicTime = (TextView) itemView.findViewById(R.id.community_user_center_item_publictime);
			image = (ImageView) itemView.findViewById(R.id.community_user_center_item_iv);
			intro = (TextView) itemView.findViewById(R.id.community_user_center_item_tv_intro);
			commentCount = (TextView) itemView.findViewById(R.id.tv_community_user_center_item_comment);
			likeCount = (TextView) itemView.findViewById(R.id.tv_community_user_center_item_like);
			likeIcon = (ImageView) itemView.findViewById(R.id.iv_community_user_center_item_like);
			shareLayout = (LinearLayout) itemView.findViewById(R.id.layout_community_user_center_item_share);
			elseLayout = (LinearLayout) itemView.findViewById(R.id.layout_community_user_center_item_else);

			layout.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// The post is looked up at adapter position minus one, the same mapping that
					// onBindViewHolder uses.
					Post post = posts.get(getAdapterPosition() - 1);
					// Tapping a post that has no attachments does nothing.
					if (post.atts == null || post.atts.length == 0) {
						return;
					}
					// Attachment type 1 opens VideoSpaceActivity and any other type opens
					// PhotoSpaceActivity; the whole Post goes in the post extra.
					if(post.atts[0].type == 1)
					{
						Intent intent = new Intent(context, VideoSpaceActivity.class);
						intent.putExtra("post",post);
						context.startActivity(intent);
					}
					else
					{
						Intent intent = new Intent(context, PhotoSpaceActivity.class);
						intent.putExtra("post",post);
						context.startActivity(intent);
					}
				}
			});
			likeIcon.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					actionListener.onAction(v, getAdapterPosition() - 1);
				}
			});

		}

	}
}
