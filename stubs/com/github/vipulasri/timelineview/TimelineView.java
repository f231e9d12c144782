// Replacement for the TimelineView library, which no registry here serves: a vertical line with
// the marker drawable centred on it.
package com.github.vipulasri.timelineview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class TimelineView extends View {

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable marker;

    /**
     * The layout's timeline attributes are ignored here, unlike the library, which reads marker
     * and line settings from them.
     */
    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.GRAY);
        linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setMarker(Drawable marker) {
        this.marker = marker;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = getWidth() / 2f;
        canvas.drawLine(x, 0, x, getHeight(), linePaint);
        if (marker != null) {
            int size = Math.min(getWidth(), getHeight()) * 3 / 4;
            int left = (getWidth() - size) / 2;
            int top = (getHeight() - size) / 2;
            marker.setBounds(left, top, left + size, top + size);
            marker.draw(canvas);
        }
    }
}
