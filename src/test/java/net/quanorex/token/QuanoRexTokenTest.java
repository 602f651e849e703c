/*
 * Repeats the TokenTest checks against QuanoRexToken, with a Map body instead of a JSONObject, and
 * reuses that class's gateway start and stop, credentials and helpers. Each operation test
 * decrypts the reply with LLAVE and expects the operation name and the same map to come back. The
 * production test switches the static environment flag, reads the CONNECT line that a new client
 * sends, and resets the flag in finally.
 */
package net.quanorex.token;

import static net.quanorex.token.TokenTest.ID_USUARIO;
import static net.quanorex.token.TokenTest.LLAVE;
import static net.quanorex.token.TokenTest.comprobar;
import static net.quanorex.token.TokenTest.lineaAlProxyHttps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pruebas de QuanoRexToken contra la pasarela sandbox de stubs/, alcanzada por el proxy http de la JVM.
 */
public class QuanoRexTokenTest {

    /**
     * comprobar can compare this immutable map with the parsed reply because json-simple's
     * JSONObject is a HashMap, and Map equality ignores order and map class.
     */
    private static final Map<String, String> DATOS = Map.of("token", "tok-2", "monto", "25.50");

    @BeforeClass
    public static void iniciarPasarela() throws IOException {
        // Sets the JVM-wide http proxy properties, so this class shares that global state with
        // TokenTest.
        TokenTest.iniciarPasarela();
    }

    @AfterClass
    public static void detenerPasarela() {
        TokenTest.detenerPasarela();
    }

    @Test
    public void altaToken() throws Exception {
        comprobar(new QuanoRexToken(ID_USUARIO, LLAVE).altaToken(DATOS), "Altatoken", DATOS);
    }

    @Test
    public void cobroToken() throws Exception {
        comprobar(new QuanoRexToken(ID_USUARIO, LLAVE).cobroToken(DATOS), "Transacciontoken", DATOS);
    }

    @Test
    public void bajaToken() throws Exception {
        comprobar(new QuanoRexToken(ID_USUARIO, LLAVE).bajaToken(DATOS), "Bajatoken", DATOS);
    }

    @Test
    public void produccionVaAlHostDeProduccion() throws Exception {
        QuanoRexToken sandbox = new QuanoRexToken(ID_USUARIO, LLAVE);
        QuanoRexToken.ambienteProduccionActivo(true);
        try {
            QuanoRexToken cliente = new QuanoRexToken("otro", "fedcba9876543210");
            assertEquals("CONNECT www.payments.example:443 HTTP/1.1", lineaAlProxyHttps(() -> cliente.altaToken(DATOS)));
        } finally {
            QuanoRexToken.ambienteProduccionActivo(false);
        }
        // El cliente creado antes sigue con su id, su llave y el sandbox.
        comprobar(sandbox.altaToken(DATOS), "Altatoken", DATOS);
    }

    @Test
    public void llaveVaciaTerminaConValidacionPfException() {
        // The constructor itself throws on an empty key, and its message names llaveEncriptacion
        // where Token's message names ApiSecret.
        assertEquals("Faltan Datos idUsuario o llaveEncriptacion", assertThrows(validacionPfException.class, () -> new QuanoRexToken(ID_USUARIO, "")).getMessage());
    }
}
