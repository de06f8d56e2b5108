/*
 * Wraps one shared OkHttpClient to send JSON requests and turn the replies into HttpListener
 * callbacks. Every request method builds its call through createCall, which may encrypt the body
 * and attaches the standard headers. The async methods enqueue the call, so callbacks run on
 * OkHttp's worker thread. The sync methods execute it on the calling thread. Both paths end in
 * parseResponse. The caller's encryptType must reach both createCall and parseResponse unchanged,
 * because it picks how the request is encoded and how the reply is decoded.
 */
package com.zenvovel.asdk.core.net;

import android.text.TextUtils;
import android.util.Base64;

import com.zenvovel.asdk.core.encrypt.aes.TrackerAesHelper;
import com.zenvovel.asdk.core.encrypt.rsa.AuthCodeUtil;
import com.zenvovel.asdk.core.encrypt.rsa.RSAUtils;
import com.zenvovel.asdk.core.encrypt.rsa.RsaAuthBuilder;
import com.zenvovel.asdk.core.encrypt.rsa.RsaAuthParam;
import com.zenvovel.asdk.core.log.LogUtils;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * OkHttp简单封装
 */

public class OkHttpUtil {
    private static final String HEADER_ACCEPT = "Accept";
    private static final String HEADER_USER_AGENT = "User-Agent";

    private static final String METHOD_GET = "GET";
    private static final String METHOD_POST = "POST";

    private static final int READ_TIMEOUT = 8000;
    private static final int WRITE_TIMEOUT = 8000;
    private static final int CONNECT_TIMEOUT = 8000;

    /**
     * Built once when the class loads and shared by every request, so all calls reuse its
     * connection pool and dispatcher, each with 8-second read, write and connect limits.
     */
    private static OkHttpClient okHttpClient;

    public static final String MEDIA_TYPE = "application/json;charset=utf-8";

