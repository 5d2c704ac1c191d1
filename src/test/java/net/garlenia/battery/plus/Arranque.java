/*
 * Runs the app once as a manual check rather than a test with assertions. It sets the battery,
 * ANDROID_ID and run count from system properties and launches the launcher activity. Then, each
 * second, it sleeps one real second, advances the main looper by the same amount and runs any
 * services that were started. At the end it prints the screen fields, the icon, the dialogs still
 * showing, the footer URL, the interstitial count and the active notifications. The provider
 * server starts first and is stopped in finally, so its port is freed even when a step throws.
 */
package net.garlenia.battery.plus;

import static net.garlenia.battery.plus.Dispositivo.*;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.BatteryManager;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

//El arranque de la app bajo Robolectric, que hace de dispositivo (véase README.md):
//  mvn -q test -Dtest=Arranque [-Dlevel=.. -Dstatus=.. -Dida=.. -Dejecuciones=.. -Dsegundos=.. -Dnotificacion=FICHERO]
//Lanza Principal, deja pasar los segundos al ritmo del reloj real, entrega las alarmas, ejecuta los servicios
//que arrancan y muestra lo que enseña la pantalla y las notificaciones publicadas.
@RunWith(Ejecutor.class)
public class Arranque {

    @Test
    public void arranca() throws Exception {
        String fichero = System.getProperty("notificacion");
        // With no notificacion property the server gets null, so notif.php answers
        // {"status":"ERROR"} instead of a notification.
        ServidorProveedor servidor = new ServidorProveedor(fichero == null ? null : new File(fichero));
        try {
            // Defaults describe 80 of 100 while discharging; temperature is in tenths of a degree,
            // so 285 shows as 28 ºC, as 287 does in PrincipalTest.
            ponBateria(Integer.getInteger("level", 80), Integer.getInteger("scale", 100),
                    Integer.getInteger("status", BatteryManager.BATTERY_STATUS_DISCHARGING),
                    Integer.getInteger("health", BatteryManager.BATTERY_HEALTH_GOOD),
                    Integer.getInteger("plugged", 0), Integer.getInteger("temperature", 285),
                    Integer.getInteger("voltage", 4100), System.getProperty("technology", "Li-ion"));
            ponIdAndroid(System.getProperty("ida", "0123456789abcdef"));
            // The count is stored only when given; otherwise the preferences are left as they are.
            if (Integer.getInteger("ejecuciones") != null) ponEjecuciones(Integer.getInteger("ejecuciones"));
            // Auto-schedule makes alarms the app sets fire by themselves once pasa moves the
            // looper clock past their time; ejecutaServicios then runs the services they start.
            ShadowAlarmManager.setAutoSchedule(true);

            Principal p = (Principal) lanza();
            // Twelve seconds by default; the real sleep keeps the wall clock moving with the
            // looper clock, as the rating prompt in PrincipalTest needs.
            for (int segundo = 0; segundo < Integer.getInteger("segundos", 12); segundo++) {
                Thread.sleep(1000);
                pasa(1000);
                ejecutaServicios();
            }

            // nombres and ids are parallel arrays, so both must keep the same order and length or
            // labels print against the wrong field.
            String[] nombres = {"Estado", "Conexión", "Salud", "Tecnología", "Temperatura", "Voltaje", "Nivel",
                    "Corriente", "Fabricante", "Modelo", "Build ID", "Versión de Android"};
            int[] ids = {R.id.textoEstado, R.id.textoConexion, R.id.textoSalud, R.id.textoTecnologia,
                    R.id.textoTemperatura, R.id.textoVoltaje, R.id.textoNivel, R.id.textoCorriente,
                    R.id.textoFabricante, R.id.textoModelo, R.id.textoBuildID, R.id.textoVersionAndroid};
            for (int i = 0; i < ids.length; i++) System.out.println(nombres[i] + ": " + texto(p, ids[i]));
            System.out.println("Icono: " + icono(p));
            // getShownDialogs lists every dialog ever shown, so only those still showing are
            // printed.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing()) System.out.println("Diálogo: " + Shadows.shadowOf(d).getTitle());
            }
            System.out.println("Pie: " + Shadows.shadowOf((WebView) p.findViewById(R.id.webView)).getLastLoadedUrl());
            // Interstitial counts showAd calls and displays nothing, so this is the number of
            // times the app asked for an ad.
            System.out.println("Anuncios mostrados: " + Principal.interstitial_Ad.anunciosMostrados);
            NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
            for (StatusBarNotification n : nm.getActiveNotifications()) {
                System.out.println("Notificación " + n.getId() + ": " + n.getNotification().extras.getString(Notification.EXTRA_TITLE)
                        + " | " + n.getNotification().extras.getString(Notification.EXTRA_TEXT)
                        + " | " + n.getNotification().extras.getString(Notification.EXTRA_SUB_TEXT));
            }
        } finally {
            servidor.para();
        }
    }
}
