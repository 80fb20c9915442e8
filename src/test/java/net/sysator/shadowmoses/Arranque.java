/*
 * Drives MainActivity under Robolectric the way a device launcher and a user would, and prints
 * what happens at each step instead of asserting. It resolves the launch intent from the package
 * manager and builds the activity with it. If the "paquete" system property is set, it opens that
 * ZIP through the MGSApp bridge and prints the discos.json it serves. If "partida" is set, it
 * saves a sample text to that file. It uses the helpers in MainActivityTest throughout, then
 * presses back and confirms the exit dialog.
 */
package net.sysator.shadowmoses;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * El arranque de ejemplo: hace la parte de Android (el host) y nada más.
 * mvn test -Dtest=Arranque [-Dpaquete=ZIP] [-Dpartida=ARCHIVO]
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        // Como el launcher: la actividad MAIN/LAUNCHER del manifiesto.
        Intent lanzador = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("net.sysator.shadowmoses");
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity
        // for the package, and this line would then fail.
        System.out.println("lanzador: " + lanzador.getComponent().flattenToShortString());
        Activity a = Robolectric.buildActivity(MainActivity.class, lanzador).setup().get();
        System.out.println("carga: " + shadowOf(MainActivityTest.web(a)).getLastLoadedUrl());

        String paquete = System.getProperty("paquete");
        if (paquete != null) {
            // The bridge call only starts a pending picker, and responder must come right after it
            // because it takes the next started-for-result activity.
            MainActivityTest.puente(a, "elegirArchivo");
            MainActivityTest.responder(a, new File(paquete));
            System.out.println("paquete " + paquete + " → carga: "
                + shadowOf(MainActivityTest.web(a)).getLastLoadedUrl());
            // No Range header is sent, so the whole entry is returned.
            WebResourceResponse r = MainActivityTest.pedir(a,
                MainActivityTest.BASE + "assets/discos.json", null);
            System.out.println("/assets/discos.json: " + r.getStatusCode() + " "
                + r.getMimeType() + "\n" + MainActivityTest.texto(r.getData()));
        }

        String partida = System.getProperty("partida");
        if (partida != null) {
            String texto = "partida de ejemplo / sample save";
            // The bridge takes the file content as Base64 text, so the sample is encoded without
            // line breaks.
            MainActivityTest.puente(a, "guardarArchivo", "partida.txt", "text/plain",
                Base64.encodeToString(texto.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            MainActivityTest.responder(a, new File(partida));
            // The file is written off the UI thread, so the toast is read only after waiting for
            // it.
            MainActivityTest.esperarToast();
            System.out.println("guardar en " + partida + " → aviso: "
                + ShadowToast.getTextOfLatestToast());
        }

        a.onBackPressed();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("atrás → diálogo: " + shadowOf(d).getMessage());
        // The click alone is not enough; idling the main looper lets the dialog's work run before
        // isFinishing is read.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Salir / Quit → terminada: " + a.isFinishing());
    }
}
