package net.garlenia.battery.plus;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

//Robolectric con org.apache.http cargado entero desde httpclient: android-all trae una parte antigua
//(conn.ssl.SSLSocketFactory entre ellas) que no casa con el DefaultHttpClient de 4.5 en HTTPS.
public class Ejecutor extends RobolectricTestRunner {
    public Ejecutor(Class<?> clase) throws InitializationError {
        super(clase);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod metodo) {
        // The sandbox loader leaves every class under org.apache.http. to the parent loader, so
        // they all come from httpclient on the classpath.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(metodo))
                .doNotAcquirePackage("org.apache.http.").build();
    }
}
