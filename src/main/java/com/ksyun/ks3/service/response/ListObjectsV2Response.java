package com.ksyun.ks3.service.response;

import com.ksyun.ks3.dto.ObjectListingV2;

import org.w3c.dom.Element;

public class ListObjectsV2Response extends BaseListObjectsResponse<ObjectListingV2> {

    @Override
    protected ObjectListingV2 newListing(Element root) {
        ObjectListingV2 listing = new ObjectListingV2();
        listing.setNextContinuationToken(text(root, "NextContinuationToken"));
        return listing;
    }
}
