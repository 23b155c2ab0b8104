/*
 * Encrypts JSON as a device does, without using AesCipher. It checks that AesCipher.decrypt
 * returns the padded plaintext, once for a key shorter than 16 bytes and once for a longer one.
 */
package app.iot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** AesCipher reads what a device sends: Base64 of a random IV followed by AES-CBC of the block-padded JSON. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AesCipherTest {

    /** The device side, without AesCipher: key cut or NUL-padded to 16 bytes, NUL padding to the block size. */
    private static String deviceEncrypt(String key, String message) throws Exception {
        // copyOf both cuts a longer key and pads a shorter one with zero bytes, so the AES key is
        // always 16 bytes.
        byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.US_ASCII), 16);
        byte[] iv = new byte[16];
        // A random IV means the ciphertext differs on each run, so decrypt has to take the IV from
        // the first 16 bytes.
        new SecureRandom().nextBytes(iv);
        // Rounds the length up to a multiple of 16, as NoPadding needs. For example, 54 characters
        // become 64 bytes, the last 10 of them zero. The character count equals the byte count
        // only for ASCII text.
        byte[] plain = Arrays.copyOf(message.getBytes(StandardCharsets.US_ASCII), (message.length() + 15) / 16 * 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain);
        byte[] wire = Arrays.copyOf(iv, 16 + encrypted.length);
        System.arraycopy(encrypted, 0, wire, 16, encrypted.length);
        return Base64.getEncoder().encodeToString(wire);
    }

    @Test
    public void decryptsWhatADeviceEncryptedWithAShortKey() throws Exception {
        String message = "{\"udid\":\"a0b1c2d3e4f5\",\"state\":{\"settings\":{\"pow\":1}}}";
        byte[] decrypted = AesCipher.decrypt("devpass1", deviceEncrypt("devpass1", message));
        // decrypt keeps the zero padding, so the result is all 64 padded bytes and the JSON parse
        // must accept the trailing zeros.
        assertArrayEquals(Arrays.copyOf(message.getBytes(StandardCharsets.US_ASCII), 64), decrypted);
        assertEquals("a0b1c2d3e4f5", new JSONObject(new String(decrypted, StandardCharsets.US_ASCII)).getString("udid"));
    }

    @Test
    public void decryptsWithALongKeyCutTo16Bytes() throws Exception {
        String key = "0123456789abcdef-and-more";
        String message = "{\"udid\":\"f5e4d3c2b1a0\"}";
        byte[] decrypted = AesCipher.decrypt(key, deviceEncrypt(key, message));
        // trim drops the trailing zero bytes, because it removes every character at or below a
        // space from both ends.
        assertEquals(message, new String(decrypted, StandardCharsets.US_ASCII).trim());
    }
}
