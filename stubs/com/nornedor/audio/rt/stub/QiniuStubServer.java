// Stand-in for Qiniu's storage cloud, which is out of reach here: a plain HTTP server on 127.0.0.1 at a
// free port that takes the SDK's form upload (multipart/form-data posted to "/" with the fields file, key,
// token and crc32). It refuses a token other than the one it accepts (401) and a file whose CRC32 differs
// from the crc32 field (406), each with a JSON error; it keeps the accepted bytes under their key and
// answers 200 with a JSON object holding the key and the SHA-1 of the content in hex.
package com.nornedor.audio.rt.stub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public class QiniuStubServer {
    private static final Pattern FIELD_NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");

    private final Map<String, byte[]> stored = new ConcurrentHashMap<>();
    private final String acceptedToken;
    private final HttpServer server;

    public QiniuStubServer(String acceptedToken) throws IOException {
        this.acceptedToken = acceptedToken;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::upload);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The bytes accepted under the key, or null. */
    public byte[] get(String key) {
        return stored.get(key);
    }

    private void upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> form = parseForm(exchange.getRequestBody().readAllBytes(),
                type.substring(type.indexOf("boundary=") + "boundary=".length()));
        byte[] file = form.get("file");
        CRC32 crc = new CRC32();
        crc.update(file);
        if (!acceptedToken.equals(text(form.get("token")))) {
            answer(exchange, 401, Collections.singletonMap("error", "bad token"));
        } else if (!String.valueOf(crc.getValue()).equals(text(form.get("crc32")))) {
            answer(exchange, 406, Collections.singletonMap("error", "crc32 not match"));
        } else {
            String key = text(form.get("key"));
            stored.put(key, file);
            Map<String, String> body = new HashMap<>();
            body.put("key", key);
            body.put("hash", sha1(file));
            answer(exchange, 200, body);
        }
    }

    /** Each part's content under the name its Content-Disposition gives. */
    private static Map<String, byte[]> parseForm(byte[] body, String boundary) {
        Map<String, byte[]> form = new HashMap<>();
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headersEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        // The body opens with "--boundary"; with a CRLF before it, every delimiter reads the same.
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int pos = indexOf(data, delimiter, 0);
        while (pos >= 0 && data[pos + delimiter.length] != '-') {
            int headers = pos + delimiter.length + 2;
            int content = indexOf(data, headersEnd, headers) + headersEnd.length;
            int next = indexOf(data, delimiter, content);
            Matcher name = FIELD_NAME.matcher(new String(data, headers, content - headers, StandardCharsets.ISO_8859_1));
            if (name.find()) {
                form.put(name.group(1), Arrays.copyOfRange(data, content, next));
            }
            pos = next;
        }
        return form;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = from; i <= data.length - part.length; i++) {
            if (Arrays.equals(data, i, i + part.length, part, 0, part.length)) {
                return i;
            }
        }
        return -1;
    }

    private static String text(byte[] value) {
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    private static String sha1(byte[] data) {
        try {
            return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int status, Map<String, String> json) throws IOException {
        byte[] body = new Gson().toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
