// Stand-in for AMap's map view (com.amap.api.maps.MapView): draws the given points as dots with their titles, nothing more.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

    private static final float PADDING = 60;
    private final List<LatLng> points = new ArrayList<LatLng>();
    private final List<String> titles = new ArrayList<String>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Adds a point with its title; the first point is drawn red, the others blue. */
    public void addMarker(LatLng point, String title) {
        points.add(point);
        titles.add(title);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFE6EFDC);
        if (points.isEmpty()) {
            return;
        }
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        for (LatLng p : points) {
            minLat = Math.min(minLat, p.latitude);
            maxLat = Math.max(maxLat, p.latitude);
            minLng = Math.min(minLng, p.longitude);
            maxLng = Math.max(maxLng, p.longitude);
        }
        paint.setTextSize(28);
        for (int i = 0; i < points.size(); i++) {
            LatLng p = points.get(i);
            float x = place(p.longitude - minLng, maxLng - minLng, getWidth());
            float y = getHeight() - place(p.latitude - minLat, maxLat - minLat, getHeight());
            paint.setColor(i == 0 ? Color.RED : Color.BLUE);
            canvas.drawCircle(x, y, 14, paint);
            paint.setColor(Color.BLACK);
            if (titles.get(i) != null) {
                boolean right = x > getWidth() / 2f;
                paint.setTextAlign(right ? Paint.Align.RIGHT : Paint.Align.LEFT);
                canvas.drawText(titles.get(i), right ? x - 20 : x + 20, y + 10, paint);
            }
        }
    }

    /** Places an offset within the span on an axis of the given size, or in the middle when the span is empty. */
    private static float place(double offset, double span, int size) {
        return span == 0 ? size / 2f : (float) (PADDING + offset / span * (size - 2 * PADDING));
    }
}
