/*
 * Shows the registration form until the student is enrolled, then a status screen refreshed every
 * 5 s while in the foreground. Network work runs on the fondo HandlerThread and results are posted
 * back through ui before touching views. pintar renders each estado reply and calls fijar, which
 * enters or leaves lock task as the class lock applies. Back, Home and a released pin while locked
 * send Api.aviso reports to the teacher. The static visible flag is read by FocusService, and an
 * update panel reuses Actualizar's check.
 */
package com.seltavex.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Pantalla principal: pide nombre + código al primer uso, llama al servidor para
 * unir/consultar, y muestra el vidrio con el estado de la clase.
 */
public class MainActivity extends Activity {

    // Solo para saber si hay interfaz visible (evita notificación + alerta a la vez)
    static volatile boolean visible = false;

    /**
     * Created on the main thread by the field initialiser, so it posts to the main looper; every
     * view update from fondo goes through it.
     */
    private final Handler ui = new Handler();
    /**
     * One background queue for polling, update checks and joining, so those requests run one at a
     * time in posting order.
     */
    private Handler fondo;
    private boolean activa;            // ¿debe estar bloqueado ahora?
    /**
     * Set true only after a poll sees pinning while active, so a refused pinning prompt is never
     * reported as a release.
     */
    private boolean fijada;            // ¿llegamos a tener Kiosk activo esta clase?
    /**
     * Reset in onResume and read only by onUserLeaveHint.
     */
    private boolean saliendo;          // salida aceptada: no avisar al servidor

    // Auto-actualización + versión de la pantalla Actualizaciones
    private JSONObject nueva;          // última versión encontrada (null = no hay)
    /**
     * Runs on fondo, one fetch per run, with no retry or rescheduling.
     */
    private final Runnable buscarAct = new Runnable() {
        @Override public void run() {
            JSONObject v = null;
            try { v = Actualizar.publicada(); } catch (Exception ignora) {}
            // Si es nueva: notifica en segundo plano (una vez por versión)
            if (Actualizar.esNueva(MainActivity.this, v)) {
                // Not under the three-hour throttle; Actualizar.notificar's act_avisada check is
                // what stops a repeat notice for the same version.
                Actualizar.notificar(MainActivity.this, v);
            }
            final JSONObject version = v;
            ui.post(new Runnable() {
                @Override public void run() {
                    // Assigned on the main thread, the same thread the button handler reads it on.
                    nueva = version;
                    TextView est = findViewById(R.id.actEstado);
                    Button b = findViewById(R.id.actBoton);
                    if (version == null) {
                        est.setText("No se pudo revisar. Revisa tu internet.");
                        b.setText("Buscar actualizaciones");
                    } else if (Actualizar.esNueva(MainActivity.this, version)) {
                        est.setText("Hay una versión nueva: " + version.optString("versionName")
                                + ". " + version.optString("notas"));
                        b.setText("Descargar versión " + version.optString("versionName"));
                    } else {
                        est.setText("Tienes la última versión.");
                        b.setText("Buscar actualizaciones");
                    }
                }
            });
        }
    };

    /**
     * While visible, reschedules itself every 5 s, even before enrollment; onPause removes it to
     * stop the loop.
     */
    private final Runnable consultar = new Runnable() {
        @Override public void run() {
            if (Api.inscrito(MainActivity.this)) {
                JSONObject st = null;
                String err = null;
                try { st = Api.estado(MainActivity.this); } catch (Exception e) { err = e.getMessage(); }
                final JSONObject fe = st;
                final String fErr = err;
                // A failed query hands pintar a null state and the exception text, already
                // user-facing from Api.llamar.
                ui.post(new Runnable() { @Override public void run() { pintar(fe, fErr); } });
            }
            // Una sola vuelta, y ninguna tras onPause aunque esta consulta estuviera en curso
            fondo.removeCallbacks(this);
            if (visible) fondo.postDelayed(this, 5000);   // actualiza cada 5 s mientras está abierta
        }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);

        // Dibuja el contenido detrás de la barra de estado
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        ((Vidrio) findViewById(R.id.vidrio)).paneles(
                findViewById(R.id.cabecera), findViewById(R.id.registro),
                findViewById(R.id.tarjeta), findViewById(R.id.bloqueClase),
                findViewById(R.id.bloqueHora), findViewById(R.id.advertencia),
                findViewById(R.id.cambiar), findViewById(R.id.actualizaciones));

        HandlerThread hilo = new HandlerThread("consulta");
        hilo.start();
        fondo = new Handler(hilo.getLooper());

