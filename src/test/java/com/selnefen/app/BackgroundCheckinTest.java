/*
 * Tests the background path. A geofence transition fired through the location shadow queues a
 * check-in job, runWork lets it post to the CheckinServer, and the outcome is read from the
 * server's received requests, the check-in queue and the notifications. The cases cover success,
 * transition filtering, silent and shown rejections, stale events, retries, service refusals that
 * stop monitoring, geofence error recovery and acknowledgement retries.
 */
package com.selnefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;

import org.json.JSONObject;
import org.junit.Test;

public class BackgroundCheckinTest extends AppTestBase {

    /**
     * Null when nothing was posted under that id.
     */
    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * Joins title and text as "title / text" for one-line assertions.
     */
    private String text(int id) {
        return notification(id).extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
            + notification(id).extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void enterAtAMissionPostsTheCheckinAndShowsTheEnergy() throws Exception {
        // The second argument is an expiry time in ms, here one hour ahead; the expiry test uses
        // 0.
        server.addToken("tok", System.currentTimeMillis() + 3600_000);
        start("tok");
        // Runs the enable acknowledgement first, so only the check-in remains to be checked.
        runWork();
        enter(Geofence.GEOFENCE_TRANSITION_ENTER, -23.5505, false, "12");
        runWork();
        assertEquals("12", server.received("vivat_mission_checkin").get(0).get("mission_id"));
        assertEquals("Check-in automático / Ponte · +5 E", text(47012));
        assertTrue(VivatCheckinWorker.queue(app).getAll().isEmpty());
    }

    @Test
    public void dwellPostsOnlyNumericMissionIdsAndExitIsIgnored() throws Exception {
        server.addToken("tok", System.currentTimeMillis() + 3600_000);
        call("startAutoCheckin", "{\"token\":\"tok\",\"apiBase\":\"" + server.apiBase() + "\",\"targets\":["
            + MISSION + ",{\"mission_id\":\"gate\",\"lat\":-23.55,\"lon\":-46.63,\"radius\":100}]}");
        // A dwell for "12" and "gate" plus an exit for "12" must give a single request: only the
        // numeric id is posted, and the exit posts nothing.
        enter(Geofence.GEOFENCE_TRANSITION_DWELL, -23.5505, false, "12", "gate");
        enter(Geofence.GEOFENCE_TRANSITION_EXIT, -23.5505, false, "12");
        runWork();
        assertEquals(1, server.received("vivat_mission_checkin").size());
        assertEquals("dwell", server.received("vivat_mission_checkin").get(0).get("transition"));
    }

    @Test
    public void rejectionsShowTheServerMessageButMockAndDistanceStaySilent() throws Exception {
        server.addToken("tok", System.currentTimeMillis() + 3600_000);
        start("tok");
        // A mock fix and a fix about 1.06 km south are both posted (two requests), yet neither
        // rejection raises a notification.
        enter(Geofence.GEOFENCE_TRANSITION_ENTER, -23.5505, true, "12");
        enter(Geofence.GEOFENCE_TRANSITION_ENTER, -23.56, false, "12");
        runWork();
        assertEquals(2, server.received("vivat_mission_checkin").size());
        assertNull(notification(47012));
        // Two on-site enters in a row: the second is refused, and the server's message replaces
        // the notification text under the mission title.
        enter(Geofence.GEOFENCE_TRANSITION_ENTER, -23.5505, false, "12");
        runWork();
        enter(Geofence.GEOFENCE_TRANSITION_ENTER, -23.5505, false, "12");
        runWork();
        assertEquals("Ponte / Check-in já feito nesta missão.", text(47012));
    }

    @Test
    public void staleOrUntimedEventsAreDroppedWithoutARequest() throws Exception {
        server.addToken("tok", System.currentTimeMillis() + 3600_000);
        start("tok");
        // An event 31 minutes old and one without received_at_native are both removed from the
        // queue without any request.
        VivatCheckinWorker.enqueueCheckin(app, "old", new JSONObject().put("mission_id", 12)
            .put("received_at_native", System.currentTimeMillis() - 31 * 60_000));
        VivatCheckinWorker.enqueueCheckin(app, "untimed", new JSONObject().put("mission_id", 12));
        runWork();
        assertTrue(server.received("vivat_mission_checkin").isEmpty());
        assertTrue(VivatCheckinWorker.queue(app).getAll().isEmpty());
    }

    @Test
    public void busyOrFailingServerIsRetriedAndTheEventDroppedOnTheSixthRun() throws Exception {
        server.addToken("tok", System.currentTimeMillis() + 3600_000);
        start("tok");
        runWork();
        // Run 1 gets 503 and run 2 gets 429, and runs 3 to 5 get a busy answer with status 200;
        // each leaves the job enqueued, and the sixth run marks it failed after six requests.
        server.httpStatus = 503;
        enter(Geofence.GEOFENCE_TRANSITION_ENTER, -23.5505, false, "12");
        // Unique work name of the one queued check-in; the enable ack already ran, so the queue
        // holds only this key.
        String job = "vivat_ckn_" + VivatCheckinWorker.queue(app).getAll().keySet().iterator().next();
        runWork();
        server.httpStatus = 429;
        runWork();
        server.httpStatus = 200;
        server.busy = true;
        for (int run = 3; run <= 5; run++) {
            assertEquals(WorkInfo.State.ENQUEUED, checkinJob(job).getState());
            runWork();
        }
        assertEquals(WorkInfo.State.ENQUEUED, checkinJob(job).getState());
        runWork();
        assertEquals(WorkInfo.State.FAILED, checkinJob(job).getState());
        assertEquals(6, server.received("vivat_mission_checkin").size());
        assertTrue(VivatCheckinWorker.queue(app).getAll().isEmpty());
    }

    private WorkInfo checkinJob(String job) throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(job).get().get(0);
    }

