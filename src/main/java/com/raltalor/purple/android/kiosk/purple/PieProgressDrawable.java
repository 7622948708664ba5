package com.raltalor.purple.android.kiosk.purple;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Displays a pie-style progress indicator that fits into a square bounds.
 */
public class PieProgressDrawable extends Drawable {

    protected final Paint backgroundPaint = new Paint();
    protected final Paint progressPaint = new Paint();
    protected final RectF backgroundBounds = new RectF();
    protected final RectF progressBounds = new RectF();
    private int backgroundColor;
    private int progressColor;
    private float progress;

    /**
     * Create a new pie progress indicator with default colors and half progress
     */
    public PieProgressDrawable() {
        this(Color.parseColor("#333333"), Color.parseColor("#777777"), .5f);
    }

    /**
     * Create a new pie progress indicator
     *
     * @param backgroundColor the background color of the pie indicator
     * @param progressColor   the progress color of the pie indicator
     * @param progress        the initial progress to show
     */
    public PieProgressDrawable(int backgroundColor, int progressColor, float progress) {

        this.backgroundColor = backgroundColor;
        this.progressColor = progressColor;
        this.progress = progress;

        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setAntiAlias(true);

        progressPaint.setColor(progressColor);
        progressPaint.setAntiAlias(true);
    }

    @Override
    public void draw(Canvas canvas) {
        final float padding = 0.10f;

        Rect bounds = getBounds();
        float width = bounds.width();
        float height = bounds.height();

        // Drawing uses the smaller side, so the pie stays circular and anchored top-left in
        // non-square bounds.
        float size = Math.min(width, height);
        // The progress slice is inset by 10% on each side; for a 100-pixel size it spans 10 to 90,
        // leaving a background ring.
        float pad = size * padding;

        backgroundBounds.set(0, 0, size, size);
        progressBounds.set(pad, pad, 0.9f * size, 0.9f * size);

        // The full background circle is drawn first so the progress slice lies on top.
        canvas.drawArc(backgroundBounds, 0, 360, true, backgroundPaint);
        // progress is clamped to [0, 1] before it is turned into a sweep angle
        canvas.drawArc(progressBounds, -90, Math.max(0f, Math.min(progress, 1f)) * 360, true, progressPaint);
    }

    @Override
    public int getAlpha() {
        // Both paints share alpha via setAlpha, so the background alpha stands for both.
        return backgroundPaint.getAlpha();
    }

    @Override
    public void setAlpha(int alpha) {
        backgroundPaint.setAlpha(alpha);
        progressPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        backgroundPaint.setColorFilter(cf);
        progressPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the area outside the circle is never painted.
        return PixelFormat.TRANSLUCENT;
    }
}
