/*
 * Uploads text, files given by path and DocumentFile URIs to an OSS bucket using temporary STS
 * credentials. refreshStsToken fetches the credentials on a background thread into static fields,
 * with an expiry set one hour ahead. getInstance builds an instance only while at least five
 * minutes of that hour remain. Each instance copies the cached credentials into its own fields
 * when it is built, so callers must refresh, wait for the callback, and only then call
 * getInstance. Each upload builds its own client, names the object through getObjectName, and
 * reports the object key or an exception through UploadCallback.
 */
package com.prirotix.fishapp.utils;

import android.os.Handler;
import android.os.Looper;

import androidx.documentfile.provider.DocumentFile;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.sdk.android.oss.signer.SignVersion;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pridavo.lormerex.runtime.ScriptRuntime;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.UUID;
import java.util.stream.Collectors;

public class OssService {
    int timeout = 120000;
    /**
     * These initializers read the static cache at construction, so a later refresh doesn't change
     * an instance already built; get a new one after refreshing.
     */
    String accessKeyId = cachedAccessKeyId;
    String accessKeySecret = cachedAccessKeySecret;
    String securityToken = cachedSecurityToken;
    private static final com.pridavo.lormerex.core.util.Logger LOGGER = new com.pridavo.lormerex.core.util.Logger("OssUtil");

    // OSS配置
    static String endpoint = "https://oss-cn-zhangjiakou.aliyuncs.com";
    static String region = "oss-cn-zhangjiakou";
    static String bucketName = "example-bucket";

    // 静态变量用于缓存STS信息
    private static long stsExpiration = 0;  // STS过期时间戳
    private static String cachedAccessKeyId = null;
    private static String cachedAccessKeySecret = null;
    private static String cachedSecurityToken = null;
    /**
     * Shared by all refresh calls and reset by a successful refresh, so at most three retries
     * happen between two successes.
     */
    private static int stsRetryCount = 0;  // 重试计数器

    // 私有构造函数
    private OssService() {

    }

    public enum FileType {
        IMAGE,  // 图片文件
        VIDEO,  // 视频文件
        XML,  // XML文件
        JSON
    }

    /**
     * 获取STS临时凭证并更新缓存
     *
     * @param callback 获取完成后的回调
     */
    public static void refreshStsToken(Runnable callback) {
        LOGGER.d("获取STS凭证");
        // 创建新线程执行网络请求
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL("https://sts.example/proxyApi/taskQuery/getStsInfo");

                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write("{}".getBytes(StandardCharsets.UTF_8));
                }

                // 2. 设置超时（连接超时15秒，读取超时15秒）
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                int responseCode = conn.getResponseCode();
                // A bad status code returns without retrying; the finally block still disconnects.
                if (responseCode != 200) {
                    LOGGER.e("STS接口异常响应码: " + responseCode);
                    return;
                }

                // 3. 读取响应内容
                String response = new BufferedReader(new InputStreamReader(conn.getInputStream()))
                        .lines().collect(Collectors.joining());
                JsonObject json = JsonParser.parseString(response).getAsJsonObject();
                if (json.has("error")) {
                    LOGGER.e("STS接口返回错误: " + json.get("error").getAsString());
                    return;
                }

                JsonObject responseJson = JsonParser.parseString(response.toString()).getAsJsonObject();
                JsonObject data = responseJson.getAsJsonObject("data");
                // A missing "data" object or a missing key throws here, which goes to the catch
                // below and counts as a retry.
                cachedAccessKeyId = data.get("accessKeyId").getAsString();
                cachedAccessKeySecret = data.get("accessKeySecret").getAsString();
                cachedSecurityToken = data.get("securityToken").getAsString();

                JsonObject dataJson = json.getAsJsonObject("data");
                cachedAccessKeyId = dataJson.get("accessKeyId").getAsString();
                cachedAccessKeySecret = dataJson.get("accessKeySecret").getAsString();
                cachedSecurityToken = dataJson.get("securityToken").getAsString();

