package net.quanorex.token;

import static net.quanorex.token.TokenTest.ID_USUARIO;
import static net.quanorex.token.TokenTest.LLAVE;
import static net.quanorex.token.TokenTest.comprobar;
import static net.quanorex.token.TokenTest.lineaAlProxyHttps;
import static net.quanorex.token.TokenTest.salidaAlCrear;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pruebas de QuanoRexToken contra la pasarela sandbox de stubs/, alcanzada por el proxy http de la JVM.
 */
public class QuanoRexTokenTest {

    private static final Map<String, String> DATOS = Map.of("token", "tok-2", "monto", "25.50");

    @BeforeClass
    public static void iniciarPasarela() throws IOException {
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
        QuanoRexToken.ambienteProduccionActivo(true);
        try {
            QuanoRexToken cliente = new QuanoRexToken(ID_USUARIO, LLAVE);
            assertEquals("CONNECT www.payments.example:443 HTTP/1.1", lineaAlProxyHttps(() -> cliente.altaToken(DATOS)));
        } finally {
            QuanoRexToken.ambienteProduccionActivo(false);
        }
    }

    @Test
    public void llaveVaciaTerminaConValidacionPfException() throws Exception {
        assertEquals("Exception thrown: Faltan Datos idUsuario o llaveEncriptacion\n", salidaAlCrear("QuanoRexToken", ID_USUARIO, ""));
    }
}
