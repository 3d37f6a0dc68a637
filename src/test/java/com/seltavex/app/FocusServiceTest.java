/*
 * Drives the foreground focus service against the stub server that Servidor runs, rewriting the
 * student's class mark between polls and advancing the service's "enfoque" thread one 15-second
 * round at a time before waiting on the notification manager shadow. The single test checks that a
 * "p" mark posts an ongoing class notification, an "a" mark removes it, opening the main activity
 * removes it, and clearing the stored enrollment makes the service stop itself.
 */
package com.seltavex.app;

import static com.seltavex.app.Servidor.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class FocusServiceTest {

    @Test public void avisaElInicioDeClaseYSeDetieneSinInscripcion() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Servidor.clase("p", "23:59");
        Api.unirse(app, "123456", "Ana Pérez");
        ServiceController<FocusService> servicio =
                Robolectric.buildService(FocusService.class).create().startCommand(0, 1);
        FocusService s = servicio.get();
        // The service must have gone to the foreground with ID_SERVICIO right after its first
        // start command.
        assertEquals(FocusService.ID_SERVICIO, shadowOf(s).getLastForegroundNotificationId());

        ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
        esperar(() -> nm.getNotification(FocusService.ID_CLASE) != null);
        assertNotEquals(0, nm.getNotification(FocusService.ID_CLASE).flags & Notification.FLAG_ONGOING_EVENT);
        Servidor.clase("a", "23:59");
        // otraVuelta lets the poll already in flight finish, moves the main clock 15 seconds to
        // the next scheduled poll and runs it, so the new mark is read.
        Servidor.otraVuelta("enfoque", 15);
        esperar(() -> nm.getNotification(FocusService.ID_CLASE) == null);

        Servidor.clase("p", "23:59");
        Servidor.otraVuelta("enfoque", 15);
        esperar(() -> nm.getNotification(FocusService.ID_CLASE) != null);
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(nm.getNotification(FocusService.ID_CLASE));   // onResume la quita
        ctl.pause().stop().destroy();

        Api.prefs(app).edit().clear().commit();
        Servidor.otraVuelta("enfoque", 15);
        esperar(() -> shadowOf(s).isStoppedBySelf());
        servicio.destroy();
    }
}
