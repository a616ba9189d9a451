package com.ksyun.ks3.dto;

public class Ks3ObjectSummary {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
