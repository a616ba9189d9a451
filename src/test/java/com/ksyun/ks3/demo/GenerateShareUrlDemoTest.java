package com.ksyun.ks3.demo;

import com.ksyun.ks3.service.Ks3Client;
import com.ksyun.ks3.service.request.GenerateShareUrlRequest;
import com.ksyun.ks3.stubs.ShareServer;
import com.ksyun.ks3.utils.ShareUrlUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * The demo's list and download jobs, run through its main against the share-service stand-in.
 */
class GenerateShareUrlDemoTest {
    private static final String BUCKET = "your_bucket_name";
    // a-* and b-* are shared by the request links below; c-* is outside their policy
    private static final List<String> FILES = List.of("your_sharing_prefix/1.txt", "your_sharing_prefix/2.txt",
            "a-1.txt", "a-2 &+.txt", "a-3.txt", "a-dir/x y.txt", "a-dir/y.txt", "b-1.txt", "b-dir/z.txt", "c-1.txt", "c-dir/w.txt");
    // Three pages of two, each printing its common prefix first: [a-1, a-2 &+], [a-3, a-dir/], [b-1, b-dir/]
    private static final List<String> SHARED = List.of("Object Key: a-1.txt", "Object Key: a-2 &+.txt", "Common Prefix: a-dir/",
            "Object Key: a-3.txt", "Common Prefix: b-dir/", "Object Key: b-1.txt");

    @TempDir
    static Path root;
    private static HttpServer server;
    private static Ks3Client client;

    @BeforeAll
    static void startShareService() throws IOException {
        for (String key : FILES) {
            Path file = root.resolve(BUCKET).resolve(key);
            Files.createDirectories(file.getParent());
            Files.writeString(file, "content of " + key);
        }
        server = ShareServer.start(0, root, "test_key_id", "test_key_secret");
        System.setProperty("ks3.accessKeyId", "test_key_id");
        System.setProperty("ks3.accessKeySecret", "test_key_secret");
        System.setProperty("ks3.shareEndpoint", "http://localhost:" + server.getAddress().getPort());
        client = new GenerateShareUrlDemo().initKs3Client();
    }

    @AfterAll
    static void stopShareService() {
        server.stop(0);
    }

    // The demo's output lines for the given main arguments
    private static List<String> run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            GenerateShareUrlDemo.main(args);
        } finally {
            System.setOut(out);
        }
        return Arrays.asList(buffer.toString().split("\\R"));
    }

    // A link to the a- and b- prefixes, two entries a page, folded at "/"
    private static String requestLink(long expiresInMillis, boolean v2) {
        GenerateShareUrlRequest request = new GenerateShareUrlRequest();
        request.setBucketName(BUCKET);
        request.setExpiration(new Date(System.currentTimeMillis() + expiresInMillis));
        request.setPolicy(ShareUrlUtils.buildPolicy(BUCKET, List.of("a-", "b-")));
        request.getRequestParameters().put("max-keys", "2");
        request.getRequestParameters().put("delimiter", "/");
        if (v2) {
            request.getRequestParameters().put("list-type", "2");
        }
        return client.generateShareUrl(request);
    }

    @Test
    void prefixLinkListsThatPrefixOnly() {
        String link = run("generateShareUrl").get(0).substring("shareUrl: ".length());
        assertEquals(List.of("Object Key: your_sharing_prefix/1.txt", "Object Key: your_sharing_prefix/2.txt"),
                run("listAllObjectsByShareUrl", link));
    }

    @Test
    void listsPagesByMarker() {
        assertEquals(SHARED, run("listAllObjectsByShareUrl", requestLink(60_000, false)));
    }

    @Test
    void listsPagesByContinuationToken() {
        assertEquals(SHARED, run("listAllObjectsV2ByShareUrl", requestLink(60_000, true)));
    }

    @Test
    void downloadsObjectBytes(@TempDir Path dir) throws IOException {
        File target = dir.resolve("x.txt").toFile();
        run("downloadObjectByShareUrl", requestLink(60_000, false), "a-dir/x y.txt", target.getPath());
        assertArrayEquals(Files.readAllBytes(root.resolve(BUCKET).resolve("a-dir/x y.txt")), Files.readAllBytes(target.toPath()));
    }

    @Test
    void refusesBadLinks(@TempDir Path dir) {
        String refused = "Failed to list all objects by share url, status code: 403";
        assertEquals(List.of(refused), run("listAllObjectsByShareUrl", requestLink(-60_000, false)));
        String wholeBucketPolicy = client.generateShareUrl(BUCKET, "", 60).replaceAll(".*(policy=[^&]*).*", "$1");
        assertEquals(List.of(refused), run("listAllObjectsByShareUrl", requestLink(60_000, false).replaceAll("policy=[^&]*", wholeBucketPolicy)));

        File target = dir.resolve("c-1.txt").toFile();
        assertEquals(List.of("Failed to download object by share url, status code: 403"),
                run("downloadObjectByShareUrl", requestLink(60_000, false), "c-1.txt", target.getPath()));
        assertFalse(target.exists());
        assertEquals(List.of("Invalid share url."), run("downloadObjectByShareUrl", "http://localhost/doc-share.html", "a-1.txt", target.getPath()));
    }
}
