/*
 * Demonstrates share links in two parts: the first three methods use a Ks3Client from
 * initKs3Client to build a link and print it, either a plain link, one with a prefix policy and
 * list parameters, or one locked by an access code, while parseShareUrl turns a token back into a
 * URL using that access code. The remaining methods use only a standalone Apache HttpClient
 * against an existing share URL. Two of them page through listings by marker or continuation
 * token, parsing each page with the SDK's response classes, and one streams a single object to a
 * local file. Every Ks3Client is shut down in a finally block and every HTTP client is closed by
 * try-with-resources. main dispatches on its first argument.
 */
package com.ksyun.ks3.demo;

import com.ksyun.ks3.dto.Ks3ObjectSummary;
import com.ksyun.ks3.dto.ObjectListing;
import com.ksyun.ks3.dto.ObjectListingV2;
import com.ksyun.ks3.exception.Ks3ClientException;
import com.ksyun.ks3.service.Ks3Client;
import com.ksyun.ks3.service.request.GenerateShareUrlRequest;
import com.ksyun.ks3.service.response.ListObjectsResponse;
import com.ksyun.ks3.service.response.ListObjectsV2Response;
import com.ksyun.ks3.utils.ShareUrlUtils;
import com.ksyun.ks3.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * 本DEMO介绍如何生成文件共享链接，以及如何通过共享链接列出和下载对象。
 * <p>
 * 用户可以通过提供访问码（access code）生成共享链接，解析链接时需要提供同一访问码。
 */
public class GenerateShareUrlDemo extends InitKs3ClientDemo {

    /**
     * 生成共享链接，链接过期时间为一天。
     */
    public void generateShareUrl() {
        // The client is created outside the try, so a failure in initKs3Client is not caught here;
        // once it exists, the finally block shuts it down on success and on Ks3ClientException
        // alike, and any other runtime exception still propagates after shutdown.
        Ks3Client ks3Client = initKs3Client();
        try {
            String bucketName = "your_bucket_name";
            String prefix = "your_sharing_prefix";
            // The lifetime is given in seconds; 86400 is 24 × 60 × 60, one day.
            int expireSeconds = 86400;

            // This overload takes bucket, prefix and seconds directly, with no policy and no
            // access code.
            String shareUrl = ks3Client.generateShareUrl(bucketName, prefix, expireSeconds);
            System.out.println("shareUrl: " + shareUrl);
        } catch (Ks3ClientException e) {
            System.out.println("Ks3ClientException occurred, which means the client encountered an internal error while trying to communicate with KS3.");
            System.out.println("Error Message: " + e.getMessage());
        } finally {
            ks3Client.shutdown();
        }
    }

    /**
     * 生成共享链接，进行针对前缀的访问控制，链接过期时间为一天。
     */
    public void generateShareUrlByRequest() {
        Ks3Client ks3Client = initKs3Client();
        try {
            GenerateShareUrlRequest request = new GenerateShareUrlRequest();
            request.setBucketName("your_bucket_name");
            request.setPrefix("sharing_prefix");
            int expireSeconds = 86400;
            // expireSeconds * 1000 is int arithmetic: 86400 * 1000 = 86,400,000 fits, but any
            // value above 2,147,483 seconds would overflow before it is widened and added to the
            // long millisecond clock.
            request.setExpiration(new Date(System.currentTimeMillis() + expireSeconds * 1000));
            // 列出所有对象
            request.getRequestParameters().put("list-type", "2");
            // Together with list-type above, this goes into the request's parameter map before the
            // link is generated; max-keys asks for at most 1000 keys per listing page.
            request.getRequestParameters().put("max-keys", "1000");

            // 添加允许访问的前缀
            List<String> sharingPrefixes = Arrays.asList("sharing_prefix", "sharing_prefix-2");
            // The policy names the bucket and both prefixes, and the request's own prefix appears
            // as the first entry.
            String policy = ShareUrlUtils.buildPolicy(request.getBucketName(), sharingPrefixes);

            // The policy has to be on the request before the link is generated below.
            request.setPolicy(policy);

            String shareUrl = ks3Client.generateShareUrl(request);
            System.out.println("shareUrl: " + shareUrl);
        } catch (Ks3ClientException e) {
            System.out.println("Ks3ClientException occurred, which means the client encountered an internal error while trying to communicate with KS3.");
            System.out.println("Error Message: " + e.getMessage());
        } finally {
            ks3Client.shutdown();
        }
    }

