/*
 * Draws a gray ring with a white arc over it whose length shows a 0–100 progress value, and
 * setProgress stores that value and triggers a redraw through onDraw.
 */
package com.quanovex.videocrop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircularProgressView extends View {

    private Paint backgroundPaint;
    private Paint progressPaint;
    /**
     * Percent of the ring to fill, kept within 0–100 by setProgress, starting half full.
     */
    private int progress = 50;

    public CircularProgressView(Context context) {
        super(context);
        init();
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.GRAY);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(10f);

        progressPaint = new Paint();
        progressPaint.setColor(Color.WHITE);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(10f);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        // Subtracting 10 pulls the ring inward so its 10-pixel stroke is not clipped, e.g. a
        // 200x120 view gives center (100,60) and radius 50.
        int radius = Math.min(centerX, centerY) - 10;

        // Draw background circle
        canvas.drawCircle(centerX, centerY, radius, backgroundPaint);

        // Draw progress arc
        canvas.drawArc(
                centerX - radius,
                centerY - radius,
                centerX + radius,
                centerY + radius,
                -90,  // Start angle
                (progress / 100f) * 360,  // Sweep angle based on progress
                false,
                progressPaint
        );
    }

    public void setProgress(int progress) {
        // Out-of-range values are ignored, so the last accepted progress stays drawn.
        if (progress < 0 || progress > 100) {
            return; // Invalid progress
        }
        this.progress = progress;
        // A value of 25 then sweeps 90 degrees clockwise from the top.
        invalidate(); // Redraw the view with new progress
    }
}
