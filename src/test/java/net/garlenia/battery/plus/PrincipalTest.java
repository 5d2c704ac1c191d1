/*
 * Robolectric tests of the main activity. They check the fields and battery icon for given battery
 * broadcasts, the icon animation while charging, when the rating dialog appears and when the
 * interstitial shows. They also check the footer URL and the repeating alarm set at launch. Each
 * test starts from 50% discharging, set in @Before. Time moves only through pasa, except in the
 * rating test, which also sleeps ten real seconds.
 */
package net.garlenia.battery.plus;

import static net.garlenia.battery.plus.Dispositivo.*;
import static android.os.BatteryManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.webkit.WebView;

import com.appnext.base.Appnext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(Ejecutor.class)
public class PrincipalTest {

    @Before
    public void descargando() {
        // Gives every test a battery state before launch; a test that needs another state sends a
        // new sticky broadcast, which replaces this one.
        ponBateria(50, BATTERY_STATUS_DISCHARGING);
    }

    @Test
    public void muestraLosCamposDelEstadoDado() throws Exception {
        ponBateria(57, 100, BATTERY_STATUS_DISCHARGING, BATTERY_HEALTH_GOOD,
                BATTERY_PLUGGED_USB, 287, 4123, "Li-ion");
        Principal p = (Principal) lanza();
        pasa(1000);
        assertEquals("Descargando", texto(p, R.id.textoEstado));
        assertEquals("Buena", texto(p, R.id.textoSalud));
        assertEquals("USB", texto(p, R.id.textoConexion));
        assertEquals("Li-ion", texto(p, R.id.textoTecnologia));
        // 287 tenths is 28.7 degrees and is expected as 28 ºC, so the value is truncated, not
        // rounded.
        assertEquals("28 ºC", texto(p, R.id.textoTemperatura));
        // Formatted the same way so the thousands separator follows the default locale, e.g.
        // "4,123 mV" in English.
        assertEquals(String.format("%1$,d mV", 4123), texto(p, R.id.textoVoltaje));
        assertEquals("57 %", texto(p, R.id.textoNivel));
        assertEquals("N/A", texto(p, R.id.textoCorriente));
        assertEquals(Build.MANUFACTURER, texto(p, R.id.textoFabricante));
        assertEquals(Build.MODEL, texto(p, R.id.textoModelo));
        assertEquals(Build.ID, texto(p, R.id.textoBuildID));
        assertEquals(Build.VERSION.RELEASE, texto(p, R.id.textoVersionAndroid));
    }

    @Test
    public void valoresDesconocidosSeMuestranComoDesconocido() throws Exception {
        // 99 is none of the known status, health or plugged constants, so each of the three falls
        // back to Desconocido.
        ponBateria(50, 100, 99, 99, 99, 250, 4000, "Li-ion");
        Principal p = (Principal) lanza();
        pasa(1000);
        assertEquals("Desconocido", texto(p, R.id.textoEstado));
        assertEquals("Desconocido", texto(p, R.id.textoSalud));
        assertEquals("Desconocido", texto(p, R.id.textoConexion));
    }

    @Test
    public void elIconoSigueAlNivel() throws Exception {
        // Paired index by index with iconos; 20 and 19 check the step from bateria4 to bateria5.
        int[] niveles = {90, 65, 40, 20, 19};
        String[] iconos = {"bateria1", "bateria2", "bateria3", "bateria4", "bateria5"};
        Principal p = (Principal) lanza();
        for (int i = 0; i < niveles.length; i++) {
            ponBateria(niveles[i], BATTERY_STATUS_DISCHARGING);
            // A new broadcast is only picked up once the looper runs, hence pasa before the icon
            // is read.
            pasa(1000);
            assertEquals("nivel " + niveles[i], iconos[i], icono(p));
        }
        //Cargada del todo muestra la batería llena, sea cual sea el nivel:
        ponBateria(50, BATTERY_STATUS_FULL);
        pasa(1000);
        assertEquals("bateria1", icono(p));
    }

