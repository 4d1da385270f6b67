/*
 * Lists user records in a RecyclerView with an optional header view and footer view. Row counting,
 * view types and holder creation follow the same header and footer scheme as UserCenterAdapter.
 * onBindViewHolder fills each user row from users at position minus one. Each row shows a name, a
 * location, an avatar and a follow button whose look depends on isFollowed; the button is hidden
 * when lookedUserId equals the id held by CommunityUserStore. Tapping the button reports the
 * position to OnFanActionListener, and tapping the row opens that user's UserCenterActivity.
 */
package com.privaria.community.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qantik.astro.R;
import com.squareup.picasso.Callback;
import com.pelvevan.vpaicloud.community.respond.UserCenterInfo;
import com.privaria.community.UserCenterActivity;
import com.privaria.community.session.CommunityUserStore;
import com.privaria.util.VPaiPicasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * 用户粉丝适配器
 */
public class UserFanAdapter extends RecyclerView.Adapter
{
	/**
	 * setUsers replaces this list wholesale, and every read goes through this field.
	 */
	private List<UserCenterInfo> users;

	private Context context;
	private View headerView;
	private View footerView;

	private OnFanActionListener actionListener;

	public UserFanAdapter(Context context, List<UserCenterInfo> users)
	{

		this.users = users;
		this.context = context;

	}

	/**
	 * Only the reference is swapped and no notify call is made here, so the caller has to refresh
	 * the adapter for the new list to show.
	 */
	public void setUsers(List<UserCenterInfo> users)
	{
		this.users = users;
	}

	public void addHeader(View headerView)
	{
		this.headerView = headerView;
		notifyItemInserted(0);
	}

	public void addFooter(View footerView)
	{
		this.footerView = footerView;
		// getItemCount already includes the new footer, so its row is count minus one: 20 users
		// plus a header give 22 - 1 = 21.
		notifyItemInserted(getItemCount() - 1);
}
		   
	@Override
	public int getItemViewType(int position) {
	    // Codes: 0 is the header, 1 the footer and 2 a user row; the footer type applies only to
	    // the last row, and only when a footer is set.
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
	        return new FanViewHolder(headerView);
	    }
	    if(null != footerView && viewType == 1){
	        return new FanViewHolder(footerView);
	    }
	    View layout = LayoutInflater.from(parent.getContext()).
	            inflate(R.layout.community_user_fan_item, parent, false);
	    return new FanViewHolder(layout);
	}

	@Override
	public void onBindViewHolder (final  RecyclerView.ViewHolder holder, int position) {
	    if(getItemViewType(position) == 2) {
	        //非头部和尾部的赋值
            if (!(holder instanceof FanViewHolder)) {
                return;
            }
            final FanViewHolder pholder = (FanViewHolder) holder;

			// With a header, position 1 maps to users.get(0); the size check stops the index from
			// passing the end of the list.
			if(position-1 < users.size()){
				UserCenterInfo user = users.get(position-1);
				// Exceptions thrown while binding are caught and dropped without logging.
				try{
					// The name is written only when non-empty; an empty location hides the view
					// instead of clearing it.
					if(!TextUtils.isEmpty(user.lookedUserName)) {
						pholder.name.setText(user.lookedUserName);
					}
					if(!TextUtils.isEmpty(user.lookedUserLocation)) {
						pholder.location.setText(user.lookedUserLocation);
						pholder.location.setVisibility(View.VISIBLE);
					}
					else {
						pholder.location.setVisibility(View.GONE);
					}

					// The avatar uses me_normal as placeholder and error image and gets
					// CENTER_CROP either way; with no URL it shows me_normal directly.
					if(!TextUtils.isEmpty(user.lookedUserHeadImg))
					{
						VPaiPicasso.networkPicasso(context).load(user.lookedUserHeadImg).placeholder(R.drawable.me_normal).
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
					}
					else
					{
						pholder.avatar.setImageResource(R.drawable.me_normal);
					}


					// The follow button is hidden on the row whose lookedUserId equals the userId
					// held by CommunityUserStore.
					if(user.lookedUserId != CommunityUserStore.getInstance(context).userId)
					{
						pholder.follow.setVisibility(View.VISIBLE);

						// An isFollowed value of 1 shows the unfollow label on the followed shape
						// with no icon; any other value shows the follow label, the follow shape
						// and the follow_view_selector icon on the left.
						if(user.isFollowed == 1){
							pholder.follow.setText(context.getString(R.string.user_center_unfollow));
							pholder.follow.setBackground(context.getResources().getDrawable(R.drawable.user_center_followed_view_shape));
							pholder.follow.setCompoundDrawables(null, null, null, null);
						}else{
							pholder.follow.setText(context.getString(R.string.user_center_follow));
							pholder.follow.setBackground(context.getResources()
									.getDrawable(R.drawable.user_center_follow_view_shape));
							Drawable drawableLeft = context.getResources().getDrawable(R.drawable.follow_view_selector);
							// 设置图片显示的大小，必须设置以下代码，否则不会显示图片
							drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
							pholder.follow.setCompoundDrawables(drawableLeft, null, null, null);
						}
					}
					else
					{
						pholder.follow.setVisibility(View.GONE);
					}
				}
				catch (Exception e)
				{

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
	    // One extra row each for the header and the footer.
	    if(null == headerView && null == footerView){
	        return users.size();
	    }else if(null == headerView && null!=footerView){
	        return users.size()+1;
	    }else if(null!= headerView && null == footerView){
	        return users.size()+1;
	    }else{
	        return users.size()+2;
	    }
	}

	public void setOnActionListener(OnFanActionListener listener)
	{
		this.actionListener = listener;
	}

	public interface OnFanActionListener
	{
		/**
		 * Receives the follow button and the adapter position minus one.
		 */
		void onAction(View view, int position);
	}

	class FanViewHolder extends RecyclerView.ViewHolder
	{

		CircleImageView avatar;
		TextView name;
		TextView location;
		TextView follow;
		LinearLayout layout;


		public FanViewHolder(View itemView)
		{
			super(itemView);
			// Header and footer views skip all lookups and listeners, so their fields stay null.
			if (itemView == headerView || itemView == footerView) {
		        return;
		    }

			layout = (LinearLayout) itemView.findViewById(R.id.user_fan_layout);
			avatar = (CircleImageView) itemView.findViewById(R.id.community_user_fan_item_circleimg);
			name = (TextView) itemView.findViewById(R.id.community_user_fan_item_username);
			location = (TextView) itemView.findViewById(R.id.community_user_fan_item_location);
			follow = (TextView) itemView.findViewById(R.id.community_user_fan_item_follow);

			follow.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// The position passed on is the adapter position minus one, the same index
					// that binding reads from users.
					actionListener.onAction(v, getAdapterPosition() - 1);
				}
			});
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, UserCenterActivity.class);
					// Passes the row's own UserCenterInfo as the lookeduser extra, the same key
					// DetailAdapter uses for UserCenterActivity.
					intent.putExtra("lookeduser",users.get(getAdapterPosition()-1));
					context.startActivity(intent);
				}
			});
		}

	}
}
