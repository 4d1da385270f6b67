/*
 * Turns a view in right-angle steps to follow the device's orientation, which comes from an
 * OrientationEventListener. The constructor checks that the view fills its parent with no
 * translation, then builds a listener that adds a base angle to each reading and calls rotate once
 * the reading is more than 70 degrees from the current rotation. rotate saves the view's first
 * laid-out size and swaps width and height for quarter turns. disable stops listening and puts the
 * view back to full size, with no translation and no rotation.
 */
package com.google.vr.sdk.widgets.a;

import android.content.Context;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

/**
 * A class handling automatic rotation of views.
 */
class ViewRotator {
  private final View view;

  private OrientationEventListener orientationListener;
  private final int baseAngleOffset;
  private int currentRotation;
  private int viewWidth;
  private int viewHeight;

  public ViewRotator(Context context, View view, int baseAngle, final boolean enabled) {
    if (!isFullSizeAndUntranslated(view)) {
      throw new IllegalArgumentException(
          "View should have MATCH_PARENT layout and no translation.");
    }
    // Angles of 180 and above are reduced by 360, so 270 becomes -90; opposite orientations keep
    // distinct offsets.
    if (baseAngle < 180) {
      this.baseAngleOffset = baseAngle;
    } else {
      this.baseAngleOffset = baseAngle - 360;
    }
    this.view = view;

    orientationListener = new OrientationEventListener(context) {
      @Override
      public void onOrientationChanged(int orientation) {
        // The enabled flag is fixed at construction, so a listener built with false ignores every
        // reading, even after enable.
        if (!enabled || orientation == ORIENTATION_UNKNOWN) {
          return;
        }
        orientation += ViewRotator.this.baseAngleOffset;
        // Folds readings into about -180..180, e.g. 300 with offset 0 becomes -60.
        if (orientation > 180) {
          orientation -= 360;
        }

        int delta = orientation - ViewRotator.this.currentRotation;
        if (delta > 180) {
          delta = 360 - delta;
        }
        // Example: current 90 and reading -170 give -260, which becomes 100, so the view turns.
        if (delta < -180) {
          delta += 360;
        }

        // With a 70 degree threshold, readings near 45 degrees between two right angles do not
        // flip the view back and forth.
        if (Math.abs(delta) > 70) {
          ViewRotator.this.rotate(orientation);
        }
      }
    };
  }

  public void enable() {
    orientationListener.enable();
  }

  public void disable() {
    orientationListener.disable();
    LayoutParams layoutParams = view.getLayoutParams();
    layoutParams.height = LayoutParams.MATCH_PARENT;
    layoutParams.width = LayoutParams.MATCH_PARENT;
    view.setTranslationY(0);
    view.setTranslationX(0);
    view.setRotation(0);
    // Clears the cached size and rotation so the next rotation measures the view again.
    currentRotation = viewWidth = viewHeight = 0;
  }

  private void rotate(int rotation) {
    if (view.getParent() == null) {
      return;
    }

    // Take the view's size once; nothing to do while it is not laid out yet.
    if (viewWidth == 0 || viewHeight == 0) {
      viewWidth = view.getWidth();
      viewHeight = view.getHeight();
      if (viewWidth == 0 || viewHeight == 0) {
        return;
      }
    }
    currentRotation = roundToRightAngle(rotation);
    view.setRotation(-currentRotation);
    LayoutParams layoutParams = view.getLayoutParams();
    if (currentRotation % 180 != 0) {
      layoutParams.height = viewWidth;
      layoutParams.width = viewHeight;
      // Example: 1080x1920 at 90 gets a 1920 wide by 1080 high layout, shifted by -420 on X and
      // 420 on Y so the turned box sits over the first area.
      view.setTranslationX((viewWidth - viewHeight) / 2);
      view.setTranslationY((viewHeight - viewWidth) / 2);
    } else {
      layoutParams.height = viewHeight;
      layoutParams.width = viewWidth;
      view.setTranslationY(0);
      view.setTranslationX(0);
    }
    view.requestLayout();
  }

  /**
   * Rounds to the nearest right angle in absolute value.
   *
   * <p>Examples:
   * <ul>
   * <li>86 -> 90
   * <li>-14 -> 0
   * <li>-91 -> -90
   */
  static int roundToRightAngle(int angle) {
    // Example: -91 gives signum -1 and round(1.011) = 1, so -90.
    return (int) ((double) Math.signum(angle) * Math.round(Math.abs(angle) / 90.0) * 90.0);
  }

  private static boolean isFullSizeAndUntranslated(View view) {
    LayoutParams layoutParams = view.getLayoutParams();
    // Layout params that are null count as full size.
    return (layoutParams == null || (layoutParams.height == ViewGroup.LayoutParams.MATCH_PARENT
        && layoutParams.width == ViewGroup.LayoutParams.MATCH_PARENT))
        && view.getTranslationX() == 0 && view.getTranslationY() == 0;
  }
}
