/*
 * Converts RSA keys and data to and from Base64 text and keeps the app's private key and the
 * server's public key as files in a keys folder under the app's files directory.
 * save_private_key_file writes the text from getKeyAsString, and the restore methods read it back
 * through readKeyFile and rebuild the key with a KeyFactory. The static methods need no instance,
 * while the file methods rely on the folder path set by the constructor.
 */
package ru.ixnelix.mobia.Core;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA keys and ciphers for the exchange with the server. A key travels and is stored as the Base64
 * text of its encoded form (X.509 for a public key, PKCS#8 for a private one), and encrypted data as
 * the Base64 text of the cipher bytes.
 */
public class RSAEncryptUtil {

    private static final String ALGORITHM = "RSA";
    /**
     * With PKCS#1 v1.5 padding a 2048-bit key takes at most 256 - 11 = 245 plain bytes per call
     * and yields 256 cipher bytes, which are 344 Base64 characters.
     */
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    public static final String PUBLIC_SERVER_KEY_FILE_NAME = "server_public.key";
    public static final String PRIVATE_KEY_FILE_NAME = "private.key";

    public final String KEY_DIR;

    public RSAEncryptUtil(Context context) throws NoSuchAlgorithmException {
        // The result is discarded: the call only makes construction throw NoSuchAlgorithmException
        // when the platform has no RSA KeyFactory.
        KeyFactory.getInstance(ALGORITHM);
        KEY_DIR = context.getFilesDir().getAbsolutePath() + "/keys";
    }

    public static KeyPair generateKey() throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(ALGORITHM);
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    public static String getKeyAsString(Key key) {
        // NO_WRAP keeps the text on one line, with no line breaks inside it.
        return Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP);
    }

    public static PublicKey getPublicKeyFromString(String key) throws Exception {
        // trim drops surrounding whitespace, such as a trailing newline, before decoding.
        return KeyFactory.getInstance(ALGORITHM)
                .generatePublic(new X509EncodedKeySpec(Base64.decode(key.trim(), Base64.DEFAULT)));
    }

    public static String encrypt(String text, PublicKey key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    public static byte[] decrypt(byte[] text, PrivateKey key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key);
        // text holds Base64 characters, not raw cipher bytes, so it is decoded before the cipher
        // runs.
        return cipher.doFinal(Base64.decode(text, Base64.DEFAULT));
    }

    public void save_private_key_file(PrivateKey key) throws IOException {
        new File(KEY_DIR).mkdirs();
        // An existing key file is overwritten.
        FileOutputStream output = new FileOutputStream(new File(KEY_DIR, PRIVATE_KEY_FILE_NAME));
        try {
            output.write(getKeyAsString(key).getBytes());
        } finally {
            output.close();
        }
    }

    public PrivateKey restore_private_key_file() throws Exception {
        return KeyFactory.getInstance(ALGORITHM)
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(readKeyFile(PRIVATE_KEY_FILE_NAME), Base64.DEFAULT)));
    }

    public PublicKey restore_public_key_file() throws Exception {
        return getPublicKeyFromString(readKeyFile(PUBLIC_SERVER_KEY_FILE_NAME));
    }

    private String readKeyFile(String name) throws IOException {
        File file = new File(KEY_DIR, name);
        byte[] data = new byte[(int) file.length()];
        FileInputStream input = new FileInputStream(file);
        try {
            // read may return fewer bytes than asked, so the loop repeats until the buffer, sized
            // from the file length, is full.
            int read = 0;
            while (read < data.length) read += input.read(data, read, data.length - read);
        } finally {
            input.close();
        }
        return new String(data).trim();
    }
}
