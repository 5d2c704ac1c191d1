/*
 * Reads the referrer extra from the received broadcast and reports it, with the device's
 * ANDROID_ID, to a tracking endpoint through PingURL. The request runs on an AsyncTask and its
 * result is never checked. Uri.encode escapes the referrer so its own & and = characters cannot
 * break the query string.
 */
package net.garlenia.battery.plus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

//Recibe el referrer de la instalación:
public class ReceptorInstalacion extends BroadcastReceiver {
    String referer="";
    String id_Android = "";

    public ReceptorInstalacion() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        referer = intent.getStringExtra("referrer");
        id_Android = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.i("ReceptorInstalacion", "Data: "+referer);
        //Mandamos el referer al servidor:
        String url  = "https://apps.appvendor.example/batteryPlus/track_instalacion.php?ida="+id_Android+"&referer="+Uri.encode(referer);
        new PingURL(url).execute();
    }

}
