package com.ksyun.ks3.service.response;

import com.ksyun.ks3.dto.ObjectListing;

import org.w3c.dom.Element;

public class ListObjectsResponse extends BaseListObjectsResponse<ObjectListing> {

    @Override
    protected ObjectListing newListing(Element root) {
        ObjectListing listing = new ObjectListing();
        listing.setNextMarker(text(root, "NextMarker"));
        return listing;
    }
}
