package com.selnefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import java.util.Map;

import org.junit.Test;

public class VivatGeoPluginTest extends AppTestBase {

    @Test
    public void startAutoCheckinRegistersTheMissionsAndSendsTheAck() throws Exception {
        server.addToken("tok", System.currentTimeMillis() + 3600_000);
        JSObject r = start("tok");
        System.out.println(r);
        assertTrue(r.getBoolean("ok"));
        assertEquals(1, r.getInt("generation"));
        assertEquals("active", r.getString("state"));
        assertEquals("[12]", ShadowLocationServices.GEOFENCES.keySet().toString());
        assertTrue(server.received("vivat_shop_autocheckin_ack").isEmpty());
        runWork();
        Map<String, String> ack = server.received("vivat_shop_autocheckin_ack").get(0);
        assertEquals("enable", ack.get("ack_type"));
        assertEquals("tok", ack.get("autocheckin_token"));
    }
}
