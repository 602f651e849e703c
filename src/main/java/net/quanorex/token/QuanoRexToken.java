/*
 * Sends encrypted token requests over HTTP and returns the server's reply as a filtered string.
 * The three public calls differ only in the endpoint they pass to peticionWS. peticionWS
 * serializes the map to JSON, encrypts it with the instance key, posts it together with idUsuario,
 * reads the reply and strips it with limpiaCedena. The static productionMode flag is read once, in
 * the constructor, to pick the set of endpoints.
 */
package net.quanorex.token;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.simple.JSONObject;

/**
 * Client for the token register, charge and removal calls. Each call sends AES-encrypted JSON as a
 * form POST.
 */
public class QuanoRexToken {

    /**
     * The three endpoint fields are assigned only in the constructor and are never changed
     * afterwards.
     */
    private String WS_ALTA;
    private String WS_COBRO;
    private String WS_BAJA;

    private String idUsuario;
    /**
     * This key is passed to AES.encriptacion on every request made by this instance.
     */
    private String llaveEncriptacion;
    /**
     * Because the flag is public and static, every instance shares it, and it can be written
     * directly as well as through ambienteProduccionActivo.
     */
    public static boolean productionMode = false;

    public QuanoRexToken(String strIdUsuario, String strLlave) throws validacionPfException {
        // Only empty strings are rejected; null passes this check.
        if ("".equals(strIdUsuario) || "".equals(strLlave)) {
            // Constructing this exception also prints its message to standard output.
            throw new validacionPfException("Faltan Datos idUsuario o llaveEncriptacion");
        } else {
            this.idUsuario = strIdUsuario;
            this.llaveEncriptacion = strLlave;
            // Endpoints are fixed here, so productionMode must be set before an instance is
            // constructed to take effect.
            if (productionMode == false) {
                WS_ALTA = "http://sandbox.payments.example/CobroToken/Altatoken";
                WS_BAJA = "http://sandbox.payments.example/CobroToken/Bajatoken";
                WS_COBRO = "http://sandbox.payments.example/CobroToken/Transacciontoken";
            } else {
                WS_ALTA = "https://www.payments.example/st/public/CobroToken/Altatoken";
                WS_BAJA = "https://www.payments.example/st/public/CobroToken/Bajatoken";
                WS_COBRO = "https://www.payments.example/st/public/CobroToken/Transacciontoken";
            }
        }
    }

    /**
     * This affects only instances constructed afterwards.
     */
    public static void ambienteProduccionActivo(boolean activo) {
        productionMode = activo;
    }

    public String altaToken(Map data) throws MalformedURLException, IOException, ProtocolException, NoSuchAlgorithmException, IllegalBlockSizeException, InvalidKeyException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchPaddingException {
        return peticionWS(data, this.WS_ALTA);
    }

    public String cobroToken(Map data) throws MalformedURLException, IOException, ProtocolException, NoSuchAlgorithmException, IllegalBlockSizeException, InvalidKeyException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchPaddingException {
        return peticionWS(data, this.WS_COBRO);
    }

    public String bajaToken(Map data) throws MalformedURLException, IOException, ProtocolException, NoSuchAlgorithmException, IllegalBlockSizeException, InvalidKeyException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchPaddingException {
        return peticionWS(data, this.WS_BAJA);
    }

    private String peticionWS(Map data, String endPoint) throws ProtocolException, MalformedURLException, IOException, NoSuchAlgorithmException, IllegalBlockSizeException, InvalidKeyException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchPaddingException{
        // The raw map is wrapped as a JSON object, so a map holding key "a" with value 1 is sent
        // as {"a":1} before encryption.
        JSONObject json = new JSONObject(data);
        String jsonText = json.toString();
        String strEncriptada;
        AES objAES = new AES();
        strEncriptada = objAES.encriptacion(jsonText, llaveEncriptacion);
        // The ciphertext is URL-encoded so characters such as + and = survive form decoding of the
        // body.
        strEncriptada = URLEncoder.encode(strEncriptada, "UTF-8");

        // Only the encrypted value is URL-encoded here; idUsuario is placed in the body exactly as
        // given.
        String urlParameters = "idUsuario=" + this.idUsuario + "&data=" + strEncriptada;

        URL url = new URL(endPoint);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // The body must be fully written before the reply is read. getInputStream then waits for
        // the response and throws IOException if the server answers with an error status such as
        // 404.
        DataOutputStream stream = new DataOutputStream(conn.getOutputStream());
        // writeBytes keeps only the low eight bits of each char. The URL-encoded data field is
        // plain ASCII, so it passes through unchanged.
        stream.writeBytes(urlParameters);
        stream.flush();
        stream.close();
        // readLine drops line breaks, so a multi-line reply is joined into one string.
        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        String inputLine;
        StringBuilder response = new StringBuilder();
        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();
        conn.disconnect();
        // The reply is returned as it arrives, without decryption. The filter removes JSON
        // punctuation, quotes and spaces, so only letters, digits and the characters /, + and =
        // remain.
        return limpiaCedena(response.toString());
    }
    
    /**
     * Keeps only letters, digits, /, + and =. For example, {"r": "ab+1"} becomes rab+1.
     */
    private String limpiaCedena(String response){
        // This is a negated character class, so replaceAll deletes every character outside the
        // allowed set.
        String stringValid = "[^a-zA-Z0-9/+=]";
        return response.replaceAll(stringValid, "");
    }

}
