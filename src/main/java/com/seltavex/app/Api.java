/*
 * Wraps the single JSON-over-POST endpoint and the SharedPreferences file holding the student's
 * enrollment. llamar performs the HTTP exchange and turns server errors into exceptions. unirse,
 * estado and aviso build the request bodies; unirse saves the returned identity that estado and
 * aviso then send back. activa reads an estado reply as whether the class lock applies now.
 */
package com.seltavex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Comunicación con el servidor de Enfoque y datos del alumno guardados. Sin dependencias. */
final class Api {

    /** URL del servidor (termina en api.php); la propiedad enfoque.api la cambia, p. ej. al stand-in. */
    static final String URL_API = System.getProperty("enfoque.api", "https://servidor-clase.example/api.php");

    static SharedPreferences prefs(Context c) {
        // One file, enfoque, holds both the enrollment keys and Actualizar's act_ultima and
        // act_avisada, so clearing it resets both.
        return c.getSharedPreferences("enfoque", Context.MODE_PRIVATE);
    }

    static boolean inscrito(Context c) {
        // Enrollment is judged only by the saved id.
        return prefs(c).getString("id", null) != null;
    }

    /** POST JSON al servidor. Lanza Exception con un mensaje listo para mostrar. */
    static JSONObject llamar(JSONObject cuerpo) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(URL_API).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");

        OutputStream out = conn.getOutputStream();
        out.write(cuerpo.toString().getBytes("UTF-8"));
        out.close();

        // Error statuses are read from the error stream so a JSON error body from the server still
        // reaches the caller; with no body it is null and the empty reply gets the message below.
        InputStream in = conn.getResponseCode() < 400
                ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] tmp = new byte[4096];
        int n;
        if (in != null) {
            while ((n = in.read(tmp)) > 0) buf.write(tmp, 0, n);
            in.close();
        }

        JSONObject resp;
        try {
            resp = new JSONObject(buf.toString("UTF-8"));
        } catch (Exception e) {
            // Any body that is not a JSON object, such as an HTML error page, becomes this single
            // user-facing message.
            throw new Exception("El servidor de Enfoque no respondió bien. Intenta de nuevo.");
        }
        // A reply with an error field is thrown with the server's own text, even on a success
        // status.
        if (resp.has("error")) throw new Exception(resp.getString("error"));
        return resp;
    }

    /** Se une a la clase. Guarda id/nombre/clase y devuelve la respuesta. */
    static JSONObject unirse(Context c, String codigo, String nombre) throws Exception {
        JSONObject resp = llamar(new JSONObject().put("accion", "unirse")
                .put("codigo", codigo).put("nombre", nombre));
        // The server's returned codigo and nombre are stored rather than the typed ones; if any
        // field is missing, getString throws before apply and nothing is saved.
        prefs(c).edit()
                .putString("codigo", resp.getString("codigo"))
                .putString("id", resp.getString("id"))
                .putString("nombre", resp.getString("nombre"))
                .putString("clase", resp.getString("clase"))
                .apply();
        return resp;
    }

    /** Consulta el estado de este alumno en la lista de hoy. */
    static JSONObject estado(Context c) throws Exception {
        SharedPreferences p = prefs(c);
        // Before enrollment the code and id go out as empty strings.
        return llamar(new JSONObject().put("accion", "estado_alumno")
                .put("codigo", p.getString("codigo", ""))
                .put("id", p.getString("id", ""))
                .put("v", 2));
    }

    // "p" = el docente pasó lista y el alumno asistió. Ausente NO bloquea.
    // Bloquea solo si asistió Y no ha llegado la hora de fin (fin == 0: sin hora de fin).
    static boolean activa(JSONObject st) {
        String estado = st.optString("estado", "");
        long fin = st.optLong("fin", 0);
        // fin is compared with epoch milliseconds. Example: estado p with fin 0 locks; p with a
        // fin already past does not; t or a never lock.
        return "p".equals(estado)
                && (fin == 0 || System.currentTimeMillis() < fin);
    }

    /** Avisa al docente que el alumno salió o intentó quitar el bloqueo (en segundo plano). */
    static void aviso(Context c, String motivo) {
        SharedPreferences p = prefs(c);
        // Each call starts its own thread and sends once with no retry, so it never blocks the
        // caller, including the UI thread.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    llamar(new JSONObject().put("accion", "aviso")
                            .put("motivo", motivo).put("codigo", p.getString("codigo", ""))
                            .put("id", p.getString("id", "")));
                } catch (Exception ignora) {
                    // Sin datos/internet: se perderá el aviso, pero no afecta el bloqueo local
                }
            }
        }).start();
    }
}
