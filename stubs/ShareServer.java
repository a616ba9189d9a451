// Stand-in for the share-link service, not the real one: it checks share links and serves the files under ROOT,
// a folder a bucket, as ../shared/share-link.md says. Start: java stubs/ShareServer.java PORT ROOT ACCESS_KEY_ID ACCESS_KEY_SECRET
package com.ksyun.ks3.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ShareServer {
    private static final String PATH = "/doc-share.html";

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]), args[2], args[3]);
        System.out.println("Share service stand-in on http://localhost:" + args[0]);
    }

    public static HttpServer start(int port, Path root, String accessKeyId, String accessKeySecret) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, exchange -> handle(exchange, root, accessKeyId, accessKeySecret));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Path root, String accessKeyId, String accessKeySecret) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(URLDecoder.decode(keyValue[0], UTF_8), keyValue.length < 2 ? "" : URLDecoder.decode(keyValue[1], UTF_8));
        }
        String key = exchange.getRequestURI().getPath().substring(PATH.length()).replaceFirst("^/", "");
        List<String> prefixes = allowedPrefixes(query, accessKeyId, accessKeySecret);
        int status = 200;
        byte[] body = new byte[0];
        try {
            if (prefixes == null || !key.isEmpty() && prefixes.stream().noneMatch(key::startsWith)) {
                status = 403;
            } else {
                Path bucketDir = root.resolve(query.get("bucket-name"));
                body = key.isEmpty() ? list(query, bucketDir, prefixes) : Files.readAllBytes(bucketDir.resolve(key));
            }
        } catch (IOException e) {
            status = 404;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    // The policy's prefixes when the link checks out, else null
    private static List<String> allowedPrefixes(Map<String, String> query, String accessKeyId, String accessKeySecret) {
        try {
            String bucket = query.get("bucket-name");
            String expires = query.get("expires");
            String policy = query.get("policy");
            // JSON strings in order: "bucket", B, "prefixes", then the prefixes
            List<String> strings = new ArrayList<>();
            Matcher string = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(new String(Base64.getUrlDecoder().decode(policy), UTF_8));
            while (string.find()) {
                strings.add(Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(string.group(1)).replaceAll(escape -> Matcher.quoteReplacement(
                        escape.group(1).length() == 1 ? escape.group(1) : String.valueOf((char) Integer.parseInt(escape.group(1).substring(1), 16)))));
            }
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(accessKeySecret.getBytes(UTF_8), "HmacSHA1"));
            String macCode = Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal((bucket + "\n" + expires + "\n" + policy).getBytes(UTF_8)));
            boolean valid = accessKeyId.equals(query.get("access-key-id")) && macCode.equals(query.get("maccode"))
                    && Long.parseLong(expires) * 1000 >= System.currentTimeMillis() && strings.get(1).equals(bucket);
            return valid ? strings.subList(3, strings.size()) : null;
        } catch (RuntimeException | GeneralSecurityException e) {
            return null;
        }
    }

    private static byte[] list(Map<String, String> query, Path bucketDir, List<String> prefixes) throws IOException {
        String prefix = query.getOrDefault("prefix", "");
        String delimiter = query.getOrDefault("delimiter", "");
        boolean v2 = "2".equals(query.get("list-type"));
        String after = v2 ? new String(Base64.getUrlDecoder().decode(query.getOrDefault("continuation-token", "")), UTF_8)
                : query.getOrDefault("marker", "");
        int maxKeys = Integer.parseInt(query.getOrDefault("max-keys", "1000"));
        // Keys, and common prefixes folded from them, sorted
        TreeSet<String> entries = new TreeSet<>();
        try (Stream<Path> files = Files.walk(bucketDir)) {
            files.filter(Files::isRegularFile).map(file -> bucketDir.relativize(file).toString().replace(File.separatorChar, '/'))
                    .filter(key -> key.startsWith(prefix) && prefixes.stream().anyMatch(key::startsWith))
                    .forEach(key -> entries.add(fold(key, prefix, delimiter)));
        }
        List<String> page = new ArrayList<>(entries.tailSet(after, false));
        boolean truncated = page.size() > maxKeys;
        page = page.subList(0, Math.min(maxKeys, page.size()));
        String last = page.isEmpty() ? "" : page.get(page.size() - 1);
        StringBuilder xml = new StringBuilder("<ListBucketResult><IsTruncated>" + truncated + "</IsTruncated>");
        if (truncated && v2) {
            xml.append(element("NextContinuationToken", Base64.getUrlEncoder().withoutPadding().encodeToString(last.getBytes(UTF_8))));
        } else if (truncated && !delimiter.isEmpty()) {
            xml.append(element("NextMarker", last));
        }
        for (String entry : page) {
            boolean commonPrefix = !delimiter.isEmpty() && entry.indexOf(delimiter, prefix.length()) >= 0;
            xml.append(commonPrefix ? "<CommonPrefixes>" + element("Prefix", entry) + "</CommonPrefixes>" : "<Contents>" + element("Key", entry) + "</Contents>");
        }
        return xml.append("</ListBucketResult>").toString().getBytes(UTF_8);
    }

    // A key holding the delimiter after the prefix folds into the common prefix up to and with it
    private static String fold(String key, String prefix, String delimiter) {
        int at = delimiter.isEmpty() ? -1 : key.indexOf(delimiter, prefix.length());
        return at < 0 ? key : key.substring(0, at + delimiter.length());
    }

    private static String element(String name, String text) {
        return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">";
    }
}
