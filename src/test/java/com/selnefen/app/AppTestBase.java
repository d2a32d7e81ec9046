/*
 * Robolectric base that starts the app as its host would before each test. It clears the geofence
 * shadow, grants the fine, background and notification permissions, sets up a test WorkManager,
 * starts a CheckinServer that knows mission 12, and builds MainActivity so its bridge holds the
 * plugin. Helpers call plugin methods through that bridge, fire geofence transitions and let
 * queued worker jobs run.
 */
package com.selnefen.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.JSObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app as its host starts it: WorkManager, the check-in server stand-in, MainActivity's bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Matches the mission the server is given below (id 12, same coordinates, radius 150); its
     * title "Ponte" is what the notifications show.
     */
    static final String MISSION = "{\"mission_id\":12,\"lat\":-23.5505,\"lon\":-46.6333,\"radius\":150,\"title\":\"Ponte\"}";

    protected Application app;
    protected CheckinServer server;
    protected MainActivity activity;

    @Before
    public void startApp() throws Exception {
        // GEOFENCES is read through the class, so it is cleared here; otherwise one test's
        // geofences would carry into the next.
        ShadowLocationServices.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // PRESERVE_EXECUTORS keeps workers on their background executors, so runWork has to poll
        // until they finish.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        server = new CheckinServer();
        server.addMission(12, -23.5505, -46.6333, 150, 5);
        // setup() runs onCreate, where the plugin is registered before the bridge is made.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        server.close();
        // Closes the work database so the next test's initialization starts from an empty queue.
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    /** Calls VivatGeo as the web layer does. */
    protected JSObject call(String method, String options) throws Exception {
        return activity.getBridge().call("VivatGeo", method, new JSONObject(options));
    }

    protected JSObject start(String token) throws Exception {
        // The token is inserted unescaped, so it must not contain quotes or backslashes.
        return call("startAutoCheckin", "{\"token\":\"" + token + "\",\"apiBase\":\"" + server.apiBase()
            + "\",\"targets\":[" + MISSION + "]}");
    }

    /** Fires a geofence transition of the given missions at a fix on the mission's longitude. */
    protected void enter(int transition, double lat, boolean mock, String... ids) throws Exception {
        Location at = new Location("fused");
        at.setLatitude(lat);
        // Only the latitude varies. A fix at -23.56 lies about 1.06 km south of the mission, far
        // outside its 150 m radius.
        at.setLongitude(-46.6333);
        at.setTime(System.currentTimeMillis());
        at.setMock(mock);
        ShadowLocationServices.fireTransition(app, transition, at, ids);
    }

    /**
     * Meets the network constraint and any backoff of every queued job once, as the device's
     * scheduler would, and waits until each of them has run.
     */
    protected void runWork() throws Exception {
        WorkManager wm = WorkManager.getInstance(app);
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        Map<UUID, Integer> started = new HashMap<>();
        // Polls for up to 20 s, every 10 ms, idling the main looper each round so work posted to
        // the main thread runs.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            for (WorkInfo info : wm.getWorkInfosByTag(VivatCheckinWorker.class.getName()).get()) {
                Integer attempt = started.get(info.getId());
                // When a job is first seen enqueued, its attempt count is recorded and its
                // constraints and delay are released once.
                if (info.getState() == WorkInfo.State.ENQUEUED && attempt == null) {
                    started.put(info.getId(), info.getRunAttemptCount());
                    driver.setAllConstraintsMet(info.getId());
                    driver.setInitialDelayMet(info.getId());
                    busy = true;
                } else if (info.getState() == WorkInfo.State.RUNNING || (info.getState() == WorkInfo.State.ENQUEUED
                        && attempt == info.getRunAttemptCount())) {
                    busy = true;
                }
            }
            if (!busy) return;
        }
        throw new AssertionError("work did not finish");
    }
}
