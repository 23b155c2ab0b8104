/*
 * Encrypts strings with AES-CBC, decrypts the Base64 form that encrypt produces, and hashes
 * strings to SHA-1 hex. Both cipher paths pass the key through padKey, so the same key string
 * gives the same 16-byte key on each side. Encryption puts a random IV in front of the plaintext
 * and then encrypts both. Decryption uses the first decoded block as the IV for the rest. Failures
 * are logged and return null, or an empty string for the hash.
 */
package app.iot;

import android.util.Base64;
import android.util.Log;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    private static final String TAG = "d";

    /**
     * Truncates to 16 characters or right-pads with NUL characters; for example, "abc" becomes
     * "abc" plus 13 NULs. ASCII input therefore yields a 16-byte AES-128 key.
     */
    public static String padKey(String keyStr) {
        if (keyStr.length() == 16) {
            return keyStr;
        } else if (keyStr.length() > 16) {
            return keyStr.substring(0, 16);
        }

        final StringBuilder strBuilder = new StringBuilder(16);
        strBuilder.append(keyStr);
        final int lenDiff = 16 - keyStr.length();
        for (int i = 0; i < lenDiff; ++i) {
            strBuilder.append('\0');
        }
        return strBuilder.toString();
    }


    public static byte[] decrypt(String key, String encryptedString) {
        if (encryptedString.isEmpty()) {
            return null;
        }

        // 24 Base64 characters decode to at most 18 bytes, so anything shorter cannot hold the
        // 16-byte IV plus ciphertext. The next check rejects input that is not made of whole
        // Base64 quartets.
        if (encryptedString.length() < 24) {
            return null;
        }

        if (encryptedString.length() % 4 != 0) {
            return null;
        }

        final byte[] encryptedStringData = Base64.decode(encryptedString, Base64.NO_WRAP);
        final byte[] iv = new byte[16];
        // In CBC, block n decrypts with block n-1 as its IV. Using encrypt's first output block as
        // the IV therefore recovers the plaintext that followed the IV prefix.
        final byte[] input = new byte[encryptedStringData.length - 16];
        for (int i = 0; i < 16; ++i) {
            iv[i] = encryptedStringData[i];
        }

        for (int i = 16; i < encryptedStringData.length; ++i) {
            input[i - 16] = encryptedStringData[i];
        }

        final SecretKeySpec keySpec = new SecretKeySpec(padKey(key).getBytes(), "AES");
        final IvParameterSpec ivSpec = new IvParameterSpec(iv);
        try {
            // NoPadding leaves the PKCS7 padding bytes from encryptInternal at the end of the
            // result. A ciphertext length that is not a multiple of 16 makes doFinal throw, which
            // ends in null.
            final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            return cipher.doFinal(input);
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
            return null;
        }
    }

    public static String encrypt(String plainText, String key) {
        return encryptInternal(plainText, key, false);
    }

    public static String  encryptInternal(
            String plainText,
            String sXX,
            boolean urlSafeEncode) {

        byte[] iv = new byte[16];
        SecureRandom randomSecureRandom = new SecureRandom();
        randomSecureRandom.nextBytes(iv);

        String cKey = padKey(sXX);
        byte[] enKey = cKey.getBytes();

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            SecretKey secretKeySpec = new SecretKeySpec(enKey, "AES");
            IvParameterSpec ivParameterSpec=new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);

            // Each char is cast to a byte, which keeps only its low 8 bits. The IV bytes come
            // first.
            byte[] intermediateBytes =new byte[plainText.length()+16];
            for(int i=0;i<16;i++){
                intermediateBytes[i]=iv[i];
            }
            for(int i=0;i<plainText.length();i++){
                intermediateBytes[i+16]=(byte)plainText.charAt(i);
            }
            byte[] encryptedByteArray=cipher.doFinal(intermediateBytes);
            return Base64.encodeToString(encryptedByteArray, urlSafeEncode ? (Base64.NO_WRAP | Base64.URL_SAFE) : Base64.NO_WRAP);
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
            return null;
        }
    }

    public static String sha1(String input) {
        try {
            MessageDigest mDigest = MessageDigest.getInstance("SHA-1");
            mDigest.reset();
            byte[] result = mDigest.digest(input.getBytes(StandardCharsets.UTF_8));
            // Signum 1 reads the digest as unsigned. %040x left-pads with zeros to the 40 hex
            // digits of a 20-byte digest.
            return String.format("%040x", new BigInteger(1, result));
        } catch (Exception ex) {
            Log.d(TAG, ex.toString());
            return "";
        }
    }
}
