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

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.simple.JSONObject;

/**
 * Clase para el manejo de Cobros con Token
 */
public class Token {
    
    /**
     * Read only by the constructor, so ambienteProduccionActivo must be called before a Token is
     * created for the change to take effect.
     */
    public static boolean productionMode = false;
    private String endPoint;
    private String idUsuario;
    private String apiSecret;
    private String ALTATOKEN;
    private String BAJATOKEN;
    private String COBROTOKEN;
    
    /**
     * Constructor de la clase Token
     * @param idUsuarioP Identificador de Establecimiento
     * @param apiSecretP Clave de encriptacion para autorizacion de metodos del WS
     * @throws net.quanorex.token.validacionPfException
     */
    public Token(String idUsuarioP, String apiSecretP) throws validacionPfException {
        
        // Only empty strings are rejected here; a null idUsuarioP or apiSecretP passes this check.
        if ( "".equals(idUsuarioP) || "".equals(apiSecretP) ) {
            throw new validacionPfException("Faltan Datos idUsuario o ApiSecret");
        }
        
        idUsuario   = idUsuarioP;
        apiSecret   = apiSecretP;
        if (!productionMode) {
            ALTATOKEN   = "http://sandbox.payments.example/CobroToken/Altatoken?";
            BAJATOKEN   = "http://sandbox.payments.example/CobroToken/Bajatoken?";
            COBROTOKEN  = "http://sandbox.payments.example/CobroToken/Transacciontoken?";
        
        } else {
            ALTATOKEN   = "https://payments.example/CobroToken/Altatoken?";
            BAJATOKEN   = "https://payments.example/CobroToken/Bajatoken?";
            COBROTOKEN  = "https://payments.example/CobroToken/Transacciontoken?";
        }
    }
    
    /**
     * Activa el ambiente de produccion, por defecto es desarrollo.
     * @param activo Valor booleano para selecionar ambiente
     */
    public static void ambienteProduccionActivo(boolean activo) {
    	productionMode = activo;
    }
    
    
    /**
     * Metodo para ejecutar el Altatoken via WS
     * @param data Datos de Cobro
     * @return Respuesta del WS
     * @throws MalformedURLException Excepcion general
     * @throws IOException Excepcion general
     * @throws ProtocolException Excepcion general
     * @throws NoSuchAlgorithmException Excepcion general
     * @throws IllegalBlockSizeException Excepcion general
     * @throws InvalidKeyException Excepcion general
     * @throws BadPaddingException Excepcion general
     * @throws InvalidAlgorithmParameterException Excepcion general
     * @throws NoSuchPaddingException Excepcion general
     */
    public String altaToken(JSONObject data) throws MalformedURLException, IOException, ProtocolException, NoSuchAlgorithmException, IllegalBlockSizeException, InvalidKeyException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchPaddingException {
        // requestWS posts to whatever endPoint holds, so it must be set before the call.
        endPoint = ALTATOKEN;
        return requestWS(data);
    }
    
    /**
     * Metodo para ejecutar el CobroToken via WS
     * @param data Datos de Cobro
     * @return Respuesta del WS
     * @throws MalformedURLException Excepcion general
     * @throws IOException Excepcion general
     * @throws ProtocolException Excepcion general
     * @throws NoSuchAlgorithmException Excepcion general
     * @throws IllegalBlockSizeException Excepcion general
     * @throws InvalidKeyException Excepcion general
     * @throws BadPaddingException Excepcion general
     * @throws InvalidAlgorithmParameterException Excepcion general
     * @throws NoSuchPaddingException Excepcion general
     */
    public String cobroToken(JSONObject data) throws MalformedURLException, IOException, ProtocolException, NoSuchAlgorithmException, IllegalBlockSizeException, InvalidKeyException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchPaddingException {
        endPoint = COBROTOKEN;
        return requestWS(data);
    }
    
    /**
     * Metodo para ejecutar el BajaToken via WS
     * @param data Datos de Cobro
     * @return Respuesta del WS
     * @throws MalformedURLException Excepcion general
     * @throws IOException Excepcion general
     * @throws ProtocolException Excepcion general
     * @throws NoSuchAlgorithmException Excepcion general
     * @throws IllegalBlockSizeException Excepcion general
     * @throws InvalidKeyException Excepcion general
     * @throws BadPaddingException Excepcion general
     * @throws InvalidAlgorithmParameterException Excepcion general
     * @throws NoSuchPaddingException Excepcion general
     */
    public String bajaToken(JSONObject data) throws MalformedURLException, IOException, ProtocolException, NoSuchAlgorithmException, IllegalBlockSizeException, InvalidKeyException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchPaddingException {
        endPoint = BAJATOKEN;
        return requestWS(data);
    }
    
    /**
     * Metodo para ejecutar el host con los datos requeridos
     * @param objJson objJson
     * @return Respuesta del WS
     * @throws ProtocolException Excepcion general
     * @throws MalformedURLException Excepcion general
     * @throws IOException Excepcion general
     * @throws NoSuchAlgorithmException Excepcion general
     * @throws IllegalBlockSizeException Excepcion general
     * @throws InvalidKeyException Excepcion general
     * @throws BadPaddingException Excepcion general
     * @throws InvalidAlgorithmParameterException Excepcion general
     * @throws NoSuchPaddingException Excepcion general
     */
    private String requestWS(JSONObject objJson) throws ProtocolException, MalformedURLException, IOException, NoSuchAlgorithmException, IllegalBlockSizeException, InvalidKeyException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchPaddingException {
        String jsonText     = objJson.toString();
        AES aes             = new AES();
        // The JSON text is encrypted with apiSecret; the plain JSON is never sent.
        String strEncriptada= aes.encriptacion(jsonText,apiSecret);
        
        // The ciphertext is URL-encoded so characters such as + / = are not altered when the form
        // body is decoded; idUsuario is not encoded.
        strEncriptada = URLEncoder.encode(strEncriptada, "UTF-8");
        
        String urlParameters = "idUsuario=" + idUsuario +"&data=" + strEncriptada;

        URL url                 = new URL( endPoint );
        HttpURLConnection conn  = (HttpURLConnection) url.openConnection();

        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // writeBytes writes only the low byte of each char, so the body is correct only while
        // urlParameters is ASCII.
        DataOutputStream stream = new DataOutputStream(conn.getOutputStream());
        stream.writeBytes(urlParameters);
        stream.flush();
        stream.close();

        //Coneccion con el Host.
        BufferedReader in = new BufferedReader(
                new InputStreamReader( conn.getInputStream() )
        );
        StringBuilder response = new StringBuilder();
        String inputLine;
        // readLine drops line terminators, so a multi-line response is joined into one line.
        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();
        conn.disconnect();
        
        // The result is the cleaned response text; it is not decrypted here.
        return limpiaCedena(response.toString());
    }
    
    /**
     * Limpia la cadena de respuesta del WS con expresion regular para evitar caracteres no permitidos.
     * @param response Respuesta del WS
     * @return Respuesa encriptada con caracteres corregidos.
     */
    private String limpiaCedena(String response){
        
        // Everything except letters, digits, '/', '+' and '=' is removed, e.g. "\"Ab+1=\"\n"
        // becomes "Ab+1=". Spaces, quotes, braces and any other punctuation are removed too.
        String stringValid  = "[^a-zA-Z0-9/+=]";
        response            = response.replaceAll(stringValid, "");
        
        return response;
    }
}
