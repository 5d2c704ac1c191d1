package net.garlenia.battery.plus;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

//Servicio que mantiene despierto el dispositivo mientras hace su trabajo.
//Quien lo arranca toma antes el bloqueo con acquireStaticLock; se suelta al terminar el trabajo.
public abstract class WakefulIntentService extends IntentService {

    /**
     * Shared by every subclass and created once. It is held from acquireStaticLock until the end
     * of onHandleIntent.
     */
    static PowerManager.WakeLock bloqueo = null;

    public WakefulIntentService(String nombre) {
        super(nombre);
    }

    protected abstract void doWakefulWork(Intent intent);

    /**
     * Synchronized so that concurrent first callers share one lock. It is built from the
     * application context so it outlives the caller.
     */
    synchronized static PowerManager.WakeLock obtenBloqueo(Context context) {
        if (bloqueo == null) {
            PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            bloqueo = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BatteryPlus:Notificaciones");
        }
        return bloqueo;
    }

    public static void acquireStaticLock(Context context) {
        obtenBloqueo(context).acquire();
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            doWakefulWork(intent);
        } finally {
            PowerManager.WakeLock b = obtenBloqueo(this);
            // Runs even when doWakefulWork throws. The isHeld check avoids the exception that
            // release gives on a lock not held, as when the service starts without
            // acquireStaticLock.
            if (b.isHeld()) b.release();
        }
    }
}
