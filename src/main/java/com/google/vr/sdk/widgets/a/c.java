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
public class c implements View.OnTouchListener {
  /**
   * Receives scroll deltas and provides the receiver of tap events.
   */
  interface b_2 {
    void a(float deltaX, float deltaY);
    VrEventListener a();
  }

  private final GestureDetector c_3;

  private boolean f;
  private PointF d = new PointF();
  private PointF e = new PointF();

  private final float b;
  private final b_2 a;

  private boolean g = true;
  private boolean h = false;
  private boolean i = false;

  public c(Context context, View view, b_2 callback) {
    c_3 = new GestureDetector(context, new a_2(context, view));
    this.a = callback;

    // Touch slop in pixels; movement below it on both axes counts as a tap.
    b = ViewConfiguration.get(context).getScaledTouchSlop();
  }

  void a(boolean enabled) {
    this.h = enabled;
  }

  void b(boolean enabled) {
    this.g = enabled;
  }

  void c(boolean enabled) {
    this.i = enabled;
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    boolean handled = false;

    // Flings are tracked only when dragging (g) and flinging (i) are both enabled.
    if (g && i) {
      c_3.onTouchEvent(event);
    }

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        e.set(event.getX(), event.getY());
        d.set(event.getX(), event.getY());
        // Keeps parents such as scroll containers from taking the gesture while it may still be a
        // drag.
        view.getParent().requestDisallowInterceptTouchEvent(true);
        f = false;
        handled = true;
        break;

      case MotionEvent.ACTION_UP:
        // With dragging off every release is a tap; otherwise only one that stays within the slop
        // of the down point.
        if (!g ||
            (Math.abs(event.getX() - e.x) < b
                && Math.abs(event.getY() - e.y) < b)) {
          a.a().onClick();
        }
        view.getParent().requestDisallowInterceptTouchEvent(false);
        handled = true;
        break;
      case MotionEvent.ACTION_MOVE:
        if (!g) {
          view.getParent().requestDisallowInterceptTouchEvent(false);
          break;
        } else if (!f) {
          // Until a horizontal drag starts, vertical movement beyond the slop with vertical drag
          // off hands the gesture back to the parent.
          if (!h && Math.abs(event.getY() - e.y) > b) {
            view.getParent().requestDisallowInterceptTouchEvent(false);
            break;
          } else if (Math.abs(event.getX() - e.x) > b) {
            f = true;
          }
        }
        // Deltas are from the previous move event, not from the down point; Y is 0 unless vertical
        // drag (h) is on.
        a.a(
            event.getX() - d.x,
            h ? (event.getY() - d.y) : 0);
        d.set(event.getX(), event.getY());
        handled = true;
        break;
    }

    return handled;
  }

  /**
   * Continues scrolling after a fling gesture.
   */
  private class a_2 implements GestureDetector.OnGestureListener {
    private final OverScroller b;
    private final Context c_3;
    private final View d;

    a_2(Context context, View view) {
      this.c_3 = context;
      this.d = view;
      b = new OverScroller(context);
      b.setFriction(0.1f);
    }

    @Override
    public boolean onDown(MotionEvent event) {
      // A new touch stops any fling still running.
      b.forceFinished(true);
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
      // Reuses the outer down and last points so the fling starts from where the finger left.
      c.this.e.set(e1.getX(), e1.getY());
      c.this.d.set(e2.getX(), e2.getY());
      a(Math.round(velocityX), Math.round(velocityY));
      return true;
    }

    private void a(int velX, int velY) {
      d.getParent().requestDisallowInterceptTouchEvent(false);

      int scaledMinimumFlingVelocity = ViewConfiguration.get(c_3)
          .getScaledMinimumFlingVelocity();

      // Flings slower than the system minimum are ignored; hypot combines both axes, e.g. 300 and
      // 400 give 500.
      if (Math.hypot(velX, velY) < scaledMinimumFlingVelocity) {
        return;
      }
      b.forceFinished(true);
      final DisplayMetrics metrics = c_3.getResources().getDisplayMetrics();
      // Bounds of 100 screen widths (and heights only with vertical drag on) leave the fling room
      // to run; Y stays 0 otherwise.
      b.fling(
          Math.round(c.this.d.x),
          Math.round(c.this.d.y),
          Math.round(velX),
          c.this.h ? Math.round(velY) : 0,
          -100 * metrics.widthPixels,
          100 * metrics.widthPixels,
          c.this.h ? -100 * metrics.heightPixels : 0,
          c.this.h ? 100 * metrics.heightPixels : 0,
          0,
          0);
      final PointF lastPoint = new PointF(c.this.d.x, c.this.d.y);
      // Runs once per frame until the scroller finishes, passing per-frame deltas to the callback.
      d.postOnAnimation(new Runnable() {
        @Override
        public void run() {
          if (!a_2.this.b.isFinished()) {
            a_2.this.b.computeScrollOffset();
            int x = a_2.this.b.getCurrX();
            int y = a_2.this.b.getCurrY();
            c.this.a.a(
                x - lastPoint.x,
                c.this.h ? (y - lastPoint.y) : 0);
            lastPoint.set(x, y);
            // X is capped at the screen width for the stored last point; the delta above uses the
            // uncapped value.
            c.this.d.set(Math.min(x, metrics.widthPixels), y);
            a_2.this.d.postOnAnimation(this);
          }
        }
      });
    }
  }
}
