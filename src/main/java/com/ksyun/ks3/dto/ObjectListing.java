package com.ksyun.ks3.dto;

public class ObjectListing extends BaseObjectListing {
    private String nextMarker;

    public String getNextMarker() {
        return nextMarker;
    }

    public void setNextMarker(String nextMarker) {
        this.nextMarker = nextMarker;
    }
}
