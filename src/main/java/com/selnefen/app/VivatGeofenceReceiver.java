/*
 * Receives geofence broadcasts while auto check-in is active and turns each enter or dwell
 * transition into one queued check-in per triggering geofence. The geofence request id is read as
 * the mission id, and ids that are not integers are skipped. Errors flag that recovery is needed
 * and, when geofencing is not available, schedule a recovery job. It also owns the notification
 * channel and the helpers VivatCheckinWorker calls to show check-in outcomes.
 */
package com.selnefen.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Receiver BROADCAST do geofencing.
 *
 * Não faz rede aqui: cada transição de entrada/permanência é enfileirada
 * no VivatCheckinWorker, que faz o POST.
 */
public class VivatGeofenceReceiver extends BroadcastReceiver {

    public static final String ACTION_GEOFENCE = "com.selnefen.app.GEOFENCE_EVENT";
    private static final String CHANNEL_ID = "vivat_autocheckin";
    /**
     * Notification ids are this base plus the mission id, so each mission has one notification
     * slot that newer notices replace.
     */
    private static final int NOTIF_BASE_ID = 47000;

    @Override
    public void onReceive(Context context, Intent intent) {
        Context ctx = context.getApplicationContext();
        // Broadcasts that arrive after auto check-in was turned off are ignored.
        if (!VivatAutoCheckin.isActive(ctx)) return;

        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null) return;

        if (event.hasError()) {
            int code = event.getErrorCode();
            // Every error code marks recovery as needed, with the code in the cause; only
            // GEOFENCE_NOT_AVAILABLE also schedules the recovery job.
            VivatAutoCheckin.setNeedsRecovery(ctx, "geofence_error_" + code);
            // Geofencing indisponível: agenda o recovery
            if (code == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE) {
                VivatCheckinWorker.enqueueRecover(ctx, "geofence_not_available");
            }
            return;
        }

        int transition = event.getGeofenceTransition();
        // Exit transitions produce nothing.
        if (transition != Geofence.GEOFENCE_TRANSITION_ENTER
                && transition != Geofence.GEOFENCE_TRANSITION_DWELL) {
            return;
        }

        List<Geofence> geofences = event.getTriggeringGeofences();
        if (geofences == null || geofences.isEmpty()) return;

        Location location = event.getTriggeringLocation();
        if (location == null) return;

        // If mock detection throws, the fix is reported as not mocked.
        boolean isMock = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                isMock = location.isMock();
            } else {
                isMock = isFromMockLegacy(location);
            }
        } catch (Exception ignored) {}

        // All geofences in one event share the same location, mock flag and transition.
        for (Geofence g : geofences) {
            int missionId;
            try {
                missionId = Integer.parseInt(g.getRequestId());
            } catch (NumberFormatException nfe) {
                continue;
            }
            // Cada geofence disparada gera um check-in próprio (event_id único).
            String eventId = UUID.randomUUID().toString();
            try {
                // received_at_native is what the worker's 30-minute age check reads;
                // occurred_at_device is the time of the fix itself. The generation is taken when
                // the event arrives, not when it is posted.
                JSONObject payload = new JSONObject();
                payload.put("event_id", eventId);
                payload.put("mission_id", missionId);
                payload.put("lat", location.getLatitude());
                payload.put("lon", location.getLongitude());
                payload.put("accuracy", location.getAccuracy());
                payload.put("is_mock", isMock);
                payload.put("occurred_at_device", location.getTime());
                payload.put("received_at_native", System.currentTimeMillis());
                payload.put("generation", VivatAutoCheckin.getGeneration(ctx));
                payload.put("transition", transition == Geofence.GEOFENCE_TRANSITION_DWELL ? "dwell" : "enter");
                VivatCheckinWorker.enqueueCheckin(ctx, eventId, payload);
            } catch (Exception ignored) {}
        }
    }

    @SuppressWarnings("deprecation")
    private static boolean isFromMockLegacy(Location location) {
        return location.isFromMockProvider();
    }

    /**
     * On success shows the mission title, or a fallback, plus an energy suffix: energy "5" gives
     * "Title · +5 E". Failures with reason "mock_gps" or carrying a distance stay silent; other
     * failures show the server message only when it is non-empty. Any exception ends without a
     * notice.
     */
    static void handleCheckinResponse(Context context, int missionId, String body) {
        try {
            JSONObject json = new JSONObject(body);
            boolean success = json.optBoolean("success", false);
            JSONObject data = json.optJSONObject("data");
            String title = VivatAutoCheckin.missionTitle(context, missionId);
            if (success) {
                String shownTitle = title != null && !title.isEmpty() ? title : "Missão concluída";
                String energy = data != null && data.has("energy") ? " · +" + data.optString("energy") + " E" : "";
                notify(context, missionId, "Check-in automático", shownTitle + energy);
                return;
            }
            String reason = data != null ? data.optString("reason", "") : "";
            if ("mock_gps".equals(reason) || (data != null && data.has("distance"))) {
                return;
            }
            if (data != null) {
                String serverMsg = data.optString("msg", "");
                if (!serverMsg.isEmpty()) {
                    notify(context, missionId, title.isEmpty() ? "Check-in automático" : title, serverMsg);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Lets the worker post a notice under an id that is not a mission id.
     */
    static void notifyUser(Context context, int id, String title, String message) {
        notify(context, id, title, message);
    }

    /**
     * On Android 13 and later without POST_NOTIFICATIONS permission it returns without showing
     * anything. The final id is 47000 plus missionId.
     */
    private static void notify(Context context, int missionId, String title, String message) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) return;
            ensureChannel(context);
            NotificationCompat.Builder b = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_vivat)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);
            NotificationManagerCompat.from(context).notify(NOTIF_BASE_ID + missionId, b.build());
        } catch (Exception ignored) {}
    }

    /**
     * Creates the channel once on Android 8 and later; later calls find it and leave any user
     * changes to it untouched.
     */
    static void ensureChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID, "Check-in automático", NotificationManager.IMPORTANCE_DEFAULT);
                ch.setDescription("Avisos do check-in automático em missões");
                nm.createNotificationChannel(ch);
            }
        }
    }

    static String channelId() {
        return CHANNEL_ID;
    }
}
