/*
 * Sends GET and form-encoded POST requests over HttpURLConnection, with a 15-second connect and
 * read timeout. Both calls build their query or body with encode, open the connection through
 * open, judge the answer with isSuccess and disconnect in a finally block. No exception leaves
 * either method: any failure becomes null from get or false from post, so a caller can't tell a
 * network error from a non-2xx answer.
 */
package app.callback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Plain HTTP calls for the tracker; a failure of any kind gives null or false.
 */
public class HttpClient {
    /**
     * Used by open for both the connect and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Returns the body of a 2xx answer, else null.
     */
    public String get(String url, Map<String, String> params) {
        HttpURLConnection connection = null;
        try {
            String query = encode(params);
            connection = open(url + (query.isEmpty() ? "" : (url.contains("?") ? "&" : "?") + query));
            connection.setRequestMethod("GET");
            // getResponseCode sends the request; a non-2xx answer returns null before the body is
            // read.
            if (!isSuccess(connection.getResponseCode())) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Copies the body in 4096-byte chunks until end of stream, and only then decodes the
            // whole as UTF-8, so a multibyte character split across two chunks stays whole.
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Sends the params as a form body; true when the answer was 2xx.
     */
    public boolean post(String url, Map<String, String> params, Map<String, String> headers) {
        HttpURLConnection connection = null;
        try {
            // The body is encoded before the connection opens, so an encoding failure opens
            // nothing.
            byte[] body = encode(params).getBytes("UTF-8");
            connection = open(url);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Applied after Content-Type, so a caller header with that same name replaces the form
            // type.
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            // Only the status decides the result; the answer body is never read.
            return isSuccess(connection.getResponseCode());
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }

    private static boolean isSuccess(int code) {
        return code >= 200 && code < 300;
    }

    /**
     * Joins key=value pairs with &, URL-encoding both as UTF-8 and skipping entries whose value is
     * null; for example {a: "x y", b: null, c: "1"} gives "a=x+y&c=1", in the map's iteration
     * order. A null map gives an empty string.
     */
    private static String encode(Map<String, String> params) throws Exception {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getValue() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return sb.toString();
    }
}
