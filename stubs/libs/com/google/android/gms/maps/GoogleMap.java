// Stand-in for Google Play services Maps: GoogleMap, the map model behind a MapView. Markers,
// polylines, the camera and the listeners are held in memory and drawn by the MapView. A camera
// move fires the camera-idle listener afterwards on the main looper, as a real map does once it
// settles. Info windows come from the InfoWindowAdapter and sit over the map as a child view; a
// tap on the window fires the info-window click listener, and a tap on the bare map closes the
// window and fires the info-window close listener.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose(Marker marker);
    }

    private final MapView view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    /** Markers in the order added (later ones drawn on top), each with the options it was made from. */
    final Map<Marker, MarkerOptions> markers = new LinkedHashMap<>();
    final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0.0, 0.0), 2.0f);
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    private boolean myLocationEnabled;
    private MapStyleOptions mapStyle;
    private boolean idlePending;

    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnInfoWindowCloseListener onInfoWindowCloseListener;

    /** The marker whose info window is shown, and that window. */
    Marker infoWindowMarker;
    View infoWindow;

    private final Marker.Host host = new Marker.Host() {
        @Override
        public void showInfoWindow(Marker marker) {
            GoogleMap.this.showInfoWindow(marker);
        }

        @Override
        public void hideInfoWindow(Marker marker) {
            if (infoWindowMarker == marker) {
                setInfoWindow(null, null);
            }
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return infoWindowMarker == marker;
        }

        @Override
        public void changed(Marker marker) {
            view.requestLayout();
            view.invalidate();
        }
    };

    GoogleMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, host);
        markers.put(marker, options);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, view::invalidate);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    public void clear() {
        setInfoWindow(null, null);
        markers.clear();
        polylines.clear();
        view.invalidate();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.move.apply(cameraPosition, this);
        view.requestLayout();
        view.invalidate();
        if (!idlePending) {
            idlePending = true;
            mainHandler.post(() -> {
                idlePending = false;
                if (onCameraIdleListener != null) {
                    onCameraIdleListener.onCameraIdle();
                }
            });
        }
    }

    public Projection getProjection() {
        return new Projection(cameraPosition, density(),
                paddingLeft + innerWidth() / 2.0f, paddingTop + innerHeight() / 2.0f);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        view.requestLayout();
        view.invalidate();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** Needs a location permission, as on a real map. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled
                && view.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && view.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        // Only the flag is stored; the stub MapView draws no location dot or my-location button,
        // unlike the real map's my-location layer.
        myLocationEnabled = enabled;
    }

    public boolean setMapStyle(MapStyleOptions style) {
        // The style is stored but never drawn, since the stub MapView paints a flat background.
        // The real map applies the style and returns false when it can't parse it; this stub
        // always returns true.
        mapStyle = style;
        return true;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) {
        onInfoWindowCloseListener = listener;
    }

    int innerWidth() {
        return Math.max(0, view.getWidth() - paddingLeft - paddingRight);
    }

    int innerHeight() {
        return Math.max(0, view.getHeight() - paddingTop - paddingBottom);
    }

    float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    /** A tap on a marker: its click listener, or by default its info window and the camera on it. */
    void markerTapped(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        showInfoWindow(marker);
        moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
    }

    /** A tap on the bare map closes an open info window. */
    void mapTapped() {
        Marker marker = infoWindowMarker;
        if (marker == null) {
            return;
        }
        setInfoWindow(null, null);
        if (onInfoWindowCloseListener != null) {
            onInfoWindowCloseListener.onInfoWindowClose(marker);
        }
    }

    private void showInfoWindow(Marker marker) {
        if (!markers.containsKey(marker)) {
            return;
        }
        View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (window == null) {
            View contents = infoWindowAdapter != null ? infoWindowAdapter.getInfoContents(marker) : null;
            if (contents == null && marker.getTitle() == null) {
                return;
            }
            window = frame(contents != null ? contents : defaultContents(marker));
        }
        window.setOnClickListener(v -> {
            if (onInfoWindowClickListener != null) {
                onInfoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        setInfoWindow(marker, window);
    }

    private void setInfoWindow(Marker marker, View window) {
        if (infoWindow != null) {
            view.removeView(infoWindow);
        }
        infoWindowMarker = marker;
        infoWindow = window;
        if (window != null) {
            // Here the window is a live child view. The real map draws the info window as a static
            // image, so views inside it don't react on their own and only the whole window is
            // clickable.
            view.addView(window, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT));
        }
    }

    private View frame(View contents) {
        LinearLayout frame = new LinearLayout(view.getContext());
        int padding = Math.round(8 * density());
        frame.setPadding(padding, padding, padding, padding);
        frame.setBackgroundColor(Color.WHITE);
        frame.addView(contents);
        return frame;
    }

    private View defaultContents(Marker marker) {
        LinearLayout contents = new LinearLayout(view.getContext());
        contents.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(view.getContext());
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setText(marker.getTitle());
        contents.addView(title);
        if (marker.getSnippet() != null) {
            TextView snippet = new TextView(view.getContext());
            snippet.setText(marker.getSnippet());
            contents.addView(snippet);
        }
        return contents;
    }
}
