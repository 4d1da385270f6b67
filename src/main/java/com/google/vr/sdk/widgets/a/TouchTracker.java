/*
 * Turns touch events on a view into panning deltas and clicks for a Callback. onTouch keeps the
 * down point and the previous point; each move reports the change since the last event, and an up
 * close to the down point reports a click. When dragging and flinging are both enabled, the same
 * events also go through a GestureDetector to FlingGestureListener. That listener drives an
 * OverScroller and posts pan deltas every animation frame until the fling ends. The parent is kept
 * from intercepting touches from the down event until the gesture looks like a vertical scroll, or
 * until it ends or is flung.
 */
package com.google.vr.sdk.widgets.a;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

/**
 * A class handling touch controls for Google VR SDK.
 */
public class TouchTracker implements View.OnTouchListener {
  /**
   * Receives scroll deltas and provides the receiver of tap events.
   */
  interface Callback {
    void onPanningEvent(float deltaX, float deltaY);
    VrEventListener getEventListener();
  }

  private final GestureDetector gestureDetector;

  /**
   * Set once horizontal movement passes touchSlop and cleared on each down. While set, vertical
   * movement no longer hands the gesture to the parent.
   */
  private boolean isDraggingHorizontally;
  private PointF previousTouchPoint = new PointF();
  /**
   * Used only for slop tests; onFling overwrites it with the fling's first event.
   */
  private PointF downTouchPoint = new PointF();

  /**
   * Distance in pixels, already scaled for screen density by ViewConfiguration.
   */
  private final float touchSlop;
  private final Callback callback;

  /**
   * Defaults: dragging on, vertical dragging and flinging off, so unless changed only horizontal
   * deltas are reported and no fling runs.
   */
  private boolean isDraggingEnabled = true;
  private boolean isVerticalDraggingEnabled = false;
  private boolean isFlingingEnabled = false;

  public TouchTracker(Context context, View view, Callback callback) {
    gestureDetector = new GestureDetector(context, new FlingGestureListener(context, view));
    this.callback = callback;

    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
  }

  void setVerticalDraggingEnabled(boolean enabled) {
    this.isVerticalDraggingEnabled = enabled;
  }

  void setDraggingEnabled(boolean enabled) {
    this.isDraggingEnabled = enabled;
  }

  void setFlingingEnabled(boolean enabled) {
    this.isFlingingEnabled = enabled;
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    boolean handled = false;

    // Flings are tracked only when dragging and flinging are both enabled.
    if (isDraggingEnabled && isFlingingEnabled) {
      gestureDetector.onTouchEvent(event);
    }

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        downTouchPoint.set(event.getX(), event.getY());
        previousTouchPoint.set(event.getX(), event.getY());
        // Keeps a scrolling parent from taking the gesture while it may still become a drag.
        view.getParent().requestDisallowInterceptTouchEvent(true);
        isDraggingHorizontally = false;
        handled = true;
        break;

      case MotionEvent.ACTION_UP:
        // Example with touchSlop 8 and down at (100,100): an up at (105,103) is under 8 on both
        // axes and clicks, while an up at (120,100) was a drag and does not. With dragging off,
        // every up clicks.
        if (!isDraggingEnabled ||
            (Math.abs(event.getX() - downTouchPoint.x) < touchSlop
                && Math.abs(event.getY() - downTouchPoint.y) < touchSlop)) {
          callback.getEventListener().onClick();
        }
        view.getParent().requestDisallowInterceptTouchEvent(false);
        handled = true;
        break;
      case MotionEvent.ACTION_MOVE:
        if (!isDraggingEnabled) {
          // With dragging off, moves go to the parent and handled stays false.
          view.getParent().requestDisallowInterceptTouchEvent(false);
          break;
        } else if (!isDraggingHorizontally) {
          // A vertical move past the slop before any horizontal drag starts is taken as the
          // parent's scroll, and no pan is sent. Moves inside the slop still pan.
          if (!isVerticalDraggingEnabled && Math.abs(event.getY() - downTouchPoint.y) > touchSlop) {
            view.getParent().requestDisallowInterceptTouchEvent(false);
            break;
          } else if (Math.abs(event.getX() - downTouchPoint.x) > touchSlop) {
            isDraggingHorizontally = true;
          }
        }
        // Deltas are from the previous move event, not from the down point; Y is 0 unless vertical
        // drag is on.
        callback.onPanningEvent(
            event.getX() - previousTouchPoint.x,
            isVerticalDraggingEnabled ? (event.getY() - previousTouchPoint.y) : 0);
        previousTouchPoint.set(event.getX(), event.getY());
        handled = true;
        break;
    }