                // 设置过期时间（当前时间 + 1小时）
                stsExpiration = System.currentTimeMillis() + 3600 * 1000;
                // Resetting here gives the next failure run its full three retries.
                stsRetryCount = 0;
                LOGGER.d("STS过期时间: " + new Date(stsExpiration));
                // 4. 在主线程执行回调
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(callback);
                }
            } catch (Exception e) {
                LOGGER.e("获取STS凭证失败详情: " + e.getClass().getSimpleName() + ", Message: " + e.getMessage());
                // 重试机制：如果重试次数小于3次，则立即重新获取
                if (stsRetryCount++ < 3) {
                    LOGGER.d("尝试第" + stsRetryCount + "次重试...");
                    refreshStsToken(callback);
                }
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * 获取OSS工具类实例
     *
     * @return OSS工具类实例，如果STS不可用则返回null
     */
    public static OssService getInstance() {
        // 检查STS凭证是否即将过期（提前5分钟）
        if (System.currentTimeMillis() >= (stsExpiration - 5 * 60 * 1000)) {
            LOGGER.d("STS凭证已过期");
            return null;
        }
        LOGGER.d("STS凭证未过期");
        return new OssService();
    }

    /**
     * 上传字符串内容
     */
    public void upload(String fileContent, String type, UploadCallback callback) {
        // The client is built outside the try, so an exception from its constructor reaches the
        // caller instead of onFailure.
        LOGGER.d("accessKeyId: " + accessKeyId);
        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);
        ClientConfiguration conf = new ClientConfiguration();
        conf.setSignVersion(SignVersion.V4);

        OSSClient oss = new OSSClient(ScriptRuntime.getApplicationContext(), endpoint, credentialProvider);
        oss.setRegion(region);
        try {
            // The type string is used as the object suffix exactly as passed, with no check
            // against FileType.
            String objectName = getObjectName(type);
            LOGGER.d("objectName: " + objectName);
            // A null fileContent throws here, inside the try, and is reported through
            // callback.onFailure.
            PutObjectRequest put = new PutObjectRequest(bucketName, objectName, fileContent.getBytes("UTF-8"));
            oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                @Override
                public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                    LOGGER.d("上传成功 => " + request.getObjectKey());
                    if (callback != null) {
                        callback.onSuccess(request.getObjectKey());
                    }
                }

                @Override
                public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    LOGGER.d("上传失败 => ");
                    if (callback != null) {
                        // A local failure passes clientException, a server failure serviceException.
                        callback.onFailure(clientException != null ? clientException : serviceException);
                    }
                    // 请求异常
                    if (clientException != null) {
                        // 本地异常
                        clientException.printStackTrace();
                    }
                    if (serviceException != null) {
                        // 服务异常
                        LOGGER.d("[ErrorCode]", serviceException.getErrorCode());
                        LOGGER.d("[RequestId]", serviceException.getRequestId());
                        LOGGER.d("[HostId]", serviceException.getHostId());
                        LOGGER.d("[RawMessage]", serviceException.getRawMessage());
                    }
                }
            });
        } catch (Exception e) {
            LOGGER.e("上传异常: " + e.getMessage());
            if (callback != null) {
                callback.onFailure(e);
            }
        }
    }

    /**
     * The suffix is taken after the last '.' in the file name. With no '.', the whole file name
     * becomes the suffix.
     */
    public void uploadFile(String filePath, UploadCallback uploadCallback) {
        LOGGER.d("accessKeyId: " + accessKeyId);
        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);
        ClientConfiguration conf = new ClientConfiguration();
        conf.setSignVersion(SignVersion.V4);
        OSSClient oss = new OSSClient(ScriptRuntime.getApplicationContext(), endpoint, credentialProvider);
        oss.setRegion(region);
        try {
            // Whichever of the last '.' or '/' comes later marks the cut: "/sdcard/a/b.png" gives
            // "png", while "/dir.v2/file" gives "file".
            String objectName = getObjectName(filePath.substring(Math.max(filePath.lastIndexOf("."), filePath.lastIndexOf("/")) + 1));
            LOGGER.d("objectName: " + objectName);
            // This request takes the local path, so the SDK reads the file itself; a missing file
            // shows up as a failure rather than an exception here.
            PutObjectRequest put = new PutObjectRequest(bucketName, objectName, filePath);
            oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                @Override
                public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                    LOGGER.d("上传成功 => " + request.getObjectKey());
                    if (uploadCallback != null) {
                        uploadCallback.onSuccess(request.getObjectKey());
                    }
                }

                @Override
                public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    LOGGER.d("上传失败 => ");
                    if (uploadCallback != null) {
                        uploadCallback.onFailure(clientException != null ? clientException : serviceException);
                    }
                    // 请求异常
                    if (clientException != null) {
                        // 本地异常
                        clientException.printStackTrace();
                    }
                    if (serviceException != null) {
                        // 服务异常
                        LOGGER.d("[ErrorCode]", serviceException.getErrorCode());
                        LOGGER.d("[RequestId]", serviceException.getRequestId());
                        LOGGER.d("[HostId]", serviceException.getHostId());
                        LOGGER.d("[RawMessage]", serviceException.getRawMessage());
                    }
                }
            });
        } catch (Exception e) {
            LOGGER.e("上传异常: " + e.getMessage());
            if (uploadCallback != null) {
                uploadCallback.onFailure(e);
            }
        }
    }

    /**
     * A null file name throws inside the try, so the callback gets onFailure.
     */
    public void uploadDocumentFile(DocumentFile file, UploadCallback uploadCallback) {
        LOGGER.d("accessKeyId: " + accessKeyId);
        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);
        ClientConfiguration conf = new ClientConfiguration();
        conf.setSignVersion(SignVersion.V4);
        OSSClient oss = new OSSClient(ScriptRuntime.getApplicationContext(), endpoint, credentialProvider);
        oss.setRegion(region);
        try {
            // The suffix is everything after the last '.', or the whole name if there is none;
            // "photo.jpg" gives "jpg".
            String objectName = getObjectName(file.getName().substring(file.getName().lastIndexOf(".") + 1));
            LOGGER.d("objectName: " + objectName);
            // Uploading by content URI lets files without a filesystem path be sent.
            PutObjectRequest put = new PutObjectRequest(bucketName, objectName, file.getUri());
            oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                @Override
                public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                    LOGGER.d("上传成功 => " + request.getObjectKey());
                    if (uploadCallback != null) {
                        uploadCallback.onSuccess(request.getObjectKey());
                    }
                }

                @Override
                public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    LOGGER.d("上传失败 => ");
                    if (uploadCallback != null) {
                        uploadCallback.onFailure(clientException != null ? clientException : serviceException);
                    }
                    // 请求异常
                    if (clientException != null) {
                        // 本地异常
                        clientException.printStackTrace();
                    }
                    if (serviceException != null) {
                        // 服务异常
                        LOGGER.d("[ErrorCode]", serviceException.getErrorCode());
                        LOGGER.d("[RequestId]", serviceException.getRequestId());
                        LOGGER.d("[HostId]", serviceException.getHostId());
                        LOGGER.d("[RawMessage]", serviceException.getRawMessage());
                    }
                }
            });
        } catch (Exception e) {
            LOGGER.e("上传异常: " + e.getMessage());
            if (uploadCallback != null) {
                uploadCallback.onFailure(e);
            }
        }
    }

    /**
     * 上传回调接口
     */
    public interface UploadCallback {
        /**
         * Receives the object key, as date/uuid.suffix from getObjectName.
         */
        void onSuccess(String objectKey);

        /**
         * For async failures this is the client or service exception; for failures raised before
         * the request starts, it is the exception caught in the upload method.
         */
        void onFailure(Exception e);
    }

    /**
     * Builds the key as yyyyMMdd/<32 hex chars>.type, with the date from the device's default time
     * zone; the random UUID keeps same-day uploads from overwriting each other.
     */
    private String getObjectName(String type) {
        // 生成UUID并去掉中横线
        String uuid = UUID.randomUUID().toString().replace("-", "");
        // 获取当前日期
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        String date = LocalDate.now().format(formatter).replace("-", "");
        return date + "/" + uuid + "." + type;
    }
}
