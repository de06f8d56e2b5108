/*
 * Exercises OkHttpUtil's plain, AES and RSA-auth posting against two local servers: an
 * SdkServerStandIn for encrypted endpoints, and a bare JDK HttpServer whose reply status and body
 * each test sets. Result turns the listener callbacks into one string, "ok:" plus the data or
 * "fail:code:msg". It completes a future, so synchronous and asynchronous calls are asserted the
 * same way. errorPathsOfParseResponse checks the failure codes in turn: HTTP status, non-zero
 * response code, unencrypted AES reply, signature from another key, and a closed port.
 */
package com.zenvovel.asdk.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sun.net.httpserver.HttpServer;
import com.zenvovel.asdk.SdkTestSupport;
import com.zenvovel.asdk.core.encrypt.aes.TrackerAesHelper;
import com.zenvovel.asdk.core.encrypt.rsa.RsaAuthParam;
import com.zenvovel.asdk.stub.SdkServerStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OkHttpUtilTest {
    private SdkServerStandIn standIn;
    private HttpServer plain;
    /** what the plain server answers next, and the body it read last */
    private volatile int replyStatus = 200;
    private volatile String replyBody;
    private volatile String requestBody;

    @Before
    public void setUp() throws Exception {
        standIn = new SdkServerStandIn(SdkTestSupport.AES_KEY).start();
        // The singleton is given the same AES_KEY the SdkServerStandIn server was built with.
        TrackerAesHelper.getInstance().setKey(SdkTestSupport.AES_KEY);
        // Port 0 lets the system pick a free port, which plainUrl reads back.
        plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plain.createContext("/", exchange -> {
            // Runs on the server's thread, hence the volatile fields: it records the request body,
            // then replies with the current replyStatus and replyBody.
            requestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply = replyBody.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(replyStatus, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        plain.start();
    }

    @After
    public void tearDown() {
        standIn.stop();
        plain.stop(0);
    }

    private String plainUrl() {
        return "http://127.0.0.1:" + plain.getAddress().getPort() + "/";
    }

    /** answers "ok:data" or "fail:code:msg" */
    private static class Result extends RsaAuthHttpListener {
        /**
         * Completed by whichever callback fires first; later completions are ignored.
         */
        final CompletableFuture<String> future = new CompletableFuture<>();

        @Override
        public void onSuccess(JSONObject data) {
            future.complete("ok:" + data);
        }

        @Override
        public void onFailure(int errorCode, String errorMsg) {
            future.complete("fail:" + errorCode + ":" + errorMsg);
        }

        String get() throws Exception {
            // Waits at most 10 seconds, so a callback that never fires fails the test with a
            // TimeoutException instead of hanging.
            return future.get(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void plainPostSyncSendsBodyAndHandsOnData() throws Exception {
        replyBody = "{\"code\":0,\"msg\":\"ok\",\"data\":{\"echo\":\"pong\"}}";
        Result result = new Result();
        // Synchronous, so requestBody is already recorded when checked; only the reply's data
        // object reaches onSuccess.
        OkHttpUtil.postJsonSync(plainUrl(), "{\"ping\":1}", null, result, 0);
        assertEquals("{\"ping\":1}", requestBody);
        assertEquals("ok:{\"echo\":\"pong\"}", result.get());
    }

    @Test
    public void aesPostAsyncIsDecryptedByServer() throws Exception {
        Result result = new Result();
        OkHttpUtil.postJsonAsyncAes(standIn.url("/track"), "{\"event_id\":\"e1\"}", result);
        // The server's decoded event list shows the AES body was readable with AES_KEY.
        assertEquals("ok:{}", result.get());
        assertEquals("e1", standIn.getEvents().get(0).getString("event_id"));
    }

    @Test
    public void rsaAuthPostIsOpenedAndSignedReplyChecked() throws Exception {
        Result result = new Result();
        OkHttpUtil.postJsonAsyncRsaAuth(standIn.url("/bind"), "{\"token\":\"t1\",\"scene\":2}",
                new RsaAuthParam(standIn.getRsaPublicKey()), result);
        // substring(3) strips the "ok:" prefix; a failure string would not parse as JSON.
        JSONObject data = new JSONObject(result.get().substring(3));
        assertNotNull(data.getString("user_id"));
        assertEquals(true, data.getBoolean("first_bind"));
    }

    @Test
    public void errorPathsOfParseResponse() throws Exception {
        replyStatus = 500;
        replyBody = "boom";
        Result status = new Result();
        OkHttpUtil.postJsonSync(plainUrl(), "{}", null, status, 0);
        // Only the code part is checked, so the message for an HTTP 500 is not pinned down.
        assertEquals(500, Integer.parseInt(status.get().split(":")[1]));

        replyStatus = 200;
        replyBody = "{\"code\":7,\"msg\":\"bad\",\"data\":{\"error_code\":4001,\"error_msg\":\"no user\"}}";
        Result code = new Result();
        OkHttpUtil.postJsonSync(plainUrl(), "{}", null, code, 0);
        // With a non-zero code, the expected error code and message come from error_code and
        // error_msg inside data, not from the top-level 7.
        assertEquals("fail:4001:no user", code.get());

        replyBody = "{\"code\":0,\"data\":{}}";
        Result notEncrypted = new Result();
        OkHttpUtil.postJsonSyncAes(plainUrl(), "{}", notEncrypted);
        assertEquals("fail:" + OkHttpUtil.HttpListener.CODE_PARSE_FAIL + ":数据解析失败", notEncrypted.get());

        final String otherKey = Base64.getEncoder().encodeToString(
                KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded());
        // Only verification can fail here: the request is still encrypted for the server's key,
        // but the reply is checked against a freshly generated key.
        Result otherSigner = new Result() {
            @Override
            public String getRsaPublicKey() {
                return otherKey;
            }
        };
        OkHttpUtil.postJsonAsyncRsaAuth(standIn.url("/bind"), "{\"token\":\"t1\",\"scene\":1}",
                new RsaAuthParam(standIn.getRsaPublicKey()), otherSigner);
        assertEquals("fail:" + OkHttpUtil.HttpListener.CODE_SIGN_FAIL + ":数据签名失败", otherSigner.get());

        String closedUrl = plainUrl();
        // Stopping the server after taking its URL leaves nothing listening on that port, so the
        // connection itself fails.
        plain.stop(0);
        Result noServer = new Result();
        OkHttpUtil.postJsonAsync(closedUrl, "{}", noServer, 0);
        assertEquals("fail:" + OkHttpUtil.HttpListener.CODE_FAIL + ":网络连接失败", noServer.get());
    }
}