    return handled;
  }

  /**
   * Continues scrolling after a fling gesture.
   */
  private class FlingGestureListener implements GestureDetector.OnGestureListener {
    private final OverScroller scroller;
    private final Context context;
    private final View view;

    FlingGestureListener(Context context, View view) {
      this.context = context;
      this.view = view;
      scroller = new OverScroller(context);
      scroller.setFriction(0.1f);
    }

    @Override
    public boolean onDown(MotionEvent event) {
      // A new touch stops a running fling, because the frame loop below stops once the scroller is
      // finished.
      scroller.forceFinished(true);
      return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {}

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
      return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {}

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      // previousTouchPoint becomes the fling's last event, which startFling uses as the scroller's
      // start position.
      TouchTracker.this.downTouchPoint.set(e1.getX(), e1.getY());
      TouchTracker.this.previousTouchPoint.set(e2.getX(), e2.getY());
      startFling(Math.round(velocityX), Math.round(velocityY));
      return true;
    }

    private void startFling(int velX, int velY) {
      // This runs before the speed check, so the parent may intercept again even when the fling is
      // dropped.
      view.getParent().requestDisallowInterceptTouchEvent(false);

      int scaledMinimumFlingVelocity = ViewConfiguration.get(context)
          .getScaledMinimumFlingVelocity();

      // Speed is the length of the velocity vector. If the minimum were 100 px/s, (60,80) gives
      // 100 and flings, while (30,40) gives 50 and returns.
      if (Math.hypot(velX, velY) < scaledMinimumFlingVelocity) {
        return;
      }
      scroller.forceFinished(true);
      final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
      // X may travel up to 100 screen widths either way from 0. With vertical dragging off, both
      // the Y velocity and the Y range are 0, and there is no overscroll on either axis.
      scroller.fling(
          Math.round(TouchTracker.this.previousTouchPoint.x),
          Math.round(TouchTracker.this.previousTouchPoint.y),
          Math.round(velX),
          TouchTracker.this.isVerticalDraggingEnabled ? Math.round(velY) : 0,
          -100 * metrics.widthPixels,
          100 * metrics.widthPixels,
          TouchTracker.this.isVerticalDraggingEnabled ? -100 * metrics.heightPixels : 0,
          TouchTracker.this.isVerticalDraggingEnabled ? 100 * metrics.heightPixels : 0,
          0,
          0);
      // A private copy, so frame deltas come from scroller positions, while previousTouchPoint
      // stays shared with onTouch.
      final PointF lastPoint = new PointF(TouchTracker.this.previousTouchPoint.x,
          TouchTracker.this.previousTouchPoint.y);
      view.postOnAnimation(new Runnable() {
        @Override
        public void run() {
          // Each frame re-posts itself until the scroller finishes on its own or onDown
          // force-finishes it.
          if (!FlingGestureListener.this.scroller.isFinished()) {
            FlingGestureListener.this.scroller.computeScrollOffset();
            int x = FlingGestureListener.this.scroller.getCurrX();
            int y = FlingGestureListener.this.scroller.getCurrY();
            TouchTracker.this.callback.onPanningEvent(
                x - lastPoint.x,
                TouchTracker.this.isVerticalDraggingEnabled ? (y - lastPoint.y) : 0);
            lastPoint.set(x, y);
            // Only x is capped, at the screen width; y is stored as it is.
            TouchTracker.this.previousTouchPoint.set(Math.min(x, metrics.widthPixels), y);
            FlingGestureListener.this.view.postOnAnimation(this);
          }
        }
      });
    }
  }
}
