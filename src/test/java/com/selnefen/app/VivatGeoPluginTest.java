/*
 * Tests each VivatGeo plugin method through the bridge, as the web layer calls it. The cases cover
 * getMockStatus over last-known fixes, startAutoCheckin's checks and registration, target updates,
 * stop, the status report and opening the app settings. Acknowledgements are checked after runWork
 * as a sorted list of ack_type values, so the order they were sent in does not matter.
 */
package com.selnefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import org.junit.Test;

public class VivatGeoPluginTest extends AppTestBase {

    /**
     * Compared as a string, so the key order, isMock then hasLocation, is part of the expectation.
     */
    private static final String STATUS = "{\"isMock\":%s,\"hasLocation\":%s}";

    /**
     * Enables the provider and sets its last fix, ageMs old, with the given mock flag.
     */
    private void fix(String provider, long ageMs, boolean mock) {
        Location fix = new Location(provider);
        fix.setTime(System.currentTimeMillis() - ageMs);
        fix.setMock(mock);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(provider, true);
        shadowOf(lm).setLastKnownLocation(provider, fix);
    }

    private String ackTypes() throws Exception {
        runWork();
        return server.received("vivat_shop_autocheckin_ack").stream().map(a -> a.get("ack_type")).sorted().toList().toString();
    }

    @Test
    public void getMockStatusReadsTheNewestFix() throws Exception {
        // The network fix is 10 s old and not mock, the GPS fix is fresh and mock; the newer GPS
        // fix decides, so isMock is true.
        fix(LocationManager.NETWORK_PROVIDER, 10_000, false);
        fix(LocationManager.GPS_PROVIDER, 0, true);
        assertEquals(String.format(STATUS, true, true), call("getMockStatus", "{}").toString());
    }

    @Test
    public void getMockStatusIgnoresOldFixesAndNeedsPermission() throws Exception {
        // A fix 31 s old is ignored, so there is no location; a fresh fix then counts for nothing
        // once location permission is denied.
        fix(LocationManager.GPS_PROVIDER, 31_000, true);
        assertEquals(String.format(STATUS, false, false), call("getMockStatus", "{}").toString());
        fix(LocationManager.GPS_PROVIDER, 0, true);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(String.format(STATUS, false, false), call("getMockStatus", "{}").toString());
    }

    @Test
    public void startAutoCheckinRegistersTheMissionsAndSendsTheAck() throws Exception {
        JSObject r = start("tok");
        // Generation 1 is the first successful apply, counted up from the default 0.
        assertEquals("{\"ok\":true,\"count\":1,\"generation\":1,\"state\":\"active\"}", r.toString());
        assertEquals("[12]", ShadowLocationServices.GEOFENCES.keySet().toString());
        // The ack is only queued at this point; the server sees it after runWork.
        assertTrue(server.requests.isEmpty());
        assertEquals("[enable]", ackTypes());
        assertEquals(VivatAutoCheckin.getDeviceId(app), server.requests.get(0).get("device_id"));
        assertEquals("tok", server.requests.get(0).get("autocheckin_token"));
    }

    @Test
    public void startAutoCheckinRefusesIncompleteConfigBlockedSitesAndBadTargets() throws Exception {
        String site = ",\"apiBase\":\"" + server.apiBase() + "\"";
        // An empty token gives missing_config, plain http to a non-local host gives
        // api_base_blocked, and a string in place of a target array gives invalid_targets, which
        // leaves state "error" and monitoring off.
        assertEquals("missing_config", call("startAutoCheckin", "{\"token\":\"\"" + site + "}").getString("reason"));
        assertEquals("api_base_blocked", call("startAutoCheckin", "{\"token\":\"t\",\"apiBase\":\"http://site.example\"}").getString("reason"));
        assertEquals("invalid_targets", call("startAutoCheckin", "{\"token\":\"t\"" + site + ",\"targets\":\"x\"}").getString("reason"));
        assertEquals("error", VivatAutoCheckin.getState(app));
        assertFalse(VivatAutoCheckin.isActive(app));
        // With the fine permission denied, even a complete config is refused.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("no_fine_permission", call("startAutoCheckin", "{\"token\":\"t\"" + site + "}").getString("reason"));
    }

    @Test
    public void updateAutoCheckinTargetsReplacesOnlyChangedOrForcedTargets() throws Exception {
        // Updating before any start is refused.
        assertEquals("not_active", call("updateAutoCheckinTargets", "{}").getString("reason"));
        start("tok");
        String same = "{\"targets\":[" + MISSION + "]";
        // The same list unforced keeps generation 1 and sends no ack; forced it gives 2, and an
        // empty list gives 3 and removes every geofence, so three acks in all.
        assertEquals(1, call("updateAutoCheckinTargets", same + "}").getInt("generation"));
        assertEquals(2, call("updateAutoCheckinTargets", same + ",\"force\":true}").getInt("generation"));
        assertEquals(3, call("updateAutoCheckinTargets", "{\"targets\":[]}").getInt("generation"));
        assertTrue(ShadowLocationServices.GEOFENCES.isEmpty());
        assertEquals("[enable, refresh, refresh_force]", ackTypes());
    }

    @Test
    public void stopAutoCheckinRemovesTheGeofences() throws Exception {
        start("tok");
        // Stop answers only ok, and its ack follows the enable ack.
        assertEquals("{\"ok\":true}", call("stopAutoCheckin", "{}").toString());
        assertTrue(ShadowLocationServices.GEOFENCES.isEmpty());
        assertFalse(VivatAutoCheckin.isActive(app));
        assertEquals("[enable, stop]", ackTypes());
    }

    @Test
    public void getAutoCheckinStatusReportsPermissionsAndState() throws Exception {
        // Before any start these are the defaults of VivatAutoCheckin's getters: idle, generation
        // 0, no success time and an empty error.
        assertEquals("{\"active\":false,\"fine\":true,\"background\":true,\"supported\":true,\"state\":\"idle\","
            + "\"generation\":0,\"last_success_at\":0,\"last_error\":\"\"}", call("getAutoCheckinStatus", "{}").toString());
        start("tok");
        JSObject status = call("getAutoCheckinStatus", "{}");
        assertTrue(status.getBoolean("active"));
        assertEquals("active", status.getString("state"));
        assertTrue(status.getLong("last_success_at") > 0);
    }

    @Test
    public void requestBackgroundPermissionOpensTheAppDetails() throws Exception {
        // Opens this app's details page in the system settings through the activity.
        assertTrue(call("requestBackgroundPermission", "{}").getBoolean("opened"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:com.selnefen.app", opened.getDataString());
    }
}
