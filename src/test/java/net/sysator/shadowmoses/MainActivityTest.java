/*
 * Tests MainActivity end to end in Robolectric: the start page, the MGSApp JavaScript bridge, the
 * WebViewClient that serves app assets and package entries, the file pickers, back handling and
 * crash recovery. The static helpers are shared with Arranque. They find the activity's WebView,
 * call bridge methods by reflection, answer the pending picker with a file URI, and feed fake GET
 * requests straight to shouldInterceptRequest. Every picker flow is a two-step call: first a
 * bridge or chrome-client method, then responder. Several tests launch a second activity to check
 * what the app remembered from the first one.
 */
package net.sysator.shadowmoses;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Every app and package URL starts with this host, and requests for any other host get 403.
     */
    static final String BASE = "https://appassets.androidplatform.net/";
    static final String INICIO = BASE + "_app/inicio.html";
    static final String JUEGO = BASE + "index.html?tactil";
    /**
     * The JSON is 16 ASCII bytes, and the range cases below depend on that length.
     */
    static final String DISCOS = "{\"discos\":[1,2]}";

    /**
     * A new folder is made for each test; newFile fails on a repeated name, so each file in a test
     * gets its own name.
     */
    @Rule public TemporaryFolder carpeta = new TemporaryFolder();

    // ---- ayudas compartidas (también las usa Arranque) ----

    /** El WebView que MainActivity pone como contenido. */
    static WebView web(Activity a) {
        // This assumes the WebView is the first child of the content frame.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Llama a un método del puente MGSApp, como la página. */
    static Object puente(Activity a, String metodo, Object... args) throws Exception {
        // The object registered under "MGSApp" is fetched, and the first declared method with a
        // matching name is invoked, so overloads are not told apart and the args must fit that
        // method.
        Object p = shadowOf(web(a)).getJavascriptInterface("MGSApp");
        for (java.lang.reflect.Method m : p.getClass().getDeclaredMethods())
            if (m.getName().equals(metodo)) {
                m.setAccessible(true);
                Object r = m.invoke(p, args);
                // Idling runs the work the bridge method posted to the main thread, such as
                // starting a picker, before returning.
                shadowOf(Looper.getMainLooper()).idle();
                return r;
            }
        throw new NoSuchMethodException(metodo);
    }

    /** Responde al picker pendiente con el archivo (null: cancelado). */
    static IntentForResult responder(Activity a, File archivo) {
        // This removes the request from the queue, so each picker is answered once; with no
        // pending picker it is null and the next line fails.
        IntentForResult pedido = shadowOf(a).getNextStartedActivityForResult();
        // A null file means RESULT_CANCELED with no data intent; otherwise it is RESULT_OK with a
        // file URI.
        shadowOf(a).receiveResult(pedido.intent,
            archivo == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
            archivo == null ? null : new Intent().setData(Uri.fromFile(archivo)));
        shadowOf(Looper.getMainLooper()).idle();
        return pedido;
    }

    /** Un paquete: ZIP con entradas STORED (o DEFLATED), pares nombre/texto. */
    static File paquete(File archivo, int metodo, String... pares) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archivo))) {
            // pares alternates name and text; an odd count fails at pares[i + 1].
            for (int i = 0; i < pares.length; i += 2) {
                byte[] datos = pares[i + 1].getBytes(StandardCharsets.UTF_8);
                ZipEntry e = new ZipEntry(pares[i]);
                e.setMethod(metodo);
                // Un campo extra desplaza los datos y la siguiente entrada del directorio.
                e.setExtra(new byte[]{ 0x34, 0x12, 2, 0, 'x', 'y' });
                // ZipOutputStream requires size and CRC before putNextEntry for STORED entries,
                // while DEFLATED entries get them computed.
                if (metodo == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(datos);
                    e.setSize(datos.length);
                    e.setCrc(crc.getValue());
                }
                zip.putNextEntry(e);
                zip.write(datos);
                zip.closeEntry();
            }
        }
        return archivo;
    }

    /** Una petición GET de la página, con Range si se da. */
    static WebResourceRequest peticion(String url, String rango) {
        Map<String, String> cab = new HashMap<>();
        // Without a range, the request carries no headers at all.
        if (rango != null) cab.put("Range", rango);
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return cab; }
        };
    }

    /** Pide una URL al WebViewClient de la actividad, como el fetch de la página. */
    static WebResourceResponse pedir(Activity a, String url, String rango) {
        WebView w = web(a);
        // This calls the client directly, as the WebView would for a fetch, without loading
        // anything.
        return w.getWebViewClient().shouldInterceptRequest(w, peticion(url, rango));
    }

    static String texto(InputStream in) throws IOException {
        // The stream is closed here and read whole as UTF-8.
        try (in) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    private static Activity lanzar() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String url(Activity a) {
        return shadowOf(web(a)).getLastLoadedUrl();
    }

    /**
     * The fixed name means this can be called only once per test.
     */
    private File valido() throws IOException {
        return paquete(carpeta.newFile("datos.zip"), ZipEntry.STORED,
            "leeme.txt", "hola", "discos.json", DISCOS);
    }

    // ---- trabajos ----

    @Test
    public void primerArranqueMuestraInicioConPantallaEncendida() {
        Activity a = lanzar();
        assertEquals(INICIO, url(a));
        // The activity must keep the screen on from the first launch.
        assertTrue((a.getWindow().getAttributes().flags
            & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void paqueteValidoAbreElJuegoYSeRecuerda() throws Exception {
        Activity a = lanzar();
        puente(a, "elegirArchivo");
        Intent pedido = responder(a, valido()).intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pedido.getAction());
        // The picker must ask for persistable read access so the URI still opens in later
        // launches.
        assertTrue((pedido.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0);
        assertTrue((pedido.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(JUEGO, url(a));
        // A fresh launch goes straight to the game, which shows the package was remembered.
        assertEquals(JUEGO, url(lanzar()));
    }

    @Test
    public void paqueteInvalidoVuelveAInicioSinRecordarse() throws Exception {
        // Corrupto: el nombre de la entrada se sale del directorio central.
        File corrupto = paquete(carpeta.newFile("corrupto.zip"), ZipEntry.STORED, "discos.json", DISCOS);
        // Little-endian, as ZIP stores its numbers that way.
        ByteBuffer z = ByteBuffer.wrap(Files.readAllBytes(corrupto.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // With no archive comment, the central directory offset sits 6 bytes before the end.
        // Offset 28 inside the first directory header is its file-name length. Setting that to
        // 0xffff makes the name run past the directory.
        z.putShort(z.getInt(z.limit() - 6) + 28, (short) 0xffff);
        // There are four kinds of rejects: a DEFLATED entry, no discos.json, 100 zero bytes that
        // are not a ZIP, and the corrupted directory.
        File[] malos = {
            paquete(carpeta.newFile("comprimido.zip"), ZipEntry.DEFLATED, "discos.json", DISCOS),
            paquete(carpeta.newFile("sindiscos.zip"), ZipEntry.STORED, "otro.json", DISCOS),
            Files.write(carpeta.newFile("nozip.bin").toPath(), new byte[100]).toFile(),
            Files.write(corrupto.toPath(), z.array()).toFile(),
        };
        for (File malo : malos) {
            Activity a = lanzar();
            puente(a, "elegirArchivo");
            responder(a, malo);
            assertEquals(malo.getName(), INICIO + "?error=formato", url(a));
            // A rejected package must not be remembered, so the next launch shows the plain start
            // page.
            assertEquals(malo.getName(), INICIO, url(lanzar()));
        }
        Activity a = lanzar();
        puente(a, "elegirArchivo");
        // Cancelling the picker returns to the start page with no error parameter.
        responder(a, null);
        assertEquals(INICIO, url(a));
    }

    @Test
    public void paqueteRecordadoQueFaltaPideElegirOtraVez() throws Exception {
        Activity a = lanzar();
        puente(a, "elegirArchivo");
        File f = valido();
        responder(a, f);
        assertTrue(f.delete());
        // The remembered package no longer exists, so the next launch asks for a new one with
        // error=mover.
        assertEquals(INICIO + "?error=mover", url(lanzar()));
    }

    @Test
    public void archivosDelPaqueteConRangos() throws Exception {
        Activity a = lanzar();
        puente(a, "elegirArchivo");
        responder(a, valido());
        WebResourceResponse r = pedir(a, BASE + "assets/discos.json", null);
        assertEquals(200, r.getStatusCode());
        assertEquals("application/json", r.getMimeType());
        // Content-Length is the full 16 bytes.
        assertEquals(String.valueOf(DISCOS.length()), r.getResponseHeaders().get("Content-Length"));
        assertEquals(DISCOS, texto(r.getData()));
        assertEquals("hola", texto(pedir(a, BASE + "assets/leeme.txt", null).getData()));

        // The ranges are inclusive. For example, 2-7 gives substring(2, 8); "-4" means the last 4
        // bytes, 12-15; and "10-" runs to the end, 10-15.
        String[][] casos = {   // rango, Content-Range, bytes
            { "bytes=2-7", "bytes 2-7/16", DISCOS.substring(2, 8) },
            { "bytes=-4", "bytes 12-15/16", DISCOS.substring(12) },
            { "bytes=10-", "bytes 10-15/16", DISCOS.substring(10) },
        };
        for (String[] c : casos) {
            r = pedir(a, BASE + "assets/discos.json", c[0]);
            assertEquals(c[0], 206, r.getStatusCode());
            assertEquals(c[0], c[1], r.getResponseHeaders().get("Content-Range"));
            assertEquals(c[0], c[2], texto(r.getData()));
        }
        r = pedir(a, BASE + "assets/discos.json", "bytes=16-");
        assertEquals(416, r.getStatusCode());
        assertEquals("bytes */16", r.getResponseHeaders().get("Content-Range"));
        assertEquals(404, pedir(a, BASE + "assets/nada.json", null).getStatusCode());
    }

    @Test
    public void archivosDeLaApp() throws Exception {
        Activity a = lanzar();
        // Paths under _app/ are served from the app/ asset folder.
        WebResourceResponse r = pedir(a, INICIO, null);
        assertEquals("text/html", r.getMimeType());
        assertEquals(texto(a.getAssets().open("app/inicio.html")), texto(r.getData()));
        // The bare root serves visor/index.html.
        r = pedir(a, BASE, null);
        assertEquals("text/html", r.getMimeType());
        assertEquals(texto(a.getAssets().open("visor/index.html")), texto(r.getData()));
        assertEquals(403, pedir(a, "https://otro.example/index.html", null).getStatusCode());
        // A ".." segment is refused with 403 even though it would resolve to an existing asset.
        assertEquals(403, pedir(a, BASE + "_app/../visor/index.html", null).getStatusCode());
        assertEquals(404, pedir(a, BASE + "_app/nada.html", null).getStatusCode());
    }

    @Test
    public void noSeNavegaFueraDelDominioLocal() {
        WebView w = web(lanzar());
        // true blocks navigation to another host, while app URLs load in the WebView.
        assertTrue(w.getWebViewClient().shouldOverrideUrlLoading(w, peticion("https://otro.example/", null)));
        assertFalse(w.getWebViewClient().shouldOverrideUrlLoading(w, peticion(JUEGO, null)));
    }

    @Test
    public void guardarPartidaEscribeElArchivoElegido() throws Exception {
        Activity a = lanzar();
        // The test expects the Base64 content to end up in the file as "hola".
        puente(a, "guardarArchivo", "partida.sav", "text/plain", "aG9sYQ==");
        File destino = carpeta.newFile("partida.sav");
        Intent pedido = responder(a, destino).intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pedido.getAction());
        assertEquals("partida.sav", pedido.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("text/plain", pedido.getType());
        esperarToast();
        assertEquals("Guardado / Saved", ShadowToast.getTextOfLatestToast());
        assertEquals("hola", texto(new FileInputStream(destino)));

        // With content "A", which does not decode as Base64, no save picker may be started.
        puente(a, "guardarArchivo", "x", "text/plain", "A");
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    /** El archivo se escribe en otro hilo; el toast llega luego al hilo de UI. */
    static void esperarToast() throws InterruptedException {
        // The check is polled up to 100 times, 50 ms apart, idling the looper each time. If no
        // toast comes, the loop ends silently and the caller's assertion fails.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void cargarPartidaDevuelveElArchivoALaPagina() throws Exception {
        Activity a = lanzar();
        WebView w = web(a);
        // An array holder lets the lambda store the result, since it can only capture effectively
        // final locals.
        Uri[][] recibido = new Uri[1][];
        ValueCallback<Uri[]> cb = v -> recibido[0] = v;
        File f = carpeta.newFile("partida.sav");

        // true means the app takes over the chooser; the params may be null here.
        assertTrue(w.getWebChromeClient().onShowFileChooser(w, cb, null));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, responder(a, f).intent.getAction());
        assertArrayEquals(new Uri[]{ Uri.fromFile(f) }, recibido[0]);

        w.getWebChromeClient().onShowFileChooser(w, cb, null);
        responder(a, null);
        // Cancelling must still call the callback, with null.
        assertNull(recibido[0]);
    }

    @Test
    public void atrasPreguntaAntesDeSalir() {
        Activity a = lanzar();
        a.onBackPressed();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The negative button only closes the dialog.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog())
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void paginaCaidaRecreaLaActividad() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Activity a = c.get();
        WebView w = web(a);
        // Returning true marks the crash as handled, and the old WebView must be destroyed.
        assertTrue(w.getWebViewClient().onRenderProcessGone(w, null));
        assertTrue(shadowOf(w).wasDestroyCalled());
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the controller holds a new activity instance, which loads the start page
        // again because no package was chosen.
        assertNotSame(a, c.get());
        assertEquals(INICIO, url(c.get()));
    }

    @Test
    public void consolaVaAlLog() {
        WebView w = web(lanzar());
        w.getWebChromeClient().onConsoleMessage(
            new ConsoleMessage("hola", "index.html", 3, ConsoleMessage.MessageLevel.LOG));
        // Console messages are logged under the tag ShadowMoses as "LEVEL message (source:line)".
        assertTrue(ShadowLog.getLogsForTag("ShadowMoses").stream()
            .anyMatch(l -> l.msg.equals("LOG hola (index.html:3)")));
    }
}
