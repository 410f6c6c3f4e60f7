/*
 * Draws an animated ring indicator. startAnimation sets animating and posts tick, which moves
 * frame forward modulo 20, invalidates the view and reposts itself every FRAME_MILLIS until
 * stopAnimation clears the flag. onDraw paints three concentric stroked circles, but only while
 * both animating and showCircles are true, so either flag alone leaves the view blank.
 */
package com.brivenor.mp3_website_scanner_alarm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The scanning indicator: while it animates it draws circles that grow from its centre, and
 * nothing once stopped.
 */
public class RadarView extends View {

    private static final long FRAME_MILLIS = 50;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean showCircles = false;
    private boolean animating = false;
    private int frame = 0;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (animating) {
                // frame cycles through 0 to 19, so the scale 0.5 + frame / 40 grows from 0.5 to
                // 0.975 and then snaps back to 0.5.
                frame = (frame + 1) % 20;
                invalidate();
                postDelayed(this, FRAME_MILLIS);
            }
        }
    };

    public RadarView(Context context) {
        super(context);
        init();
    }

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setColor(Color.rgb(0, 150, 136));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
    }

    public void setShowCircles(boolean showCircles) {
        this.showCircles = showCircles;
        invalidate();
    }

    public void startAnimation() {
        animating = true;
        // Removing pending ticks first keeps repeated start calls from stacking several tick
        // chains, which would advance frame several times per period.
        removeCallbacks(tick);
        post(tick);
    }

    public void stopAnimation() {
        animating = false;
        removeCallbacks(tick);
        // The redraw runs with animating false, so onDraw returns early and the rings disappear.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!animating || !showCircles) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float max = Math.min(cx, cy);
        for (int ring = 1; ring <= 3; ring++) {
            // With max 100 and frame 10, ring 3 gets 100 * 3 / 3 * 0.75 = 75. The cap at max - 2
            // keeps the 4 px stroke inside the shorter side.
            float radius = (max * ring / 3f) * (0.5f + frame / 40f);
            canvas.drawCircle(cx, cy, Math.min(radius, max - 2), paint);
        }
    }
}
