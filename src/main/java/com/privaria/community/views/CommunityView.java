/*
 * Shows the community page of a pager: it inflates a layout holding a recommended list and a
 * newest list, and switches between them when buttons in a separate title bar are pressed. The
 * host hands that bar to setTitleView, after which its clicks reach the single onClick switch on
 * view id. The add button does no work here; it posts an event on the default EventBus for any
 * subscriber. Menu and back hooks return false, and the lifecycle and refresh hooks are empty.
 */
package com.privaria.community.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.qantik.astro.R;
import com.privaria.VPaiApplication;
import com.privaria.community.event.IndexHolder;
import com.privaria.widget.IPagerView;

import org.greenrobot.eventbus.EventBus;

public class CommunityView extends IPagerView implements View.OnClickListener {

	private Activity activity;
	private ImageButton addDynamicButton;
	private ImageButton searchButton;
	private Button recommendButton;
	private Button newestButton;
	private RecommendView recommendView;
	private NewestView newestView;

	public CommunityView(Context ctx) {
		super(ctx);
		initViews();
	}

	private void initViews() {
		// Requires an Activity context; any other Context makes this cast throw
		// ClassCastException.
		activity = (Activity) getContext();
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this view as root attaches the layout's children to it, so v is this view
		// and the lookups below search those children.
		View v = inflater.inflate(R.layout.community_view, this);
		recommendView = (RecommendView) v
				.findViewById(R.id.layout_community_recommend);
		newestView = (NewestView) v.findViewById(R.id.layout_community_newest);
	}

	@Override
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public void onActivate() {

	}

	@Override
	public void onDeactivate() {

	}

	/**
	 * Must be called with the title bar before any tab or add click can reach this view, because
	 * these button fields stay null until then. The search button is hidden here yet still gets a
	 * listener.
	 */
	public void setTitleView(View v) {
		searchButton = (ImageButton) v.findViewById(R.id.ibtn_community_search);
		searchButton.setVisibility(View.GONE);
		addDynamicButton = (ImageButton) v
				.findViewById(R.id.ibtn_community_add_dynamic);
		recommendButton = (Button) v
				.findViewById(R.id.btn_community_recommend);
		newestButton = (Button) v.findViewById(R.id.btn_community_newest);
		searchButton.setOnClickListener(this);
		addDynamicButton.setOnClickListener(this);
		recommendButton.setOnClickListener(this);
		newestButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtn_community_search:
			showSearch();
			break;
		case R.id.btn_community_recommend:
			showRecommend();
			break;
		case R.id.btn_community_newest:
			showNewest();
			break;
		case R.id.ibtn_community_add_dynamic:
			postAddDynamicEvent();
			break;
		default:
			break;
		}
	}

	private void showSearch() {
		// Search only shows a toast with a fixed label; nothing else happens.
		VPaiApplication.toast.show("搜索");
	}

	private void postAddDynamicEvent() {
		// Hands the add action to whatever subscribes to IndexHolder on the default bus, passing
		// 2; this view does nothing more.
		EventBus.getDefault().post(new IndexHolder(2));
	}

	@Override
	public void refresh() {

	}

	/**
	 * Highlights the chosen tab in white, greys the other and shows only the matching list;
	 * showNewest mirrors this, so exactly one list is visible after either call.
	 */
	private void showRecommend() {
		recommendButton.setTextColor(getResources().getColor(R.color.white));
		newestButton.setTextColor(getResources().getColor(R.color.grey));
		recommendView.setVisibility(View.VISIBLE);
		newestView.setVisibility(View.GONE);
	}

	private void showNewest() {
		newestButton.setTextColor(getResources().getColor(R.color.white));
		recommendButton.setTextColor(getResources().getColor(R.color.grey));
		newestView.setVisibility(View.VISIBLE);
		recommendView.setVisibility(View.GONE);
	}

	@Override
	public void onActivityPause() {

	}

	@Override
	public void onAcitvityResume() {

	}

	@Override
	public void onActivityDestroy() {

	}

	@Override
	public void onActivityStart() {

	}

	@Override
	public void onActivityStop() {
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
