/*
 * Encrypts and decrypts tracking payloads with AES-CBC under one key, set through setKey and
 * shared by every caller of the singleton. encrypt puts a fresh random 16-byte IV before the
 * ciphertext and Base64-encodes the pair, and decrypt splits the same layout apart again. Both log
 * the cause and return null instead of throwing, so callers must check for null.
 */
package com.zenvovel.asdk.core.encrypt.aes;

import android.util.Base64;

import com.zenvovel.asdk.core.log.LogUtils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 打点数据的AES加解密: AES/CBC/PKCS5Padding,密钥为设置aes_key的UTF-8字节(16/24/32字节),
 * 密文为 Base64(16字节随机IV + 密文)
 */
public class TrackerAesHelper {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final TrackerAesHelper INSTANCE = new TrackerAesHelper();

    /**
     * Volatile so a key set on one thread is seen by requests on other threads; a key whose UTF-8
     * length is not 16, 24 or 32 bytes makes cipher.init throw, so every call then returns null.
     */
    private volatile String key = "";

    public static TrackerAesHelper getInstance() {
        return INSTANCE;
    }

    public void setKey(String key) {
        this.key = key == null ? "" : key;
    }

    public String encrypt(String content) {
        if (content == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
            // Example: a 5-byte text pads to one 16-byte block, so out holds 32 bytes and the
            // Base64 string has 44 characters.
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            LogUtils.e("aes encrypt fail:" + e);
            return null;
        }
    }

    public String decrypt(String content) {
        try {
            byte[] data = Base64.decode(content, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first 16 decoded bytes are the IV and the rest is ciphertext; input shorter than
            // 16 bytes throws here and ends in null.
            cipher.init(Cipher.DECRYPT_MODE, secretKey(), new IvParameterSpec(data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogUtils.e("aes decrypt fail:" + e);
            return null;
        }
    }

    private SecretKeySpec secretKey() {
        return new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
    }
}
