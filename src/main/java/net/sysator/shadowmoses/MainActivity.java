package net.sysator.shadowmoses;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Un WebView que sirve el juego desde assets/ bajo un dominio local fijo.
 *
 * El archivo de datos es un ZIP (entradas STORED, con discos.json) que se
 * elige con ACTION_OPEN_DOCUMENT y cuyo permiso de lectura se conserva
 * (takePersistableUriPermission). Su índice se lee del central directory y
 * cada archivo se sirve como un rango directo del paquete, con soporte de
 * Range.
 *
 * El juego guarda partidas por el puente MGSApp.guardarArchivo: el
 * documento se crea con CREATE_DOCUMENT y se escribe en otro hilo.
 */
public class MainActivity extends Activity {

    private static final String TAG = "ShadowMoses";
    private static final String HOST = "appassets.androidplatform.net";
    private static final String BASE = "https://" + HOST + "/";
    private static final String INICIO = BASE + "_app/inicio.html";
    private static final String JUEGO = BASE + "index.html?tactil";

    private static final int PEDIDO_ARCHIVO = 1;
    private static final int PEDIDO_PARTIDA = 2; // <input type=file>
    private static final int PEDIDO_GUARDAR = 3; // CREATE_DOCUMENT

    private static final Map<String, String> TIPOS = new HashMap<>();
    static {
        TIPOS.put("html", "text/html");
        TIPOS.put("js", "text/javascript");
        TIPOS.put("mjs", "text/javascript");
        TIPOS.put("css", "text/css");
        TIPOS.put("json", "application/json");
        TIPOS.put("svg", "image/svg+xml");
        TIPOS.put("png", "image/png");
        TIPOS.put("jpg", "image/jpeg");
        TIPOS.put("ico", "image/x-icon");
        TIPOS.put("mp4", "video/mp4");
        TIPOS.put("m4a", "audio/mp4");
        TIPOS.put("woff", "font/woff");
        TIPOS.put("woff2", "font/woff2");
        TIPOS.put("glb", "model/gltf-binary");
        TIPOS.put("webmanifest", "application/manifest+json");
    }

    private WebView web;
    private ValueCallback<Uri[]> esperaPartida;
    private byte[] porGuardar;

    // El índice y el canal se construyen en el hilo de UI y se leen desde
    // el hilo de shouldInterceptRequest: volátiles para publicarlos.
    private ParcelFileDescriptor descriptor;
    private volatile FileChannel canal;
    // nombre interno → {posición del local header, bytes}.
    private volatile Map<String, long[]> indice;

    @Override
    @SuppressWarnings("SetJavaScriptEnabled")
    protected void onCreate(Bundle guardado) {
        super.onCreate(guardado);

        // Mientras el juego vive, la pantalla no se apaga.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { // usar también el recorte en notch
            WindowManager.LayoutParams a = getWindow().getAttributes();
            a.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(a);
        }
        // Depurable (chrome://inspect) sólo en builds depurables.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            WebView.setWebContentsDebuggingEnabled(true);

        web = new WebView(this);
        setContentView(web);
        pantallaCompleta();

        WebSettings ajustes = web.getSettings();
        ajustes.setJavaScriptEnabled(true);
        ajustes.setDomStorageEnabled(true);
        // Audio y vídeo arrancan sin gesto del usuario.
        ajustes.setMediaPlaybackRequiresUserGesture(false);
        // Nada entra por URLs ajenas al dominio local.
        ajustes.setAllowFileAccess(false);
        ajustes.setAllowContentAccess(false);
        ajustes.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        web.addJavascriptInterface(new Puente(), "MGSApp");
        web.setWebViewClient(new Cliente());
        web.setWebChromeClient(new Cromo());

