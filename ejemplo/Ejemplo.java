/*
 * Runs the alta, cobro and baja token calls twice and prints each returned string: first with
 * Token and JSONObject bodies, then with QuanoRexToken and Map bodies. Both clients take the user
 * id from the first command-line argument and the key from the second. With fewer than two
 * arguments, reading args[1] throws ArrayIndexOutOfBoundsException before any call is made.
 */
import java.util.Map;

import org.json.simple.JSONObject;

import net.quanorex.token.QuanoRexToken;
import net.quanorex.token.Token;

/**
 * Ejemplo: alta, cobro y baja de un token con Token (JSONObject) y con QuanoRexToken (Map).
 * Uso: java -cp "target/token-1.0.jar:target/lib/*" ejemplo/Ejemplo.java ID_USUARIO LLAVE
 */
public class Ejemplo {

    public static void main(String[] args) throws Exception {
        // TokenTest expects an 11-byte key such as llave-corta to pass this constructor and to
        // fail with InvalidKeyException only at the first call.
        Token token = new Token(args[0], args[1]);
        JSONObject alta = new JSONObject();
        alta.put("tarjeta", "4111111111111111");
        alta.put("vigencia", "12/30");
        JSONObject cobro = new JSONObject();
        cobro.put("token", "tok-1");
        cobro.put("monto", "10.00");
        JSONObject baja = new JSONObject();
        baja.put("token", "tok-1");
        System.out.println("Token altaToken: " + token.altaToken(alta));
        System.out.println("Token cobroToken: " + token.cobroToken(cobro));
        System.out.println("Token bajaToken: " + token.bajaToken(baja));

        QuanoRexToken cliente = new QuanoRexToken(args[0], args[1]);
        System.out.println("QuanoRexToken altaToken: " + cliente.altaToken(Map.of("tarjeta", "5555555555554444", "vigencia", "01/31")));
        System.out.println("QuanoRexToken cobroToken: " + cliente.cobroToken(Map.of("token", "tok-2", "monto", "25.50")));
        System.out.println("QuanoRexToken bajaToken: " + cliente.bajaToken(Map.of("token", "tok-2")));
    }
}
