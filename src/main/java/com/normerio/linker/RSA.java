/*
 * Holds this side's RSA key pair plus the public key of the other side. encrypt and verify use the
 * counterpart key, which must be set through a setter first or checkCounterKey throws; decrypt and
 * sign use this side's private key and need no setup. The String variants turn text into UTF-8 and
 * carry binary results as Base64. Keys come from fresh 2048-bit generation or from Base64 X.509
 * public and PKCS#8 private encodings through fromBase64.
 */
package com.normerio.linker;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public class RSA {
    private final PrivateKey privateKey;
    private final PublicKey ownPublicKey;
    /**
     * Null until setPublicKey or setPublicKeyBase64 runs; it can be replaced later.
     */
    private PublicKey counterPublicKey;

    public RSA() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair pair = gen.generateKeyPair();
        this.privateKey = pair.getPrivate();
        this.ownPublicKey = pair.getPublic();
    }

    /**
     * Used by fromBase64; the counterpart key starts unset, as with the generating constructor.
     */
    private RSA(PrivateKey priv, PublicKey pub) {
        this.privateKey = priv;
        this.ownPublicKey = pub;
    }

    // --- Setters ---
    public void setPublicKey(PublicKey key) {
        this.counterPublicKey = key;
    }

    public void setPublicKeyBase64(String base64Key) throws Exception {
        this.counterPublicKey = decodePublicKey(base64Key);
    }

    // --- Getters ---
    public PublicKey getPublicKey() {
        return this.ownPublicKey;
    }

    public String getPublicKeyBase64() {
        return Base64.getEncoder().encodeToString(this.ownPublicKey.getEncoded());
    }

    // --- Bytes API ---
    public byte[] encrypt(byte[] data) throws Exception {
        checkCounterKey();
        // A new Cipher per call, since Cipher objects keep state; the transformation "RSA" leaves
        // mode and padding to the provider's defaults.
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.ENCRYPT_MODE, counterPublicKey);
        return cipher.doFinal(data);
    }

    public byte[] decrypt(byte[] encrypted) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(encrypted);
    }

    // --- Base64 convenience API ---
    public String encrypt(String data) throws Exception {
        // One doFinal call handles the whole input, so text longer than a single block for the key
        // size is rejected.
        byte[] cipher = encrypt(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(cipher);
    }

    public String decrypt(String base64Data) throws Exception {
        byte[] cipher = Base64.getDecoder().decode(base64Data);
        byte[] plain = decrypt(cipher);
        return new String(plain, StandardCharsets.UTF_8);
    }

    // --- Signing ---
    public byte[] sign(byte[] data) throws Exception {
        // SHA256withRSA hashes the data first, so input of any length can be signed.
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(privateKey);
        sig.update(data);
        return sig.sign();
    }

    public boolean verify(byte[] data, byte[] signatureBytes) throws Exception {
        checkCounterKey();
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initVerify(counterPublicKey);
        sig.update(data);
        return sig.verify(signatureBytes);
    }

    // --- Base64 sign/verify convenience ---
    public String sign(String data) throws Exception {
        byte[] sigBytes = sign(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(sigBytes);
    }

    public boolean verify(String data, String base64Signature) throws Exception {
        // A malformed Base64 signature throws IllegalArgumentException from the decoder instead of
        // returning false.
        byte[] sigBytes = Base64.getDecoder().decode(base64Signature);
        return verify(data.getBytes(StandardCharsets.UTF_8), sigBytes);
    }

    // --- Helpers ---
    private static PublicKey decodePublicKey(String base64Key) throws Exception {
        KeyFactory factory = KeyFactory.getInstance("RSA");
        // Expects the same X.509 encoding that getPublicKeyBase64 produces, so the two sides can
        // exchange keys in that form.
        return factory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64Key)));
    }

    public static RSA fromBase64(String pubBase64, String privBase64) throws Exception {
        // The public key must be Base64 X.509 and the private key Base64 PKCS#8; the result has no
        // counterpart key until a setter is called.
        KeyFactory factory = KeyFactory.getInstance("RSA");
        PublicKey pub = factory.generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(pubBase64)));
        PrivateKey priv = factory.generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privBase64)));
        return new RSA(priv, pub);
    }

    private void checkCounterKey() {
        if (counterPublicKey == null) {
            throw new IllegalStateException("Counter public key not set");
        }
    }

}
