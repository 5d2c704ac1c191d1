/*
 * Runs a GET to the URL given at construction on a background thread and reads the whole response
 * without keeping it. The arguments passed to execute are ignored, and doInBackground returns true
 * whether or not the request succeeded.
 */
package net.garlenia.battery.plus;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

//Obtiene una URL en segundo plano.

public class PingURL extends AsyncTask<String, Void, Boolean> {

    String url="";

    public PingURL(String pagina){
        url=pagina;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            URL textUrl = new URL(url);
            // readLine returns null at end of stream, which ends the loop; leaving the block
            // closes the reader and the underlying stream.
            try (BufferedReader bufferReader = new BufferedReader(new InputStreamReader(textUrl.openStream()))) {

                //Se lee la respuesta entera y se descarta.
                String linea;
                do{
                    linea = bufferReader.readLine();
                }while(linea != null);
            }

        } catch(Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {

    }
}
