package com.ksyun.ks3.dto;

public class ObjectListingV2 extends BaseObjectListing {
    private String nextContinuationToken;

    public String getNextContinuationToken() {
        return nextContinuationToken;
    }

    public void setNextContinuationToken(String nextContinuationToken) {
        this.nextContinuationToken = nextContinuationToken;
    }
}
