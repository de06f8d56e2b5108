/*
 * Wraps two RSA operations on a Base64 X.509 public key: encrypting a small payload with PKCS#1
 * v1.5 padding, and checking a SHA256withRSA signature. encryptByPublicKey lets errors reach its
 * caller, while verify logs any failure and reports it as false.
 */
package com.zenvovel.asdk.core.encrypt.rsa;

import android.util.Base64;

import com.zenvovel.asdk.core.log.LogUtils;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA: 公钥为Base64的X.509编码,加密RSA/ECB/PKCS1Padding,签名SHA256withRSA
 */
public class RSAUtils {
    public static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";
    public static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    /**
     * PKCS#1 v1.5 padding limits data to the modulus size minus 11 bytes, for example 245 bytes
     * with a 2048-bit key; longer input throws.
     */
    public static byte[] encryptByPublicKey(byte[] data, String publicKeyBase64) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey(publicKeyBase64));
        return cipher.doFinal(data);
    }

    public static boolean verify(byte[] data, String publicKeyBase64, String signBase64) {
        try {
            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initVerify(publicKey(publicKeyBase64));
            signature.update(data);
            // The signature arrives Base64-encoded; a malformed string, a wrong key or altered
            // data all end in false.
            return signature.verify(Base64.decode(signBase64, Base64.DEFAULT));
        } catch (Exception e) {
            LogUtils.e("rsa verify fail:" + e);
            return false;
        }
    }

    private static PublicKey publicKey(String publicKeyBase64) throws GeneralSecurityException {
        byte[] encoded = Base64.decode(publicKeyBase64, Base64.DEFAULT);
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }
}