    @Test
    public void alCargarLosIconosAvanzanHastaElNivel() throws Exception {
        ponBateria(50, 100, BATTERY_STATUS_CHARGING, BATTERY_HEALTH_GOOD,
                BATTERY_PLUGGED_AC, 250, 4000, "Li-ion");
        Principal p = (Principal) lanza();
        List<String> vistos = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            pasa(1000);
            vistos.add(icono(p));
        }
        // At 50% while charging, the icon starts at bateria5 and steps one per second to bateria3,
        // the icon a 40% discharge shows. It stays there three seconds and then starts again from
        // bateria5.
        assertEquals(List.of("bateria5", "bateria4", "bateria3", "bateria3", "bateria3", "bateria5"), vistos);
        assertEquals("Cargando", texto(p, R.id.textoEstado));
        assertEquals("Cargador AC", texto(p, R.id.textoConexion));
    }

    @Test
    public void pideValorarTrasDiezSegundosCadaTresEjecucionesPasadasCinco() throws Exception {
        //Ejecuciones 3, 6, 7 y 9: solo 6 y 9 piden valorar.
        for (int guardadas : new int[] {2, 5, 6, 8}) {
            // The count is reset before each launch, so the four runs don't build on one another.
            ponEjecuciones(guardadas);
            lanza();
        }
        pasa(1000);
        // No dialog appears in the first second.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        // Real sleep followed by pasa, so both the wall clock and the looper clock pass ten
        // seconds.
        Thread.sleep(10000);
        pasa(1000);
        List<Dialog> dialogos = ShadowDialog.getShownDialogs();
        // Two dialogs, one for each qualifying run (6 and 9).
        assertEquals(2, dialogos.size());
        assertEquals("Valora la aplicación", shadowOf(dialogos.get(0)).getTitle().toString());

        // Each button is tried on a different dialog, so one click can't affect the other check.
        AlertDialog si = (AlertDialog) dialogos.get(0), no = (AlertDialog) dialogos.get(1);
        si.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // pasa(0) runs the work the click queued without moving the clock.
        pasa(0);
        Intent tienda = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tienda.getAction());
        // The positive button opens the store page for the app's own package through a market:
        // URI.
        assertEquals("market://details?id=net.garlenia.battery.plus", tienda.getDataString());

        no.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        pasa(0);
        assertFalse(no.isShowing());
        // The store intent was already taken off the queue above, so null means the negative
        // button started nothing.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void muestraElIntersticialEnElDecimoTicDeCadaCien() throws Exception {
        lanza();
        // The launch calls Appnext.init, whose only effect here is to set this flag.
        assertTrue(Appnext.iniciado);
        pasa(9000);
        assertEquals(0, Principal.interstitial_Ad.anunciosMostrados);
        pasa(1000);
        assertEquals(1, Principal.interstitial_Ad.anunciosMostrados);
        // Only one ad has been loaded at this point.
        assertEquals(1, Principal.interstitial_Ad.anunciosCargados);
        pasa(100000);
        assertEquals(2, Principal.interstitial_Ad.anunciosMostrados);
    }

    @Test
    public void elPieLlevaElIdDelDispositivo() throws Exception {
        ponIdAndroid("a1b2c3");
        Principal p = (Principal) lanza();
        // The footer page is loaded at launch with the device's ANDROID_ID as the ida parameter.
        assertEquals("https://apps.appvendor2.example/batteryPlus/pie_app.php?ida=a1b2c3",
                shadowOf((WebView) p.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void alLanzarProgramaLaAlarmaRepetida() throws Exception {
        // Read before lanza; the looper clock moves only under pasa, so the app sees this same
        // value.
        long ahora = SystemClock.elapsedRealtime();
        lanza();
        ShadowAlarmManager.ScheduledAlarm alarma = alarmas().peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarma.getType());
        // The first trigger is 10 s after launch, then every 15 minutes (900000 ms), waking the
        // device.
        assertEquals(ahora + 10000, alarma.getTriggerAtMs());
        assertEquals(15 * 60 * 1000, alarma.getIntervalMs());
        // The alarm's PendingIntent is aimed at ReceptorAlarma.
        assertEquals(ReceptorAlarma.class.getName(),
                shadowOf(alarma.operation).getSavedIntent().getComponent().getClassName());
    }
}
