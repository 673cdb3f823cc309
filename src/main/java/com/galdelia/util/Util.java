/*
 * Stores text as UTF-8 in app-private files, and turns text into Base64 of a random 16-byte IV
 * followed by AES-CBC cipher text, and back. The key is rebuilt on each call the same way, so any
 * output of encrypt can later go through decrypt. Failures come back as null rather than
 * exceptions, so callers must check for it. The tests read a stored file, then decrypt it, to
 * check the activation data.
 */
package com.galdelia.util;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Private file storage, its encryption (AES-CBC, the IV stored before the cipher text, in Base64)
 * and logging.
 */
public class Util {
    private static final String TAG = "JBCP";
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    /**
     * Returns the text of the app's private file, or null when there is none.
     */
    public static String readFile(Context context, String name) {
        // openFileInput throws FileNotFoundException when the file does not exist, which is turned
        // into null below, the same result a read error gives.
        try (InputStream in = context.openFileInput(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // read returns -1 only at end of stream, so the loop copies every chunk of up to 4096
            // bytes until then.
            while ((len = in.read(buffer)) >= 0) {
                out.write(buffer, 0, len);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            Log.e(TAG, "readFile " + name, e);
            return null;
        }
    }

    public static void writeFile(Context context, String data, String name) {
        // MODE_PRIVATE replaces any earlier content of the file; only an IOException is caught, so
        // a null data throws to the caller.
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "writeFile " + name, e);
        }
    }

    private static SecretKeySpec key() throws Exception {
        // The first 16 bytes of the SHA-256 digest of a fixed string make a 128-bit AES key that
        // is identical on every call.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("com.galdelia.util.Util".getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    public static String encrypt(String plain) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV per call means encrypting the same text twice gives different
            // output, so the IV must travel with the cipher text.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // Layout is IV then body: "hello" pads to one 16-byte block, giving 32 bytes and 44
            // Base64 characters.
            byte[] all = Arrays.copyOf(iv, IV_LENGTH + body.length);
            System.arraycopy(body, 0, all, IV_LENGTH, body.length);
            return Base64.encodeToString(all, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "encrypt", e);
            return null;
        }
    }

    /**
     * Returns null for null, or for text that does not decrypt.
     */
    public static String decrypt(String encrypted) {
        if (encrypted == null) {
            return null;
        }
        try {
            byte[] all = Base64.decode(encrypted, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(CIPHER);
            // The first 16 decoded bytes are read back as the IV. Input shorter than that, bad
            // Base64 or a wrong padding throws and ends in the null below.
            cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(all, 0, IV_LENGTH));
            return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    public static String bin2hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Masking with 0xFF stops a negative byte from being sign-extended, so -1 becomes "ff"
            // and each byte gives exactly two digits.
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    public static void logD(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logV(String tag, String message) {
        Log.v(tag, message);
    }
}
