package com.seltavex.app;

import static com.seltavex.app.Servidor.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> ctl;

    @Before public void datos() throws Exception {
        Servidor.clase("", "23:59");
    }

    @After public void cerrar() {
        if (ctl != null) ctl.pause().stop().destroy();
    }

    private MainActivity abrir() {
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        return ctl.get();
    }

    private static String texto(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // J1
    @Test public void sinInscripcionAbreElRegistroConLaVersion() {
        MainActivity a = abrir();
        assertEquals(View.VISIBLE, a.findViewById(R.id.registro).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.estado).getVisibility());
        assertEquals("Versión 1.0", texto(a, R.id.actVersion));
        assertEquals("android.permission.POST_NOTIFICATIONS",
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }
}
