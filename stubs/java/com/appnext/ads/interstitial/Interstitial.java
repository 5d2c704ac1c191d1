package com.appnext.ads.interstitial;

import android.content.Context;

//Sustituto del SDK de anuncios de Appnext: no hay red ni anuncio; cuenta los anuncios cargados y mostrados.
public class Interstitial {
    public int anunciosCargados = 0;
    public int anunciosMostrados = 0;

    public Interstitial(Context context, String placementId, InterstitialConfig config) {
    }

    public void loadAd() {
        // This stub only counts; Appnext's loadAd fetches an ad over the network.
        anunciosCargados++;
    }

    public void showAd() {
        anunciosMostrados++;
    }
}
