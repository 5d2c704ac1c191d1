/*
 * Each setter passes straight to android.app.Notification.Builder, without the per-API-level
 * handling the support library's builder does.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

//Sustituto de la biblioteca de soporte (solo se sirve una versión sin setSubText ni build):
//el Builder pasa cada llamada a android.app.Notification.Builder.
public class NotificationCompat {

    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        public Builder setSmallIcon(int icono) { builder.setSmallIcon(icono); return this; }

        public Builder setLargeIcon(Bitmap icono) { builder.setLargeIcon(icono); return this; }

        public Builder setContentIntent(PendingIntent intent) { builder.setContentIntent(intent); return this; }

        public Builder setAutoCancel(boolean cancela) { builder.setAutoCancel(cancela); return this; }

        public Builder setSound(Uri sonido) { builder.setSound(sonido); return this; }

        public Builder setContentTitle(CharSequence titulo) { builder.setContentTitle(titulo); return this; }

        public Builder setContentText(CharSequence texto) { builder.setContentText(texto); return this; }

        public Builder setSubText(CharSequence subtexto) { builder.setSubText(subtexto); return this; }

        public Notification build() { return builder.build(); }
    }
}
