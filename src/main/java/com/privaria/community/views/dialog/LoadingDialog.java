/*
 * A title-less dialog that shows the community loading layout, using the community dialog theme
 * when given only a context.
 */
package com.privaria.community.views.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import com.qantik.astro.R;

public class LoadingDialog extends Dialog {

    private Context context;

    public LoadingDialog(Context context, int theme) {
		super(context, theme);
	}

	public LoadingDialog(Context c) {
		this(c, R.style.community_dialog_theme);
		context = c;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede setContentView; requesting a window feature after content is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.community_dialog_loading);
		setupViews();
	}

	private void setupViews() {
        
	}
}
