/*
 * Every request is logged into peticiones. notif.php returns the given file, or a status that is
 * not OK, whatever ida, hora or versions the request sends. miniatura.php returns the same solid
 * 16×16 PNG whatever w or idp it is asked for. All other paths answer a plain "OK".
 */
package net.garlenia.battery.plus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

//Sustituto del servidor del proveedor (notificaciones, seguimiento de instalaciones, pie y miniaturas).
//Escucha HTTPS en 127.0.0.1:443, con el certificado de target/servidor.p12 (pom.xml), adonde el fichero hosts de la JVM (stubs/servidor/hosts) manda sus nombres.
//notif.php responde con el JSON del fichero dado (leído en cada petición), o con un status que no es OK.
public class ServidorProveedor {
    final HttpsServer servidor;
    final File notificacion;
    public final List<String> peticiones = Collections.synchronizedList(new ArrayList<>());

    public ServidorProveedor(File notificacion) throws Exception {
        this.notificacion = notificacion;
        servidor = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        servidor.createContext("/", this::atiende);
        servidor.start();
    }

    public void para() {
        servidor.stop(0);
    }

    void atiende(HttpExchange peticion) throws IOException {
        String cuerpo = new String(peticion.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String linea = peticion.getRequestMethod() + " " + peticion.getRequestURI() + (cuerpo.isEmpty() ? "" : " " + cuerpo);
        System.out.println("Servidor: " + linea);
        peticiones.add(linea);

        String ruta = peticion.getRequestURI().getPath(), tipo = "text/plain";
        byte[] respuesta = "OK".getBytes(StandardCharsets.UTF_8);
        if (ruta.equals("/batteryPlus/notif.php")) {
            tipo = "application/json";
            respuesta = notificacion != null && notificacion.exists() ? Files.readAllBytes(notificacion.toPath())
                    : "{\"status\":\"ERROR\"}".getBytes(StandardCharsets.UTF_8);
        } else if (ruta.equals("/miniatura.php")) {
            tipo = "application/octet-stream";
            BufferedImage imagen = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            imagen.setRGB(0, 0, 16, 16, Collections.nCopies(256, 0x1E88E5).stream().mapToInt(i -> i).toArray(), 0, 16);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(imagen, "png", png);
            respuesta = png.toByteArray();
        }
        peticion.getResponseHeaders().set("Content-Type", tipo);
        peticion.sendResponseHeaders(200, respuesta.length);
        peticion.getResponseBody().write(respuesta);
        peticion.close();
    }
}
