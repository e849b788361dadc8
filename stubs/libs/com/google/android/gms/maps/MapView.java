// Stand-in for Google Play services Maps: MapView, a plain FrameLayout that draws its GoogleMap
// (a flat background, the polylines and the marker images, no tiles) and turns a tap into a
// marker click or a map tap. getMapAsync hands the map over on the main looper. The lifecycle
// calls are accepted; there is nothing to start or stop.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX;
    private float downY;

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(0xe8, 0xe6, 0xe1));
        Projection projection = map.getProjection();

        List<Polyline> lines = new ArrayList<>(map.polylines);
        lines.sort((a, b) -> Float.compare(a.getZIndex(), b.getZIndex()));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (Polyline line : lines) {
            Path path = new Path();
            for (LatLng point : line.getPoints()) {
                Point p = projection.toScreenLocation(point);
                if (path.isEmpty()) {
                    path.moveTo(p.x, p.y);
                } else {
                    path.lineTo(p.x, p.y);
                }
            }
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            canvas.drawPath(path, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        for (Map.Entry<Marker, MarkerOptions> entry : map.markers.entrySet()) {
            Rect bounds = iconBounds(projection, entry.getKey(), entry.getValue());
            Bitmap icon = icon(entry.getValue());
            if (icon != null) {
                canvas.drawBitmap(icon, null, bounds, paint);
            } else {
                // With no icon set, a red circle stands in for the marker; the real map draws its
                // default red pin.
                paint.setColor(Color.rgb(0xea, 0x43, 0x35));
                canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), bounds.width() / 2.0f, paint);
            }
        }
    }

    /** Lays the info window out with its bottom centre on the marker's info-window anchor. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View window = map.infoWindow;
        Marker marker = map.infoWindowMarker;
        if (window == null || marker == null || !map.markers.containsKey(marker)) {
            return;
        }
        MarkerOptions options = map.markers.get(marker);
        Rect icon = iconBounds(map.getProjection(), marker, options);
        int x = Math.round(icon.left + options.getInfoWindowAnchorU() * icon.width());
        int y = Math.round(icon.top + options.getInfoWindowAnchorV() * icon.height());
        int width = window.getMeasuredWidth();
        int height = window.getMeasuredHeight();
        window.layout(x - width / 2, y - height, x - width / 2 + width, y);
    }

    /**
     * Only taps are handled, so a drag or pinch moves no camera, unlike the real map, which pans
     * and zooms on gestures.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                tapped(Math.round(event.getX()), Math.round(event.getY()));
            }
        }
        return true;
    }

    private void tapped(int x, int y) {
        Projection projection = map.getProjection();
        List<Map.Entry<Marker, MarkerOptions>> entries = new ArrayList<>(map.markers.entrySet());
        for (int i = entries.size() - 1; i >= 0; i--) {
            Map.Entry<Marker, MarkerOptions> entry = entries.get(i);
            if (iconBounds(projection, entry.getKey(), entry.getValue()).contains(x, y)) {
                map.markerTapped(entry.getKey());
                return;
            }
        }
        map.mapTapped();
    }

    private Bitmap icon(MarkerOptions options) {
        return options.getIcon() != null ? options.getIcon().toBitmap() : null;
    }

    /** The marker image's place: its bottom centre on the marker's position. */
    private Rect iconBounds(Projection projection, Marker marker, MarkerOptions options) {
        Point p = projection.toScreenLocation(marker.getPosition());
        Bitmap icon = icon(options);
        int size = Math.round(16 * getResources().getDisplayMetrics().density);
        int width = icon != null ? icon.getWidth() : size;
        int height = icon != null ? icon.getHeight() : size;
        return new Rect(p.x - width / 2, p.y - height, p.x - width / 2 + width, p.y);
    }
}
