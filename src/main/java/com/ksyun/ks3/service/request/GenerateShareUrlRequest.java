package com.ksyun.ks3.service.request;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a share link grants: a bucket, an optional prefix and policy, an expiration, and query parameters.
 */
public class GenerateShareUrlRequest {
    private String bucketName;
    private String prefix;
    private Date expiration;
    private String policy;
    // 链接中附加的查询参数，例如 list-type、max-keys
    private final Map<String, String> requestParameters = new LinkedHashMap<>();

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public Date getExpiration() {
        return expiration;
    }

    public void setExpiration(Date expiration) {
        this.expiration = expiration;
    }

    public String getPolicy() {
        return policy;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    public Map<String, String> getRequestParameters() {
        return requestParameters;
    }
}
