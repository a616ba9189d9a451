package com.ksyun.ks3.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * What the v1 and v2 listings share: common prefixes, object summaries and the truncated flag.
 */
public abstract class BaseObjectListing {
    private final List<String> commonPrefixes = new ArrayList<>();
    private final List<Ks3ObjectSummary> objectSummaries = new ArrayList<>();
    private boolean truncated;

    public List<String> getCommonPrefixes() {
        return commonPrefixes;
    }

    public List<Ks3ObjectSummary> getObjectSummaries() {
        return objectSummaries;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public void setTruncated(boolean truncated) {
        this.truncated = truncated;
    }
}