    static {
        okHttpClient = new OkHttpClient.Builder()
                .readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS).build();
    }

    /**
     * 请求回调接口
     */
    public interface HttpListener {
        /**
         * CODE_SUCCESS is also the value the server's "code" field must hold for success; the
         * negative codes are produced locally, while HTTP status codes and server error codes
         * arrive through the same errorCode parameter.
         */
        public static final int CODE_SUCCESS = 0;
        public static final int CODE_FAIL = -1;
        public static final int CODE_PARSE_FAIL = -2;
        public static final int CODE_SIGN_FAIL = -3;

        void onSuccess(JSONObject data);

        void onFailure(int errorCode, String errorMsg);
    }

    /**
     * Builds a call without starting it. encryptType 1 encrypts the body with TrackerAesHelper; 0,
     * 2 and any other value send bodyJson as is (for 2 it was already encoded by RsaAuthBuilder).
     */
    private static Call createCall(String url, String method, String bodyJson, Map<String,String> headerMap, int encryptType) {
        LogUtils.d(url);
        RequestBody body = null;
        String encodeContent = null;
        switch (encryptType) {
            case 0:
                encodeContent = bodyJson;
                break;
            case 1:
                LogUtils.d(bodyJson);
                encodeContent = TrackerAesHelper.getInstance().encrypt(bodyJson);
                break;
            case 2://会在外部处理,这里简单返回
                encodeContent = bodyJson;
                break;
            default:
                encodeContent = bodyJson;
                break;
        }
        if (encodeContent != null) {
            body = RequestBody.create(MediaType.parse(MEDIA_TYPE), encodeContent);
        }

        // addHeader appends rather than replaces, so a caller header with the same name below is
        // sent as an extra line instead of overriding these defaults.
        Request.Builder builder = new Request.Builder()
                .url(url)
                .addHeader(HEADER_ACCEPT, NetHelper.getInstance().getAccept())
                .removeHeader(HEADER_USER_AGENT)
                .addHeader(HEADER_USER_AGENT, NetHelper.getInstance().getUserAgent())
                .addHeader("Connection", "close");//短连接,Connection: Keep-Alive 长连接

        // add other headers
        if (headerMap != null && headerMap.size() > 0) {
            Set<Map.Entry<String, String>> entrySet = headerMap.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                String headerKey = entry.getKey();
                String headerValue = entry.getValue();
                // Entries with an empty or null key or value are skipped silently.
                if (!TextUtils.isEmpty(headerKey) && !TextUtils.isEmpty(headerValue)) {
                    builder.addHeader(headerKey, headerValue);
                }
            }
        }

        // check method
        Request request;
        switch (method) {
            case METHOD_GET:
                request = builder.build();
                break;

            case METHOD_POST:
                // With no body, for example when encryption returned null, the request keeps
                // OkHttp's default GET method even on the POST path.
                if (body == null) {
                    request = builder.build();
                } else {
                    request = builder.post(body).build();
                }
                break;

            default:
                request = builder.build();
                break;
        }

        return okHttpClient.newCall(request);
    }

    /**
     * The caller's raw Callback receives the response as is; parseResponse and its decoding are
     * not applied here.
     */
    public static void get(String url, Callback callback) {
        Call call = createCall(url, METHOD_GET, null, null, 1);
        call.enqueue(callback);
    }



    /**
     * 异步的Post提交JSON数据
     */
    public static void postJsonAsyncAes(String url, String bodyJson, final HttpListener listener){
        postJsonAsync(url, bodyJson, listener, 1);
    }

    /**
     * 异步的Post提交JSON数据
     */
    public static void postJsonAsyncRsaAuth(String url, String bodyJson, RsaAuthParam authParam,final RsaAuthHttpListener listener){
        LogUtils.d(bodyJson);
        // Must run before sending: the builder produces the encoded body plus the auth key and
        // public key, which go onto the listener so parseResponse can decode and verify the reply.
        RsaAuthBuilder authBuilder = new RsaAuthBuilder(bodyJson,authParam);
        listener.setAuthkey(authBuilder.getAuthKey());
        listener.setRsaPublicKey(authBuilder.getRsaPublicKey());
        postJsonAsync(url, authBuilder.getEncodeData(), listener, 2);
    }

    /**
     * 异步的Post提交JSON数据
     */
    public static void postJsonAsync(String url, String bodyJson, final HttpListener listener, final int encryptType){
        Call call = createCall(url, METHOD_POST, bodyJson, null, encryptType);
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Any transport error, timeouts included, becomes CODE_FAIL; the exception detail
                // is dropped.
                listener.onFailure(HttpListener.CODE_FAIL, "网络连接失败");
            }

            @Override
            public void onResponse(Call call, Response response) {
                parseResponse(response, listener, encryptType);
            }
        };
        call.enqueue(callback);
    }

    /**
     * 同步的Post提交JSON数据
     */
    public static void postJsonSyncAes(String url, String bodyJson, final HttpListener listener){
        postJsonSync(url, bodyJson, null, listener, 1);
    }

    /**
     * 同步的Post提交JSON数据
     */
    public static void postJsonSyncAes(String url, String bodyJson, Map<String,String> headMap, final HttpListener listener){
        postJsonSync(url, bodyJson, headMap, listener, 1);
    }


    /**
     * 同步的Post提交JSON数据
     */
    public static void postJsonSync(String url, String bodyJson, Map<String,String> headerMap, final HttpListener listener, int encryptType){
        // Blocks until the reply arrives, so on Android it must not be called on the main thread;
        // the listener runs on the calling thread.
        Call call = createCall(url, METHOD_POST, bodyJson, headerMap, encryptType);

        try {
            Response response = call.execute();
            parseResponse(response, listener, encryptType);
        } catch (IOException e) {
            e.printStackTrace();
            listener.onFailure(HttpListener.CODE_FAIL, "网络连接失败");
        }
    }

    /**
     * 解析Response
     */
    private static void parseResponse(Response response, HttpListener listener, int encryptType){



        // For a non-2xx reply the body is read only to log it, and the listener gets the HTTP
        // status code and message, e.g. 404.
        if (!response.isSuccessful()){
            try{
                String body = response.body().string();
                LogUtils.d(body);
            } catch (Exception e){
                e.printStackTrace();
            }
            listener.onFailure(response.code(), response.message());
            return ;
        }

        try {
            String str = response.body().string();
            String responseStr = str;
            switch (encryptType){
                case 1:
                    responseStr = TrackerAesHelper.getInstance().decrypt(str);
                    break;
                case 2:
                    // Base64 text is decoded, then authcode-decoded with the listener's auth key
                    // into JSON holding response_data and sign; response_data is used only if
                    // RSAUtils.verify accepts sign with the listener's public key. A listener that
                    // is not an RsaAuthHttpListener makes the cast throw, reported below as
                    // CODE_PARSE_FAIL.
                    String responseDecode = new String(Base64.decode(str, Base64.NO_WRAP));
                    String authcodeDecode = AuthCodeUtil.authcodeDecode(responseDecode, ((RsaAuthHttpListener)listener).getAuthkey());
                    JSONObject jsonObject = new JSONObject(authcodeDecode);
                    String sign = jsonObject.optString("sign");
                    String response_data = jsonObject.optString("response_data");
                    boolean checkSign = RSAUtils.verify(response_data.getBytes(), ((RsaAuthHttpListener) listener).getRsaPublicKey(), sign);
                    if (!checkSign){
                        listener.onFailure(HttpListener.CODE_SIGN_FAIL, "数据签名失败");
                        return;
                    }
                    responseStr = response_data;
                    break;
            }
            if (responseStr ==null){
                listener.onFailure(HttpListener.CODE_PARSE_FAIL, "数据解析失败");
                return ;
            }


            // {"code":0,"data":{...}} calls onSuccess with the data object (null if absent);
            // {"code":5,"msg":"m","data":{"error_code":1002,"error_msg":"e"}} calls
            // onFailure(1002,"e"), and without data onFailure(5,"m"). A missing code reads as 0,
            // i.e. success.
            JSONObject json = new JSONObject(responseStr);
            JSONObject dataObj = json.optJSONObject("data");
            int code = json.optInt("code");
            String msg = json.optString("msg");
            if (code != HttpListener.CODE_SUCCESS) {
                LogUtils.d("code:" + code + ",msg:" + msg);
                int errorCode = dataObj == null ? code : dataObj.optInt("error_code");
                String errorMsg = dataObj == null ? msg : dataObj.optString("error_msg");
                LogUtils.d("errorCode:" + errorCode + ",errorMsg:" + errorMsg);
                listener.onFailure(errorCode, errorMsg);
                return;
            }
            LogUtils.d("data parse success:" + dataObj);
            listener.onSuccess(dataObj);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onFailure(HttpListener.CODE_PARSE_FAIL, "数据解析失败");
        }
    }
}
