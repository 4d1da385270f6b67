/*
 * Draws an EditText whose left compound drawable and hint appear centred together as one block
 * instead of sitting at the left edge.
 */
package com.privaria.community.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

public class DrawableCenterEditText extends EditText {

    public DrawableCenterEditText(Context context) {
        super(context);
    }

    public DrawableCenterEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DrawableCenterEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable[] drawables = getCompoundDrawables();
        if (drawables != null) {
            Drawable drawableLeft = drawables[0];
            // Centring needs both a left drawable and a non-empty hint; the width used is the
            // hint's, and typed text is shifted by the same amount.
            if (drawableLeft != null && !TextUtils.isEmpty(getHint())) {
                float textWidth = getPaint().measureText(getHint().toString());
                int drawablePadding = getCompoundDrawablePadding();

                int drawableWidth = drawableLeft.getIntrinsicWidth();
                float bodyWidth = textWidth + drawablePadding + drawableWidth;
                // Shifts the canvas by half the free width; for example, a 300-pixel view whose
                // hint, padding and icon measure 120 is translated by (300 - 120) / 2 = 90 before
                // normal drawing runs.
                canvas.translate((getWidth() - bodyWidth) / 2, 0);
            }
        }
        super.onDraw(canvas);
    }

}
