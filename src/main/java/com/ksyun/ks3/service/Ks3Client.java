package com.ksyun.ks3.service;

import com.ksyun.ks3.exception.Ks3ClientException;
import com.ksyun.ks3.service.request.GenerateShareUrlRequest;
import com.ksyun.ks3.utils.ShareUrlUtils;
import com.ksyun.ks3.utils.StringUtils;

import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Makes share links locally, as shared/share-link.md says; nothing is sent to the service.
 */
public class Ks3Client {
    private final String accessKeyId;
    private final String accessKeySecret;
    private final String shareEndpoint;

    public Ks3Client(String accessKeyId, String accessKeySecret, String shareEndpoint) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.shareEndpoint = shareEndpoint;
    }

    public String generateShareUrl(String bucketName, String prefix, int expireSeconds) {
        GenerateShareUrlRequest request = new GenerateShareUrlRequest();
        request.setBucketName(bucketName);
        request.setPrefix(prefix);
        request.setExpiration(new Date(System.currentTimeMillis() + expireSeconds * 1000L));
        return generateShareUrl(request);
    }

    public String generateShareUrl(GenerateShareUrlRequest request) {
        String bucketName = request.getBucketName();
        if (StringUtils.isBlank(bucketName) || request.getExpiration() == null) {
            throw new Ks3ClientException("A share url needs a bucket name and an expiration.");
        }
        String prefix = request.getPrefix();
        boolean hasPrefix = prefix != null && !prefix.isEmpty();
        String policy = request.getPolicy() != null ? request.getPolicy()
                : ShareUrlUtils.buildPolicy(bucketName, List.of(hasPrefix ? prefix : ""));
        String expires = String.valueOf(request.getExpiration().getTime() / 1000);
        String encodedPolicy = Base64.getUrlEncoder().withoutPadding().encodeToString(policy.getBytes(UTF_8));

        Map<String, String> query = new LinkedHashMap<>();
        query.put("bucket-name", bucketName);
        if (hasPrefix) {
            query.put("prefix", prefix);
        }
        query.putAll(request.getRequestParameters());
        query.put("access-key-id", accessKeyId);
        query.put("expires", expires);
        query.put("policy", encodedPolicy);
        query.put("maccode", macCode(bucketName + "\n" + expires + "\n" + encodedPolicy));
        StringJoiner url = new StringJoiner("&", shareEndpoint + "/doc-share.html?", "");
        query.forEach((key, value) -> url.add(URLEncoder.encode(key, UTF_8) + "=" + URLEncoder.encode(value, UTF_8)));
        return url.toString();
    }

    /**
     * 生成带访问码的共享链接，链接中只有加密后的 token。
     */
    public String generateShareUrl(GenerateShareUrlRequest request, String accessCode) {
        return shareEndpoint + "/doc-share.html?token=" + ShareUrlUtils.encryptUrlToToken(generateShareUrl(request), accessCode);
    }

    public void shutdown() {
        // 链接在本地生成，没有连接需要释放
    }

    // HMAC-SHA1 keyed by the access key secret, URL-safe Base64 without padding
    private String macCode(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(accessKeySecret.getBytes(UTF_8), "HmacSHA1"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(data.getBytes(UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new Ks3ClientException(e);
        }
    }
}
