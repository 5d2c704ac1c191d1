package com.appnext.base;

import android.content.Context;

//Sustituto del SDK de anuncios de Appnext: no hay red de anuncios, solo se anota la inicialización.
public class Appnext {
    public static boolean iniciado = false;

    public static void init(Context context) {
        // This stub only records the call; Appnext's init starts its SDK.
        iniciado = true;
    }
}
