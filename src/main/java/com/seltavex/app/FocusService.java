/*
 * Runs as a foreground service that polls the class state every 15 s on its own background thread
 * while the student is enrolled. Each pass posts an ongoing class-start notice when the lock
 * applies and the activity is off screen, cancels it otherwise, then runs Actualizar's throttled
 * update check. The loop ends itself once the saved enrollment is gone. MainActivity starts it
 * through iniciar and cancels ID_CLASE when it comes to the front.
 */
package com.seltavex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import org.json.JSONObject;

/**
 * Mantiene la app encendida en segundo plano, vigila si empezó la clase y
 * revisa si hay una versión nueva de la app en el servidor.
 */
public class FocusService extends Service {

    static final int ID_SERVICIO = 1;
    /**
     * MainActivity cancels this same ID on resume, so the two must stay in step.
     */
    static final int ID_CLASE = 2;

    /**
     * Bound to the HandlerThread started in onCreate, so the network calls in revisar never run on
     * the main thread.
     */
    private Handler handler;

    /** Arranca el servicio (en primer plano) si ya hay un código registrado. */
    static void iniciar(Context c) {
        // startForegroundService obliges the service to call startForeground soon, which
        // onStartCommand does on every start.
        if (Api.inscrito(c)) c.startForegroundService(new Intent(c, FocusService.class));
    }

    private final Runnable revisar = new Runnable() {
        @Override public void run() {
            NotificationManager nm = getSystemService(NotificationManager.class);

            // Returning before postDelayed ends the loop, so unenrolling elsewhere stops polling
            // within one cycle.
            if (!Api.inscrito(FocusService.this)) {
                stopSelf(); // ya no hay código: no gastes batería
                return;
            }

            // 1) Aviso de INICIO de clase — solo una notificación (sin bloquear nada).
            try {
                JSONObject st = Api.estado(FocusService.this);
                // MainActivity.visible suppresses the notice while the screen already shows the
                // state; setOnlyAlertOnce keeps the 15 s reposts from alerting again.
                if (Api.activa(st) && !MainActivity.visible) {
                    nm.notify(ID_CLASE, notificacion("clase",
                            "Tu clase empezó: entra a Enfoque",
                            st.optString("clase") + " · Toca para entrar. Tu celular queda "
                                    + "en modo Enfoque hasta las " + st.optString("hasta") + ".")
                            .setOngoing(true).setOnlyAlertOnce(true)
                            .setCategory(Notification.CATEGORY_REMINDER).build());
                } else {
                    // On a failed query neither branch runs, so the last posted notice stays as it
                    // was.
                    nm.cancel(ID_CLASE);
                }
            } catch (Exception ignora) {
                // Sin internet o error: se reintenta sola en cada vuelta
            }

            // 2) Revisa actualización de la app (limitado a cada 3 horas adentro).
            Actualizar.revisarEnFondo(FocusService.this);

            // Reached even after a failed status query, since that exception is caught above.
            handler.postDelayed(this, 15000);
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Both channels must exist before the first startForeground or notify that names them.
        nm.createNotificationChannel(new NotificationChannel("servicio", "Conexión con la clase",
                NotificationManager.IMPORTANCE_MIN));
        NotificationChannel ch = new NotificationChannel("clase", "Inicio de clase",
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Te avisa cuando tu docente toma lista para que entres a Enfoque");
        nm.createNotificationChannel(ch);
        HandlerThread hilo = new HandlerThread("enfoque");
        hilo.start();
        handler = new Handler(hilo.getLooper());
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        Notification n = notificacion("servicio", "Enfoque está conectado",
                "Te avisará cuando empiece tu clase.").build();
        // Android 14+ exige declarar el tipo del servicio en primer plano
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(ID_SERVICIO, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(ID_SERVICIO, n);
        }
        // iniciar runs on every MainActivity.mostrar, so clearing pending posts first keeps
        // repeated starts from stacking several polling loops.
        handler.removeCallbacksAndMessages(null);
        handler.post(revisar);
        // A sticky restart may deliver a null intent, which is never read here.
        return START_STICKY;   // si el sistema la cierra, la recrea sola
    }

    private Notification.Builder notificacion(String canal, String titulo, String texto) {
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, canal)
                .setSmallIcon(R.drawable.ic_lock)
                .setColor(0xFF26346E)
                .setContentTitle(titulo)
                .setContentText(texto)
                .setStyle(new Notification.BigTextStyle().bigText(texto))
                .setContentIntent(pi);
    }

    @Override public void onDestroy() {
        // Quitting the looper drops any pending revisar post, ending the loop.
        handler.getLooper().quit();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) { return null; }
}
