/*
 * Polls a server for a notification each time the service runs and posts the result as a system
 * notification. ReceptorAlarma takes the static wake lock and starts this service. doWakefulWork
 * checks the hour, posts the device id, hour, app version and OS release as a form, and parses the
 * reply as JSON. When the reply's status is OK, it dispatches on tipo to one of two builders. Both
 * builders open the reply's url on tap and use the default notification sound; the promo builder
 * also downloads a thumbnail for the large icon and uses idp as the notification id.
 */
package net.garlenia.battery.plus;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

//Gestor de notificaciones periódicas recibidas del servidor.
public class GestorNotificaciones extends WakefulIntentService {
    public GestorNotificaciones(){
        super("AppService");
    }

    @Override
    protected void doWakefulWork(Intent intent) {
        // Formats the current local hour as a 24-hour two-digit string and parses it to 0..23, so
        // 14:30 gives 14; with the check below, 21:59 still queries and 22:00 returns without any
        // network access.
        SimpleDateFormat sdf = new SimpleDateFormat("HH");
        int hora = Integer.parseInt(sdf.format(new Date()));

        //Solo se consulta entre las 9 y las 21 horas.
        if (hora < 9 || hora > 21) return;

        // Ten-second limits on connecting and on each socket read keep a silent server from
        // blocking this work indefinitely.
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
        HttpConnectionParams.setSoTimeout(httpParameters, 10000);
        HttpConnectionParams.setTcpNoDelay(httpParameters, true);
        HttpClient cliente = new DefaultHttpClient(httpParameters);

        HttpPost post = new HttpPost("https://apps.appvendor.example/batteryPlus/notif.php");
        try {
            // The ANDROID_ID string identifies the device to the server as parameter ida.
            String id_android = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
            nvp.add(new BasicNameValuePair("ida",id_android));
            nvp.add(new BasicNameValuePair("hora",""+hora));

            //Enviamos la versión de la app y del sistema operativo.
            nvp.add(new BasicNameValuePair("version_app", Principal.version));
            nvp.add(new BasicNameValuePair("version_android", Build.VERSION.RELEASE));

            // The form-encoded body carries four fields: ida, hora, version_app and
            // version_android.
            post.setEntity(new UrlEncodedFormEntity(nvp));
            HttpResponse response = cliente.execute(post);
            // The whole body is read as text; a body that is not a JSON object makes the
            // constructor throw, and no notification is shown.
            String respStr = EntityUtils.toString(response.getEntity());
            JSONObject mensaje = new JSONObject(respStr);
            // getString throws if status is absent, and any value other than exactly OK is turned
            // into an exception, so both cases end in the empty catch below.
            if (mensaje.getString("status").equals("OK")) {
                String tipoNotificacion = mensaje.getString("tipo");
                // An unrecognised tipo reaches default and shows nothing; a missing field in
                // either branch throws before any notification is built.
                switch (tipoNotificacion)
                {
                    case "app":
                        String titulo = mensaje.getString("titulo");
                        String texto = mensaje.getString("texto");
                        String subtexto = mensaje.getString("subtexto");
                        String url = mensaje.getString("url");
                        enviaNotificacionApp(titulo,texto,subtexto,url);
                        break;
                    case "promo":
                        titulo = mensaje.getString("titulo");
                        texto = mensaje.getString("texto");
                        subtexto = mensaje.getString("subtexto");
                        String idp = mensaje.getString( "idp");
                        url = mensaje.getString("url");
                        enviaNotificacionPromo(titulo, texto,subtexto, idp,url);
                        break;
                    default:
                        break;
                }
            } else {
                throw new Exception("Status no ha llegado OK");
            }
        } catch (Exception e) {
        }

    }

    /**
     * Builds the promo notification. The thumbnail for idp is downloaded synchronously on the
     * calling thread and scaled to the platform's large-icon size before the notification is
     * posted.
     */
    public void enviaNotificacionPromo(String titulo, String texto, String subtexto, String idp, String url){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        PendingIntent pendingIntent = PendingIntent.getActivity(this,0,intent,0);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.bateria1);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);

        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        builder.setSound(uri);
        Bitmap bitmap = null;
        try {
            // try-with-resources closes the stream even if decoding fails; decodeStream returns
            // null when the data is not an image.
            try (InputStream miniatura = (InputStream)new URL("https://www.appvendor.example/miniatura.php?w=200&idp=" + idp).getContent()) {
                bitmap = BitmapFactory.decodeStream(miniatura);
            }
            Resources res = getResources();
            // getDimension returns pixels for this device's density, truncated to int by the cast.
            final int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
            final int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
            // The null check keeps an undecodable thumbnail away from createScaledBitmap, and the
            // notification then has no large icon.
            if (bitmap != null) bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        builder.setLargeIcon(bitmap);
        builder.setContentTitle(titulo);
        builder.setContentText(texto);
        builder.setSubText(subtexto);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // idp doubles as the notification id, so a later promo with the same idp replaces the
        // earlier one. A non-numeric idp throws NumberFormatException here, and the catch in
        // doWakefulWork absorbs it.
        int NOTIFICATION_ID = Integer.parseInt(idp);
        notificationManager.notify(NOTIFICATION_ID, builder.build());

    }

    /**
     * Builds the same notification as the promo builder, but without a large icon.
     */
    public void enviaNotificacionApp(String titulo, String texto, String subtexto, String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
        PendingIntent pendingIntent = PendingIntent.getActivity(this,0,intent,0);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.bateria1);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);

        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        builder.setSound(uri);

        builder.setContentTitle(titulo);
        builder.setContentText(texto);
        builder.setSubText(subtexto);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The fixed id 3 makes each new app notification replace the previous one still showing; a
        // promo whose idp is 3 shares the same slot.
        int NOTIFICATION_ID = 3;
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
