/*
 * Checks what the start leaves behind: MainActivity exists, app.log holds the startup line, and an
 * engine notification reaches HomePage. getSysSetting then reports startup and mvback as true
 * after autoBoot and moveBack, while reconn stays false.
 */
package com.aliyun.sag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;


public class StartTest extends App {
    @Test
    public void appStartsRegistersWithTheEngineAndKeepsSettings() throws Exception {
        assertNotNull(MainActivity.getInstance());
        assertTrue(log("app.log").contains("App启动"));
        engine("handleNotification", "{\"code\":7}");
        assertEquals(1, events("HomePage", "relogin").size());

        bridge.getSysSetting(callback);
        bridge.autoBoot(true);
        bridge.moveBack(true);
        bridge.getSysSetting(callback);
        // Index 0 is the read taken before the two setters and index 1 the read taken after them.
        ReadableMap before = (ReadableMap) results.get(0)[0];
        ReadableMap after = (ReadableMap) results.get(1)[0];
        assertEquals(false, before.getBoolean("startup"));
        assertEquals(true, after.getBoolean("startup"));
        assertEquals(true, after.getBoolean("mvback"));
        assertEquals(false, after.getBoolean("reconn"));
        assertEquals("2.5.2", bridge.getVersion());
    }
}
