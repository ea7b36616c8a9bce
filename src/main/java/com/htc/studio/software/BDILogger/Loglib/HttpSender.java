/*
 * Performs one blocking HTTP request with HttpURLConnection and returns the outcome in a
 * HttpSenderResult: every connectBy* method goes through connect(), which sets timeouts and
 * headers, writes an optional body (gzip-compressed on request) and then reads the whole response.
 * Any IOException is logged and leaves statusCode at the CONNECTFAILED value, so callers test the
 * status code instead of catching exceptions.
 */
package com.htc.studio.software.BDILogger.Loglib;

import com.htc.studio.software.BDILogger.Log;

import org.apache.http.Header;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

/**
 * One HTTP exchange with the log or policy server. The status code is the server's, or
 * SendResult.CONNECTFAILED (-1) when the server cannot be reached. D turns on debug logging.
 */
public class HttpSender {
    public static class HttpSenderResult {
        /**
         * Starts as CONNECTFAILED, so a request that fails before any response arrives reports
         * that; a real response overwrites it.
         */
        public int statusCode = LogLib.SendResult.CONNECTFAILED.getValue();
        public int uploadedSize;
        public int downloadedSize;
        public byte[] resultBytes;
    }

    public boolean D = false;

    private final String mUrl;
    /**
     * Used as both the connect and the read timeout, in milliseconds as HttpURLConnection expects.
     */
    private final int mTimeout;

    public HttpSender(String url, int timeout) {
        mUrl = url;
        mTimeout = timeout;
    }

    /** Posts the body, gzip-compressed when compress is set. */
    public HttpSenderResult connectByPost(byte[] body, Header[] headers, boolean compress) {
        return connect("POST", body, headers, compress);
    }

    public HttpSenderResult connectByPost(byte[] body, Header[] headers) {
        return connect("POST", body, headers, false);
    }

    public HttpSenderResult connectByGet(Header[] headers) {
        return connect("GET", null, headers, false);
    }

    private HttpSenderResult connect(String method, byte[] body, Header[] headers, boolean compress) {
        HttpSenderResult result = new HttpSenderResult();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(mUrl).openConnection();
            conn.setConnectTimeout(mTimeout);
            conn.setReadTimeout(mTimeout);
            conn.setRequestMethod(method);
            if (headers != null) {
                for (Header h : headers) {
                    conn.setRequestProperty(h.getName(), h.getValue());
                }
            }
            if (body != null) {
                if (compress) {
                    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                    // The gzip stream must be closed before toByteArray, because closing writes
                    // its trailer; without the trailer the server would get a truncated stream.
                    try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                        gz.write(body);
                    }
                    body = zipped.toByteArray();
                    conn.setRequestProperty("Content-Encoding", "gzip");
                }
                conn.setDoOutput(true);
                // Fixed-length mode declares the final size, compressed when compression is on,
                // and streams the body without HttpURLConnection buffering it first.
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
                // Counts the bytes actually sent, so a 1000-byte body that compresses to 300 bytes
                // reports 300.
                result.uploadedSize = body.length;
            }
            result.statusCode = conn.getResponseCode();
            // For status 400 and above the body is on the error stream, and getInputStream would
            // throw there; the error stream can be null, which leaves an empty result.
            try (InputStream in = result.statusCode < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                if (in != null) {
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        data.write(buf, 0, n);
                    }
                }
                result.resultBytes = data.toByteArray();
                result.downloadedSize = result.resultBytes.length;
            }
        } catch (IOException e) {
            Log.eDebug("[HttpSender] " + method + " " + mUrl + " failed: " + e);
            if (D) {
                android.util.Log.d("HttpSender", method + " " + mUrl + " failed", e);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }
}
