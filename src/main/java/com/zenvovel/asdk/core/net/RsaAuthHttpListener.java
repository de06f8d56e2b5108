/*
 * Request callback that also carries the per-request session key and the server's public key; both
 * stay null until set, and subclasses may override the getters.
 */
package com.zenvovel.asdk.core.net;

/**
 * RSA鉴权请求的回调,保存本次请求的authkey与服务端RSA公钥,用于解密与验签
 */
public abstract class RsaAuthHttpListener implements OkHttpUtil.HttpListener {
    private String authkey;
    private String rsaPublicKey;

    public void setAuthkey(String authkey) {
        this.authkey = authkey;
    }

    public String getAuthkey() {
        return authkey;
    }

    public void setRsaPublicKey(String rsaPublicKey) {
        this.rsaPublicKey = rsaPublicKey;
    }

    public String getRsaPublicKey() {
        return rsaPublicKey;
    }
}
