/*
 * Stand-in for the payment gateway's token web service (an outside server that can't be had here).
 * It serves /CobroToken/Altatoken, /CobroToken/Transacciontoken and /CobroToken/Bajatoken on
 * localhost, checks idUsuario, decrypts data with its key, prints the operation and answers with
 * {"metodo":...,"data":...} encrypted the same way. It keeps no tokens.
 *
 * java stubs/sandbox/PasarelaSandbox.java PUERTO ID_USUARIO LLAVE
 */
package sandbox;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PasarelaSandbox {

    public static void main(String[] args) throws IOException {
        HttpServer servidor = iniciar(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Pasarela sandbox en localhost:" + servidor.getAddress().getPort());
    }

    /**
     * Inicia la pasarela en localhost; con puerto 0 toma uno libre.
     */
    public static HttpServer iniciar(int puerto, String idUsuario, String llave) throws IOException {
        HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        for (String metodo : new String[] {"Altatoken", "Transacciontoken", "Bajatoken"}) {
            servidor.createContext("/CobroToken/" + metodo, intercambio -> atender(intercambio, metodo, idUsuario, llave));
        }
        servidor.start();
        return servidor;
    }

    private static void atender(HttpExchange intercambio, String metodo, String idUsuario, String llave) throws IOException {
        Map<String, String> campos = new HashMap<>();
        try (InputStream cuerpo = intercambio.getRequestBody()) {
            for (String par : new String(cuerpo.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] partes = par.split("=", 2);
                campos.put(URLDecoder.decode(partes[0], StandardCharsets.UTF_8),
                        partes.length > 1 ? URLDecoder.decode(partes[1], StandardCharsets.UTF_8) : "");
            }
        }
        if (!idUsuario.equals(campos.get("idUsuario"))) {
            responder(intercambio, 403, "idUsuario desconocido\n");
            return;
        }
        String json;
        try {
            json = desencriptar(campos.get("data"), llave);
        } catch (GeneralSecurityException | RuntimeException e) {
            responder(intercambio, 400, "data no se desencripta\n");
            return;
        }
        System.out.println(metodo + " " + json);
        try {
            responder(intercambio, 200, "\"" + encriptar("{\"metodo\":\"" + metodo + "\",\"data\":" + json + "}", llave) + "\"\n");
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static void responder(HttpExchange intercambio, int estado, String texto) throws IOException {
        byte[] bytes = texto.getBytes(StandardCharsets.UTF_8);
        intercambio.sendResponseHeaders(estado, bytes.length);
        try (OutputStream salida = intercambio.getResponseBody()) {
            salida.write(bytes);
        }
    }

    /**
     * Desencripta Base64 de un IV de 16 bytes seguido del texto AES/CBC/PKCS5Padding.
     */
    public static String desencriptar(String base64, String llave) throws GeneralSecurityException {
        byte[] datos = Base64.getDecoder().decode(base64);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, clave(llave), new IvParameterSpec(datos, 0, 16));
        return new String(cipher.doFinal(Arrays.copyOfRange(datos, 16, datos.length)), StandardCharsets.UTF_8);
    }

    private static String encriptar(String texto, String llave) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, clave(llave), new IvParameterSpec(iv));
        byte[] encriptado = cipher.doFinal(texto.getBytes(StandardCharsets.UTF_8));
        byte[] resultado = Arrays.copyOf(iv, 16 + encriptado.length);
        System.arraycopy(encriptado, 0, resultado, 16, encriptado.length);
        return Base64.getEncoder().encodeToString(resultado);
    }

    private static SecretKeySpec clave(String llave) {
        return new SecretKeySpec(llave.getBytes(StandardCharsets.UTF_8), "AES");
    }
}