    /**
     * 生成共享链接，设置访问码，链接过期时间为一天。
     */
    public void generateShareUrlWithAccessCode() {
        Ks3Client ks3Client = initKs3Client();
        try {
            GenerateShareUrlRequest request = new GenerateShareUrlRequest();
            request.setBucketName("your_bucket_name");
            request.setPrefix("sharing_prefix");
            int expireSeconds = 86400;
            request.setExpiration(new Date(System.currentTimeMillis() + expireSeconds * 1000));

            String accessCode = "your_access_code";
            // The same access code must later be passed to ShareUrlUtils.decryptTokenToUrl, as
            // parseShareUrl does, to recover the URL.
            String shareUrl = ks3Client.generateShareUrl(request, accessCode);
            System.out.println("shareUrl: " + shareUrl);
        } catch (Ks3ClientException e) {
            System.out.println("Ks3ClientException occurred, which means the client encountered an internal error while trying to communicate with KS3.");
            System.out.println("Error Message: " + e.getMessage());
        } finally {
            ks3Client.shutdown();
        }
    }

    /**
     * 解析共享链接，需要提供访问码。
     */
    public void parseShareUrl() {
        String accessCode = "your_access_code";
        String shareUrl = "https://ks3.console.ksyun.com/doc-share.html?token=<token>";
        // 6 is the length of "token="; everything after it up to the end of the string is taken as
        // the token, so the link must carry no other parameters after token.
        String token = shareUrl.substring(shareUrl.indexOf("token=") + 6);
        // The access code must be the one given when the link was generated; the resulting URL is
        // only printed, not fetched.
        String url = ShareUrlUtils.decryptTokenToUrl(token, accessCode);
        System.out.println("share url: " + url);
    }

