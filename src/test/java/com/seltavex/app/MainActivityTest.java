/*
 * Exercises the main screen under Robolectric against the stub server that Servidor runs for class
 * 123456, with a per-test mark for "Ana Pérez" and an optional version file. Tests enroll through
 * Api.unirse or the Unirme button, open the activity through the shared controller, then advance
 * background work with Servidor helpers. esperar idles the main looper until a view condition
 * holds, because network calls run on real threads, and consultarDeNuevo forces one more 5-second
 * round of the "consulta" poll. Cases cover registration errors, status per mark, lock task
 * pinning, leave warnings, code change, update checks and the background drawing.
 */
package com.seltavex.app;

import static com.seltavex.app.Servidor.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Holds the activity opened by abrir so cerrar can pause, stop and destroy it after each test;
     * it stays null in tests that never open the activity, since JUnit builds a new instance per
     * test.
     */
    private ActivityController<MainActivity> ctl;

    @Before public void datos() throws Exception {
        // Runs before every test so the stub server is up and class 123456 lists the student with
        // an empty mark, which the server treats as no mark yet.
        Servidor.clase("", "23:59");
    }

    @After public void cerrar() {
        if (ctl != null) ctl.pause().stop().destroy();
    }

    private MainActivity abrir() {
        // setup() runs the activity through create, start and resume, so callers get a resumed
        // activity; network work it starts finishes later on other threads, hence the esperar
        // calls after it.
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        return ctl.get();
    }

    /** Inscribe a "Ana Pérez" en la clase 123456 como lo hace el botón Unirme. */
    private static void inscribir() throws Exception {
        Api.unirse(RuntimeEnvironment.getApplication(), "123456", "Ana Pérez");
    }

    private static void consultarDeNuevo() {
        // Completes the pending "consulta" poll, jumps the main clock 5 seconds and runs the next
        // one, so a changed server mark shows up without real waiting.
        Servidor.otraVuelta("consulta", 5);
    }

    private static int fijado() {
        Context app = RuntimeEnvironment.getApplication();
        // The tests read LOCK_TASK_MODE_LOCKED as the app pinned during a class and
        // LOCK_TASK_MODE_NONE as released.
        return app.getSystemService(ActivityManager.class).getLockTaskModeState();
    }

    private static String texto(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test public void sinInscripcionAbreElRegistroConLaVersion() {
        // With no stored enrollment the registration panel shows, the status panel is hidden, the
        // version label is filled and the notification permission is requested on open.
        MainActivity a = abrir();
        assertEquals(View.VISIBLE, a.findViewById(R.id.registro).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.estado).getVisibility());
        assertEquals("Versión 1.0", texto(a, R.id.actVersion));
        assertEquals("android.permission.POST_NOTIFICATIONS",
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test public void unirseGuardaLaInscripcionYMuestraElEstado() throws Exception {
        MainActivity a = abrir();
        ((TextView) a.findViewById(R.id.nombre)).setText("Ana Pérez");
        ((TextView) a.findViewById(R.id.codigo)).setText("123456");
        a.findViewById(R.id.unirme).performClick();
        // The join request finishes off the main thread, so the test polls until the status panel
        // appears before checking the saved preferences and the class name sent by the server.
        esperar(() -> a.findViewById(R.id.estado).getVisibility() == View.VISIBLE);
        SharedPreferences p = Api.prefs(a);
        assertEquals("123456", p.getString("codigo", null));
        assertEquals("Ana Pérez", p.getString("nombre", null));
        assertEquals("Matemática 2°B", texto(a, R.id.clase));
        assertEquals(View.GONE, a.findViewById(R.id.registro).getVisibility());
        // Joining must also start FocusService; the application shadow records service starts in
        // order.
        assertEquals(FocusService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());
    }

    @Test public void unirseMuestraCadaError() throws Exception {
        MainActivity a = abrir();
        String[][] casos = {
                {"Ana", "123456", "Escribe tu nombre y apellido."},
                {"Ana Pérez", "12345", "El código tiene 6 números."},
                {"Ana Pérez", "999999", "No existe una clase con ese código. Revísalo con tu docente."}};
        // One activity serves all three cases: a single-word name, a five-digit code, and a
        // well-formed code the server does not know; each waits for its own error text, and none
        // may leave an enrollment behind.
        for (String[] c : casos) {
            ((TextView) a.findViewById(R.id.nombre)).setText(c[0]);
            ((TextView) a.findViewById(R.id.codigo)).setText(c[1]);
            a.findViewById(R.id.unirme).performClick();
            esperar(() -> texto(a, R.id.error).equals(c[2]));
        }
        assertFalse(Api.inscrito(a));
    }

    @Test public void claseActivaMuestraEnfoqueYAdvertencia() throws Exception {
        // A "p" mark with 23:59 as a still-ahead end time keeps the class active, so the screen
        // shows focus mode, the end time, the warning and a red lock tint, and hides the
        // change-code button.
        Servidor.clase("p", "23:59");
        inscribir();
        MainActivity a = abrir();
        esperar(() -> texto(a, R.id.titulo).equals("Modo Enfoque activo"));
        assertTrue(texto(a, R.id.detalle).contains("hasta las 23:59"));
        assertEquals("23:59", texto(a, R.id.hora));
        assertEquals(View.VISIBLE, a.findViewById(R.id.advertencia).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.cambiar).getVisibility());
        assertEquals(new PorterDuffColorFilter(0xFFE5322D, PorterDuff.Mode.SRC_ATOP),
                ((ImageView) a.findViewById(R.id.candado)).getColorFilter());
    }

    @Test public void estadoSinBloqueoYServidorCaido() throws Exception {
        inscribir();
        MainActivity a = abrir();
        esperar(() -> texto(a, R.id.titulo).equals("Esperando la toma de lista"));
        // Rewriting the class file while the server runs changes what the next poll sees: "t"
        // shows late, then "a" shows absent with the change button and a dash for the time.
        Servidor.clase("t", "23:59");
        consultarDeNuevo();
        esperar(() -> texto(a, R.id.titulo).equals("Registrado con atraso"));
        Servidor.clase("a", "23:59");
        consultarDeNuevo();
        esperar(() -> texto(a, R.id.titulo).equals("Registrado como ausente"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.cambiar).getVisibility());
        assertEquals("—", texto(a, R.id.hora));
        // Once the server is stopped the next poll fails; only the detail line shows the
        // connection error and the title keeps the last good status.
        Servidor.detener();
        consultarDeNuevo();
        esperar(() -> texto(a, R.id.detalle).contains("Connection refused"));
        assertEquals("Registrado como ausente", texto(a, R.id.titulo));
        // Pausa con una consulta en curso: al terminar, no se vuelve a programar
        try (ServerSocket lento = new ServerSocket(new URL(Api.URL_API).getPort(), 1,
                InetAddress.getLoopbackAddress())) {
            lento.setSoTimeout(20000);
            // Advancing the main clock 5 seconds reaches the next scheduled poll, which connects
            // to this socket.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            Socket s = lento.accept();
            ctl.pause();
            s.close();
        }
        Servidor.clase("t", "23:59");
        inscribir();   // el servidor nuevo no guarda la inscripción anterior
        consultarDeNuevo();
        // While paused no poll is rescheduled, so the title still says absent although the server
        // now reports late; resuming starts polling again.
        assertEquals("Registrado como ausente", texto(a, R.id.titulo));
        ctl.resume();
        esperar(() -> texto(a, R.id.titulo).equals("Registrado con atraso"));
    }

    @Test public void fijaDuranteLaClaseYAvisaSiSeSuelta() throws Exception {
        Servidor.clase("p", "23:59");
        inscribir();
        MainActivity a = abrir();
        // Opening during an active class must pin the app.
        esperar(() -> fijado() == ActivityManager.LOCK_TASK_MODE_LOCKED);
        consultarDeNuevo();   // el fijado se sostuvo
        // Setting the shadow's state to none imitates the student unpinning; the next poll must
        // log a "fijacion" warning on the server and pin again.
        shadowOf(a.getSystemService(ActivityManager.class))
                .setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_NONE);
        consultarDeNuevo();
        esperar(() -> Servidor.aviso("fijacion") && fijado() == ActivityManager.LOCK_TASK_MODE_LOCKED);
        // An end time of 00:00 has already passed, so the next poll must release the pin.
        Servidor.clase("p", "00:00");   // terminó la hora
        consultarDeNuevo();
        esperar(() -> fijado() == ActivityManager.LOCK_TASK_MODE_NONE);
    }

    @Test public void atrasEInicioDuranteLaClaseAvisan() throws Exception {
        Servidor.clase("p", "23:59");
        inscribir();
        MainActivity a = abrir();
        esperar(() -> fijado() == ActivityManager.LOCK_TASK_MODE_LOCKED);
        // userLeaving imitates pressing Home while pinned, which must send an "inicio" warning.
        ctl.userLeaving();
        esperar(() -> Servidor.aviso("inicio"));
        a.onBackPressed();
        // Back opens a confirmation dialog whose negative button accepts leaving: it sends
        // "salir", releases the pin and moves the task to the back.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        esperar(() -> Servidor.aviso("salir"));
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, fijado());
        assertTrue(shadowOf(a).isTaskMovedToBack());
        // Clearing the captured server output means only new warnings count; the 500 ms real sleep
        // gives any stray request time to arrive, since there is no condition to wait for.
        Servidor.salida.clear();
        ctl.userLeaving();   // salida aceptada: sin otro aviso
        Thread.sleep(500);
        assertFalse(Servidor.aviso("inicio"));
    }

    @Test public void cambiarCodigoVuelveAlRegistro() throws Exception {
        Servidor.clase("a", "23:59");
        inscribir();
        MainActivity a = abrir();
        esperar(() -> a.findViewById(R.id.cambiar).getVisibility() == View.VISIBLE
                && texto(a, R.id.titulo).equals("Registrado como ausente"));
        // Change code must clear the stored id, stop FocusService and bring back the registration
        // panel.
        a.findViewById(R.id.cambiar).performClick();
        assertNull(Api.prefs(a).getString("id", null));
        assertEquals(FocusService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStoppedService().getComponent().getClassName());
        assertEquals(View.VISIBLE, a.findViewById(R.id.registro).getVisibility());
    }

    @Test public void hayVersionNuevaAvisaUnaVezYAbreLaDescarga() throws Exception {
        // Version 1 matches the installed 1.0, so the first check finds nothing; publishing 2 and
        // clicking the button checks again and turns the button into a download.
        Servidor.version(1, null);
        MainActivity a = abrir();
        esperar(() -> texto(a, R.id.actEstado).equals("Tienes la última versión."));
        Servidor.version(2, null);
        a.findViewById(R.id.actBoton).performClick();
        esperar(() -> texto(a, R.id.actBoton).equals("Descargar versión 2.0"));
        assertEquals("Hay una versión nueva: 2.0. Mejoras.", texto(a, R.id.actEstado));
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(nm).getNotification(Actualizar.ID_NOTIF));
        a.findViewById(R.id.actBoton).performClick();
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // With no url in the version file, the download points at the API URL with api.php
        // replaced by Enfoque.apk.
        assertEquals(Api.URL_API.replace("api.php", "Enfoque.apk"), i.getDataString());
        nm.cancelAll();
        ctl.pause().resume();   // otra revisión: la misma versión no se vuelve a notificar
        // Servidor.vaciar lets the "consulta" thread finish its queued work and runs the main
        // looper before the notification is checked.
        Servidor.vaciar("consulta");
        assertNull(shadowOf(nm).getNotification(Actualizar.ID_NOTIF));
    }

    @Test public void sinServidorNoSePudoRevisar() throws Exception {
        Servidor.detener();
        MainActivity a = abrir();
        // With the server stopped before opening, the update check fails and shows the internet
        // message.
        esperar(() -> texto(a, R.id.actEstado).equals("No se pudo revisar. Revisa tu internet."));
    }

    @Test public void revisarEnFondoReintentaTrasFalloYLuegoEspera3Horas() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Servidor.version(0, null);
        // Each revisarEnFondo call is followed directly by assertions, so it completes before
        // returning. The first call gets a 404 for the missing version file, yet the second still
        // checks, finds version 2 with its own url and posts a notification whose intent opens
        // that url; the third, right after that success, leaves act_avisada at 2 and does not
        // announce version 3.
        Actualizar.revisarEnFondo(app);
        Servidor.version(2, "http://127.0.0.1/Enfoque-2.apk");
        Actualizar.revisarEnFondo(app);
        Notification n = shadowOf(nm).getNotification(Actualizar.ID_NOTIF);
        assertEquals("http://127.0.0.1/Enfoque-2.apk",
                shadowOf(n.contentIntent).getSavedIntent().getDataString());
        Servidor.version(3, null);
        Actualizar.revisarEnFondo(app);
        assertEquals(2, Api.prefs(app).getInt("act_avisada", 0));
    }

    /**
     * Native graphics mode makes drawing into the bitmap produce real pixels.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void vidrioEsmerilaSoloLosPanelesVisibles() {
        MainActivity a = abrir();
        View vidrio = a.findViewById(R.id.vidrio);
        View registro = a.findViewById(R.id.registro);
        Bitmap b = Bitmap.createBitmap(vidrio.getWidth(), vidrio.getHeight(), Bitmap.Config.ARGB_8888);
        vidrio.draw(new Canvas(b));
        int[] v = new int[2], p = new int[2];
        vidrio.getLocationInWindow(v);
        registro.getLocationInWindow(p);
        // The registration panel's window position minus the background view's own position gives
        // its offset inside the bitmap; the panel's center must be 0xFF42518C, while a pixel 2
        // from the left edge at the same height, outside the panel, must be 0xFF101842.
        assertEquals(0xFF42518C, b.getPixel(p[0] - v[0] + registro.getWidth() / 2,
                p[1] - v[1] + registro.getHeight() / 2));
        assertEquals(0xFF101842, b.getPixel(2, p[1] - v[1] + registro.getHeight() / 2));
    }
}
