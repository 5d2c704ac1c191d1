package com.appnext.ads.interstitial;

//Sustituto del SDK de anuncios de Appnext: no hay anuncio al que aplicar la configuración.
public class InterstitialConfig {
    /**
     * Every setter here ignores its argument, unlike Appnext's.
     */
    public void setButtonText(String texto) { }

    public void setButtonColor(String color) { }

    public void setSkipText(String texto) { }

    public void setBackButtonCanClose(boolean cierra) { }

    public void setMute(boolean mute) { }
}
