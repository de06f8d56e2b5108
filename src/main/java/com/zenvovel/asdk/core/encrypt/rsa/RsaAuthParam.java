/*
 * Carries the server's Base64 RSA public key into a request, stored exactly as given.
 */
package com.zenvovel.asdk.core.encrypt.rsa;

/**
 * RSA鉴权请求的参数: 服务端的RSA公钥(Base64, X.509)
 */
public class RsaAuthParam {
    private final String rsaPublicKey;

    public RsaAuthParam(String rsaPublicKey) {
        this.rsaPublicKey = rsaPublicKey;
    }

    public String getRsaPublicKey() {
        return rsaPublicKey;
    }
}
