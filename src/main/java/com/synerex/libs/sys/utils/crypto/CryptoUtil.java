/*
 * Wraps javax.crypto so a password string can encrypt and decrypt text, and adds a static hex
 * digest helper. The string encrypt and decrypt stretch or cut the password to keySize characters
 * with getKeySpec, encode it and the text with charsetName, and pass the bytes to the byte-array
 * overloads. Those overloads build a SecretKeySpec and a Cipher from the same algorithm name.
 * Ciphertext crosses the string boundary as ISO-8859-1, so decrypt needs exactly the string
 * encrypt returned, with the same algorithm, charset and key size.
 */
package com.synerex.libs.sys.utils.crypto;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class is  simplify crypting by password
 *
 */

public class CryptoUtil {

    //default key size
    private static final int KEY_SIZE = 32;
    //MD5
    public static final String MD5_ALGORITHM = "MD5";

    //the key size
    private int keySize = KEY_SIZE;
    //Algorithm for encode
    private String algorythm;
    /**
     * Charset for the password and plaintext bytes; ciphertext strings use ISO-8859-1 instead.
     */
    private String charsetName;

    public CryptoUtil(String algorythm, String charsetName) {
        this.algorythm = algorythm;
        this.charsetName = charsetName;
    }

    public void setAlgorythm(String algorythm) {
        this.algorythm = algorythm;
    }

    public byte[] encrypt(byte[] passwsord, byte[] clear) throws Exception {
        byte[] encrypted = null;
        if (algorythm != null) {
            // The password bytes are used directly as key material, so their length must be one
            // the algorithm accepts; with a null algorythm nothing runs and null is returned.
            SecretKeySpec skeySpec = new SecretKeySpec(passwsord, algorythm);
            Cipher cipher = Cipher.getInstance(algorythm);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            encrypted = cipher.doFinal(clear);
        }
        return encrypted;
    }

    public byte[] decrypt(byte[] passwsord, byte[] encrypted) throws Exception {
        byte[] decrypted = null;
        if (algorythm != null) {
            SecretKeySpec skeySpec = new SecretKeySpec(passwsord, algorythm);
            Cipher cipher = Cipher.getInstance(algorythm);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            decrypted = cipher.doFinal(encrypted);
        }
        return decrypted;
    }

    public void setKeySize(int keySize) {
        this.keySize = keySize;
    }

    /**
     * Repeats the key by doubling until it reaches keySize characters, then cuts it to exactly
     * keySize: "abc" with 32 grows 3, 6, 12, 24, 48 and is cut to 32. Null or empty keys come back
     * unchanged. The length counts characters, so the encoded byte length can differ in multi-byte
     * charsets.
     */
    private String getKeySpec(String srcKey) {
        String key = srcKey;

        if (key != null && !key.isEmpty()) {
            while (key.length() < keySize) {
                key += key;
            }

            int trueSize = key.length();
            if (trueSize > keySize) {
                key = key.substring(0, keySize);
            }
        }
        return key;
    }

    public String encrypt(String passsword, String clear) throws Exception {

        String result = null;
        if (passsword != null && clear != null) {

            String key = getKeySpec(passsword);

            byte[] clearData = clear.getBytes(charsetName);
            byte[] keyData = key.getBytes(charsetName);
            if (clearData != null && keyData != null) {
                byte[] encriptedData = encrypt(keyData, clearData);
                // ISO-8859-1 maps each byte to one char and back, so the arbitrary cipher bytes
                // survive the round trip in decrypt.
                result = new String(encriptedData, "ISO-8859-1");
            }
        }
        return result;
    }

    public String decrypt(String passsword, String encriptedData) throws Exception {

        String result = null;
        if (passsword != null && encriptedData != null) {

            String key = getKeySpec(passsword);

            byte[] clearData = encriptedData.getBytes("ISO-8859-1");
            byte[] keyData = key.getBytes(charsetName);
            if (clearData != null && keyData != null) {
                byte[] decData = decrypt(keyData, clearData);
                result = new String(decData, charsetName);
            }
        }
        return result;
    }

    public void setCharsetName(String charsetName) {
        this.charsetName = charsetName;
    }


    /**
     * get  hash for string
     */

    public static String getMd5(String input, String algorythm) {
        String result = null;
        if (input != null && !input.isEmpty()) {

            try {
                MessageDigest digester = MessageDigest.getInstance(algorythm);
                digester.update(input.getBytes());
                // BigInteger(1, ...) reads the digest as a positive number and the format width
                // pads leading zeros: a 16-byte MD5 gives "%032x". The input uses the platform
                // default charset; null or empty input, or an unknown algorithm, yields null.
                result = String.format("%0" + digester.getDigestLength() * 2 + "x", new BigInteger(1, digester.digest()));
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

}
