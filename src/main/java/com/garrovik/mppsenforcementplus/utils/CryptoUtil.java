package com.garrovik.mppsenforcementplus.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptoUtil {

    public static final String MD5_ALGORITHM = "MD5";

    /**
     * Null or empty input, or an unknown algorithm, returns null. Any algorithm is accepted, but
     * the padding below only suits 32-hex-digit digests.
     */
    public static String getMd5(String s, String algorithm) {
        String md5 = null;
        if(s != null && !s.isEmpty()) {

            try {

                //Create MessageDigest object for the given algorithm
                MessageDigest digest = MessageDigest.getInstance(algorithm);

                //Update input string in message digest
                byte[] bytes = s.getBytes();
                digest.update(bytes, 0, bytes.length);

                //Converts message digest value in base 16 (hex)
                md5 = new BigInteger(1, digest.digest()).toString(16);

                //Fill to 32 chars
                md5 = String.format("%32s", md5).replace(" ", "0");

            } catch (NoSuchAlgorithmException e) {

                e.printStackTrace();
            }
        }

        return md5;
    }
}
