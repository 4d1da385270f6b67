/*
 * Feeds a RecyclerView with a list of UserCenterInfo rows, optionally framed by one header view at
 * position 0 and one footer view at the last position. getItemCount adds one slot for each framing
 * view that is set, and getItemViewType maps positions to header, footer or common types.
 * userIndex turns an adapter position back into a userList index by removing the header slot.
 * onCreateViewHolder wraps the header or footer view itself in a FollowViewHolder, while common
 * rows are inflated and bound with name, location, avatar and a follow button. Tapping a row opens
 * UserCenterActivity for that user, and tapping the follow button is passed to the
 * OnItemClickListener.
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

public class UserFollowAdapter extends RecyclerView.Adapter {

    /**
     * Set through setHeaderView; when non-null it takes adapter position 0 and shifts every user
     * row down by one.
     */
    private View headerView;
    /**
     * Set through setFooterView; when non-null it takes the last adapter position, after all user
     * rows.
     */
    private View footerView;
    /**
     * Backing rows for the common view type; setUserList only swaps this reference and does not
     * notify, so the caller must trigger the refresh itself.
     */
    private List<UserCenterInfo> userList;
    private Context context;

    public void setUserList(List<UserCenterInfo> userList)
    {
        this.userList=userList;
    }

    /**
     * 设置headerview
     */
    public void setHeaderView(View headerView) {
        this.headerView = headerView;
        // The header always lands at position 0, so the insert is reported there.
        notifyItemInserted(0);
    }

    /**
     * 设置footerview
     */
    public void setFooterView(View footerView)
    {
        this.footerView=footerView;
        // getItemCount already counts the new footer at this point, so getItemCount()-1 is the
        // footer's position; with a header and 5 users that is 7 - 1 = 6.
        notifyItemInserted(getItemCount()-1);
    }

    public UserFollowAdapter(Context context, List<UserCenterInfo> userList)
    {
        this.userList = userList;
        this.context = context;
    }

    /**
     * Holds one row's views; for the header and footer holders every field stays null, so binding
     * code must check the view type before touching them.
     */
    class FollowViewHolder extends RecyclerView.ViewHolder {

        LinearLayout layout;
        CircleImageView avatarImage;
        TextView usernameText;
        TextView locationText;
        TextView followButton;

        public FollowViewHolder(View view) {
            super(view);
            //这里需要判断下，RecyclerView加了头部和尾部后，ViewHolder会多两个对象
            //headViwe和footView是在第1个和倒数第1个，所以只需要绑定afterLast和beforFirst的View即可
            if (view == headerView)  return;
            if (view == footerView) return;

            // Only inflated user rows get this far, and the lookups rely on the
            // community_user_follow_item layout.
            layout = (LinearLayout)view.findViewById(R.id.user_follow_layout);
            avatarImage = (CircleImageView)view.findViewById(R.id.community_user_follow_item_circleimg);
            usernameText = (TextView)view.findViewById(R.id.community_user_follow_item_username);
            locationText = (TextView)view.findViewById(R.id.community_user_follow_item_location);
            followButton = (TextView)view.findViewById(R.id.community_user_follow_item_follow);
            // itemClickListener is read at click time, so it can be set after rows are created but
            // must be set before the first follow tap.
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Subtracts one for the header slot only when a header is set, so the listener
                    // gets a userList index.
                    itemClickListener.onItemClick(v, userIndex(getAdapterPosition()));
                }
            });

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped user's UserCenterInfo travels as the lookeduser extra, and the
                    // position is read at click time so it matches the row as currently laid out.
                    Intent intent1 = new Intent(context, UserCenterActivity.class);
                    // Subtracts one for the header slot only when a header is set.
                    intent1.putExtra("lookeduser", userList.get(userIndex(getAdapterPosition())));
                    context.startActivity(intent1);
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        FollowViewHolder holder=null;
        // Header and footer types wrap the stored views directly; any other type, or a header or
        // footer type arriving while that view is unset, falls through to inflating a user row.
        if(headerView != null && viewType== TYPE_HEADER)
            holder = new FollowViewHolder(headerView);
        else if (footerView != null && viewType == TYPE_FOOTER)
            holder = new FollowViewHolder(footerView);
        else {
            // Inflating with attachToRoot false applies the parent's layout params but leaves
            // attaching the view to the RecyclerView.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.community_user_follow_item, parent, false);
            holder = new FollowViewHolder(view);
        }

        return holder;
    }

    //getItemViewType是指不同的位置返回不同的viewtype，用于区分headerview和footerview相关的viewholder
    //TYPE_COMMON代表getItemViewType返回2的位置，这个用于display数据
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_FOOTER = 1;
    private static final int TYPE_COMMON = 2;
    @Override
    public int getItemViewType(int position){
        int viewType = TYPE_COMMON;
        // Position 0 gets the header type only when a header is set, and the last position gets
        // the footer type only when a footer is set.
        if(headerView != null || footerView != null) {
            if (headerView != null && position == 0) viewType = TYPE_HEADER;
            else if (footerView != null && position == getItemCount() - 1) viewType = TYPE_FOOTER;
        }
        return viewType;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
    {
        // Only common rows are bound; the header and footer views keep whatever content their
        // owner gave them.
        if(getItemViewType(position)==TYPE_COMMON)
        {
            if(holder instanceof FollowViewHolder) {
                // Skips positions whose index falls outside the list; for example, with a header
                // and 3 users, position 3 maps to index 2 and is bound, while position 4 is
                // skipped.
                if(userIndex(position)<userList.size()) {
                    UserCenterInfo item = userList.get(userIndex(position));

                    try {
                        // Only a non-empty name is written to the TextView.
                        if (!TextUtils.isEmpty(item.lookedUserName))
                            ((FollowViewHolder) holder).usernameText.setText(item.lookedUserName);

                        // An empty location hides its TextView entirely, so the row closes up that
                        // line.
                        if (!TextUtils.isEmpty(item.lookedUserLocation)) {
                            ((FollowViewHolder) holder).locationText.setText(item.lookedUserLocation);
                            ((FollowViewHolder) holder).locationText.setVisibility(View.VISIBLE);
                        } else {
                            ((FollowViewHolder) holder).locationText.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(item.lookedUserHeadImg)) {
                            // Picasso shows me_normal while loading and on failure, and both
                            // callbacks set CENTER_CROP so the loaded or fallback image fills the
                            // circular view the same way.
                            VPaiPicasso.networkPicasso(context).load(item.lookedUserHeadImg)
                                    .placeholder(R.drawable.me_normal)
                                    .error(R.drawable.me_normal)
                                    .into(((FollowViewHolder) holder).avatarImage, new Callback() {
                                        @Override
                                        public void onSuccess() {
                                            ((FollowViewHolder) holder).avatarImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        }

                                        @Override
                                        public void onError() {
                                            ((FollowViewHolder) holder).avatarImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        }
                                    });
                        } else {
                            ((FollowViewHolder) holder).avatarImage.setImageResource(R.drawable.me_normal);
                        }

                        // Hides the follow button on the row whose id matches the stored community
                        // user id; getInstance reloads preferences on each call, so this runs once
                        // per bound row.
                        if (item.lookedUserId != CommunityUserStore.getInstance(context).userId) {
                            ((FollowViewHolder) holder).followButton.setVisibility(View.VISIBLE);
                            // An isFollowed of 1 gives the unfollow label with a plain background;
                            // any other value shows the follow label with an icon.
                            if (item.isFollowed == 1) {
                                ((FollowViewHolder) holder).followButton.setText(context.getString(R.string.user_center_unfollow));
                                ((FollowViewHolder) holder).followButton.setBackground(context.getResources().getDrawable(R.drawable.user_center_followed_view_shape));
                                ((FollowViewHolder) holder).followButton.setCompoundDrawables(null, null, null, null);
                            } else {
                                ((FollowViewHolder) holder).followButton.setText(context.getString(R.string.user_center_follow));
                                ((FollowViewHolder) holder).followButton.setBackground(context.getResources().getDrawable(R.drawable.user_center_follow_view_shape));
                                Drawable drawable = context.getResources().getDrawable(R.drawable.follow_view_selector);
                                // setCompoundDrawables draws nothing without bounds, so the icon
                                // is first sized to its minimum width and height.
                                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                                ((FollowViewHolder) holder).followButton.setCompoundDrawables(drawable, null, null, null);
                            }
                        } else {
                            ((FollowViewHolder) holder).followButton.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {

                    }
                }
            }

        }
        else if(getItemViewType(position)==TYPE_HEADER)
        {
            return;
        }
        else
        {
            return ;
        }
    }

    /** The userList index of an adapter position: one lower when a header takes row 0. */
    private int userIndex(int position)
    {
        return headerView == null ? position : position - 1;
    }

    public int getItemCount()
    {
        // Adds one slot for each framing view that is set: 10 users give 10 with neither, 11 with
        // only a header or only a footer, and 12 with both.
        return headerView == null && footerView == null ? userList.size() : headerView == null && footerView != null ? userList.size() + 1 : headerView != null && footerView == null ? userList.size() + 1 : userList.size() + 2;

    }


    /**
     * The listener receives the clicked view and the userList index, already corrected for the
     * header.
     */
    public void setOnItemClickListener(OnItemClickListener mylistener)
    {
        this.itemClickListener = mylistener;
    }

    private OnItemClickListener itemClickListener;
    public interface OnItemClickListener
    {
        void onItemClick(View view, int position);
    }
}
