/*
 * Keeps the auto check-in setup and status in one private SharedPreferences file, and registers or
 * removes the mission geofences through the Play services geofencing client. Only applyTargets and
 * stop touch geofences, and both run only as tasks on one shared single-thread executor, so
 * removals and additions happen one at a time, in the order they were submitted. The blocking
 * variants wait on that same queue. A successful apply replaces every geofence under one
 * PendingIntent, increments the generation and stores the JSON it applied, which recovery later
 * registers again. Each apply that reaches registration, and each stop, queues an acknowledgement
 * through VivatCheckinWorker.enqueueAck.
 */
package com.selnefen.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Auto check-in controller: keeps its config and state, registers the mission geofences and
 * removes them. All geofence work runs on one background thread.
 */
public final class VivatAutoCheckin {

    /**
     * Called on the executor thread with the answer, not on the thread that submitted the work.
     */
    public interface Callback {
        void onResult(JSONObject response);
    }

    private static final String PREFS = "vivat_autocheckin";
    /**
     * Limit for each awaited Play services task; a timeout throws, which applyTargets reports as
     * geofence_apply_failed and stop ignores.
     */
    private static final long TASK_TIMEOUT_S = 30;
    /**
     * Static and single-threaded, so a stop submitted after an apply always runs after that apply
     * has finished.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private VivatAutoCheckin() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Written in one edit so the three values change together; "targets" is only the requested
     * list, while "applied_targets" is written by applyTargets after a successful registration.
     */
    public static void saveConfig(Context ctx, String token, String apiBase, String targetsJson) {
        prefs(ctx).edit().putString("token", token).putString("api_base", apiBase)
            .putString("targets", targetsJson).apply();
    }

    /**
     * An empty token means auto check-in is not configured, and runRecoverBlocking returns early
     * on it.
     */
    public static String getToken(Context ctx) {
        return prefs(ctx).getString("token", "");
    }

    public static String getApiBase(Context ctx) {
        return prefs(ctx).getString("api_base", "");
    }

    public static boolean isActive(Context ctx) {
        return prefs(ctx).getBoolean("active", false);
    }

    /**
     * Values written in this class are "active", "error", "stopped" and "needs_recovery"; "idle"
     * means nothing has been written yet.
     */
    public static String getState(Context ctx) {
        return prefs(ctx).getString("state", "idle");
    }

    /**
     * Stays 0 until the first successful apply, then grows by one per successful apply and never
     * on stop or failure.
     */
    public static int getGeneration(Context ctx) {
        return prefs(ctx).getInt("generation", 0);
    }

    public static long getLastSuccessAt(Context ctx) {
        return prefs(ctx).getLong("last_success_at", 0L);
    }

    public static String getLastError(Context ctx) {
        return prefs(ctx).getString("last_error", "");
    }

    /**
     * Synchronized so that two first calls cannot each create and save a different UUID; after
     * that the stored id is returned unchanged.
     */
    public static synchronized String getDeviceId(Context ctx) {
        String id = prefs(ctx).getString("device_id", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs(ctx).edit().putString("device_id", id).apply();
        }
        return id;
    }

