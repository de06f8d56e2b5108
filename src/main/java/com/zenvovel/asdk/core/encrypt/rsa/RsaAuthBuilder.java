/*
 * Builds one encrypted request body per instance. A fresh random session key is RSA-encrypted for
 * the server and also used to authcode-encrypt the JSON body. The session key and the public key
 * stay readable through the getters so the caller can later decrypt and verify the reply with
 * them.
 */
package com.zenvovel.asdk.core.encrypt.rsa;

import android.util.Base64;

import com.zenvovel.asdk.core.log.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * RSA鉴权请求体。每次请求生成随机的32位十六进制authkey,请求体为JSON:
 * {"auth_key": Base64(RSA公钥加密(authkey)), "data": authcodeEncode(bodyJson, authkey)}
 * 服务端用私钥解出authkey,再解出data。
 * 响应为 Base64(authcodeEncode({"sign":..., "response_data":"{code,msg,data}"}, authkey)),
 * sign 为服务端私钥对 response_data 的 SHA256withRSA 签名(Base64),由 OkHttpUtil 验签。
 */
public class RsaAuthBuilder {
    private final String authKey;
    private final String rsaPublicKey;
    private final String encodeData;

    public RsaAuthBuilder(String bodyJson, RsaAuthParam authParam) {
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        StringBuilder sb = new StringBuilder();
        for (byte b : random) {
            sb.append(String.format("%02x", b & 0xff));
        }
        // 16 random bytes give 32 lowercase hex characters, which fit well within the RSA padding
        // limit.
        authKey = sb.toString();
        rsaPublicKey = authParam.getRsaPublicKey();
        JSONObject body = new JSONObject();
        try {
            byte[] encryptedKey = RSAUtils.encryptByPublicKey(authKey.getBytes(StandardCharsets.UTF_8), rsaPublicKey);
            body.put("auth_key", Base64.encodeToString(encryptedKey, Base64.NO_WRAP));
            body.put("data", AuthCodeUtil.authcodeEncode(bodyJson, authKey));
        } catch (Exception e) {
            // If encryption fails, encodeData holds only the fields put before the error, at worst
            // {}.
            LogUtils.e("rsa auth encode fail:" + e);
        }
        encodeData = body.toString();
    }

    public String getAuthKey() {
        return authKey;
    }

    public String getRsaPublicKey() {
        return rsaPublicKey;
    }

    public String getEncodeData() {
        return encodeData;
    }
}
