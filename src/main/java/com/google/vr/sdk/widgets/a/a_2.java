package com.google.vr.sdk.widgets.a;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A dialog that fills the screen. Moves the given view into itself while shown, and notifies its
 * {@link g} in {@link #onStart()} and {@link #onStop()} methods.
 */
public class a_2 extends Dialog {
  private static final String a = a_2.class.getSimpleName();

  private final View b;
  private final ViewGroup e;

  private com.google.vr.cardboard.FullscreenMode f;

  private ViewGroup c;
  private g d;

  public a_2(Context context, View content, g listener) {
    // Use NoTitleBar_Fullscreen theme.
    super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    this.b = content;
    this.d = listener;

    e = new FrameLayout(context);
    setContentView(e);
  }

  @Override
  protected void onStart() {
    super.onStart();

    d.onViewDetach();

    // The view must belong to a ViewGroup before show(); a view without a parent makes the cast
    // yield null and removeView fail.
    c = (ViewGroup) b.getParent();
    c.removeView(b);
    e.addView(b, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
  }

  @Override
  protected void onStop() {
    d.onViewDetach();

    e.removeView(b);
    // Restores the view to the parent saved in onStart, appended at the end; its earlier index and
    // layout params are not kept.
    c.addView(b);

    super.onStop();
  }

  @Override
  public void show() {
    super.show();
    // Created after super.show() because the dialog window is needed.
    f = new com.google.vr.cardboard.FullscreenMode(getWindow());
    f.goFullscreen();
  }
}
