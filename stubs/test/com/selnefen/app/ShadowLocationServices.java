// Stand-in for Google Play services' on-device geofencing, behind LocationServices.getGeofencingClient:
// a Robolectric shadow whose client keeps the added geofences with their PendingIntent, removes
// them, and fires a transition or an error as Play services does, by sending the geofences'
// PendingIntent with the extras that GeofencingEvent.fromIntent reads.
package com.selnefen.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Geofences added to this client never expire and have no count limit, unlike Play services, which
 * drops a geofence once its expiration duration passes and refuses more than 100 per app.
 */
@Implements(LocationServices.class)
public class ShadowLocationServices {

    /** The registered geofences by request id, and the PendingIntent each was added with. */
    public static final Map<String, Geofence> GEOFENCES = new LinkedHashMap<>();
    private static final Map<String, PendingIntent> INTENTS = new LinkedHashMap<>();

    /**
     * Each task here succeeds at once without checking location permission or settings, where Play
     * services can fail it, for example with GEOFENCE_NOT_AVAILABLE when location is off.
     */
    private static final GeofencingClient CLIENT = new GeofencingClient() {
        @Override
        public Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
            synchronized (GEOFENCES) {
                for (Geofence g : request.getGeofences()) {
                    GEOFENCES.put(g.getRequestId(), g);
                    INTENTS.put(g.getRequestId(), intent);
                }
            }
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> removeGeofences(PendingIntent intent) {
            synchronized (GEOFENCES) {
                INTENTS.values().removeIf(intent::equals);
                GEOFENCES.keySet().retainAll(INTENTS.keySet());
            }
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> removeGeofences(List<String> requestIds) {
            synchronized (GEOFENCES) {
                GEOFENCES.keySet().removeAll(requestIds);
                INTENTS.keySet().removeAll(requestIds);
            }
            return Tasks.forResult(null);
        }

        @Override
        public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
            // Null in this stub, where the Play services client returns its ApiKey.
            return null;
        }
    };

    @Implementation
    protected static GeofencingClient getGeofencingClient(Context context) {
        return CLIENT;
    }

    public static void reset() {
        synchronized (GEOFENCES) {
            GEOFENCES.clear();
            INTENTS.clear();
        }
    }

    /** Fires a transition (Geofence.GEOFENCE_TRANSITION_*) of registered geofences at a location. */
    public static void fireTransition(Context context, int transition, Location location, String... requestIds)
            throws Exception {
        ArrayList<byte[]> list = new ArrayList<>();
        for (String id : requestIds) {
            Parcel parcel = Parcel.obtain();
            ((Parcelable) GEOFENCES.get(id)).writeToParcel(parcel, 0);
            list.add(parcel.marshall());
            parcel.recycle();
        }
        Intent fillIn = new Intent()
            .putExtra("com.google.android.location.intent.extra.transition", transition)
            .putExtra("com.google.android.location.intent.extra.geofence_list", list)
            .putExtra("com.google.android.location.intent.extra.triggering_location", location);
        send(context, INTENTS.get(requestIds[0]), fillIn);
    }

    /** Reports a GeofenceStatusCodes error to every registered PendingIntent. */
    public static void fireError(Context context, int errorCode) throws Exception {
        for (PendingIntent intent : INTENTS.values().stream().distinct().toList()) {
            send(context, intent, new Intent().putExtra("gms_error_code", errorCode));
        }
    }

    private static void send(Context context, PendingIntent intent, Intent fillIn) throws Exception {
        intent.send(context, 0, fillIn);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
