package com.appnext.ads.fullscreen;

//Sustituto del SDK de anuncios de Appnext: la app solo nombra el tipo.
public class FullScreenVideo {
}
