package ru.pelvitra.zvezdatv.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ru.pelvitra.zvezdatv.ZvezdaApplication;
import ru.pelvitra.zvezdatv.common.EventFramework.EventsFramework;

@RunWith(RobolectricTestRunner.class)
public class RadioServiceTest {

    @Test
    public void startRadioHandsTheStreamToABoundServiceAndKillRadioStopsIt() {
        ZvezdaApplication app = (ZvezdaApplication) RuntimeEnvironment.getApplication();
        List<String> events = new ArrayList<>();
        EventsFramework.getInstance().setEventsHandler((event, value, object) -> events.add(event));
        String url = "https://radio.example/stream.mp3";

        // The service the platform would create for the intent startRadio sends.
        Intent sent = new Intent(app, RadioService.class).putExtra("media", url);
        RadioService service = Robolectric.buildService(RadioService.class, sent).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RadioService.class), service.onBind(sent));

        app.killRadio();
        app.startRadio(url);
        ShadowLooper.idleMainLooper();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RadioService.class.getName(), started.getComponent().getClassName());
        assertEquals(url, started.getStringExtra("media"));
        assertTrue(app.serviceBound);
        assertSame(service, app.player);
        assertTrue(app.player.isPlaying());
        assertEquals(List.of("service_bound"), events);

        app.killRadio();
        assertFalse(app.serviceBound);
        assertNull(app.player);
        assertEquals(RadioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
