// Stand-in for Google Play services' MapView (play-services-maps 8.x), used because the Play services
// map renderer is not present under Robolectric. A plain View: it draws the map's circles, markers and
// my-location dot (no tiles) around the camera target, and turns a tap into a map click or, near a
// marker, an info-window click.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MapView extends View {
    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
        map.listen(true);
    }

    public void onPause() {
        map.listen(false);
    }

    public void onDestroy() {
        map.listen(false);
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        // Any thread may call this here, while the real method throws IllegalStateException off
        // the main thread; the callback still comes on a later turn of the main looper.
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /** Screen pixels per degree of longitude at the camera's zoom (256 dp per world at zoom 0). */
    private double scale() {
        return 256 * density * Math.pow(2, map.camera.zoom) / 360.0;
    }

    private double latScale() {
        return scale() / Math.cos(Math.toRadians(map.camera.target.latitude));
    }

    private float x(LatLng p) {
        return (float) (getWidth() / 2.0 + (p.longitude - map.camera.target.longitude) * scale());
    }

    private float y(LatLng p) {
        return (float) (getHeight() / 2.0 - (p.latitude - map.camera.target.latitude) * latScale());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int type = map.getMapType();
        // Satellite, terrain and hybrid all get the same flat colour here, where the real map
        // draws distinct tiles for each type.
        canvas.drawColor(type == GoogleMap.MAP_TYPE_NONE ? 0xFFFFFFFF : type == GoogleMap.MAP_TYPE_NORMAL ? 0xFFEAE6DF : 0xFF4B5A44);
        for (Circle c : map.circles) {
            float r = (float) (c.getRadius() / 111320.0 * latScale());
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(c.getFillColor());
            canvas.drawCircle(x(c.getCenter()), y(c.getCenter()), r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(c.getStrokeWidth());
            paint.setColor(c.getStrokeColor());
            canvas.drawCircle(x(c.getCenter()), y(c.getCenter()), r, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (Map.Entry<Marker, MarkerOptions> e : map.markers.entrySet()) {
            float mx = x(e.getKey().getPosition()), my = y(e.getKey().getPosition());
            Bitmap icon = e.getValue().getIcon() == null ? null : e.getValue().getIcon().getBitmap(getResources());
            paint.setAlpha((int) (255 * e.getKey().getAlpha()));
            if (icon != null) {
                canvas.drawBitmap(icon, mx - icon.getWidth() / 2f, my - icon.getHeight(), paint);
            } else {
                paint.setColor(0xFFE53935);
                canvas.drawCircle(mx, my - 12 * density, 8 * density, paint);
            }
        }
        Location me = map.myLocationForDrawing();
        if (me != null) {
            paint.setColor(0xFF4285F4);
            canvas.drawCircle(x(new LatLng(me.getLatitude(), me.getLongitude())), y(new LatLng(me.getLatitude(), me.getLongitude())), 6 * density, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            List<Marker> markers = new ArrayList<>(map.markers.keySet());
            Collections.reverse(markers);
            for (Marker m : markers) {
                float dx = event.getX() - x(m.getPosition()), dy = event.getY() - y(m.getPosition());
                // A tap on a marker's icon area both shows its window and fires the info-window
                // click, while the real map fires that only for a tap on the shown window.
                if (Math.abs(dx) < 24 * density && dy > -48 * density && dy < 8 * density) {
                    m.showInfoWindow();
                    if (map.onInfoWindowClickListener != null) {
                        map.onInfoWindowClickListener.onInfoWindowClick(m);
                    }
                    return true;
                }
            }
            if (map.onMapClickListener != null) {
                map.onMapClickListener.onMapClick(new LatLng(map.camera.target.latitude - (event.getY() - getHeight() / 2.0) / latScale(),
                        map.camera.target.longitude + (event.getX() - getWidth() / 2.0) / scale()));
            }
            performClick();
        }
        return true;
    }
}
