/*
 * Stand-in for Google's map renderer, which doesn't run without Google Play services (SupportMapFragment
 * never calls onMapReady here): a GoogleMap over a stand-in IGoogleMapDelegate, to hand to
 * TabMap.onMapReady. It keeps what is put on the map (markers, route lines, the camera's target),
 * answers a tap on a marker as the renderer does, and draws the info window with the map's adapter.
 * Also sets up CameraUpdateFactory, which otherwise needs the renderer.
 */
package es.mimerio.host;

import android.os.RemoteException;
import android.view.View;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.internal.maps.zzz;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.zzar;
import com.google.android.gms.maps.internal.zzh;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class MapStandIn {

    public final GoogleMap map;

    /** What is on the map now, in the order it was added. */
    public final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    public final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
    /** Where the camera was last moved to. */
    public LatLng cameraTarget;
    /** The info window last drawn, null while none is open. */
    public View infoWindow;

    private final List<zzt> markerDelegates = new ArrayList<zzt>();
    /** Like the renderer's ids, "m0", "m1"... keep counting after clear(). */
    private int nextMarkerId;
    private zzt shownMarker;
    private zzar markerClickListener;
    private zzh infoWindowAdapter;

    public MapStandIn() {
        // Every camera update carries its target (the first argument).
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                // Only the first argument is kept, so a zoom given to the factory is dropped,
                // unlike the renderer's updates.
                return ObjectWrapper.wrap(args[0]);
            }
        }));
        map = new GoogleMap(proxy(IGoogleMapDelegate.class, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws RemoteException {
                return onMapCall(method.getName(), args);
            }
        }));
    }

    /**
     * Taps the marker at that position: the map's click listener runs and, unless it returns true,
     * the marker's info window opens, as the renderer does.
     */
    public void tapMarker(int index) throws RemoteException {
        zzt marker = markerDelegates.get(index);
        if (markerClickListener == null || !markerClickListener.zza(marker)) {
            marker.showInfoWindow();
        }
    }

    private Object onMapCall(String name, Object[] args) throws RemoteException {
        switch (name) {
            case "addMarker":
                MarkerOptions options = (MarkerOptions) args[0];
                zzt marker = newMarker("m" + nextMarkerId++, options);
                markers.add(options);
                markerDelegates.add(marker);
                return marker;
            case "addPolyline":
                polylines.add((PolylineOptions) args[0]);
                return proxy(zzz.class, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Every call on this polyline returns null and changes nothing, unlike the
                        // renderer's.
                        return null;
                    }
                });
            case "clear":
                markers.clear();
                markerDelegates.clear();
                polylines.clear();
                shownMarker = null;
                infoWindow = null;
                return null;
            case "moveCamera":
                cameraTarget = (LatLng) ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                return null;
            case "setOnMarkerClickListener":
                markerClickListener = (zzar) args[0];
                return null;
            case "setInfoWindowAdapter":
                infoWindowAdapter = (zzh) args[0];
                return null;
            // Any other map call throws here, where the renderer carries it out.
            default:
                throw new UnsupportedOperationException("IGoogleMapDelegate." + name);
        }
    }

    private zzt newMarker(final String id, final MarkerOptions options) {
        return proxy(zzt.class, new InvocationHandler() {
            @Override
            public Object invoke(Object marker, Method method, Object[] args) throws RemoteException {
                switch (method.getName()) {
                    case "getId":
                        return id;
                    case "getTitle":
                        return options.getTitle();
                    case "getPosition":
                        return options.getPosition();
                    case "isInfoWindowShown":
                        return shownMarker == marker;
                    case "showInfoWindow":
                        // The adapter's own window, or else its contents.
                        shownMarker = (zzt) marker;
                        // With no adapter set this throws, where the renderer draws its default
                        // window.
                        View window = (View) ObjectWrapper.unwrap(infoWindowAdapter.zzh(shownMarker));
                        infoWindow = window != null ? window : (View) ObjectWrapper.unwrap(infoWindowAdapter.zzi(shownMarker));
                        return null;
                    default:
                        throw new UnsupportedOperationException("IMarkerDelegate." + method.getName());
                }
            }
        });
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }
}
