/*
 * Main screen that shows live battery and device data, counts launches, schedules the periodic
 * server poll, and runs ads and a rating prompt. onCreate sets up the interstitial ad and binds
 * the views. It also loads a remote page in a WebView, increments the launch counter in
 * preferences and arms a repeating alarm to ReceptorAlarma. While the activity is resumed, a
 * Handler calls muestraDatos once a second, and onPause stops it. Each tick reads the sticky
 * battery broadcast, fills the text views and steps the charging icon animation; at set points a
 * tick shows an ad or the rating dialog instead.
 */
package net.garlenia.battery.plus;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.appnext.ads.fullscreen.FullScreenVideo;
import com.appnext.ads.interstitial.Interstitial;
import com.appnext.ads.interstitial.InterstitialConfig;
import com.appnext.base.Appnext;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class Principal extends Activity {

    TextView textoEstado,textoConexion, textoSalud, textoTemperatura, textoVoltaje, textoModelo,
            textoNivel,textoCorriente, textoTecnologia, textoFabricante;
    TextView textoVersion, textoBuildID;
    ImageView icono;

    /**
     * These fields are static so preparaPubli and muestraPubli can be called without an instance;
     * those two methods work only after onCreate has assigned interstitial_Ad.
     */
    public static InterstitialConfig appNextConfig;
    public static Interstitial interstitial_Ad = null;
    public static FullScreenVideo fullscreen_ad = null;
    /**
     * GestorNotificaciones sends this value to the server as version_app.
     */
    public static String version = "1.3";
    /**
     * Assigned in onCreate and empty until then.
     */
    public static String id_android="";

    /**
     * 15 × 60 × 1000 = 900000 ms, the repeat interval used both here and in ReceptorBoot.
     */
    public static int intervalo_notif = 15 * 60 *1000; //Notificaciones cada 15 minutos.

    public static Context contexto = null;
    public Account cuenta_email = null;

    public static boolean mostrarPubli = false;

    /**
     * Launch count, loaded and incremented in onCreate; it decides which launches may show the
     * rating dialog.
     */
    int Ejecuciones = 0;
    /**
     * Frame counter for the charging animation; muestraDatos wraps it to 0 once it passes
     * num_icono+2.
     */
    int paso = 0; //Paso en la carga

    /**
     * Index 0 is the drawable for the lowest level and index 4 the one for full, matching the
     * num_icono thresholds in muestraDatos.
     */
    int[] iconos = new int[]
            {   R.drawable.bateria5,
                R.drawable.bateria4,
                R.drawable.bateria3,
                R.drawable.bateria2,
                R.drawable.bateria1
            };

    /**
     * Set once the rating dialog opens and never cleared, so it opens at most once per activity
     * instance.
     */
    boolean mostradoDialogo = false;
    /**
     * Fixed when the object is created, so the dialog cannot appear during the first ten seconds.
     */
    long tiempoDialogo = System.currentTimeMillis() + 10000;

    Handler timerHandler = new Handler();
    /**
     * Re-posts itself after each run, giving a one-second refresh loop that lasts until onPause
     * removes the callbacks.
     */
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            muestraDatos();
            timerHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Tick counter; an ad replaces the refresh when numD % 100 == 10, that is on ticks 10, 110,
     * 210 and so on.
     */
    long numD = 0;

    /**
     * Requests the next interstitial; calling it before onCreate has built interstitial_Ad throws
     * NullPointerException.
     */
    public static void preparaPubli(){
        interstitial_Ad.loadAd();
    }

    /**
     * Shows the loaded interstitial and then starts loading the next one, so a later call has an
     * ad ready.
     */
    public static void muestraPubli(){
        mostrarPubli = false;
        Log.i("Info", "Mostrando publi de appNext");
        interstitial_Ad.showAd();
        preparaPubli();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // contexto is assigned before the ad objects are built because the Interstitial
        // constructor takes it.
        contexto = this;

        //Inicializamos appNext.com:

        Appnext.init(this);

        appNextConfig = new InterstitialConfig();
        appNextConfig.setButtonText("Instalar");
        appNextConfig.setButtonColor("#6AB344");
        appNextConfig.setSkipText("Cerrar");
        appNextConfig.setBackButtonCanClose(true);
        appNextConfig.setMute(false);

        interstitial_Ad = new Interstitial(contexto,"YOUR_APPNEXT_PLACEMENT_ID", appNextConfig);


        setContentView(R.layout.principal);
        textoEstado = findViewById(R.id.textoEstado);
        textoConexion = findViewById(R.id.textoConexion);
        textoSalud = findViewById(R.id.textoSalud);
        textoTemperatura = findViewById(R.id.textoTemperatura);
        textoVoltaje = findViewById(R.id.textoVoltaje);
        textoModelo = findViewById(R.id.textoModelo);
        textoNivel = findViewById(R.id.textoNivel);
        textoCorriente = findViewById(R.id.textoCorriente);
        textoTecnologia = findViewById(R.id.textoTecnologia);
        textoFabricante = findViewById(R.id.textoFabricante);
        textoModelo = findViewById(R.id.textoModelo);
        textoVersion = findViewById(R.id.textoVersionAndroid);
        textoBuildID = findViewById(R.id.textoBuildID);
        icono = findViewById(R.id.icono);

        final WebView webview = findViewById(R.id.webView);
        webview.setBackgroundColor(Color.TRANSPARENT);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebChromeClient(new WebChromeClient());
        // On any load error the WebView is given empty data, so it shows a blank area instead of
        // an error page.
        webview.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Handle the error
                webview.loadData("", "", "");
            }


        });


        // The page URL carries the device's ANDROID_ID as ida.
        id_android = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        webview.loadUrl("https://apps.appvendor2.example/batteryPlus/pie_app.php?ida="+id_android);

        SharedPreferences prefs = getSharedPreferences("Preferences", MODE_PRIVATE);
        // Reads, increments and writes back the launch count; apply saves in the background, but
        // Ejecuciones already holds the new value for this session.
        Ejecuciones = prefs.getInt("Ejecuciones",0);
        Ejecuciones++;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("Ejecuciones", Ejecuciones);
        editor.apply();


        //Lanzamos el AlarmManager para generar notificaciones a intervalos intermitentes
        AlarmManager mgr=(AlarmManager)getSystemService(ALARM_SERVICE);
        Intent i=new Intent(this, ReceptorAlarma.class);
        // Request code 0, flags 0 and the same target match the PendingIntent built in
        // ReceptorBoot, so setRepeating replaces that schedule rather than adding a second one.
        PendingIntent pi=PendingIntent.getBroadcast(this, 0, i, 0);

        // The first fire is 10 s from now on the elapsed-time clock and then every
        // intervalo_notif; the WAKEUP type wakes the device to deliver it.
        mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime()+10000,
                intervalo_notif, pi);

    }

    /**
     * Called once a second by timerRunnable. On tick 10 of every 100 it only shows an ad and skips
     * the refresh; on other ticks it updates every field from the latest battery broadcast.
     */
    void muestraDatos(){
        numD++;
        if(numD % 100 == 10){
            muestraPubli();
        } else {
            boolean cargada = false;
            boolean cargando = false;
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED returns its last
            // value without installing a listener.
            Intent batteryStatus = registerReceiver(null, ifilter);
            // The status sets two flags: charging drives the animation below, and full pins the
            // top icon.
            switch (batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    textoEstado.setText(R.string.Charging);
                    cargando = true;
                    break;
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    textoEstado.setText(R.string.Discharging);
                    break;
                case BatteryManager.BATTERY_STATUS_FULL:
                    textoEstado.setText(R.string.Full);
                    cargada = true;
                    break;
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    textoEstado.setText(R.string.NotCharging);
                    break;
                default:
                    textoEstado.setText(R.string.Unknown);
            }

            switch (batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, -1)) {
                case BatteryManager.BATTERY_HEALTH_COLD:
                    textoSalud.setText(R.string.Cold);
                    break;
                case BatteryManager.BATTERY_HEALTH_DEAD:
                    textoSalud.setText(R.string.Dead);
                    break;
                case BatteryManager.BATTERY_HEALTH_GOOD:
                    textoSalud.setText(R.string.Good);
                    break;
                case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                    textoSalud.setText(R.string.OverHeat);
                    break;
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                    textoSalud.setText(R.string.OverVoltage);
                    break;
                default:
                    textoSalud.setText(R.string.Unknown);
            }

            switch (batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)) {
                case BatteryManager.BATTERY_PLUGGED_AC:
                    textoConexion.setText(R.string.AC_Charger);
                    break;
                case BatteryManager.BATTERY_PLUGGED_USB:
                    textoConexion.setText(R.string.USB);
                    break;
                case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                    textoConexion.setText(R.string.Wireless);
                    break;
                default:
                    textoConexion.setText(R.string.Unknown);
            }


            switch (batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)) {
                case BatteryManager.BATTERY_PLUGGED_AC:
                    textoConexion.setText(R.string.AC_Charger);
                    break;
                case BatteryManager.BATTERY_PLUGGED_USB:
                    textoConexion.setText(R.string.USB);
                    break;
                case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                    textoConexion.setText(R.string.Wireless);
                    break;
                default:
                    textoConexion.setText(R.string.Unknown);
            }

            textoTecnologia.setText("" + batteryStatus.getExtras().getString(BatteryManager.EXTRA_TECHNOLOGY));
            // EXTRA_TEMPERATURE is in tenths of a degree Celsius, and integer division drops the
            // fraction, so 312 shows as 31 ºC.
            textoTemperatura.setText("" + (batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) / 10) + " ºC");
            // The voltage is in millivolts, and %,d adds locale digit grouping, so 4012 shows as
            // 4,012 mV.
            textoVoltaje.setText(String.format("%1$,d mV", batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1)));

            //Cuidado con la división entre 0:
            int nivel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // nivel is level × 100 / scale in integer arithmetic, so 73 of 100 gives 73 and 146 of
            // 200 also gives 73.
            textoNivel.setText(nivel + " %");

            // Current is shown only while charging and only if the kernel file exists; otherwise
            // N/A stays, and a file that cannot be read as an integer gives Unknown.
            textoCorriente.setText("N/A");
            if (cargando ) {
                File f = new File("/sys/class/power_supply/battery/BatteryAverageCurrent");
                if (f.exists()) {
                    try (Scanner sc = new Scanner(f)) {
                        textoCorriente.setText(String.format("%1$,d mA", sc.nextInt()));
                    } catch (FileNotFoundException | NoSuchElementException e) {
                        textoCorriente.setText(R.string.Unknown);
                    }
                }
            }


            textoFabricante.setText(Build.MANUFACTURER);
            textoModelo.setText(Build.MODEL);
            textoBuildID.setText(Build.ID);
            textoVersion.setText(Build.VERSION.RELEASE);


            // When the battery is full, icon 4 stays while paso keeps counting.
            if (cargada) {
                //Batería a tope:
                muestraIcono(4);
                paso++;
            } else {

                // The thresholds map the level to an icon: 90–100 gives 4, 65–89 gives 3, 40–64
                // gives 2, 20–39 gives 1 and below 20 gives 0, so 50 % gives 2.
                int num_icono = 4;

                if (nivel < 90) {
                    num_icono = 3;
                }
                if (nivel < 65) {
                    num_icono = 2;
                }
                if (nivel < 40) {
                    num_icono = 1;
                }
                if (nivel < 20) {
                    num_icono = 0;
                }
                if(!cargando) {
                    muestraIcono(num_icono);
                }

                //Animación de carga: los iconos avanzan hasta el nivel actual
                if(cargando ){
                    // While charging, the icon steps up one index per tick until num_icono. It
                    // then holds for two ticks while paso runs to num_icono+2 and wraps to 0. At
                    // 50 % the frames are 0, 1, 2, 2, 2 and then repeat.
                    if(paso <= num_icono)
                        muestraIcono(paso);
                }
                paso++;
                if(paso > num_icono+2) paso = 0;
            }

            // The rating dialog needs the 10 s delay to have passed and a launch count above five
            // that is divisible by 3, such as launch 6, 9 or 12.
            if (!mostradoDialogo && System.currentTimeMillis() > tiempoDialogo) {
                if (Ejecuciones > 5) {
                    if (Ejecuciones % 3 == 0) {
                        mostradoDialogo = true;

                        // The dialog is not cancelable, so the user must choose yes or no.
                        new AlertDialog.Builder(Principal.this)
                                .setTitle(R.string.TituloDialogoValora)
                                .setMessage(R.string.TextoDialogoValora)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                                        try {
                                            // Tries the store app URI first and falls back to the
                                            // web listing when no activity can handle it.
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                        } catch (ActivityNotFoundException anfe) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                        }

                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setCancelable(false)
                                .show();

                    }
                }
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the removal in onPause, so only one refresh chain runs while the activity is
        // visible.
        timerHandler.postDelayed(timerRunnable, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        timerHandler.removeCallbacks(timerRunnable);
    }

    /**
     * -1 means no icon has been set yet, so the first call always loads a drawable.
     */
    int iconoActual = -1;

    /**
     * Skips setImageResource when the index has not changed; idIcono must be 0..4, or the array
     * lookup throws.
     */
    void muestraIcono(int idIcono) {
        if (idIcono != iconoActual) {
            icono.setImageResource(iconos[idIcono]);
        }
        iconoActual = idIcono;
    }


}