        // Reapertura directa al juego con el archivo recordado, o a la
        // pantalla de inicio: primera vez, o archivo que ya no se abre.
        String recordado = prefs().getString("archivo", null);
        // abrir returns null on success. Any failure with a remembered file is reported as
        // "mover", whatever key abrir returned.
        if (recordado != null && abrir(Uri.parse(recordado)) == null)
            web.loadUrl(JUEGO);
        else
            web.loadUrl(recordado == null ? INICIO : INICIO + "?error=mover");
    }

    private SharedPreferences prefs() {
        return getSharedPreferences("mgs", MODE_PRIVATE);
    }

    private void pantallaCompleta() {
        // Modo inmersivo: sin barras de estado ni de navegación.
        web.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onWindowFocusChanged(boolean foco) {
        super.onWindowFocusChanged(foco);
        // Vuelve tras un diálogo del sistema / el panel de barras.
        if (foco) pantallaCompleta();
    }

    @Override
    protected void onPause() {
        super.onPause();
        web.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        web.onResume();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back only leaves the game through the dialog.
        new AlertDialog.Builder(this)
            .setMessage("¿Salir del juego? / Quit the game?")
            .setPositiveButton("Salir / Quit", (x, y) -> finish())
            .setNegativeButton("Seguir / Stay", null)
            .show();
    }

    @Override
    protected void onDestroy() {
        cerrar();
        // web may already be destroyed by onRenderProcessGone before the activity is recreated.
        try { web.destroy(); } catch (RuntimeException e) { /* ya cerrado */ }
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int pedido, int resultado, Intent datos) {
        super.onActivityResult(pedido, resultado, datos);
        // A cancelled or failed picker gives null here.
        Uri uri = resultado == RESULT_OK && datos != null ? datos.getData() : null;
        if (pedido == PEDIDO_PARTIDA) {
            // The chooser callback is answered even on cancel, with null; the WebView does not
            // open another chooser while one is unanswered.
            if (esperaPartida != null)
                esperaPartida.onReceiveValue(uri == null ? null : new Uri[]{ uri });
            esperaPartida = null;
        } else if (pedido == PEDIDO_GUARDAR) {
            // The bytes are taken and cleared first so no later result writes them again. Only one
            // save can be pending; a second request replaces its bytes.
            byte[] que = porGuardar;
            porGuardar = null;
            if (uri != null && que != null) escribir(uri, que);
        } else if (pedido == PEDIDO_ARCHIVO && uri != null) {
            String error = abrir(uri);
            if (error != null) {
                // Archivo inválido: se vuelve a la pantalla de inicio
                // con el mensaje (el uri no se persistió).
                web.loadUrl(INICIO + "?error=" + error);
                return;
            }
            try { // conservar el acceso tras reinicios
                // Works only because the picker intent asks for a persistable grant; without it
                // the remembered uri may stop opening after a restart.
                getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException e) {
                Log.w(TAG, "sin permiso permanente", e);
            }
            // Remembered only after a valid open, so an invalid pick is never stored.
            prefs().edit().putString("archivo", uri.toString()).apply();
            web.loadUrl(JUEGO);
        }
        // Si el picker se canceló, sigue la pantalla de inicio.
    }

    private void escribir(Uri uri, byte[] que) {
        // The write runs off the UI thread; the toast is posted back to it.
        new Thread(() -> {
            boolean ok = false;
            try (OutputStream salida = getContentResolver()
                    .openOutputStream(uri, "wt")) {
                if (salida != null) { salida.write(que); ok = true; }
            } catch (IOException | SecurityException e) {
                Log.w(TAG, "no se pudo guardar", e);
            }
            String msg = ok ? "Guardado / Saved" : "No se pudo guardar / Could not save";
            runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show());
        }).start();
    }

    /**
     * Abre el paquete y construye el índice. Devuelve null si se pudo
     * o el motivo (clave para inicio.html) si no. Hilo de UI.
     */
    private String abrir(Uri uri) {
        // The previous package is closed even when the new one fails, so a failed pick leaves no
        // earlier package being served.
        cerrar();
        ParcelFileDescriptor desc = null;
        try {
            desc =
                getContentResolver().openFileDescriptor(uri, "r");
            if (desc == null) return "abrir";
            FileChannel canalNuevo = new FileInputStream(
                desc.getFileDescriptor()).getChannel();
            Map<String, long[]> indiceNuevo = leerIndice(canalNuevo);
            if (indiceNuevo == null) {
                desc.close();
                return "formato";
            }
            if (!indiceNuevo.containsKey("discos.json")) {
                // Paquete válido, pero no el de Shadow of Moses.
                desc.close();
                return "formato";
            }
            // Fields are published only once the index is complete and contains discos.json.
            descriptor = desc;
            canal = canalNuevo;
            indice = indiceNuevo;
            return null;
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "no se pudo abrir el archivo", e);
            // A descriptor opened before the failure is closed here too.
            try { if (desc != null) desc.close(); } catch (IOException x) { /* ya cerrado */ }
            return "abrir";
        }
    }

    private void cerrar() {
        // Index and channel are cleared before the descriptor closes, so requests arriving
        // meanwhile find nothing and answer 404.
        indice = null;
        canal = null; // lo cierra el descriptor
        try { if (descriptor != null) descriptor.close(); } catch (IOException e) { /* ya cerrado */ }
        descriptor = null;
    }

    /** Lee n bytes desde la posición del canal (little-endian). */
    private static ByteBuffer leer(FileChannel canal, long desde, int n)
        throws IOException {
        ByteBuffer b = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
        // Loops until the buffer is full or the channel reports end of file. After flip the limit
        // is the count actually read, which callers must check.
        while (b.hasRemaining()
            && canal.read(b, desde + b.position()) >= 0) { }
        b.flip();
        return b;
    }

    /**
     * Lee el índice del paquete desde el central directory; sólo acepta
     * entradas STORED. → null si no es un paquete manejable.
     */
    @SuppressWarnings("ConstantConditions")
    private static Map<String, long[]> leerIndice(FileChannel canal)
        throws IOException {
        long tam = canal.size();
        if (tam < 22) return null;
        // El EOCD está dentro del comentario máximo (65535) + su propio tamaño.
        int ventana = (int) Math.min(tam, 65535 + 22);
        ByteBuffer fin = leer(canal, tam - ventana, ventana);
        int eocd = -1;
        // Scans backwards so the signature nearest the end wins. Starting at limit − 22 keeps
        // every EOCD field inside the buffer.
        for (int i = fin.limit() - 22; i >= 0; i--)
            if (fin.getInt(i) == 0x06054b50) { eocd = i; break; }
        if (eocd < 0) return null;
        // Unsigned fields: entry count at +10, central directory size at +12 and its offset at
        // +16.
        int n = fin.getShort(eocd + 10) & 0xffff;
        long tamCD = fin.getInt(eocd + 12) & 0xffffffffL;
        long posCD = fin.getInt(eocd + 16) & 0xffffffffL;
        // Rejects a directory that runs past the end of the file or that does not fit in one
        // int-sized buffer.
        if (posCD + tamCD > tam || tamCD > Integer.MAX_VALUE) return null;

        ByteBuffer cd = leer(canal, posCD, (int) tamCD);
        byte[] w = cd.array(); // el buffer de leer() tiene array
        Map<String, long[]> indice = new HashMap<>(n * 2);
        int p = 0;
        for (int i = 0; i < n; i++) {
            // Stops on a truncated directory (leer returns fewer bytes at end of file) or on an
            // entry without the central header signature.
            if (p + 46 > cd.limit() || cd.getInt(p) != 0x02014b50) return null;
            int metodo = cd.getShort(p + 10) & 0xffff;
            long cb = cd.getInt(p + 24) & 0xffffffffL;
            long offLoc = cd.getInt(p + 42) & 0xffffffffL;
            int lnom = cd.getShort(p + 28) & 0xffff;
            int lext = cd.getShort(p + 30) & 0xffff;
            int lcom = cd.getShort(p + 32) & 0xffff;
            // Method 0 is STORED. A single compressed entry rejects the whole package, so
            // delArchivo can serve raw bytes, and the uncompressed size at +24 is the data size.
            if (metodo != 0) return null; // sólo entradas STORED
            // A name that runs past the directory read means a corrupt package.
            if (p + 46 + lnom > cd.limit()) return null;
            // A repeated name keeps the later entry. With zero entries the map is empty, and abrir
            // answers "formato".
            indice.put(new String(w, p + 46, lnom, StandardCharsets.UTF_8),
                new long[]{ offLoc, cb });
            // Next header: 46 fixed bytes plus name, extra field and comment.
            p += 46 + lnom + lext + lcom;
        }
        return indice;
    }

    private static WebResourceResponse vacia(int estado, String razon) {
        return new WebResourceResponse("text/plain", "utf-8", estado, razon,
            new HashMap<>(), new ByteArrayInputStream(new byte[0]));
    }

    /** MIME de una ruta; si no se conoce, octet-stream. */
    private static String tipo(String ruta) {
        // Extensions match case-insensitively. A dot in a directory name yields no known type:
        // "/v1.2/x" → octet-stream.
        int p = ruta.lastIndexOf('.');
        String ext = p < 0 ? null : TIPOS.get(ruta.substring(p + 1).toLowerCase(Locale.ROOT));
        return ext != null ? ext : "application/octet-stream";
    }

    /** Se llama desde shouldInterceptRequest, fuera del hilo de UI. */
    private WebResourceResponse responder(WebResourceRequest peticion) {
        Uri url = peticion.getUrl();
        // Subresource requests still arrive here, so other hosts are refused even though
        // navigation to them is already blocked.
        if (!HOST.equals(url.getHost())) return vacia(403, "Forbidden");
        String ruta = url.getPath();
        // Rejects ".." anywhere in the path so asset paths cannot climb out of app/ or visor/.
        if (ruta == null || ruta.contains("..")) return vacia(403, "Forbidden");
        if (ruta.endsWith("/")) ruta += "index.html";
        // The prefixes "/assets/" and "/_app/" are 8 and 6 characters, matching the substring cuts
        // below.
        try {
            // Datos del paquete: /assets/*
            if (ruta.startsWith("/assets/"))
                return delArchivo(ruta.substring(8), peticion);
            // Pantalla de inicio: /_app/* → app/*; el resto → visor/*.
            String aAsset = ruta.startsWith("/_app/")
                ? "app/" + ruta.substring(6) : "visor" + ruta;
            // Examples: "/" → visor/index.html, "/_app/inicio.html" → app/inicio.html. A charset
            // is given only for text/ types.
            return new WebResourceResponse(tipo(ruta),
                tipo(ruta).startsWith("text/") ? "utf-8" : null,
                getAssets().open(aAsset));
        } catch (IOException e) {
            return vacia(404, "Not Found");
        }
    }

    /** Un archivo de los datos del paquete, con soporte de Range.
     *  La entrada siempre está stored (leerIndice la exige): los datos
     *  son el rango directo del paquete, sin descomprimir. */
    @SuppressWarnings("ConstantConditions")
    private WebResourceResponse delArchivo(String archivo,
                                           WebResourceRequest peticion)
        throws IOException {
        Map<String, long[]> indice = this.indice;
        FileChannel canal = this.canal; // capturado: cerrar() puede anularlos
        long[] loc = indice == null ? null : indice.get(archivo);
        if (loc == null || canal == null) return vacia(404, "Not Found");

        // Posición real de los datos: tras el local header (30 fijo +
        // nombre + extra, que pueden diferir del central directory).
        ByteBuffer lh = leer(canal, loc[0], 30);
        if (lh.limit() < 30 || lh.getInt(0) != 0x04034b50)
            return vacia(500, "Bad Entry");
        // Example: local header at 1000 with an 11-byte name and a 4-byte extra field → data
        // starts at 1045.
        long datos = loc[0] + 30 + (lh.getShort(26) & 0xffff)
            + (lh.getShort(28) & 0xffff);
        long tam = loc[1];
        long desde = 0, hasta = tam - 1;
        int estado = 200;
        Map<String, String> cab = new HashMap<>();
        cab.put("Accept-Ranges", "bytes");
        String rango = peticion.getRequestHeaders().get("Range");
        // Both spellings are tried because the map lookup is case-sensitive.
        if (rango == null) rango = peticion.getRequestHeaders().get("range");
        // Only a single range is honoured; a list with commas gets the whole entry with 200.
        if (rango != null && rango.startsWith("bytes=")
            && !rango.contains(",")) {
            String[] p = rango.substring(6).trim().split("-", 2);
            try {
                // Examples with tam 1000: "bytes=-300" → 700–999; "bytes=500-" → 500–999;
                // "bytes=100-199" → 100–199 with Content-Range "bytes 100-199/1000".
                if (p[0].isEmpty()) { // "-N": los últimos N bytes
                    desde = Math.max(0, tam - Long.parseLong(p[1]));
                } else {
                    long inicio = Long.parseLong(p[0]);
                    if (p.length > 1 && !p[1].isEmpty())
                        hasta = Math.min(hasta, Long.parseLong(p[1]));
                    desde = inicio;
                }
                estado = 206;
            } catch (NumberFormatException e) { /* rango ilegible → completo */ }
            // A start past the end, or "bytes=-0", leaves desde > hasta and answers 416 with the
            // total size.
            if (desde > hasta) {
                cab.put("Content-Range", "bytes */" + tam);
                return new WebResourceResponse("text/plain", null, 416,
                    "Range Not Satisfiable", cab,
                    new ByteArrayInputStream(new byte[0]));
            }
        }
        long largo = hasta - desde + 1;
        cab.put("Content-Length", String.valueOf(largo));
        if (estado == 206)
            cab.put("Content-Range",
                "bytes " + desde + "-" + hasta + "/" + tam);
        String mime = tipo(archivo);
        return new WebResourceResponse(mime,
            mime.startsWith("text/") ? "utf-8" : null, estado,
            estado == 206 ? "Partial Content" : "OK", cab,
            new Trozo(canal, datos + desde, largo));
    }

    /** Lee del canal un rango de una entrada stored, con lecturas
     *  posicionales que no mueven la posición del canal. */
    private static final class Trozo extends InputStream {
        private final FileChannel canal;
        private long pos, resta;

        Trozo(FileChannel canal, long desde, long largo) {
            this.canal = canal;
            pos = desde;
            resta = largo;
        }

        @Override
        public int read() throws IOException {
            byte[] un = new byte[1];
            return read(un, 0, 1) < 0 ? -1 : un[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (resta <= 0) return -1;
            // Positional reads leave the channel position untouched, so several responses can
            // share one channel at once. The length is clamped to what remains so the stream never
            // runs into the next entry.
            int n = canal.read(
                ByteBuffer.wrap(b, off, (int) Math.min(len, resta)), pos);
            // End of file (-1) is passed on as is.
            if (n > 0) { pos += n; resta -= n; }
            return n;
        }

        @Override
        public int available() {
            // Clamped because the remaining range can exceed an int.
            return (int) Math.min(resta, Integer.MAX_VALUE);
        }
    }

    private final class Cliente extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView vista,
                WebResourceRequest peticion) {
            return responder(peticion); // hilo del fetch, no el de UI
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView vista, WebResourceRequest peticion) {
            // No se navega fuera del dominio local.
            return !HOST.equals(peticion.getUrl().getHost());
        }

        @Override
        public boolean onRenderProcessGone(WebView vista, RenderProcessGoneDetail d) {
            // Se descarta el WebView caído y se recrea la actividad.
            Log.w(TAG, "se cayó la página; se abre de nuevo");
            // The dead WebView is detached before destroy. Returning true keeps the app process
            // alive, which returning false would not.
            setContentView(new View(MainActivity.this));
            vista.destroy();
            recreate();
            return true;
        }
    }

    private final class Cromo extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage mensaje) {
            Log.d(TAG, mensaje.messageLevel() + " " + mensaje.message()
                + " (" + mensaje.sourceId() + ":" + mensaje.lineNumber() + ")");
            // Returning true keeps the WebView from logging the message again.
            return true;
        }

        @Override
        public boolean onShowFileChooser(WebView vista,
            ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
            // A previous unanswered chooser is answered with null before being replaced.
            if (esperaPartida != null) esperaPartida.onReceiveValue(null);
            esperaPartida = callback;
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
            startActivityForResult(i, PEDIDO_PARTIDA);
            return true;
        }
    }

    /** Puente MGSApp para la página: elegir el paquete y guardar partidas. */
    private final class Puente {
        @JavascriptInterface
        public void elegirArchivo() {
            // Bridge methods run off the UI thread, so the picker is started on it.
            runOnUiThread(() -> {
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*");
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                // El picker empieza en la carpeta Download.
                i.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(
                    "content://com.android.externalstorage.documents/document/primary%3ADownload"));
                startActivityForResult(i, PEDIDO_ARCHIVO);
            });
        }

        @JavascriptInterface
        public void guardarArchivo(String nombre, String mime, String base64) {
            byte[] datos;
            // Invalid base64 is dropped without opening the picker or telling the user.
            try { datos = Base64.decode(base64, Base64.DEFAULT); }
            catch (IllegalArgumentException e) {
                Log.w(TAG, "datos inválidos al guardar", e);
                return;
            }
            runOnUiThread(() -> {
                porGuardar = datos;
                Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(mime == null || mime.isEmpty() ? "application/octet-stream" : mime)
                    .putExtra(Intent.EXTRA_TITLE, nombre);
                startActivityForResult(i, PEDIDO_GUARDAR);
            });
        }

        @JavascriptInterface
        public String version() {
            return "1.16";
        }
    }
}
