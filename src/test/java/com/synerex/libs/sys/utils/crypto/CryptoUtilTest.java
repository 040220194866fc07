/*
 * Checks CryptoUtil's MD5 hex digest of a non-ASCII string, and an AES round trip in which text
 * encrypted with a password decrypts back with the same password.
 */
package com.synerex.libs.sys.utils.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoUtilTest {

    @Test
    public void hashIsTheFullHexDigestOfTheWholeString() {
        // MD5 of the UTF-8 bytes of "café": five bytes, and a digest with a leading zero.
        assertEquals("07117fe4a1ebd544965dc19573183da2", CryptoUtil.getMd5("caf\u00e9", CryptoUtil.MD5_ALGORITHM));
    }

    @Test
    public void textEncryptedWithAPasswordDecryptsWithIt() throws Exception {
        CryptoUtil cryptoUtil = new CryptoUtil("AES", "UTF-8");

        String encrypted = cryptoUtil.encrypt("officer", "Plate 7ABC123, caf\u00e9");

        // The ciphertext must differ from the plain text, so encrypt cannot simply return its
        // input.
        assertNotEquals("Plate 7ABC123, caf\u00e9", encrypted);
        assertEquals("Plate 7ABC123, caf\u00e9", cryptoUtil.decrypt("officer", encrypted));
    }
}