    /** https to any host; plain http only to this device (localhost, 127.0.0.1). */
    public static boolean isApiBaseAllowed(String apiBase) {
        try {
            URI uri = new URI(apiBase);
            String host = uri.getHost();
            if (host == null || host.isEmpty()) return false;
            if ("https".equalsIgnoreCase(uri.getScheme())) return true;
            // The host must match exactly, so any other spelling of the local address, such as an
            // IPv6 one, is refused.
            return "http".equalsIgnoreCase(uri.getScheme())
                && ("localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host));
        } catch (Exception e) {
            return false;
        }
    }

    public static void submitApplyTargets(Context ctx, String targetsJson, boolean force,
                                          String reason, Callback callback) {
        // force skips the unchanged-targets shortcut, and reason becomes the acknowledgement's
        // reason.
        EXECUTOR.execute(() -> callback.onResult(applyTargets(ctx, targetsJson, force, reason)));
    }

    public static void submitStop(Context ctx, Callback callback) {
        // stop swallows removal errors, so the answer is ok:true even when Play services failed.
        EXECUTOR.execute(() -> {
            stop(ctx);
            JSONObject response = new JSONObject();
            try {
                response.put("ok", true);
            } catch (JSONException ignored) {}
            callback.onResult(response);
        });
    }

    public static void runStopBlocking(Context ctx) {
        try {
            // Waits for the stop to finish; interruption and execution errors are ignored, so the
            // caller goes on either way.
            EXECUTOR.submit(() -> stop(ctx)).get();
        } catch (Exception ignored) {}
    }

    public static void setNeedsRecovery(Context ctx, String reason) {
        // Only marks the state and leaves the geofences as they are; a later successful apply sets
        // the state back to "active" without clearing last_error.
        prefs(ctx).edit().putString("state", "needs_recovery").putString("last_error", reason).apply();
    }

    /** Re-registers the last applied targets when monitoring is on, and waits until done. */
    public static void runRecoverBlocking(Context ctx, String cause) {
        // Nothing happens when monitoring is off or no token is saved, as after stop.
        if (!isActive(ctx) || getToken(ctx).isEmpty()) return;
        String targets = prefs(ctx).getString("applied_targets", "[]");
        try {
            // Forced because this JSON equals the stored applied_targets and would otherwise be
            // skipped as unchanged.
            EXECUTOR.submit(() -> applyTargets(ctx, targets, true, "recover")).get();
        } catch (Exception ignored) {}
    }

    public static String missionTitle(Context ctx, int missionId) {
        try {
            // optInt also accepts a numeric string, so both "12" and 12 match mission 12; a
            // missing entry, a missing title or malformed JSON all give "".
            JSONArray targets = new JSONArray(prefs(ctx).getString("applied_targets", "[]"));
            for (int i = 0; i < targets.length(); i++) {
                JSONObject t = targets.getJSONObject(i);
                if (t.optInt("mission_id", -1) == missionId) return t.optString("title", "");
            }
        } catch (JSONException ignored) {}
        return "";
    }

    private static PendingIntent geofenceIntent(Context ctx) {
        Intent intent = new Intent(ctx, VivatGeofenceReceiver.class)
            .setAction(VivatGeofenceReceiver.ACTION_GEOFENCE);
        // Play services fills in the transition, so the intent has to be mutable from API 31.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        // Same target, action and request code 0 on every call, so each call yields the same
        // PendingIntent, and removeGeofences with it clears all geofences added through it
        // earlier.
        return PendingIntent.getBroadcast(ctx, 0, intent, flags);
    }

    private static JSONObject applyTargets(Context ctx, String targetsJson, boolean force, String reason) {
        SharedPreferences p = prefs(ctx);
        String errorCode = "";
        int count = 0;
        try {
            // A value that is not a JSON array throws here and ends as invalid_targets.
            JSONArray targets = new JSONArray(targetsJson);
            count = targets.length();
            // The comparison is textual: the same targets with other spacing or key order count as
            // changed. This early return queues no ack and keeps the generation, so sending the
            // started list again leaves generation 1.
            if (!force && targetsJson.equals(p.getString("applied_targets", null))) {
                return answer(ctx, count, "");
            }
            List<Geofence> geofences = new ArrayList<>();
            // Every target is built before anything is removed, so a target lacking lat, lon,
            // radius or mission_id throws invalid_targets while the old geofences stay in place;
            // getString turns a numeric id 12 into the request id "12".
            for (int i = 0; i < count; i++) {
                JSONObject t = targets.getJSONObject(i);
                // Each geofence fires on entry and again after 60 000 ms inside (dwell), and never
                // expires.
                geofences.add(new Geofence.Builder()
                    .setRequestId(t.getString("mission_id"))
                    .setCircularRegion(t.getDouble("lat"), t.getDouble("lon"), (float) t.getDouble("radius"))
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_DWELL)
                    .setLoiteringDelay(60000)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .build());
            }
            GeofencingClient client = LocationServices.getGeofencingClient(ctx);
            PendingIntent intent = geofenceIntent(ctx);
            // Removing before adding makes this a replacement, not a merge; an empty list ends
            // after the removal and still counts as a success.
            Tasks.await(client.removeGeofences(intent), TASK_TIMEOUT_S, TimeUnit.SECONDS);
            if (!geofences.isEmpty()) {
                GeofencingRequest request = new GeofencingRequest.Builder().addGeofences(geofences).build();
                // If this fails after the removal, no geofences remain and applied_targets keeps
                // the previous list.
                Tasks.await(client.addGeofences(request, intent), TASK_TIMEOUT_S, TimeUnit.SECONDS);
            }
            // Starting from generation 0, for example, this writes 1, state "active" and the new
            // applied_targets in one edit.
            p.edit().putBoolean("active", true).putString("state", "active")
                .putInt("generation", getGeneration(ctx) + 1)
                .putLong("last_success_at", System.currentTimeMillis())
                .putString("applied_targets", targetsJson).apply();
        } catch (JSONException e) {
            errorCode = "invalid_targets";
        } catch (Exception e) {
            // Covers Tasks.await failures: the task's own error, a timeout or an interruption.
            errorCode = "geofence_apply_failed";
        }
        if (!errorCode.isEmpty()) {
            // On failure only state and last_error change; active keeps its earlier value.
            p.edit().putString("state", "error").putString("last_error", errorCode).apply();
        }
        // Queued for success and failure alike, with the unchanged generation on failure.
        VivatCheckinWorker.enqueueAck(ctx, reason, getGeneration(ctx), count, errorCode, getState(ctx));
        return answer(ctx, count, errorCode);
    }

    private static JSONObject answer(Context ctx, int count, String errorCode) {
        JSONObject out = new JSONObject();
        try {
            if (!errorCode.isEmpty()) return out.put("ok", false).put("reason", errorCode);
            // Read back after the edit, for example
            // {"ok":true,"count":1,"generation":1,"state":"active"} for one target on the first
            // start.
            return out.put("ok", true).put("count", count)
                .put("generation", getGeneration(ctx)).put("state", getState(ctx));
        } catch (JSONException e) {
            return out;
        }
    }

    /**
     * Always ends stopped and inactive, whatever the removal did; generation and applied_targets
     * are kept, and runRecoverBlocking then does nothing because active is false.
     */
    private static void stop(Context ctx) {
        try {
            Tasks.await(LocationServices.getGeofencingClient(ctx).removeGeofences(geofenceIntent(ctx)),
                TASK_TIMEOUT_S, TimeUnit.SECONDS);
        } catch (Exception ignored) {}
        prefs(ctx).edit().putBoolean("active", false).putString("state", "stopped").apply();
        VivatCheckinWorker.enqueueAck(ctx, "stop", getGeneration(ctx), 0, "", "stopped");
    }
}
