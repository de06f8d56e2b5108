package com.zenvovel.asdk.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zenvovel.asdk.core.encrypt.rsa.AuthCodeUtil;
import com.zenvovel.asdk.core.encrypt.rsa.RSAUtils;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for the SDK's server, which is not part of this project: a JDK HttpServer on 127.0.0.1
 * and a free port, for the start (example) and the tests.
 * POST /track: the tracker's AES body (Base64 of IV + AES/CBC), kept and printed; answers
 * {"code":0,"msg":"ok","data":{}} encrypted the same way.
 * POST /bind: the RSA-auth request of RsaAuthBuilder, opened with the key pair made at start;
 * answers {user_id, first_bind} signed and authcode-encoded, or code 1 when the token is empty.
 */
public class SdkServerStandIn {
    private final byte[] aesKey;
    private final KeyPair keyPair;
    private final HttpServer server;
    private final List<JSONObject> events = new CopyOnWriteArrayList<>();
    private final Map<String, String> userIds = new ConcurrentHashMap<>();
    private final Set<String> bound = ConcurrentHashMap.newKeySet();

    public SdkServerStandIn(String aesKey) throws Exception {
        this.aesKey = aesKey.getBytes(StandardCharsets.UTF_8);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track", exchange -> handle(exchange, this::track));
        server.createContext("/bind", exchange -> handle(exchange, this::bind));
    }

    public SdkServerStandIn start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** the public key (Base64, X.509) for the setting rsa_public_key */
    public String getRsaPublicKey() {
        return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
    }

    public List<JSONObject> getEvents() {
        return events;
    }

    private interface Handler {
        String answer(String body) throws Exception;
    }

    private void handle(HttpExchange exchange, Handler handler) throws IOException {
        byte[] reply;
        int status = 200;
        try {
            reply = handler.answer(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 400;
            reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private String track(String body) throws Exception {
        JSONObject event = new JSONObject(aes(Cipher.DECRYPT_MODE, body));
        events.add(event);
        System.out.println("[stand-in server] event: " + event);
        return aes(Cipher.ENCRYPT_MODE, "{\"code\":0,\"msg\":\"ok\",\"data\":{}}");
    }

    private String aes(int mode, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec key = new SecretKeySpec(aesKey, "AES");
        if (mode == Cipher.DECRYPT_MODE) {
            byte[] data = Base64.getDecoder().decode(text);
            cipher.init(mode, key, new IvParameterSpec(data, 0, 16));
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        }
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        cipher.init(mode, key, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, 16 + encrypted.length);
        System.arraycopy(encrypted, 0, out, 16, encrypted.length);
        return Base64.getEncoder().encodeToString(out);
    }

    private String bind(String body) throws Exception {
        JSONObject request = new JSONObject(body);
        Cipher rsa = Cipher.getInstance(RSAUtils.CIPHER_ALGORITHM);
        rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        String authKey = new String(rsa.doFinal(Base64.getDecoder().decode(request.getString("auth_key"))), StandardCharsets.UTF_8);
        JSONObject data = new JSONObject(AuthCodeUtil.authcodeDecode(request.getString("data"), authKey));
        String token = data.optString("token");
        JSONObject response = new JSONObject();
        JSONObject responseData = new JSONObject();
        if (token.isEmpty()) {
            response.put("code", 1).put("msg", "bind fail");
            responseData.put("error_code", 1001).put("error_msg", "token is empty");
        } else {
            boolean firstBind = bound.add(token + "#" + data.optInt("scene"));
            String userId = userIds.computeIfAbsent(token, t -> String.valueOf(10001 + userIds.size()));
            response.put("code", 0).put("msg", "ok");
            responseData.put("user_id", userId).put("first_bind", firstBind);
        }
        String responseText = response.put("data", responseData).toString();
        Signature signature = Signature.getInstance(RSAUtils.SIGNATURE_ALGORITHM);
        signature.initSign(keyPair.getPrivate());
        signature.update(responseText.getBytes());
        JSONObject signed = new JSONObject()
                .put("sign", Base64.getEncoder().encodeToString(signature.sign()))
                .put("response_data", responseText);
        String encoded = AuthCodeUtil.authcodeEncode(signed.toString(), authKey);
        return Base64.getEncoder().encodeToString(encoded.getBytes(StandardCharsets.UTF_8));
    }
}
