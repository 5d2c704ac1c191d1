/*
 * Tests of the background path. Boot or launch schedules the alarm, and the fired alarm starts a
 * WakefulIntentService with the wake lock held. That service asks the provider server for a
 * notification and publishes it, or publishes nothing. Each test gets a fresh temporary JSON file
 * as the notif.php answer and a fixed ANDROID_ID; afterwards the server is stopped and the file
 * and time zone are restored. The hour the app sees is steered by changing the default time zone.
 */
package net.garlenia.battery.plus;

import static net.garlenia.battery.plus.Dispositivo.*;
import static android.os.BatteryManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.TimeZone;

@RunWith(Ejecutor.class)
public class SegundoPlanoTest {
    File respuesta;
    ServidorProveedor servidor;
    /**
     * Saved when the instance is created, which JUnit does for each test, so termina can undo
     * ponHora.
     */
    TimeZone zonaOriginal = TimeZone.getDefault();

    @Before
    public void arranca() throws Exception {
        respuesta = File.createTempFile("notif", ".json");
        servidor = new ServidorProveedor(respuesta);
        ponIdAndroid("ida42");
    }

    @After
    public void termina() {
        servidor.para();
        respuesta.delete();
        TimeZone.setDefault(zonaOriginal);
    }

    //Pone la zona horaria en la que ahora son las 'hora' (o la siguiente, si la hora cambia durante la prueba).
    static void ponHora(int hora) {
        // Gives an offset from -12 to +11 that makes local time read hora. For example, at 14:xx
        // UTC, hora 9 gives floorMod(9-14+12,24)-12 = -5, so GMT-05:00. At 03:xx UTC, hora 22
        // gives floorMod(31,24)-12 = -5, i.e. 22:xx of the previous day.
        int desfase = Math.floorMod(hora - Instant.now().atZone(ZoneOffset.UTC).getHour() + 12, 24) - 12;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", desfase)));
    }

    //El dispositivo arranca y salta la alarma; el servicio que esta arranca queda por ejecutar.
    void consultaTrasArrancar(String json) throws Exception {
        // Written before the broadcast, since the server reads the file at each request.
        Files.writeString(respuesta.toPath(), json);
        // The boot receiver sets the alarm, and envia idles the looper so the receiver runs at
        // once.
        envia(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm alarma = alarmas().peekNextScheduledAlarm();
        // fireAlarm sends the alarm's PendingIntent directly, without waiting for its trigger
        // time; pasa(0) then runs the receiver, which starts the service.
        alarmas().fireAlarm(alarma);
        pasa(0);
    }

    static ShadowNotificationManager notificaciones() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void unaRespuestaAppPublicaLaNotificacion3() throws Exception {
        ponHora(9);
        consultaTrasArrancar("{\"status\":\"OK\",\"tipo\":\"app\",\"titulo\":\"Nueva app\",\"texto\":\"Pruébala\","
                + "\"subtexto\":\"Gratis\",\"url\":\"http://www.appvendor.example/app\"}");
        // The lock is held from the alarm's handling until the service runs; onHandleIntent
        // releases it in its finally block.
        assertTrue(WakefulIntentService.bloqueo.isHeld());
        ejecutaServicios();
        assertFalse(WakefulIntentService.bloqueo.isHeld());

        // An answer of tipo app is published under the fixed id 3.
        Notification n = notificaciones().getNotification(3);
        assertEquals("Nueva app", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pruébala", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Gratis", n.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertNotNull(n.getSmallIcon());
        assertEquals(1, servidor.peticiones.size());
        // The hour may be 9 or 10 because it can tick over during the test; the failure message
        // shows the actual request.
        assertTrue(servidor.peticiones.get(0), servidor.peticiones.get(0).matches(
                "POST /batteryPlus/notif.php ida=ida42&hora=(9|10)&version_app=1.3&version_android="
                        + Build.VERSION.RELEASE));
    }

    @Test
    public void unaRespuestaPromoPublicaLaNotificacionIdpConMiniatura() throws Exception {
        ponHora(12);
        consultaTrasArrancar("{\"status\":\"OK\",\"tipo\":\"promo\",\"titulo\":\"Oferta\",\"texto\":\"Hoy\","
                + "\"subtexto\":\"-50%\",\"idp\":\"77\",\"url\":\"http://www.appvendor.example/p\"}");
        ejecutaServicios();
        // A promo answer is published under its idp, 77 here, with a large icon built from the
        // thumbnail fetched for that idp.
        Notification n = notificaciones().getNotification(77);
        assertEquals("Oferta", n.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(n.getLargeIcon());
        assertTrue(servidor.peticiones.contains("GET /miniatura.php?w=200&idp=77"));
    }

    @Test
    public void sinStatusOkOConTipoDesconocidoNoPublicaNada() throws Exception {
        ponHora(12);
        // A status other than OK, and then an unknown tipo, each still make one request but
        // publish nothing.
        consultaTrasArrancar("{\"status\":\"KO\",\"tipo\":\"app\",\"titulo\":\"t\",\"texto\":\"t\",\"subtexto\":\"s\",\"url\":\"u\"}");
        ejecutaServicios();
        consultaTrasArrancar("{\"status\":\"OK\",\"tipo\":\"otro\"}");
        ejecutaServicios();
        assertEquals(2, servidor.peticiones.size());
        assertEquals(0, notificaciones().size());
    }

    @Test
    public void fueraDeLas9A21NoConsulta() throws Exception {
        // 22 is outside 9 to 21, and so is 23 if the hour ticks over, so no request is made;
        // onHandleIntent still releases the lock in finally.
        ponHora(22);
        consultaTrasArrancar("{\"status\":\"OK\",\"tipo\":\"app\"}");
        ejecutaServicios();
        assertTrue(servidor.peticiones.isEmpty());
        assertFalse(WakefulIntentService.bloqueo.isHeld());
    }

    @Test
    public void alArrancarElDispositivoProgramaLaMismaAlarmaQueAlLanzar() throws Exception {
        envia(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // getNextScheduledAlarm removes the alarm, so the later call sees only the one lanza sets.
        ShadowAlarmManager.ScheduledAlarm arranque = alarmas().getNextScheduledAlarm();
        // Set here because this class's @Before sets no battery state, unlike PrincipalTest.
        ponBateria(50, BATTERY_STATUS_DISCHARGING);
        lanza();
        ShadowAlarmManager.ScheduledAlarm lanzamiento = alarmas().getNextScheduledAlarm();
        assertEquals(lanzamiento.getType(), arranque.getType());
        // Trigger times can match because the looper clock does not move between boot and launch.
        assertEquals(lanzamiento.getTriggerAtMs(), arranque.getTriggerAtMs());
        assertEquals(lanzamiento.getIntervalMs(), arranque.getIntervalMs());
        // filterEquals compares action, data, type, component and categories, but not extras.
        assertTrue(shadowOf(lanzamiento.operation).getSavedIntent().filterEquals(shadowOf(arranque.operation).getSavedIntent()));
    }

    @Test
    public void elReferrerDeLaInstalacionSeEnviaCodificado() throws Exception {
        envia(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=web&x=a b"));
        // The request arrives asynchronously, so the test polls up to 100 × 50 ms = 5 s for it.
        for (int i = 0; i < 100 && servidor.peticiones.isEmpty(); i++) Thread.sleep(50);
        // The referrer is percent-encoded: = as %3D, & as %26 and the space as %20, not +.
        assertEquals("GET /batteryPlus/track_instalacion.php?ida=ida42&referer=utm_source%3Dweb%26x%3Da%20b",
                servidor.peticiones.get(0));
    }
}
