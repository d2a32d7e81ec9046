package com.selnefen.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.android.gms.location.Geofence;

import org.junit.Test;

/**
 * The start: the app in its host, as the web layer drives it. Run with `mvn -B test -Dtest=AppStart`.
 * Its token has no paid period, so the site's expiry check answers the check-in.
 */
public class AppStart extends AppTestBase {

    @Test
    public void run() throws Exception {
        server.addToken("demo-token", 0);
        System.out.println("VivatGeo.getAutoCheckinStatus -> " + call("getAutoCheckinStatus", "{}"));
        System.out.println("VivatGeo.startAutoCheckin -> " + start("demo-token"));
        System.out.println("VivatGeo.getAutoCheckinStatus -> " + call("getAutoCheckinStatus", "{}"));
        System.out.println("geofence enter at mission 12");
        enter(Geofence.GEOFENCE_TRANSITION_ENTER, -23.5505, false, "12");
        runWork();
        server.requests.forEach(r -> System.out.println("server got: " + r));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        System.out.println("VivatGeo.getAutoCheckinStatus -> " + call("getAutoCheckinStatus", "{}"));
    }
}
