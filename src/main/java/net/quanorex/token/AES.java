package net.quanorex.token;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Clase para la encriptacion AES de los datos enviados al WS
 */
public class AES {

    /**
     * Encripta un texto con AES/CBC/PKCS5Padding y un IV aleatorio de 16 bytes.
     * @param texto Texto a encriptar
     * @param llave Clave de encriptacion; sus bytes UTF-8 deben ser 16, 24 o 32
     * @return Base64 del IV seguido del texto encriptado
     * @throws NoSuchAlgorithmException Excepcion general
     * @throws NoSuchPaddingException Excepcion general
     * @throws InvalidKeyException Si la llave no mide 16, 24 o 32 bytes
     * @throws InvalidAlgorithmParameterException Excepcion general
     * @throws IllegalBlockSizeException Excepcion general
     * @throws BadPaddingException Excepcion general
     */
    public String encriptacion(String texto, String llave) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(llave.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
        byte[] encriptado = cipher.doFinal(texto.getBytes(StandardCharsets.UTF_8));

        byte[] resultado = new byte[iv.length + encriptado.length];
        System.arraycopy(iv, 0, resultado, 0, iv.length);
        System.arraycopy(encriptado, 0, resultado, iv.length, encriptado.length);
        return Base64.getEncoder().encodeToString(resultado);
    }
}
