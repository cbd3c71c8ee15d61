package com.bradadex.soundwave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the latest buffer of 16-bit samples as one line across the view's width, each sample
 * scaled to the view's height around its middle.
 */
public class WaveformView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private short[] samples;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
    }

    /**
     * Called on the recording worker thread. Copies the buffer, since the caller refills it on
     * its next read, and redraws on the UI thread.
     */
    public void setSamples(short[] data) {
        short[] copy = data.clone();
        synchronized (this) {
            samples = copy;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        short[] current;
        synchronized (this) {
            current = samples;
        }
        if (current == null || current.length == 0) {
            return;
        }
        float middle = getHeight() / 2f;
        float step = current.length > 1 ? getWidth() / (float) (current.length - 1) : 0;
        Path path = new Path();
        for (int i = 0; i < current.length; i++) {
            float y = middle - current[i] * middle / 32768f;
            if (i == 0) {
                path.moveTo(0, y);
            } else {
                path.lineTo(i * step, y);
            }
        }
        canvas.drawPath(path, paint);
    }
}
