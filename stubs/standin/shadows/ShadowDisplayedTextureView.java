// Stand-in for a device's display (its hardware renderer) behind TextureView: on a device the view's first
// draw, once it is attached, laid out and shown, makes its SurfaceTexture at the view's size and hands it to
// the listener's onSurfaceTextureAvailable. Robolectric draws no TextureView, so this shadow does that when
// the view is attached, resized or shown; detaching releases the surface as the platform's own code does.
package standin.shadows;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(TextureView.class)
public class ShadowDisplayedTextureView extends ShadowTextureView {

    @RealObject
    private TextureView realObject;

    @Implementation
    protected void onAttachedToWindow() {
        reflector(TextureViewReflector.class, realObject).onAttachedToWindow();
        draw();
    }

    @Implementation
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        reflector(TextureViewReflector.class, realObject).onSizeChanged(w, h, oldw, oldh);
        draw();
    }

    @Implementation
    protected void onVisibilityChanged(View changedView, int visibility) {
        reflector(TextureViewReflector.class, realObject).onVisibilityChanged(changedView, visibility);
        draw();
    }

    /** What TextureView.getTextureLayer does on the first draw: a new surface, then the listener told. */
    private void draw() {
        TextureView view = realObject;
        // A software-drawn view also gets a surface here. On a device, a TextureView makes its
        // surface only when drawn with hardware acceleration.
        if (view.isAvailable() || !view.isAttachedToWindow() || !view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        SurfaceTexture surface = new SurfaceTexture(false);
        surface.setDefaultBufferSize(view.getWidth(), view.getHeight());
        view.setSurfaceTexture(surface);
        if (view.getSurfaceTextureListener() != null) {
            view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();

        @Direct
        void onSizeChanged(int w, int h, int oldw, int oldh);

        @Direct
        void onVisibilityChanged(View changedView, int visibility);
    }
}
