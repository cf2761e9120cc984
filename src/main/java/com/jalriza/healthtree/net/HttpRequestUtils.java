/*
 * Sends synchronous POST requests over HttpURLConnection and blocks until the answer arrives.
 * sendPost and sendPostGetEntity build a URL-encoded body in postForm, which opens the connection
 * through open and writes that body. sendPostUpload opens the connection the same way and writes a
 * multipart body itself. The status is checked with isSuccess before any body is read, so a
 * non-2xx answer gives null just as an IOException does. sendPost and sendPostUpload read the
 * whole body and disconnect; sendPostGetEntity leaves the connection open for the caller to read.
 */
package com.jalriza.healthtree.net;

import org.apache.http.HttpEntity;
import org.apache.http.entity.BasicHttpEntity;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 不经过 Volley 的同步 POST 请求(HttpURLConnection), 须在后台线程调用。
 * 请求失败或响应码不是 2xx 时返回 null。
 */
public class HttpRequestUtils {
    /**
     * Used to encode the form and multipart text and also to decode every response body, whatever
     * charset the server declares.
     */
    private static final String CHARSET = "UTF-8";
    /**
     * 60000 ms, applied separately to connecting and to each blocking read, so a whole request can
     * run longer than a minute.
     */
    private static final int TIME_OUT_MILLS = 1000 * 60;// 60秒
    /**
     * Multipart bodies need CRLF after each header line, after the blank line that ends the
     * headers, and after each boundary.
     */
    private static final String LINE_END = "\r\n";

    /**
     * 表单(application/x-www-form-urlencoded)POST, 返回响应内容
     */
    public static String sendPost(String url, Map<String, String> params, Map<String, String> headers) {
        HttpURLConnection conn = null;
        try {
            conn = postForm(url, params, headers);
            // readBody gives null for a non-2xx status, so null here means either a network
            // failure or an HTTP error, with no way to tell which.
            return readBody(conn);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // conn is still null when postForm throws, because postForm disconnects its own
            // connection before rethrowing.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 表单 POST, 返回响应实体(内容为未读取的响应流, 由调用方读取)
     */
    public static HttpEntity sendPostGetEntity(String url, Map<String, String> params, Map<String, String> headers) {
        HttpURLConnection conn = null;
        try {
            conn = postForm(url, params, headers);
            // The connection is disconnected only on failure; on success it must stay open,
            // because the entity reads straight from its input stream.
            if (!isSuccess(conn.getResponseCode())) {
                conn.disconnect();
                return null;
            }
            BasicHttpEntity entity = new BasicHttpEntity();
            entity.setContent(conn.getInputStream());
            // getContentLength is -1 when the server sends no length, and the entity then reports
            // the length as unknown.
            entity.setContentLength(conn.getContentLength());
            entity.setContentType(conn.getContentType());
            return entity;
        } catch (IOException e) {
            e.printStackTrace();
            if (conn != null) {
                conn.disconnect();
            }
            return null;
        }
    }

    /**
     * multipart/form-data POST: 值为 File 的参数作为文件上传, 其他参数按字符串作为表单字段,
     * 值为 null 的参数不发送。返回响应内容。
     */
    public static String sendPostUpload(String url, Map<String, ?> params, Map<String, String> headers) {
        HttpURLConnection conn = null;
        try {
            // The boundary changes with each millisecond, so two uploads rarely share one.
            String boundary = "----HealthTreeBoundary" + System.currentTimeMillis();
            conn = open(url, headers);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Chunk length 0 selects the default chunk size; the body, which may hold large files,
            // is sent as it is written instead of being buffered first to learn its length.
            conn.setChunkedStreamingMode(0);
            OutputStream out = new BufferedOutputStream(conn.getOutputStream());
            try {
                if (params != null) {
                    for (Map.Entry<String, ?> entry : params.entrySet()) {
                        Object value = entry.getValue();
                        // A null value writes no boundary and no headers, so the server receives
                        // no field of that name.
                        if (value == null) {
                            continue;
                        }
                        // Each part is a boundary line, its headers, a blank line and its content,
                        // then the CRLF written after the if/else.
                        write(out, "--" + boundary + LINE_END);
                        if (value instanceof File) {
                            writeFilePart(out, entry.getKey(), (File) value);
                        } else {
                            write(out, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END);
                            write(out, "Content-Type: text/plain; charset=" + CHARSET + LINE_END + LINE_END);
                            // Values that are not files are sent as String.valueOf, e.g. an
                            // Integer 5 becomes "5".
                            write(out, String.valueOf(value));
                        }
                        write(out, LINE_END);
                    }
                }
                // The closing boundary ends with "--", which marks the end of the multipart body.
                write(out, "--" + boundary + "--" + LINE_END);
            } finally {
                // Closing the buffered stream flushes the remaining bytes; the response can only
                // be read once the body is complete.
                out.close();
            }
            return readBody(conn);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static void writeFilePart(OutputStream out, String name, File file) throws IOException {
        // The type is guessed from the file name extension, e.g. photo.jpg gives image/jpeg.
        String contentType = URLConnection.guessContentTypeFromName(file.getName());
        if (contentType == null) {
            contentType = "application/octet-stream";
        }
        // Only the last part of the path is sent as the file name, not the full path.
        write(out, "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"" + LINE_END);
        write(out, "Content-Type: " + contentType + LINE_END + LINE_END);
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8 * 1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            in.close();
        }
    }

    private static HttpURLConnection postForm(String url, Map<String, String> params, Map<String, String> headers) throws IOException {
        StringBuilder body = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // '&' separates pairs but never leads, e.g. {a=1, b="x y"} gives a=1&b=x+y, in the
                // map's iteration order.
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(entry.getKey(), CHARSET)).append('=');
                // A null value is sent as the key with an empty value, e.g. "a=".
                if (entry.getValue() != null) {
                    body.append(URLEncoder.encode(entry.getValue(), CHARSET));
                }
            }
        }
        byte[] data = body.toString().getBytes(CHARSET);
        HttpURLConnection conn = open(url, headers);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
        // The server receives a Content-Length and the body is streamed without buffering; writing
        // any byte count other than data.length fails.
        conn.setFixedLengthStreamingMode(data.length);
        try {
            OutputStream out = conn.getOutputStream();
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // The caller gets no connection reference when this throws, so it is released here.
            conn.disconnect();
            throw e;
        }
        return conn;
    }

    private static HttpURLConnection open(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        // setDoOutput must be true before getOutputStream can be called to write a body.
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setUseCaches(false);
        conn.setConnectTimeout(TIME_OUT_MILLS);
        conn.setReadTimeout(TIME_OUT_MILLS);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // Headers with a null value are skipped rather than sent.
                if (header.getValue() != null) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
        }
        return conn;
    }

    private static String readBody(HttpURLConnection conn) throws IOException {
        // getResponseCode sends the request if it has not gone yet and waits for the status line.
        if (!isSuccess(conn.getResponseCode())) {
            return null;
        }
        InputStream in = conn.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8 * 1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // The whole body is held in memory and then decoded as UTF-8.
            return out.toString(CHARSET);
        } finally {
            in.close();
        }
    }

    /**
     * 2xx only: 204 counts as success, while 301 and 304 do not.
     */
    private static boolean isSuccess(int code) {
        return code >= 200 && code < 300;
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(CHARSET));
    }
}
