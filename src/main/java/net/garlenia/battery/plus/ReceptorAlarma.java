/*
 * Handles each alarm fire by taking the static wake lock in WakefulIntentService and starting
 * GestorNotificaciones to run the server poll.
 */
package net.garlenia.battery.plus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ReceptorAlarma extends BroadcastReceiver {

    public ReceptorAlarma() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("ReceptorAlarma", "Comenzando...");
        WakefulIntentService.acquireStaticLock(context);

        context.startService(new Intent(context, GestorNotificaciones.class));
    }
}
