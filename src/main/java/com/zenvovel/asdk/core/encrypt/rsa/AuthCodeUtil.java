/*
 * Implements a keyed stream-cipher token format: the key is hashed into MD5-derived parts, and one
 * of them is mixed with a random 4-character salt so that equal inputs encrypt differently.
 * authcodeEncode puts a 26-byte header of expiry and checksum before the text, runs the whole
 * through crypt and prefixes the salt in clear. authcodeDecode reverses these steps and accepts
 * the text only if both header fields check out. crypt is its own inverse, so one routine serves
 * both directions given the same derived key.
 */
package com.zenvovel.asdk.core.encrypt.rsa;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * authcode 加解密: 以密钥派生的RC4式流密码加密
 * "10位过期时间 + md5(明文 + keyb)前16位 + 明文",输出为 4位随机keyc + 去掉'='的Base64。
 * 解码时校验过期时间与md5,密钥错误或密文被改动时返回空串。
 */
public class AuthCodeUtil {
    private static final int CKEY_LENGTH = 4;

    /**
     * 编码,不设过期时间(10位0)
     */
    public static String authcodeEncode(String content, String key) {
        // keyMd5 is 32 hex characters: its second half yields keyb, the checksum salt, and its
        // first half yields keya inside cryptKey.
        String keyMd5 = md5(key);
        String keyb = md5(keyMd5.substring(16, 32));
        String random = md5(Long.toString(System.nanoTime()) + new SecureRandom().nextLong());
        // The last 4 hex characters of a random MD5 form keyc, sent in clear as the prefix that
        // authcodeDecode reads back.
        String keyc = random.substring(32 - CKEY_LENGTH);
        // Ten zeros mean no expiry, then 16 hex characters of checksum, giving the fixed
        // 26-character header that the decoder slices at 10 and 26.
        String head = "0000000000" + md5(content + keyb).substring(0, 16);
        byte[] plain = concat(head.getBytes(StandardCharsets.UTF_8), content.getBytes(StandardCharsets.UTF_8));
        byte[] result = crypt(plain, cryptKey(keyMd5, keyc));
        return keyc + Base64.encodeToString(result, Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static String authcodeDecode(String content, String key) {
        if (content == null || key == null || content.length() < CKEY_LENGTH) {
            return "";
        }
        try {
            String keyMd5 = md5(key);
            String keyb = md5(keyMd5.substring(16, 32));
            String keyc = content.substring(0, CKEY_LENGTH);
            byte[] result = crypt(Base64.decode(content.substring(CKEY_LENGTH), Base64.DEFAULT), cryptKey(keyMd5, keyc));
            // Output shorter than the 26-byte header cannot hold expiry and checksum, so it is
            // rejected.
            if (result.length < 26) {
                return "";
            }
            // A non-numeric expiry throws NumberFormatException, which the catch turns into an
            // empty string.
            long expiry = Long.parseLong(new String(result, 0, 10, StandardCharsets.US_ASCII));
            String text = new String(result, 26, result.length - 26, StandardCharsets.UTF_8);
            String check = new String(result, 10, 16, StandardCharsets.US_ASCII);
            // Expiry 0 never expires; any other value must be later than the current Unix time in
            // seconds.
            boolean alive = expiry == 0 || expiry > System.currentTimeMillis() / 1000;
            // A wrong key produces different keystream bytes, so the checksum recomputed over the
            // garbled text does not match and the empty string is returned.
            return alive && check.equals(md5(text + keyb).substring(0, 16)) ? text : "";
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static byte[] cryptKey(String keyMd5, String keyc) {
        String keya = md5(keyMd5.substring(0, 16));
        // Both parts are 32-character MD5 hex strings, so the RC4 key is 64 ASCII bytes and
        // depends on both the secret key and the per-message salt.
        return (keya + md5(keya + keyc)).getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] crypt(byte[] data, byte[] cryptKey) {
        int[] box = new int[256];
        for (int i = 0; i < 256; i++) {
            box[i] = i;
        }
        // Key scheduling: permutes box with the key bytes, cycling through the 64-byte key four
        // times over 256 steps.
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + box[i] + cryptKey[i % cryptKey.length]) % 256;
            int tmp = box[i];
            box[i] = box[j];
            box[j] = tmp;
        }
        byte[] out = new byte[data.length];
        // Each data byte is XORed with the next keystream byte, so running crypt twice with the
        // same key restores the input.
        for (int i = 0, a = 0, j = 0; i < data.length; i++) {
            a = (a + 1) % 256;
            j = (j + box[a]) % 256;
            int tmp = box[a];
            box[a] = box[j];
            box[j] = tmp;
            out[i] = (byte) (data[i] ^ box[(box[a] + box[j]) % 256]);
        }
        return out;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns a signed byte into 0 to 255, so each of the 16 bytes prints as
                // two lowercase hex digits, 32 characters in all.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
