/*
 * Capacitor plugin exposed to the web layer as "VivatGeo". It reports whether the newest
 * last-known location is recent and mocked, and forwards auto check-in start, target update, stop
 * and status requests to VivatAutoCheckin, turning its JSON replies into plugin results. Each
 * method resolves the call on every path, with "ok" false and a reason on early exits or
 * exceptions, and none rejects it. Start saves the credentials before applying targets, while
 * update runs only when auto check-in is already active with a stored token.
 */
package com.selnefen.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Iterator;

import org.json.JSONObject;

@CapacitorPlugin(name = "VivatGeo")
public class VivatGeoPlugin extends Plugin {

    @PluginMethod
    public void getMockStatus(PluginCall call) {
        // Both flags start false and stay false when permission, the location service or a fresh
        // fix is missing, so false and false means unknown rather than a real location.
        boolean isMock = false;
        boolean hasLocation = false;
        try {
            Context ctx = getContext();
            // Either fine or coarse permission is enough to read last-known locations.
            boolean permitted = ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            if (permitted) {
                LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
                if (lm != null) {
                    Location best = null;
                    // Keeps the newest last-known fix across enabled providers; a
                    // SecurityException from one provider skips only that provider.
                    for (String provider : lm.getProviders(true)) {
                        try {
                            @SuppressLint("MissingPermission")
                            Location l = lm.getLastKnownLocation(provider);
                            if (l != null && (best == null || l.getTime() > best.getTime())) {
                                best = l;
                            }
                        } catch (SecurityException ignored) {}
                    }
                    if (best != null) {
                        // The limit is 30,000 ms, so a fix from 45 seconds ago leaves both flags
                        // false.
                        long age = System.currentTimeMillis() - best.getTime();
                        // só uma leitura recente conta como localização
                        if (age <= 30000) {
                            hasLocation = true;
                            // Android 12 (API 31) and later use isMock; older versions use the
                            // deprecated provider check through the helper.
                            isMock = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                ? best.isMock()
                                : isFromMockLegacy(best);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            // Falha segura: sem sinal de mock
        }

        JSObject result = new JSObject();
        result.put("isMock", isMock);
        result.put("hasLocation", hasLocation);
        call.resolve(result);
    }

    /**
     * Kept in its own method so the deprecation suppression covers only this call.
     */
    @SuppressWarnings("deprecation")
    private boolean isFromMockLegacy(Location location) {
        return location.isFromMockProvider();
    }

    // ===== Check-in automático (geofencing) =====

    @SuppressLint("MissingPermission")
    @PluginMethod
    public void startAutoCheckin(PluginCall call) {
        // Checks run in order: missing token or base, API base not allowed, fine permission
        // missing; the first failure resolves with its reason. Targets travel as JSON text, "[]"
        // when absent. Background permission is not checked here.
        JSObject result = new JSObject();
        try {
            Context ctx = getContext().getApplicationContext();
            String token = call.getString("token", "");
            String apiBase = call.getString("apiBase", "");
            Object targetsRaw = call.getData().opt("targets");
            String targetsJson = targetsRaw != null ? targetsRaw.toString() : "[]";

            if (token == null || token.isEmpty() || apiBase == null || apiBase.isEmpty()) {
                result.put("ok", false);
                result.put("reason", "missing_config");
                call.resolve(result);
                return;
            }
            if (!VivatAutoCheckin.isApiBaseAllowed(apiBase)) {
                result.put("ok", false);
                result.put("reason", "api_base_blocked");
                call.resolve(result);
                return;
            }
            if (ContextCompat.checkSelfPermission(ctx,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                result.put("ok", false);
                result.put("reason", "no_fine_permission");
                call.resolve(result);
                return;
            }

            // 1) salva credenciais antes de aplicar os alvos
            VivatAutoCheckin.saveConfig(ctx, token, apiBase, targetsJson);
            // 2) aplica os alvos
            VivatAutoCheckin.submitApplyTargets(ctx, targetsJson, true, "enable", response -> {
                // The call is resolved later from the callback, with the response keys copied as
                // they are.
                call.resolve(fromJson(response));
            });
        } catch (Exception e) {
            result.put("ok", false);
            result.put("reason", "error");
            call.resolve(result);
        }
    }

    /**
     * The force flag is passed through and also picks the mode label, "refresh_force" or
     * "refresh"; start always passes true with "enable".
     */
    @PluginMethod
    public void updateAutoCheckinTargets(PluginCall call) {
        JSObject result = new JSObject();
        try {
            Context ctx = getContext().getApplicationContext();
            if (!VivatAutoCheckin.isActive(ctx) || VivatAutoCheckin.getToken(ctx).isEmpty()) {
                result.put("ok", false);
                result.put("reason", "not_active");
                call.resolve(result);
                return;
            }
            Object targetsRaw = call.getData().opt("targets");
            String targetsJson = targetsRaw != null ? targetsRaw.toString() : "[]";
            boolean force = call.getData().optBoolean("force", false);
            VivatAutoCheckin.submitApplyTargets(ctx, targetsJson, force, force ? "refresh_force" : "refresh", response -> {
                call.resolve(fromJson(response));
            });
        } catch (Exception e) {
            result.put("ok", false);
            result.put("reason", "error");
            call.resolve(result);
        }
    }

    @PluginMethod
    public void stopAutoCheckin(PluginCall call) {
        try {
            Context ctx = getContext().getApplicationContext();
            // No preconditions; the result comes only from submitStop's callback, and an exception
            // resolves with "ok" false and no reason.
            VivatAutoCheckin.submitStop(ctx, response -> call.resolve(fromJson(response)));
        } catch (Exception e) {
            JSObject result = new JSObject();
            result.put("ok", false);
            call.resolve(result);
        }
    }

    /**
     * Background permission counts as granted below Android 10 (API 29), where it is not a
     * separate permission. On an exception only "active" and "supported" are set, both false.
     */
    @PluginMethod
    public void getAutoCheckinStatus(PluginCall call) {
        JSObject result = new JSObject();
        try {
            Context ctx = getContext().getApplicationContext();
            boolean fine = ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean bg = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(ctx,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
            result.put("active", VivatAutoCheckin.isActive(ctx));
            result.put("fine", fine);
            result.put("background", bg);
            result.put("supported", true);
            result.put("state", VivatAutoCheckin.getState(ctx));
            result.put("generation", VivatAutoCheckin.getGeneration(ctx));
            result.put("last_success_at", VivatAutoCheckin.getLastSuccessAt(ctx));
            result.put("last_error", VivatAutoCheckin.getLastError(ctx));
        } catch (Exception e) {
            result.put("active", false);
            result.put("supported", false);
        }
        call.resolve(result);
    }

    /**
     * Shallow copy of the top-level keys; if one key fails, copying stops and the keys copied so
     * far are returned.
     */
    private static JSObject fromJson(JSONObject json) {
        JSObject out = new JSObject();
        try {
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String k = it.next();
                out.put(k, json.get(k));
            }
        } catch (Exception ignored) {}
        return out;
    }

    @PluginMethod
    public void requestBackgroundPermission(PluginCall call) {
        // Abre as configurações do app para conceder a localização em segundo plano
        JSObject result = new JSObject();
        // "opened" only means the settings screen was launched, not that the permission was
        // granted.
        try {
            Context ctx = getContext();
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", ctx.getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            result.put("opened", true);
        } catch (Exception e) {
            result.put("opened", false);
        }
        call.resolve(result);
    }
}