    /**
     * 通过共享链接列出所有对象。
     *
     * @param shareUrl 共享链接
     *                 例如：https://ks3.console.ksyun.com/doc-share.html?bucket-name=foo&max-keys=500&list-type=2&expires=<expires>&policy=<encrypt_policy>&maccode=<maccode>
     *                 https://ks3.console.ksyun.com/doc-share.html?token=<token>
     */
    public void listAllObjectsByShareUrl(String shareUrl) {
        // Starts as true so the loop makes at least one request, and the empty marker below makes
        // the first page begin at the start of the listing.
        boolean isTruncated = true;
        String marker = "";
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(60_000)
                .setSocketTimeout(60_000)
                .build();
        try (CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig).build()) {
            // 结果被截断时循环继续拉取结果
            while (isTruncated) {
                // The share URL must already contain a query string, because the marker is
                // appended with "&"; URL-encoding stops characters such as & or spaces in a
                // key-based marker from breaking the query.
                HttpGet httpGet = new HttpGet(shareUrl + "&marker=" + URLEncoder.encode(marker, StandardCharsets.UTF_8));
                // Each page's response is closed at the end of its iteration, and the early
                // returns below close it and the HTTP client as well.
                try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
                    if (response.getStatusLine().getStatusCode() == 200) {
                        HttpEntity entity = response.getEntity();
                        // A 200 with no entity or no content ends the whole listing, not just this
                        // page.
                        if (entity == null) {
                            System.out.println("Failed to list all objects by share url, response entity is null.");
                            return;
                        }
                        // The stream is opened only to confirm that a body exists and is closed
                        // after parsing; the parsing itself is done by handleResponse from the
                        // response set on the listing object.
                        try (InputStream inputStream = entity.getContent()){
                            if (inputStream == null) {
                                System.out.println("Failed to list all objects by share url, response content is null.");
                                return;
                            }
                            // 使用SDK提供的ListObjectsResponse类解析返回结果。
                            ListObjectsResponse listObjectsResponse = new ListObjectsResponse();
                            listObjectsResponse.setHttpResponse(response);
                            ObjectListing objectListing = listObjectsResponse.handleResponse();
                            // 打印响应内容
                            for (String commonPrefix : objectListing.getCommonPrefixes()) {
                                System.out.println("Common Prefix: " + commonPrefix);
                            }
                            for (Ks3ObjectSummary objectSummary : objectListing.getObjectSummaries()) {
                                System.out.println("Object Key: " + objectSummary.getKey());
                            }

                            // 判断是否还有更多对象需要拉取
                            isTruncated = objectListing.isTruncated();
                            // The loop stops only when isTruncated is false, or on an early return
                            // or an IOException.
                            marker = objectListing.getNextMarker();
                            // Example: a page with no NextMarker whose last key is "photos/b.jpg"
                            // sets marker to "photos/b.jpg", so the next request starts after that
                            // key; a page with no objects keeps the marker as returned.
                            if (StringUtils.isBlank(marker) && !objectListing.getObjectSummaries().isEmpty()) {
                                // 如果没有明确下一个标记，则使用最后一个对象的键作为下一次请求的起始点
                                marker = objectListing.getObjectSummaries().get(objectListing.getObjectSummaries().size() - 1).getKey();
                            }
                        }
                    } else {
                        System.out.println("Failed to list all objects by share url, status code: " + response.getStatusLine().getStatusCode());
                        return;
                    }
                }
            }
        } catch (IOException e) {
            // Connection and read failures, including the 60-second timeouts, end the listing here
            // after whatever pages were already printed.
            System.out.println("IOException occurred, which means an I/O error occurred while sending the request.");
        }
    }

    /**
     * 通过共享链接列出所有对象（v2）。
     *
     * @param shareUrl 共享链接
     *           例如：https://ks3.console.ksyun.com/doc-share.html?bucket-name=foo&max-keys=500&list-type=2&expires=<expires>&policy=<encrypt_policy>&maccode=<maccode>
     *                https://ks3.console.ksyun.com/doc-share.html?token=<token>
     */
    public void listAllObjectsV2ByShareUrl(String shareUrl) {
        boolean isTruncated = true;
        // Empty on the first pass, so the first request sends an empty continuation-token
        // parameter.
        String continuationToken = "";
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(60_000)
                .setSocketTimeout(60_000)
                .build();
        try (CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig).build()) {
            // 结果被截断时循环继续拉取结果
            while (isTruncated) {
                // Same paging as listAllObjectsByShareUrl, but the cursor is the continuation
                // token returned by the service rather than an object key.
                HttpGet httpGet = new HttpGet(shareUrl + "&continuation-token=" + URLEncoder.encode(continuationToken, StandardCharsets.UTF_8));
                try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
                    if (response.getStatusLine().getStatusCode() == 200) {
                        HttpEntity entity = response.getEntity();
                        if (entity == null) {
                            System.out.println("Failed to list all objects by share url, response entity is null.");
                            return;
                        }
                        try (InputStream inputStream = entity.getContent()){
                            if (inputStream == null) {
                                System.out.println("Failed to list all objects by share url, response content is null.");
                                return;
                            }
                            // 使用SDK提供的ListObjectsV2Response类解析返回结果。
                            ListObjectsV2Response listObjectsResponse = new ListObjectsV2Response();
                            listObjectsResponse.setHttpResponse(response);
                            ObjectListingV2 objectListing = listObjectsResponse.handleResponse();
                            // 打印响应内容
                            for (String commonPrefix : objectListing.getCommonPrefixes()) {
                                System.out.println("Common Prefix: " + commonPrefix);
                            }
                            for (Ks3ObjectSummary objectSummary : objectListing.getObjectSummaries()) {
                                System.out.println("Object Key: " + objectSummary.getKey());
                            }
                            // 判断是否还有更多对象需要拉取
                            isTruncated = objectListing.isTruncated();
                            // There is no last-key fallback here: the next request uses exactly
                            // the token from this page.
                            continuationToken = objectListing.getNextContinuationToken();
                        }
                    } else {
                        System.out.println("Failed to list all objects by share url, status code: " + response.getStatusLine().getStatusCode());
                        return;
                    }
                }
            }
        } catch (IOException e) {
            System.out.println("IOException occurred, which means an I/O error occurred while sending the request.");
        }
    }

    /**
     * 通过共享链接下载对象到本地。
     * @param shareUrl 共享链接
     *                 例如：https://ks3.console.ksyun.com/doc-share.html?token=<token>
     * @param objectKey 对象键
     * @param targetFile 下载到本地的文件
     */
    public void downloadObjectByShareUrl(String shareUrl, String objectKey, File targetFile) {
        // 构造下载对象的链接
        int index = shareUrl.indexOf("?");
        // Without a '?' there is no query to copy onto the download URL, so nothing is downloaded.
        if (index == -1) {
            System.out.println("Invalid share url.");
            return;
        }
        String downloadUrl = shareUrl.substring(0, index);
        // Ensures exactly one '/' between the link's path and the key.
        if (!downloadUrl.endsWith("/")) {
            downloadUrl += "/";
        }
        // The key becomes a path segment between the link's path and its original query.
        // URLEncoder turns spaces into '+', so those become %20, and '/' is restored so key
        // folders stay path separators; a literal '+' in the key is already %2B and is unaffected.
        // Example: "base?q" with key "dir/my file.txt" gives "base/dir/my%20file.txt?q".
        downloadUrl += URLEncoder.encode(objectKey, StandardCharsets.UTF_8).replace("+", "%20").replace("%2F", "/") + shareUrl.substring(index);

        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(60_000)
                .setSocketTimeout(60_000)
                .build();
        try (CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig).build()) {
            // A new client is built for each call; the 60-second socket timeout applies between
            // reads, not to the whole download.
            HttpGet httpGet = new HttpGet(downloadUrl);
            try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
                // Only a 200 writes a file; for any other status the code is printed and
                // targetFile is never opened or created.
                if (response.getStatusLine().getStatusCode() == 200) {
                    HttpEntity entity = response.getEntity();
                    if (entity == null) {
                        System.out.println("Failed to download object by share url, response entity is null.");
                        return;
                    }

                    // 使用流来处理下载的数据
                    try(InputStream inputStream = entity.getContent();
                        BufferedInputStream bis = new BufferedInputStream(inputStream);
                        FileOutputStream outputStream = new FileOutputStream(targetFile);
                        BufferedOutputStream bos = new BufferedOutputStream(outputStream);) {
                        // 下载数据
                        int len;
                        // Reads one byte per call (0–255, or -1 at end), and the buffered streams
                        // keep this from becoming one system call per byte. Resources close in
                        // reverse order, so bos flushes into the file before it closes.
                        while ((len = bis.read()) != -1) {
                            bos.write(len);
                        }
                    }
                } else {
                    System.out.println("Failed to download object by share url, status code: " + response.getStatusLine().getStatusCode());
                }
            }
        } catch (IOException e) {
            System.out.println("IOException occurred, which means an I/O error occurred while sending the request.");
        }
    }

    /**
     * 运行第一个参数指定的DEMO方法，其余参数传给该方法。
     */
    public static void main(String[] args) {
        GenerateShareUrlDemo demo = new GenerateShareUrlDemo();
        // args[0] must be present; the list methods also need args[1] and the download needs
        // args[1] through args[3], otherwise an ArrayIndexOutOfBoundsException is thrown.
        switch (args[0]) {
            case "generateShareUrl" -> demo.generateShareUrl();
            case "generateShareUrlByRequest" -> demo.generateShareUrlByRequest();
            case "generateShareUrlWithAccessCode" -> demo.generateShareUrlWithAccessCode();
            case "parseShareUrl" -> demo.parseShareUrl();
            case "listAllObjectsByShareUrl" -> demo.listAllObjectsByShareUrl(args[1]);
            case "listAllObjectsV2ByShareUrl" -> demo.listAllObjectsV2ByShareUrl(args[1]);
            // args[3] is the local file path, and an existing file there is overwritten.
            case "downloadObjectByShareUrl" -> demo.downloadObjectByShareUrl(args[1], args[2], new File(args[3]));
            default -> System.out.println("Unknown demo method: " + args[0]);
        }
    }
}
