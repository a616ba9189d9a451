package com.ksyun.ks3.utils;

import com.ksyun.ks3.exception.Ks3ClientException;
import com.ksyun.ks3.service.Ks3Client;
import com.ksyun.ks3.service.request.GenerateShareUrlRequest;

import java.util.Date;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ShareUrlUtilsTest {
    private final Ks3Client client = new Ks3Client("test_key_id", "test_key_secret", "http://localhost");

    private static GenerateShareUrlRequest request(String bucketName) {
        GenerateShareUrlRequest request = new GenerateShareUrlRequest();
        request.setBucketName(bucketName);
        request.setPrefix("sharing_prefix");
        request.setExpiration(new Date(1_900_000_000_000L));
        request.getRequestParameters().put("max-keys", "10");
        return request;
    }

    @Test
    void sealedLinkOpensOnlyWithItsAccessCode() {
        String sealed = client.generateShareUrl(request("bucket"), "code");
        String token = sealed.substring(sealed.indexOf("token=") + 6);
        assertEquals(client.generateShareUrl(request("bucket")), ShareUrlUtils.decryptTokenToUrl(token, "code"));
        assertThrows(Ks3ClientException.class, () -> ShareUrlUtils.decryptTokenToUrl(token, "wrong"));
    }

    @Test
    void blankBucketNameIsRefused() {
        assertThrows(Ks3ClientException.class, () -> client.generateShareUrl(request(" ")));
    }
}
