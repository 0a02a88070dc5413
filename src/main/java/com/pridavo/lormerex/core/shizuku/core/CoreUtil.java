package com.pridavo.lormerex.core.shizuku.core;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pridavo.lormerex.core.util.Logger;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CoreUtil {
    public static final Logger LOGGER = new Logger("U2Manager");
    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One shared client for every call; connect, read and write each give up after 3 seconds.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .writeTimeout(3, TimeUnit.SECONDS)
            .build();
    public static class HttpResponse {
        private final String content;

        public HttpResponse(String content) {
            this.content = content;
        }

        public String getContent() {
            return content;
        }
    }
    /**
     * Sends a request to the local service and returns the raw reply body. data must not be null,
     * since it is serialized for logging before any check.
     */
    public static HttpResponse _http_request(String method, String uri, JSONObject data, boolean displayError) throws RuntimeException, IOException {
        //给定参数
        String url = String.format("http://127.0.0.1:9008%s",uri);
        LOGGER.d(String.format("http request %s %s %s",method,url,data.toJSONString()) );
        RequestBody body;
        // A null or empty object sends no request body.
        if (data != null && !data.isEmpty()) {
            body = RequestBody.create(String.valueOf(data), MEDIA_TYPE_JSON);
        } else {
            body = null; // 没有请求体
        }
        Request request;
        // 根据 method 参数构建请求对象
        switch (method.toUpperCase()) {
            case "POST":
                request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();
                break;
            case "GET":
                request = new Request.Builder()
                        .url(url)
                        .get()
                        .build();
                break;
            default:
                throw new IllegalArgumentException("Unsupported HTTP method.");
        }

        // displayError only controls extra logging of the request and the reply; errors are not
        // affected.
        if (displayError) {
            LOGGER.d(String.format("[%s] %s %s", LocalDateTime.now().toString(), method, url));
            if (body != null) {
                LOGGER.d(data.toJSONString());
            }
        }

        try (Response response = client.newCall(request).execute()) {
            // A non-2xx status is only logged; its body is still returned to the caller.
            if (!response.isSuccessful()) {
                LOGGER.d("Unexpected HTTP code: " + response);
            }
            String str = response.body().string();
            if (displayError) {
                LOGGER.d(String.format("[%s] Response >>>", LocalDateTime.now().toString()));
                LOGGER.d(str);
            }
            return new HttpResponse(str);
        }
    }
    /**
     * Wraps method and params in a JSON-RPC 2.0 envelope with a fixed id "1". Returns the whole
     * reply object, not just "result". Throws RuntimeException carrying the full reply when it has
     * "error" or lacks "result".
     */
    public static JSONObject jsonrpc_call(String method, JSONArray params) throws IOException {
        // 构建 JSON-RPC 请求数据
        JSONObject jsonBody = new JSONObject();
        jsonBody.put("jsonrpc", "2.0");
        jsonBody.put("id", "1");
        jsonBody.put("method", method);
        jsonBody.put("params", params);
        JSONObject obj = JSONObject.parseObject(_http_request("POST","/jsonrpc/0",jsonBody,true).getContent());
        if(obj.containsKey("error")) throw new RuntimeException(obj.toJSONString());
        if(!obj.containsKey("result")) throw new RuntimeException(obj.toJSONString());
        return obj;

    }


}
