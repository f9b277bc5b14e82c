package com.normerio.linker;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with an own key for encryption and a peer key for decryption.
 * - Encrypt: returns [12B nonce || ciphertext||tag]
 * - Decrypt: expects [12B nonce || ciphertext||tag]
 * - Non-static encryptedLength(len) returns exact encrypted length for a given plaintext length.
 */
public class AES {
    /**
     * GCM appends a 128-bit (16-byte) tag to the ciphertext, so every encrypted message is
     * NONCE_BYTES + 16 = 28 bytes longer than its plaintext.
     */
    private static final int TAG_BITS = 128;
    private static final int KEY_BITS = 256;
    private static final int NONCE_BYTES = 12;
    private static final String TRANSFORM = "AES/GCM/NoPadding";

    private final SecretKey ownKey;
    /**
     * Not final because it is set after construction from the peer's shared key; until then
     * decrypt throws IllegalStateException. Data from encrypt here can only be read by a peer
     * whose counter key is this instance's own key.
     */
    private SecretKey peerKey;
    private final SecureRandom rnd = new SecureRandom();


    /** Generate a random 256-bit AES key (use getKeyBase64() to share). */
    
    public AES() throws Exception {
        KeyGenerator kg = KeyGenerator.getInstance("AES");
        kg.init(KEY_BITS);
        this.ownKey = kg.generateKey();
    }

    /** Start with our existing AES key. */

    public AES(SecretKey key) {
        this.ownKey = key;
    }

    /** Provide the PEER's AES key (used to decrypt their messages). */

    public void setCounterKey(SecretKey key) {
        this.peerKey = key;
    }

    /** Convenience: set peer key from base64. */

    public void setCounterKeyBase64(String b64) {
        this.peerKey = new SecretKeySpec(Base64.getDecoder().decode(b64), "AES");
    }

    /** Share our own key with the peer (store/transit). */

    public String getKeyBase64() {
        return Base64.getEncoder().encodeToString(ownKey.getEncoded());
    }

    public SecretKey getKey() {
        return ownKey;
    }

    // ===== ENCRYPT =====

    /** Encrypt with our OWN key → [nonce||ct||tag]. */
    
    public byte[] encrypt(byte[] plaintext) throws Exception {
        return encrypt(plaintext, null);
    }

    /**
     * A fresh random 12-byte nonce per call keeps (key, nonce) pairs from repeating, and a new
     * Cipher per call means none is shared between callers. Null and empty aad are treated alike,
     * so the decrypting side must pass the same bytes or none.
     */
    public byte[] encrypt(byte[] plaintext, byte[] aad) throws Exception {
        byte[] nonce = new byte[NONCE_BYTES];
        rnd.nextBytes(nonce);

        Cipher c = Cipher.getInstance(TRANSFORM);
        c.init(Cipher.ENCRYPT_MODE, ownKey, new GCMParameterSpec(TAG_BITS, nonce));
        if (aad != null && aad.length > 0)
            c.updateAAD(aad);
        byte[] ctAndTag = c.doFinal(plaintext);

        byte[] out = new byte[nonce.length + ctAndTag.length];
        System.arraycopy(nonce, 0, out, 0, nonce.length);
        System.arraycopy(ctAndTag, 0, out, nonce.length, ctAndTag.length);
        return out;
    }

    /** String → Base64([nonce||ct||tag]). */

    public String encrypt(String plainText) throws Exception {
        return Base64.getEncoder().encodeToString(encrypt(plainText.getBytes(StandardCharsets.UTF_8), null));
    }

    // ===== DECRYPT =====

    /** Decrypt [nonce||ct||tag] using the PEER key (set via setCounterKey...). */

    public byte[] decrypt(byte[] nonceAndCtAndTag) throws Exception {
        return decrypt(nonceAndCtAndTag, null);
    }

    public byte[] decrypt(byte[] nonceAndCtAndTag, byte[] aad) throws Exception {
        if (peerKey == null)
            throw new IllegalStateException("Counter AES key not set");
        // 28 bytes is the smallest valid input (nonce plus tag, empty plaintext); anything shorter
        // cannot be split.
        if (nonceAndCtAndTag.length < NONCE_BYTES + (TAG_BITS / 8))
            throw new IllegalArgumentException("Ciphertext too short");

        byte[] nonce = Arrays.copyOfRange(nonceAndCtAndTag, 0, NONCE_BYTES);
        byte[] ctAndTag = Arrays.copyOfRange(nonceAndCtAndTag, NONCE_BYTES, nonceAndCtAndTag.length);

        Cipher c = Cipher.getInstance(TRANSFORM);
        // doFinal fails with AEADBadTagException if the key, nonce, ciphertext or aad differ from
        // those used to encrypt.
        c.init(Cipher.DECRYPT_MODE, peerKey, new GCMParameterSpec(TAG_BITS, nonce));
        if (aad != null && aad.length > 0)
            c.updateAAD(aad);
        return c.doFinal(ctAndTag);
    }

    /** Base64([nonce||ct||tag]) → String using PEER key. */
    
    public String decrypt(String base64CipherText) throws Exception {
        return new String(decrypt(Base64.getDecoder().decode(base64CipherText), null), StandardCharsets.UTF_8);
    }

    // ===== UTILS =====

    public static AES fromBase64(String b64Key) {
        return new AES(new SecretKeySpec(Base64.getDecoder().decode(b64Key), "AES"));
    }
    
    /** Total encrypted size: 12B nonce + plaintextLen + 16B tag. */
    
    public int encryptedLength(int plaintextLen) {
        // Exact because GCM adds no padding: 100 plaintext bytes give 12 + 100 + 16 = 128.
        return NONCE_BYTES + plaintextLen + (TAG_BITS / 8);
    }

}
