package com.seltavex.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Arranca stubs/servidor.py (una vez por JVM, en un puerto libre de 127.0.0.1) y apunta Api a él. */
final class Servidor {

    static final List<String> salida = new CopyOnWriteArrayList<>();
    private static File dir;
    private static int puerto;
    private static Process proceso;

    /** Escribe el archivo de clases que lee el servidor y lo arranca si no corre. */
    static void clases(String json) throws Exception {
        if (dir == null) dir = Files.createTempDirectory("enfoque").toFile();
        Files.write(new File(dir, "clases.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
        if (proceso != null && proceso.isAlive()) return;
        if (puerto == 0) {
            try (ServerSocket s = new ServerSocket(0)) { puerto = s.getLocalPort(); }
            System.setProperty("enfoque.api", "http://127.0.0.1:" + puerto + "/api.php");
        }
        proceso = new ProcessBuilder("python3", "stubs/servidor.py", "" + puerto,
                new File(dir, "clases.json").getPath()).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(proceso::destroy));
        BufferedReader r = new BufferedReader(
                new InputStreamReader(proceso.getInputStream(), StandardCharsets.UTF_8));
        salida.add(r.readLine());   // ya escucha
        Thread lector = new Thread(() -> {
            try { for (String l; (l = r.readLine()) != null; ) salida.add(l); } catch (Exception fin) {}
        });
        lector.setDaemon(true);
        lector.start();
    }

    /** Una clase 123456 con la marca dada para "Ana Pérez" ("" = sin marca). */
    static void clase(String marca, String hasta) throws Exception {
        clases("{\"123456\": {\"clase\": \"Matemática 2°B\", \"hasta\": \"" + hasta
                + "\", \"lista\": {\"Ana Pérez\": \"" + marca + "\"}}}");
    }

    /** Publica la versión codigo (nombre "codigo.0", url opcional); 0 quita el archivo (404). */
    static void version(int codigo, String url) throws Exception {
        File f = new File(dir, "version.json");
        if (codigo == 0) { f.delete(); return; }
        Files.write(f.toPath(), ("{\"versionCode\": " + codigo + ", \"versionName\": \"" + codigo
                + ".0\", \"notas\": \"Mejoras.\"" + (url == null ? "" : ", \"url\": \"" + url + "\"") + "}")
                .getBytes(StandardCharsets.UTF_8));
    }

    static void detener() throws Exception {
        proceso.destroy();
        proceso.waitFor();
    }

    static boolean aviso(String motivo) {
        for (String l : salida) if (l.startsWith("AVISO") && l.endsWith("(" + motivo + ")")) return true;
        return false;
    }

    /** Deja que el hilo de fondo con ese nombre termine lo que ya toca y corre el principal. */
    static void vaciar(String hilo) {
        for (Looper l : ShadowLooper.getAllLoopers()) {
            if (l.getThread().getName().equals(hilo)) shadowOf(l).idle();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Espera que el hilo termine su vuelta (y la reprograme), adelanta el reloj a la siguiente y la corre. */
    static void otraVuelta(String hilo, int segundos) {
        vaciar(hilo);
        ShadowLooper.idleMainLooper(segundos, TimeUnit.SECONDS);
        vaciar(hilo);
    }

    /** Corre el hilo principal hasta que se cumpla la condición (la red va en hilos reales). */
    static void esperar(BooleanSupplier condicion) throws InterruptedException {
        long limite = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) return;
            if (System.currentTimeMillis() > limite) fail("no se cumplió a tiempo");
            Thread.sleep(20);
        }
    }
}
