/*
 * Checks a version.json beside the server API and, when its versionCode exceeds the installed one,
 * posts one notification whose tap opens the APK URL in a browser. publicada fetches and parses
 * the JSON, esNueva compares it with instalada, notificar posts once per version, and
 * intentDescarga builds the browser intent. revisarEnFondo chains these behind a three-hour
 * throttle. Throttle and dedupe state are kept in the shared Api.prefs file under act_ultima and
 * act_avisada.
 */
package com.seltavex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Actualiza la app APK sin Google Play: no descarga nada por su cuenta, solo
 * avisa con una notificación cuando hay una versión nueva, y "Descargar" abre
 * el APK en el navegador para instalarlo a mano.
 */
final class Actualizar {

    /**
     * Derived by swapping the api.php file name in Api.URL_API, so the version file must sit in
     * the same server directory as the API.
     */
    static final String URL_VERSION = Api.URL_API.replace("api.php", "version.json");
    /**
     * 3 * 60 * 60 * 1000 = 10,800,000 ms between network checks.
     */
    private static final long CADA = 3L * 60 * 60 * 1000;   // revisa cada 3 horas
    /**
     * Kept apart from FocusService's IDs 1 and 2 so the update notice never replaces the service
     * or class-start notifications.
     */
    static final int ID_NOTIF = 3;

    // --- Utilidades de versión ------------------------------------------------

    static int instalada(Context c) {
        // Returns 0 when the lookup fails, so any published versionCode above 0 then counts as
        // newer in esNueva.
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode; }
        catch (Exception e) { return 0; }
    }
    static String nombreInstalada(Context c) {
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; }
        catch (Exception e) { return "?"; }
    }

    /** Consulta version.json del servidor (lanza si no hay red o la respuesta no es JSON). */
    static JSONObject publicada() throws Exception {
        // The timestamp query makes every request URL unique, which together with
        // setUseCaches(false) keeps caches from returning an old version.json.
        HttpURLConnection conn =
                (HttpURLConnection) new URL(URL_VERSION + "?t=" + System.currentTimeMillis()).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setUseCaches(false);
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return new JSONObject(out.toString("UTF-8"));
    }

    /** ¿La publicada es más nueva que la instalada? */
    static boolean esNueva(Context c, JSONObject v) {
        // A null object from a failed fetch, or a missing versionCode read as 0, is never reported
        // as new.
        return v != null && v.optInt("versionCode", 0) > instalada(c);
    }

    // --- Revisión en segundo plano + aviso -----------------------------------

    /** Revisa (limitado a 1 vez cada 3 h) y avisa por notificación si hay nueva. */
    static void revisarEnFondo(Context c) {
        long ahora = System.currentTimeMillis();
        // The first run reads the default 0 and always proceeds; afterwards a call within three
        // hours of the last successful check returns at once.
        if (ahora - Api.prefs(c).getLong("act_ultima", 0) < CADA) return;
        try {
            JSONObject v = publicada();
            // Saved only after publicada succeeds, so a failed fetch is retried on the next call
            // instead of waiting three more hours.
            Api.prefs(c).edit().putLong("act_ultima", ahora).apply();
            if (esNueva(c, v)) notificar(c, v);
        } catch (Exception ignora) {
            // sin red o error: se reintenta en el próximo ciclo
        }
    }

    /** Muestra UNA notificación por versión. Al tocarla abre la descarga. */
    static void notificar(Context c, JSONObject v) {
        int versionCode = v.optInt("versionCode", 0);
        // act_avisada holds the highest versionCode already announced: with 5 stored, a published
        // 5 returns here, while a published 6 notifies and stores 6. MainActivity calls this
        // without the throttle, so this check is what prevents repeats there.
        if (Api.prefs(c).getInt("act_avisada", 0) >= versionCode) return;   // ya avisada

        NotificationManager nm = c.getSystemService(NotificationManager.class);
        NotificationChannel ch = new NotificationChannel("actualizaciones",
                "Actualizaciones", NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription("Te avisa cuando hay una versión nueva de Enfoque para descargar");
        nm.createNotificationChannel(ch);

        String nombre = v.optString("versionName");
        String notas = v.optString("notas");
        String texto = "Versión " + nombre + ". Toca para descargarla e instalarla."
                + (notas.isEmpty() ? "" : " " + notas);

        PendingIntent pi = PendingIntent.getActivity(c, 1, intentDescarga(v),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification n = new Notification.Builder(c, "actualizaciones")
                .setSmallIcon(R.drawable.ic_lock)
                .setColor(0xFFE5322D)
                .setContentTitle("Hay una actualización de Enfoque")
                .setContentText(texto)
                .setStyle(new Notification.BigTextStyle().bigText(texto))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();
        nm.notify(ID_NOTIF, n);

        // Recorded after notify, so a failure while building or posting leaves the version
        // eligible again.
        Api.prefs(c).edit().putInt("act_avisada", versionCode).apply();
    }

    /** Abre el APK en el navegador para descargarlo e instalarlo a mano. */
    static Intent intentDescarga(JSONObject v) {
        // Falls back to Enfoque.apk beside api.php when version.json has no url field.
        String url = v.optString("url", Api.URL_API.replace("api.php", "Enfoque.apk"));
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
