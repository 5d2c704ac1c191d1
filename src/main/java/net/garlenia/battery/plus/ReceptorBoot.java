/*
 * Re-arms the repeating alarm to ReceptorAlarma with the same first delay, interval and
 * PendingIntent as Principal.onCreate. Alarms set through AlarmManager do not survive a reboot, so
 * a broadcast handled here restores the polling without the app being opened.
 */
package net.garlenia.battery.plus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class ReceptorBoot extends BroadcastReceiver {
    public ReceptorBoot() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        AlarmManager mgr=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i=new Intent(context, ReceptorAlarma.class);
        PendingIntent pi=PendingIntent.getBroadcast(context, 0, i, 0);

        mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime()+10000,
                Principal.intervalo_notif, pi);

    }
}
