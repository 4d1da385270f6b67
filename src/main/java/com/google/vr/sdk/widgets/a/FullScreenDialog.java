/*
 * Shows a view full screen by moving it out of its own parent into this dialog when the dialog
 * starts, and back into that parent when it stops. The renderer's onViewDetach is called before
 * each of these two moves. show() applies FullscreenMode to the dialog's window after it is shown.
 */
package com.google.vr.sdk.widgets.a;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A dialog that fills the screen. Moves the given view into itself while shown, and notifies its
 * {@link VrWidgetRenderer} in {@link #onStart()} and {@link #onStop()} methods.
 */
public class FullScreenDialog extends Dialog {
  private static final String TAG = FullScreenDialog.class.getSimpleName();

  private final View view;
  private final ViewGroup dialogContainer;

  private com.google.vr.cardboard.FullscreenMode fullscreenMode;

  private ViewGroup parentContainer;
  private VrWidgetRenderer widgetRenderer;

  public FullScreenDialog(Context context, View content, VrWidgetRenderer listener) {
    // Use NoTitleBar_Fullscreen theme.
    super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    this.view = content;
    this.widgetRenderer = listener;

    // The view goes into this container, not straight into the dialog, so onStop can take it out
    // again with removeView.
    dialogContainer = new FrameLayout(context);
    setContentView(dialogContainer);
  }

  @Override
  protected void onStart() {
    super.onStart();

    widgetRenderer.onViewDetach();

    // The parent is kept for onStop. The view must have a ViewGroup parent here, or the cast or
    // removeView fails.
    parentContainer = (ViewGroup) view.getParent();
    parentContainer.removeView(view);
    // The view has to leave its old parent first, since Android lets a view have only one parent.
    dialogContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
  }

  @Override
  protected void onStop() {
    widgetRenderer.onViewDetach();

    dialogContainer.removeView(view);
    parentContainer.addView(view);

    super.onStop();
  }

  @Override
  public void show() {
    super.show();
    // getWindow() is used only after super.show(), so the mode is applied to the window that is
    // actually shown.
    fullscreenMode = new com.google.vr.cardboard.FullscreenMode(getWindow());
    fullscreenMode.goFullscreen();
  }
}
