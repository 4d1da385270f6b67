/*
 * Shows a title-less report form with six reason options split across two radio groups and a
 * free-text reason. The views exist only after onCreate, which finds them and wires listeners. OK
 * passes the text and the chosen option number to ReportListener.onSubmit, and cancel calls
 * onCancel. Both work only once setListener has supplied a listener, and neither closes the dialog
 * itself. onStop wipes the choice and text for the next showing.
 */
package com.privaria.community.views.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.qantik.astro.R;
import com.privaria.util.isEmojiUtil;

public class ReportDialog extends Dialog implements OnClickListener,
		OnCheckedChangeListener {

	private Context context;
	private RadioGroup groupOne;
	private RadioGroup groupTwo;
	private RadioButton option1Radio;
	private RadioButton option2Radio;
	private RadioButton option3Radio;
	private RadioButton option4Radio;
	private RadioButton option5Radio;
	private RadioButton option6Radio;
	private EditText reasonEdit;
	private TextView okView;
	private TextView cancelView;

	private ReportListener listener;

	public ReportDialog(Context context, int theme) {
		super(context, theme);
	}

	public ReportDialog(Context c) {
		this(c, R.style.community_dialog_theme);
		// Only this constructor stores the context; the themed one leaves the field null.
		context = c;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.community_dialog_report);
		initViews();
	}

	private void initViews() {

		groupOne = (RadioGroup) findViewById(R.id.community_report_dialog_rg1);
		groupTwo = (RadioGroup) findViewById(R.id.community_report_dialog_rg2);

		option1Radio = (RadioButton) findViewById(R.id.community_report_dialog_rb1);
		option2Radio = (RadioButton) findViewById(R.id.community_report_dialog_rb2);
		option3Radio = (RadioButton) findViewById(R.id.community_report_dialog_rb3);
		option4Radio = (RadioButton) findViewById(R.id.community_report_dialog_rb4);
		option5Radio = (RadioButton) findViewById(R.id.community_report_dialog_rb5);
		option6Radio = (RadioButton) findViewById(R.id.community_report_dialog_rb6);

		reasonEdit = (EditText) findViewById(R.id.community_report_dialog_et);

		okView = (TextView) findViewById(R.id.community_report_dialog_tv_ok);
		cancelView = (TextView) findViewById(R.id.community_report_dialog_tv_cancel);

		okView.setOnClickListener(this);
		cancelView.setOnClickListener(this);

		option1Radio.setOnCheckedChangeListener(this);
		option2Radio.setOnCheckedChangeListener(this);
		option3Radio.setOnCheckedChangeListener(this);
		option4Radio.setOnCheckedChangeListener(this);
		option5Radio.setOnCheckedChangeListener(this);
		option6Radio.setOnCheckedChangeListener(this);
		
		reasonEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// index is the character just before the cursor, and index > 0 means position 0 is
				// never examined: with the cursor at 1 nothing is checked, while at 3 the
				// character at 2 is. That character is deleted when isEmojiCharacter returns
				// false.
				int index = reasonEdit.getSelectionStart() - 1;
				if (index > 0) {
					char input = s.charAt(index);
					if (!isEmojiUtil.isEmojiCharacter(input)) {// 判断是否是emoji表情
						Editable edit = reasonEdit.getText();
						// Deleting inside onTextChanged edits the text again, so this watcher runs
						// once more on the shortened text.
						edit.delete(index, index + 1);
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (listener == null) {
			return;
		}

		switch (v.getId()) {
		case R.id.community_report_dialog_tv_ok:
			// The reason is passed as typed, even when empty; no length or blank check is made.
			String reason = reasonEdit.getText().toString();
			// -1 means no option was checked. The checks run in order, so if more than one were
			// checked the highest number would win.
			int type = -1;
			if (option1Radio.isChecked()) {
				type = 1;
			}
			if (option2Radio.isChecked()) {
				type = 2;
			}
			if (option3Radio.isChecked()) {
				type = 3;
			}
			if (option4Radio.isChecked()) {
				type = 4;
			}
			if (option5Radio.isChecked()) {
				type = 5;
			}
			if (option6Radio.isChecked()) {
				type = 6;
			}

			listener.onSubmit(reason, type);
			break;
		case R.id.community_report_dialog_tv_cancel:
			listener.onCancel();
			break;
		default:
			break;
		}
	}

	// The two radio groups act as one: checking an option in one group clears the other
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Options 1 to 3 clear the second group and 4 to 6 the first; for example, checking option
		// 5 clears an earlier choice of option 2.
		switch (buttonView.getId()) {
		case R.id.community_report_dialog_rb1:
			groupTwo.clearCheck();
			break;
		case R.id.community_report_dialog_rb2:
			groupTwo.clearCheck();
			break;
		case R.id.community_report_dialog_rb3:
			groupTwo.clearCheck();
			break;
		case R.id.community_report_dialog_rb4:
			groupOne.clearCheck();
			break;
		case R.id.community_report_dialog_rb5:
			groupOne.clearCheck();
			break;
		case R.id.community_report_dialog_rb6:
			groupOne.clearCheck();
			break;
		default:
			break;
		}
	}

	/**
	 * Runs when the dialog is dismissed, clearing the choice and text so the next showing starts
	 * empty and submits -1 unless the user picks again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		groupOne.clearCheck();
		groupTwo.clearCheck();
		reasonEdit.setText("");
	}

	/**
	 * reportType is 1 to 6 for the checked option, or -1 for none.
	 */
	public interface ReportListener {
		public void onSubmit(String reason, int reportType);

		public void onCancel();
	}

	public void setListener(ReportListener listener) {
		this.listener = listener;
	}
}
