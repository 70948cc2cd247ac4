/*
 * Checks that starting the application records a non-empty device id in Garbage.deviceId, and that
 * a later onCreate, run after the field is blanked, restores that same id instead of making a new
 * one.
 */
package ru.pelvitra.zvezdatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelvitra.zvezdatv.common.Data.Garbage;

@RunWith(RobolectricTestRunner.class)
public class ZvezdaApplicationTest {

    @Test
    public void startStoresADeviceIdAndKeepsItOnTheNextStart() {
        ZvezdaApplication app = (ZvezdaApplication) RuntimeEnvironment.getApplication();
        assertSame(app, ZvezdaApplication._instance);
        String id = Garbage.deviceId;
        assertFalse(id.isEmpty());

        // The field is blanked first, so the equality below can only hold if onCreate reads the id
        // back.
        Garbage.deviceId = "";
        app.onCreate();
        assertEquals(id, Garbage.deviceId);
    }
}
