package com.appnext.ads.interstitial;

//Sustituto del SDK de anuncios de Appnext: guarda la configuración que recibe.
public class InterstitialConfig {
    public String textoBoton, colorBoton, textoCerrar;
    public boolean atrasCierra, silencio;

    public void setButtonText(String texto) { textoBoton = texto; }

    public void setButtonColor(String color) { colorBoton = color; }

    public void setSkipText(String texto) { textoCerrar = texto; }

    public void setBackButtonCanClose(boolean cierra) { atrasCierra = cierra; }

    public void setMute(boolean mute) { silencio = mute; }
}
