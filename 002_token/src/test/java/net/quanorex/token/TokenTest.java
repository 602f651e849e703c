package net.quanorex.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import sandbox.PasarelaSandbox;

/**
 * Pruebas de Token contra la pasarela sandbox de stubs/, alcanzada por el proxy http de la JVM.
 */
public class TokenTest {

    static final String ID_USUARIO = "usuario1";
    static final String LLAVE = "0123456789abcdef";
    private static HttpServer pasarela;

    @BeforeClass
    public static void iniciarPasarela() throws IOException {
        pasarela = PasarelaSandbox.iniciar(0, ID_USUARIO, LLAVE);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(pasarela.getAddress().getPort()));
    }

    @AfterClass
    public static void detenerPasarela() {
        pasarela.stop(0);
    }

    private static JSONObject datos() {
        JSONObject datos = new JSONObject();
        datos.put("token", "tok-1");
        datos.put("monto", "10.00");
        return datos;
    }

    /**
     * Desencripta la respuesta de la pasarela y compara la operacion y los datos que recibio.
     */
    static void comprobar(String respuesta, String metodo, Object enviado) throws Exception {
        JSONObject recibido = (JSONObject) new JSONParser().parse(PasarelaSandbox.desencriptar(respuesta, LLAVE));
        assertEquals(metodo, recibido.get("metodo"));
        assertEquals(enviado, recibido.get("data"));
    }

    /**
     * Primera linea que la llamada envia a un proxy https local, que le responde 502.
     */
    static String lineaAlProxyHttps(Callable<String> llamada) throws Exception {
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("https.proxyHost", "localhost");
            System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
            CompletableFuture<String> linea = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = proxy.accept()) {
                    String primera = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                    socket.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    return primera;
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            assertThrows(IOException.class, llamada::call);
            return linea.get(10, TimeUnit.SECONDS);
        }
    }

    /**
     * Crea un cliente (args[0]: Token o QuanoRexToken) con el id y la llave de args[1] y args[2].
     */
    public static void main(String[] args) throws Exception {
        if ("Token".equals(args[0])) {
            new Token(args[1], args[2]);
        } else {
            new QuanoRexToken(args[1], args[2]);
        }
    }

    /**
     * Salida de main en una JVM aparte, pues validacionPfException termina la JVM con estado 0.
     */
    static String salidaAlCrear(String cliente, String id, String llave) throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process proceso = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                TokenTest.class.getName(), cliente, id, llave).redirectErrorStream(true).start();
        String salida = new String(proceso.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, proceso.waitFor());
        return salida;
    }

    @Test
    public void altaToken() throws Exception {
        comprobar(new Token(ID_USUARIO, LLAVE).altaToken(datos()), "Altatoken", datos());
    }

    @Test
    public void cobroToken() throws Exception {
        comprobar(new Token(ID_USUARIO, LLAVE).cobroToken(datos()), "Transacciontoken", datos());
    }

    @Test
    public void bajaToken() throws Exception {
        comprobar(new Token(ID_USUARIO, LLAVE).bajaToken(datos()), "Bajatoken", datos());
    }

    @Test
    public void produccionVaAlHostDeProduccion() throws Exception {
        Token.ambienteProduccionActivo(true);
        try {
            Token token = new Token(ID_USUARIO, LLAVE);
            assertEquals("CONNECT payments.example:443 HTTP/1.1", lineaAlProxyHttps(() -> token.altaToken(datos())));
        } finally {
            Token.ambienteProduccionActivo(false);
        }
    }

    @Test
    public void idVacioTerminaConValidacionPfException() throws Exception {
        assertEquals("Exception thrown: Faltan Datos idUsuario o ApiSecret\n", salidaAlCrear("Token", "", LLAVE));
    }

    @Test
    public void llaveDeLargoInvalidoFalla() throws Exception {
        Token token = new Token(ID_USUARIO, "llave-corta");
        assertThrows(InvalidKeyException.class, () -> token.altaToken(datos()));
    }
}