        findViewById(R.id.unirme).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { unirse(); }
        });
        findViewById(R.id.cambiar).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Wipes every key in the shared file, including Actualizar's throttle and notice
                // history, not only the enrollment.
                Api.prefs(MainActivity.this).edit().clear().apply();
                // FocusService would also stop itself on its next pass once id is gone; this makes
                // it immediate.
                stopService(new Intent(MainActivity.this, FocusService.class));
                mostrar();   // vuelve al registro
            }
        });

        // --- Actualizaciones (versión APK, sin Google Play) ---
        // Si hay versión nueva (avisada por notificación o búsqueda manual), el botón
        // abre la descarga; si no, el botón mismo busca actualizaciones.
        findViewById(R.id.actBoton).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // nueva stays null until a check succeeds and esNueva treats null as not new, so
                // the first tap always searches.
                if (Actualizar.esNueva(MainActivity.this, nueva)) {
                    // Abre la descarga de la versión nueva en el navegador.
                    try {
                        // Throws if no app can open the URL; the failure is caught and the tap
                        // does nothing.
                        startActivity(Actualizar.intentDescarga(nueva));
                    } catch (Exception ignora) {}
                } else {
                    TextView est = findViewById(R.id.actEstado);
                    est.setText("Buscando…");
                    fondo.post(buscarAct);
                }
            }
        });
        ((TextView) findViewById(R.id.actVersion))
                .setText("Versión " + Actualizar.nombreInstalada(this));

        // Android 13+ requiere permiso para notificar (avisos de actualización / inicio de clase)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The grant result is not handled here; if refused, the class-start and update notices
            // simply do not appear.
            requestPermissions(new String[]{ "android.permission.POST_NOTIFICATIONS" }, 1);
        }

        mostrar();
    }

    @Override protected void onResume() {
        super.onResume();
        visible = true;
        // Cleared so that after returning from an accepted exit, a later Home press is reported
        // again.
        saliendo = false;
        // Si había una alerta de "inicio de clase" esperando, ya la estás viendo: quítala
        getSystemService(NotificationManager.class).cancel(FocusService.ID_CLASE);
        // onPause removed consultar, so resuming restarts its 5 s loop.
        fondo.post(consultar);
        // Every resume runs a fresh version check, whose result also refreshes the update panel.
        fondo.post(buscarAct);   // revisa si hay versión nueva al abrir (en segundo plano)
    }

    @Override protected void onPause() {
        visible = false;
        // buscarAct is left alone because it runs once and does not repeat.
        fondo.removeCallbacks(consultar);
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Discards any fondo work still queued.
        fondo.getLooper().quit();
        super.onDestroy();
    }

    // --- Registro (primer uso) -----------------------------------------------

    private void mostrar() {
        boolean inscrito = Api.inscrito(this);
        findViewById(R.id.registro).setVisibility(inscrito ? View.GONE : View.VISIBLE);
        findViewById(R.id.estado).setVisibility(inscrito ? View.VISIBLE : View.GONE);
        if (inscrito) {
            ((TextView) findViewById(R.id.clase)).setText(Api.prefs(this).getString("clase", ""));
            ((TextView) findViewById(R.id.titulo)).setText("Conectando…");
            ((TextView) findViewById(R.id.detalle)).setText("");
            // Called on every mostrar; FocusService clears its pending posts on each start, so no
            // second loop appears.
            FocusService.iniciar(this);
        }
    }

    private void unirse() {
        // Collapses whitespace: "  A   B " becomes "A B", which splits into two words and passes
        // the check below.
        final String nombre = ((EditText) findViewById(R.id.nombre)).getText().toString()
                .trim().replaceAll("\\s+", " ");
        // Keeps only digits: "12-34 56" becomes "123456", length 6.
        final String codigo = ((EditText) findViewById(R.id.codigo)).getText().toString()
                .replaceAll("\\D", "");
        final TextView error = findViewById(R.id.error);
        final Button btn = findViewById(R.id.unirme);

        if (nombre.split(" ").length < 2) { error.setText("Escribe tu nombre y apellido."); return; }
        if (codigo.length() != 6) { error.setText("El código tiene 6 números."); return; }
        error.setText("");
        // Disabled until the reply arrives so a second tap cannot send another join.
        btn.setEnabled(false);

        fondo.post(new Runnable() {
            @Override public void run() {
                String msg = null;
                try { Api.unirse(MainActivity.this, codigo, nombre); }
                catch (Exception e) { msg = e.getMessage(); }
                final String fErr = msg;
                ui.post(new Runnable() {
                    @Override public void run() {
                        btn.setEnabled(true);
                        // On success mostrar switches panels and starts the service, and an
                        // immediate consultar fills the status without waiting five seconds.
                        if (fErr != null) error.setText(fErr);
                        else { mostrar(); fondo.post(consultar); }
                    }
                });
            }
        });
    }

    // --- Vista del estado ------------------------------------------------------

    private void pintar(JSONObject st, String err) {
        TextView titulo = findViewById(R.id.titulo);
        TextView detalle = findViewById(R.id.detalle);

        // With no reply only the detail line changes; title, activa and pinning keep their last
        // values because fijar is not called.
        if (st == null) {
            detalle.setText(err);
            return;
        }

        ((TextView) findViewById(R.id.clase)).setText(st.optString("clase"));
        // Stored before fijar runs below, which reads it.
        activa = Api.activa(st);
        String estado = st.optString("estado", "");

        // Solo con "p" (asistió) y antes de la hora de fin hay bloqueo.
        if (activa) {
            titulo.setText("Modo Enfoque activo");
            detalle.setText("Tu celular queda en esta pantalla hasta las " + st.optString("hasta")
                    + ". Se libera en el cambio de hora y en el recreo.");
        } else if ("t".equals(estado)) {
            titulo.setText("Registrado con atraso");
            detalle.setText("Con atraso tu celular no se bloquea en esta hora.");
        } else if ("a".equals(estado)) {
            titulo.setText("Registrado como ausente");
            detalle.setText("Si estás en clase, avísale a tu docente para que corrija la lista.");
        } else {
            // sin estado todavía: aún no se pasa lista (y un ausente NUNCA se bloquea)
            titulo.setText("Esperando la toma de lista");
            detalle.setText("Cuando tu docente confirme la asistencia, recibirás una "
                    + "notificación y tu celular entrará en modo Enfoque.");
        }

        ((TextView) findViewById(R.id.hora)).setText(
                activa ? st.optString("hasta") : "—");
        int rojo = 0xFFE5322D, blanco = 0xFFFFFFFF;
        findViewById(R.id.advertencia).setVisibility(activa ? View.VISIBLE : View.GONE);
        ((ImageView) findViewById(R.id.candado)).setColorFilter(activa ? rojo : blanco);
        // "Cambiar código" es una salida: SOLO se ofrece cuando NO estás en clase
        findViewById(R.id.cambiar).setVisibility(activa ? View.GONE : View.VISIBLE);

        // Runs on every successful poll, so pinning is rechecked every 5 s while the activity is
        // in front.
        fijar();
    }

    /**
     * Fija la app (Kiosk) mientras la clase está activa y la libera al terminar.
     * Si el fijado ya se había sostenido y se soltó, avisa al docente y lo vuelve a pedir.
     */
    private void fijar() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Reads the system state instead of the fijada flag, since pinning can end outside this
        // code.
        boolean fijadaAhora = (am.getLockTaskModeState()
                != ActivityManager.LOCK_TASK_MODE_NONE);

        if (activa) {
            // Trace: first active poll, not pinned and fijada false, so no report and
            // startLockTask; the next poll finds it pinned and sets fijada; a later poll finding
            // it unpinned sends fijacion once and asks for pinning again.
            if (!fijadaAhora) {
                // Se soltó sin avisar: avísale al docente
                if (fijada) Api.aviso(this, "fijacion");
                fijada = false;
                // Exceptions are swallowed; the next poll simply tries again.
                try { startLockTask(); } catch (Exception ignora) {}
            } else {
                fijada = true;   // el fijado sí se sostuvo esta clase
            }
        } else {
            // Cleared when the lock ends so the next class starts with no pending release report.
            fijada = false;
            if (fijadaAhora) {
                try { stopLockTask(); } catch (Exception ignora) {}
            }
        }
    }

    /** Durante la clase, Atrás pide confirmación; si el alumno sale igual, se avisa al docente. */
    @Override public void onBackPressed() {
        if (!activa) {
            super.onBackPressed();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("¿Salir de la clase?")
                    .setMessage("Tu celular está en modo Enfoque. Si sales, se notificará "
                            + "a tu docente que dejaste la clase.")
                    .setPositiveButton("Quedarme", null)
                    .setNegativeButton("Salir igual", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            // Keeps onUserLeaveHint from sending a second report for this exit
                            // until onResume resets it.
                            saliendo = true;
                            fijada = false;    // así fijar() no avisa de un fijado soltado
                            // Primero se suelta el fijado y luego se manda al fondo.
                            Api.aviso(MainActivity.this, "salir");
                            try { stopLockTask(); } catch (Exception ignora) {}
                            moveTaskToBack(true);
                        }
                    })
                    .show();
        }
    }

    /** Tecla Inicio durante la clase: avisa al docente. */
    @Override protected void onUserLeaveHint() {
        // Called when the user leaves by choice, such as pressing Home; reported only while locked
        // and not after an accepted exit.
        if (activa && !saliendo) Api.aviso(this, "inicio");
        super.onUserLeaveHint();
    }
}
