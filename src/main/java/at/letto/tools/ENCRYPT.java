package at.letto.tools;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashes and encryption: MD5 as hex, password-based AES encryption of texts, RSA keys.
 * enc writes Base64 of salt (16 bytes), IV (12 bytes) and the AES-GCM cipher text; the AES key
 * is derived from the password with PBKDF2.
 */
public class ENCRYPT {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int SALT_LEN = 16;
    private static final int IV_LEN = 12;
    private static final int ITERATIONS = 10000;
    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /** MD5 of the text (UTF-8) as 32 lower-case hex digits. */
    public static String md5(String text) {
        if (text == null) text = "";
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Encrypts the text with the password; null stays null. */
    public static String enc(String plain, String key) {
        if (plain == null) return null;
        try {
            byte[] salt = new byte[SALT_LEN];
            byte[] iv = new byte[IV_LEN];
            RANDOM.nextBytes(salt);
            RANDOM.nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, aesKey(key == null ? new char[0] : key.toCharArray(), salt), new GCMParameterSpec(128, iv));
            byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            ByteBuffer bb = ByteBuffer.allocate(SALT_LEN + IV_LEN + ct.length);
            bb.put(salt).put(iv).put(ct);
            return Base64.getEncoder().encodeToString(bb.array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decrypts a text written by enc; throws on a wrong password or a text in another format.
     * null stays null.
     */
    public static String decrypt(String cipher, char[] key) throws GeneralSecurityException {
        if (cipher == null) return null;
        byte[] all = Base64.getDecoder().decode(cipher.trim());
        if (all.length < SALT_LEN + IV_LEN + 16) throw new GeneralSecurityException("Kein verschlüsselter Text");
        ByteBuffer bb = ByteBuffer.wrap(all);
        byte[] salt = new byte[SALT_LEN];
        byte[] iv = new byte[IV_LEN];
        byte[] ct = new byte[all.length - SALT_LEN - IV_LEN];
        bb.get(salt).get(iv).get(ct);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, aesKey(key == null ? new char[0] : key, salt), new GCMParameterSpec(128, iv));
        return new String(c.doFinal(ct), StandardCharsets.UTF_8);
    }

    /** Like decrypt, but never throws: a text that cannot be decrypted is returned unchanged. */
    public static String dec(String cipher, String key) {
        try {
            return decrypt(cipher, key == null ? new char[0] : key.toCharArray());
        } catch (Exception e) {
            return cipher;
        }
    }

    /**
     * A stored secret of the server (e.g. the configuration entry restKey), encrypted by enc with
     * the empty password; a value stored in plain text is returned unchanged.
     */
    public static String dec(String cipher) {
        return dec(cipher, "");
    }

    private static SecretKeySpec aesKey(char[] password, byte[] salt) throws GeneralSecurityException {
        byte[] k = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password, salt, ITERATIONS, 128)).getEncoded();
        return new SecretKeySpec(k, "AES");
    }

    /** Base64 of a URL (alphabet "-_", padding left out) to standard Base64. */
    public static String base64URLtoBase64(String s) {
        if (s == null) return null;
        String b = s.trim().replace('-', '+').replace('_', '/');
        while (b.length() % 4 != 0) b += "=";
        return b;
    }

    public static KeyPair generateRSAkeypair() throws NoSuchAlgorithmException {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        return g.generateKeyPair();
    }

    /** The public key (X.509) as Base64. */
    public static String publicKeyBase64FromRSAkeypair(KeyPair keyPair) {
        return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
    }

    /** The private key (PKCS#8) as Base64. */
    public static String privateKeyBase64FromRSAkeypair(KeyPair keyPair) {
        return Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded());
    }

    /** Decrypts a Base64 RSA cipher text (PKCS#1 padding) with a Base64 PKCS#8 private key. */
    public static String decryptTextRSAprivate(String base64Cipher, String privateKeyBase64) throws GeneralSecurityException {
        PrivateKey key = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKeyBase64.trim())));
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.DECRYPT_MODE, key);
        return new String(c.doFinal(Base64.getDecoder().decode(base64Cipher.trim())), StandardCharsets.UTF_8);
    }

    /** A random key of letters and digits. */
    public static String generateKey(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(KEY_CHARS.charAt(RANDOM.nextInt(KEY_CHARS.length())));
        return sb.toString();
    }
}
