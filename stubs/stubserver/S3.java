package stubserver;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * The S3 buckets that the app uploads to: an object PUT (plain, or in the signed aws-chunked
 * framing) is kept under its bucket and key and answered with its MD5 as ETag; GET reads it back.
 */
class S3 {

    private final Map<String, byte[]> objects = new HashMap<>();

    synchronized FullHttpResponse answer(String host, FullHttpRequest request) throws Exception {
        String path = request.uri().split("\\?")[0];
        // Virtual-hosted style names the bucket in the host, path style in the first segment.
        String key = host.matches(".+\\.s3[.-].*") ? host.substring(0, host.indexOf(".s3")) + path : path.substring(1);
        if (request.method().name().equals("PUT")) {
            byte[] body = new byte[request.content().readableBytes()];
            request.content().readBytes(body);
            // The request and chunk signatures are never checked here, whereas S3 verifies them
            // and refuses a request that fails.
            String sha = request.headers().get("x-amz-content-sha256", "");
            if (sha.startsWith("STREAMING-"))
                body = unchunk(body);
            objects.put(key, body);
            FullHttpResponse response = response(HttpResponseStatus.OK, new byte[0]);
            response.headers().set(HttpHeaderNames.ETAG, "\"" + md5(body) + "\"");
            return response;
        }
        // Every method other than PUT reads the object here, DELETE and HEAD included. A missing
        // key answers an empty 404, where S3 sends an XML error body.
        byte[] object = objects.get(key);
        return object != null ? response(HttpResponseStatus.OK, object) : response(HttpResponseStatus.NOT_FOUND, new byte[0]);
    }

    /**
     * The payload of an aws-chunked body: chunks of "size-in-hex;chunk-signature=...\r\n" then the
     * data and "\r\n", ending with a chunk of size 0.
     */
    private static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int at = 0;
        while (at < body.length) {
            int lineEnd = indexOf(body, at);
            String header = new String(body, at, lineEnd - at, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0)
                break;
            out.write(body, lineEnd + 2, size);
            at = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] body, int from) {
        for (int i = from; i < body.length - 1; i++) {
            if (body[i] == '\r' && body[i + 1] == '\n')
                return i;
        }
        return body.length;
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static FullHttpResponse response(HttpResponseStatus status, byte[] body) {
        ByteBuf content = Unpooled.wrappedBuffer(body);
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, content);
        response.headers().set(HttpHeaderNames.CONTENT_LENGTH, body.length);
        return response;
    }
}
