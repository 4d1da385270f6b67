/*
 * Lets the user report a post or a comment by picking one of six report types, spread over two
 * radio groups, with optional free text. onCreate inflates the layout, binds the views and
 * listeners, and reads the post and comment passed in the launching intent. On submit, onClick
 * builds a ReportAddReq from the chosen type, the text, the stored user ids and a saved forum id,
 * then sends it through the community client. A loading dialog stays up until the callback reports
 * success or failure. A successful callback sets a flag that blocks later submits, and the
 * activity finishes whenever it pauses.
 */
package com.privaria.community;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.qantik.astro.R;
import com.pelvevan.vpaicloud.community.CommunityClient;
import com.pelvevan.vpaicloud.community.callback.CommunityHttpCallback;
import com.pelvevan.vpaicloud.community.request.ReportAddReq;
import com.pelvevan.vpaicloud.community.respond.CommentRsp;
import com.pelvevan.vpaicloud.community.respond.Post;
import com.privaria.VPaiApplication;
import com.privaria.community.session.CommunityUserStore;
import com.privaria.community.views.dialog.LoadingDialog;

import java.util.List;

public class ReportActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
	private static final String TAG = ReportActivity.class.getSimpleName();

	private TextView	   backView; // 返回上一层
	private TextView	   submitView; // 确定提交
	private RadioGroup	   reportGroup1;// 举报类型行1的radiogroup
	private RadioGroup	   reportGroup2;// 举报类型行2的radiogroup
	private RadioButton	   reportRadio1;  // 举报类型1
	private RadioButton	   reportRadio2;  // 举报类型2
	private RadioButton	   reportRadio3;  // 举报类型3
	private RadioButton	   reportRadio4;  // 举报类型4
	private RadioButton	   reportRadio5;  // 举报类型5
	private RadioButton	   reportRadio6;  // 举报类型6
	private EditText	   reportContent; //由客户自己填写内容
	private String		   content; //举报客户自己所填的内容
	/**
	 * A value of -1 means no type has been chosen, and onClick refuses to submit while it stays
	 * -1.
	 */
	private int			   reportType = -1;	  // 举报的类型
	private Post		   post; // 当前举报的帖子信息
	private CommentRsp     comment; //当前举报的评论
	
	private CommunityClient 	   communityClient;
	
	/**
	 * Set to true only in a successful report callback, after which onClick just shows the
	 * already-reported toast.
	 */
	private boolean 	   submitted = false;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_community_report);
		init();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Because any pause closes the screen, including going to another activity or the
		// background, a report has to be made in a single visit.
		finish(); // 跳转到其他页面时, 关闭当前页面
	}
	
	private void init() {
		initViews();
		initData();
	}

	// 初始化控件, 在setContentView()后才有效

	private void initViews() {
		// 隐藏actionbar
		ActionBar	actionBar = getActionBar();
		if(actionBar != null) {
			actionBar.hide();
		}
		
		// findViewById按钮
		backView = (TextView) findViewById(R.id.ibtn_community_report_actionbar_back);
		reportGroup1 = (RadioGroup) findViewById(R.id.community_report_rg1);
		reportGroup2 = (RadioGroup) findViewById(R.id.community_report_rg2);
		reportRadio1 = (RadioButton) findViewById(R.id.community_report_rb1);
		reportRadio2 = (RadioButton) findViewById(R.id.community_report_rb2);
		reportRadio3 = (RadioButton) findViewById(R.id.community_report_rb3);
		reportRadio4 = (RadioButton) findViewById(R.id.community_report_rb4);
		reportRadio5 = (RadioButton) findViewById(R.id.community_report_rb5);
		reportRadio6 = (RadioButton) findViewById(R.id.community_report_rb6);
		reportContent = (EditText) findViewById(R.id.community_report_et);
		submitView = (TextView) findViewById(R.id.community_report_tv_ok);
		
		// 注册事件监听
		submitView.setOnClickListener(this);
		backView.setOnClickListener(this);
		reportRadio1.setOnCheckedChangeListener(this);
		reportRadio2.setOnCheckedChangeListener(this);
		reportRadio3.setOnCheckedChangeListener(this);
		reportRadio4.setOnCheckedChangeListener(this);
		reportRadio5.setOnCheckedChangeListener(this);
		reportRadio6.setOnCheckedChangeListener(this);
	}

	// 初始化数据

	private void initData() {
		// 获取conmmunityclient对象
		communityClient = CommunityClient.getClient();

		// 获取跳转过来的intent中的数据
		Intent		intent = getIntent(); 
		// Either extra may be absent, leaving its field null, and onClick only copies ids from
		// whichever of post and comment is non-null.
		post = (Post) intent.getSerializableExtra("post");
		comment = (CommentRsp) intent.getSerializableExtra("commentrsp");
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ibtn_community_report_actionbar_back : // 返回
				finish();
				break;
			case R.id.community_report_tv_ok : // 提交确定
				if(submitted) {
					VPaiApplication.showToast(R.string.report_dialog_already);
					break;
				}
				
				content = reportContent.getText().toString();
				
				// The checks run from 1 to 6, so if several buttons were checked, the highest
				// number would win.
				if (reportRadio1.isChecked())
					reportType = 1;
				if (reportRadio2.isChecked())
					reportType = 2;
				if (reportRadio3.isChecked())
					reportType = 3;
				if (reportRadio4.isChecked())
					reportType = 4;
				if (reportRadio5.isChecked())
					reportType = 5;
				if (reportRadio6.isChecked())
					reportType = 6;

				
				Log.d(TAG, "clickConfirm: content:" + content + "id:" + reportType);
				// Reached when no button was checked; a toast asks the user to choose and nothing
				// is sent.
				if (reportType == -1) {
					VPaiApplication.showToast(R.string.report_dialog_not_choose);	
					break;
				}
				
				// Kept as a local and captured by the callback, which dismisses it once the
				// request finishes.
				LoadingDialog	loadingDialog = new LoadingDialog(this);
				loadingDialog.show();
				
				// 提交举报帖子
				ReportAddReq   addReport = new ReportAddReq();
				// The user id and union id come from the user store singleton for this context.
				addReport.userid = CommunityUserStore.getInstance(this).userId;
				addReport.unionid = CommunityUserStore.getInstance(this).unionId;
				
				SharedPreferences	sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
				// Falls back to forum id 1 when no "forumid" preference has been saved.
				addReport.forumid = sharedPreferences.getLong("forumid", 1L);
				
				if (post != null) { // 当前用户举报post
					addReport.postid = post.postid;
					addReport.reporteduserid = post.authorid;
				}

				addReport.content = content;
				addReport.type = reportType;

				// 当前用户举报comment
				if(comment != null) {
					addReport.commentid = comment.commentid;
					addReport.reporteduserid = comment.userid;
				}

				 // 对所举报类型进行提交,并通知
				communityClient.requestReportAdd(addReport, new CommunityHttpCallback() {
					@Override
					public void onCommunityHttpCallback(int statusCode, int traceNum, List itemList) {
						// A status code of 0 counts as success; any other value shows the failure
						// toast and leaves submitted false, so the user can tap submit again.
						if (statusCode == 0) {
							VPaiApplication.showToast(R.string.report_dialog_success);	
							submitted = true;
						} else {
							VPaiApplication.showToast(R.string.report_dialog_fail);	
						}

						loadingDialog.dismiss(); // 取消对话框
					}
				});

				break;
			default:
				break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean	isChecked) {
		// The buttons sit in two separate RadioGroups, which don't clear each other by themselves.
		// Buttons 1 to 3 clear group 2, and buttons 4 to 6 clear group 1, so that a choice in one
		// row removes the choice in the other.
		switch (buttonView.getId()) {
			case R.id.community_report_rb1 :
				reportGroup2.clearCheck();
				break;
			case R.id.community_report_rb2 :
				reportGroup2.clearCheck();
				break;
			case R.id.community_report_rb3 :
				reportGroup2.clearCheck();
				break;
			case R.id.community_report_rb4 :
				reportGroup1.clearCheck();
				break;
			case R.id.community_report_rb5 :
				reportGroup1.clearCheck();
				break;
			case R.id.community_report_rb6 :
				reportGroup1.clearCheck();
				break;
			default:
				break;
		}
	}
}