    @Test
    public void expiredInvalidOrDisabledServiceStopsMonitoringAndTellsWhy() throws Exception {
        server.addToken("unpaid", 0);
        server.addToken("paid", System.currentTimeMillis() + 3600_000);
        // Three refusals: a token expiring at 0, a token the server never got, and a paid token
        // while the service is off. Each must stop monitoring, clear the geofences and the queue,
        // and give notification 94999 the matching title.
        String[][] cases = {{"unpaid", "Check-in automático expirado"}, {"unknown", "Check-in automático desativado"},
            {"paid", "Check-in automático indisponível"}};
        for (String[] c : cases) {
            server.serviceDisabled = c[0].equals("paid");
            // Each round starts again from the stopped state left by the previous one.
            start(c[0]);
            enter(Geofence.GEOFENCE_TRANSITION_ENTER, -23.5505, false, "12");
            runWork();
            assertEquals("stopped", VivatAutoCheckin.getState(app));
            assertTrue(ShadowLocationServices.GEOFENCES.isEmpty());
            assertTrue(VivatCheckinWorker.queue(app).getAll().isEmpty());
            assertEquals(c[1], notification(94999).extras.getCharSequence(Notification.EXTRA_TITLE));
        }
    }

    @Test
    public void geofenceErrorsNeedRecoveryAndNotAvailableReRegistersTheTargets() throws Exception {
        server.addToken("tok", System.currentTimeMillis() + 3600_000);
        start("tok");
        runWork();
        // last_error carries the status code, and the generation stays 1 because nothing is
        // registered again.
        ShadowLocationServices.fireError(app, GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES);
        assertEquals("needs_recovery", VivatAutoCheckin.getState(app));
        assertEquals("geofence_error_1001", VivatAutoCheckin.getLastError(app));
        assertEquals(1, VivatAutoCheckin.getGeneration(app));
        // Emptied so that the later check proves the targets were registered again.
        ShadowLocationServices.GEOFENCES.clear();
        ShadowLocationServices.fireError(app, GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE);
        runWork();
        assertEquals("[12]", ShadowLocationServices.GEOFENCES.keySet().toString());
        assertEquals(2, VivatAutoCheckin.getGeneration(app));
        assertEquals("active", VivatAutoCheckin.getState(app));
        // Index 0 is the enable ack from the start, and index 1 the recover ack.
        assertEquals("recover", server.received("vivat_shop_autocheckin_ack").get(1).get("ack_type"));
    }

    @Test
    public void acksWithoutCredentialsAreDroppedAndTransientFailuresRetriedThreeRuns() throws Exception {
        // Queued with no token or site saved, so the job ends without any request.
        VivatCheckinWorker.enqueueAck(app, "enable", 1, 1, "", "active");
        runWork();
        assertTrue(server.requests.isEmpty());
        server.httpStatus = 503;
        start("tok");
        // Four runs but only three requests: the ack meeting 503 is retried until its third run
        // and then given up.
        for (int run = 0; run < 4; run++) runWork();
        assertEquals(3, server.requests.size());
    }
}
