/*
 * Static helpers the tests share to act as the device. A battery change goes out as a sticky
 * ACTION_BATTERY_CHANGED broadcast, and ANDROID_ID and the run counter are written to settings and
 * preferences. The launcher activity is built through its whole lifecycle, time moves by idling
 * the main looper, and started services are drained one by one. Tests set the battery and ids
 * before lanza and call ejecutaServicios after the looper has run whatever starts the services.
 */
package net.garlenia.battery.plus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

//Hace de dispositivo bajo Robolectric: estado de la batería, ANDROID_ID, lanzamiento de la app
//por su intent de lanzador, paso del tiempo y ejecución de los servicios que se arrancan.
class Dispositivo {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void ponBateria(int nivel, int escala, int estado, int salud, int enchufe,
                           int temperatura, int voltaje, String tecnologia) {
        Intent bateria = new Intent(Intent.ACTION_BATTERY_CHANGED);
        bateria.putExtra(BatteryManager.EXTRA_LEVEL, nivel);
        bateria.putExtra(BatteryManager.EXTRA_SCALE, escala);
        bateria.putExtra(BatteryManager.EXTRA_STATUS, estado);
        bateria.putExtra(BatteryManager.EXTRA_HEALTH, salud);
        bateria.putExtra(BatteryManager.EXTRA_PLUGGED, enchufe);
        bateria.putExtra(BatteryManager.EXTRA_TEMPERATURE, temperatura);
        bateria.putExtra(BatteryManager.EXTRA_VOLTAGE, voltaje);
        bateria.putExtra(BatteryManager.EXTRA_TECHNOLOGY, tecnologia);
        // Being sticky, the broadcast still reaches a receiver registered after this call, and
        // each call replaces the previous state.
        app().sendStickyBroadcast(bateria);
    }

    static void ponBateria(int nivel, int estado) {
        // The other fields get fixed values: scale 100, good health, unplugged, 25.0 ºC (250
        // tenths), 4000 mV and Li-ion.
        ponBateria(nivel, 100, estado, BatteryManager.BATTERY_HEALTH_GOOD, 0, 250, 4000, "Li-ion");
    }

    static void ponIdAndroid(String ida) {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, ida);
    }

    static void ponEjecuciones(int ejecuciones) {
        // commit writes synchronously, so the value is in place before the next lanza.
        app().getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit().putInt("Ejecuciones", ejecuciones).commit();
    }

    //Lanza la actividad que el manifiesto declara como lanzador.
    static Activity lanza() throws ClassNotFoundException {
        // getLaunchIntentForPackage gives null when the manifest declares no launcher, and the
        // next line then throws NullPointerException.
        Intent lanzador = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> clase = Class.forName(lanzador.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible, so the returned activity is
        // fully on screen.
        return Robolectric.buildActivity(clase, lanzador).setup().get();
    }

    static String texto(Activity actividad, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // layout has no such id.
        return ((TextView) actividad.findViewById(id)).getText().toString();
    }

    //Nombre del recurso que muestra la imagen de la batería.
    static String icono(Activity actividad) {
        ImageView icono = actividad.findViewById(R.id.icono);
        // Robolectric records the resource the drawable was created from; a drawable made from
        // R.drawable.bateria3 gives "bateria3".
        return actividad.getResources().getResourceEntryName(shadowOf(icono.getDrawable()).getCreatedFromResId());
    }

    static void pasa(long milisegundos) {
        // Moves the looper clock and runs each task and delayed message due by then, including
        // auto-scheduled alarms; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milisegundos));
    }

    static void envia(Intent intent) {
        app().sendBroadcast(intent);
        // idle runs the queued receivers but does not move the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ShadowAlarmManager alarmas() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    //Ejecuta los servicios arrancados, como haría Android con un IntentService.
    static void ejecutaServicios() throws ClassNotFoundException {
        Intent intent;
        // Each call pops one intent off the queue, and the loop runs until the queue is empty, so
        // services started by a service run here are run too.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // Only WakefulIntentService subclasses can run here; any other started service makes
            // asSubclass throw.
            Class<? extends WakefulIntentService> clase =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(WakefulIntentService.class);
            ServiceController<? extends WakefulIntentService> servicio = Robolectric.buildService(clase, intent).create();
            // Called directly on the test thread, which the shared package allows, so the work
            // finishes and the wake lock is released before this method returns.
            servicio.get().onHandleIntent(intent);
            servicio.destroy();
        }
    }
}
