/*
 * Tests Token against PasarelaSandbox, which is started on a free loopback port before the class
 * runs. It is reached by pointing the JVM's http.proxyHost and http.proxyPort at that port, so
 * plain http requests that use the default proxy settings arrive there. Each operation test sends
 * a fixed token and amount, decrypts the reply with LLAVE through comprobar, and expects the
 * operation name and the same data to come back. The constants and static helpers are shared with
 * QuanoRexTokenTest.
 */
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
        // Port 0 makes the server pick a free port, which getAddress then reports for the proxy
        // property; the gateway answers 403 to any other idUsuario.
        pasarela = PasarelaSandbox.iniciar(0, ID_USUARIO, LLAVE);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(pasarela.getAddress().getPort()));
    }

    @AfterClass
    public static void detenerPasarela() {
        // stop(0) closes at once without waiting for open exchanges; the http proxy properties
        // stay set after the class.
        pasarela.stop(0);
    }

    /**
     * Builds a new object on each call, so the instance given to the client and the expected one
     * are separate.
     */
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
        // A reply that is not Base64 of a 16-byte IV plus ciphertext under LLAVE fails here with
        // an exception, before any assertion.
        JSONObject recibido = (JSONObject) new JSONParser().parse(PasarelaSandbox.desencriptar(respuesta, LLAVE));
        assertEquals(metodo, recibido.get("metodo"));
        // The parsed data is a JSONObject, a HashMap, so entry order does not matter; the fields
        // here are strings, so no Long conversion comes into play.
        assertEquals(enviado, recibido.get("data"));
    }

    /**
     * Primera linea que la llamada envia a un proxy https local, que le responde 502.
     */
    static String lineaAlProxyHttps(Callable<String> llamada) throws Exception {
        // Binding port 0 on loopback gives a free port, and the try closes the socket once the
        // line is read or the wait ends.
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("https.proxyHost", "localhost");
            System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
            // Accepts on another thread because the call below blocks until the proxy answers; the
            // 502 reply makes that call end in the IOException that assertThrows expects.
            CompletableFuture<String> linea = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = proxy.accept()) {
                    // Only the request line is read, for example CONNECT payments.example:443
                    // HTTP/1.1; the headers are left unread.
                    String primera = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                    socket.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    return primera;
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            assertThrows(IOException.class, llamada::call);
            // Waits at most 10 seconds and throws TimeoutException if no connection arrived.
            return linea.get(10, TimeUnit.SECONDS);
        }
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
        Token sandbox = new Token(ID_USUARIO, LLAVE);
        // The flag is static, so it is reset in finally to keep later tests on the sandbox; the
        // sandbox client made before the switch is checked afterwards.
        Token.ambienteProduccionActivo(true);
        try {
            Token token = new Token("otro", "fedcba9876543210");
            // The CONNECT line shows production uses https on port 443, and the 502 stops the
            // request at the local proxy.
            assertEquals("CONNECT payments.example:443 HTTP/1.1", lineaAlProxyHttps(() -> token.altaToken(datos())));
        } finally {
            Token.ambienteProduccionActivo(false);
        }
        // El cliente creado antes sigue con su id, su llave y el sandbox.
        comprobar(sandbox.altaToken(datos()), "Altatoken", datos());
    }

    @Test
    public void idVacioTerminaConValidacionPfException() {
        // The constructor throws on an empty id, before any network use.
        assertEquals("Faltan Datos idUsuario o ApiSecret", assertThrows(validacionPfException.class, () -> new Token("", LLAVE)).getMessage());
    }

    @Test
    public void llaveDeLargoInvalidoFalla() throws Exception {
        Token token = new Token(ID_USUARIO, "llave-corta");
        assertThrows(InvalidKeyException.class, () -> token.altaToken(datos()));
    }
}
