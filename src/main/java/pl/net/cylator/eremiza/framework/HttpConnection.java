/*
 * Wraps one HttpURLConnection per request. The caller calls open, may add headers with setHeader,
 * then calls execute or one of the send overloads, reads getResponseCode and getResponse, and
 * finally calls close. Both execute and send end in readResponse, which stores the status and the
 * whole body decoded as UTF-8 in fields that stay readable after the call. The User-Agent value is
 * static and is applied to every connection opened after it is set.
 */
package pl.net.cylator.eremiza.framework;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Połączenie HTTP z serwerem API. Błędny status HTTP nie jest wyjątkiem: wywołujący odczytuje kod i treść odpowiedzi.
 */
public class HttpConnection {

    public enum RequestMethod { GET, POST, PUT }

    /**
     * Shared by all instances; open adds it as the User-Agent header only when it is non-null.
     */
    private static String userAgentVersion;

    private HttpURLConnection connection;
    private int responseCode;
    private String response;

    public static void setUserAgentVersion(String userAgentVersion) {
        HttpConnection.userAgentVersion = userAgentVersion;
    }

    public void open(String url, RequestMethod requestMethod) throws IOException {
        // Uses 30000 ms for both the connect timeout and the read timeout.
        open(url, requestMethod, 30000);
    }

    public void open(String url, RequestMethod requestMethod, int timeout) throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(requestMethod.name());
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        // When no version has been set, the platform's default User-Agent is left in place.
        if (userAgentVersion != null) {
            connection.setRequestProperty("User-Agent", userAgentVersion);
        }
    }

    /**
     * Must come after open, since the connection is created there, and before execute or send,
     * because request properties cannot be set once the connection is connected.
     */
    public void setHeader(String name, String value) {
        connection.setRequestProperty(name, value);
    }

    /**
     * Wysyła żądanie bez treści i odczytuje odpowiedź.
     * @return Czy serwer odpowiedział statusem 2xx?
     */
    public boolean execute() throws IOException {
        return readResponse();
    }

    public boolean send(String data) throws IOException {
        // Encodes the body as UTF-8. No Content-Type header is added here.
        return send(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
    }

    public boolean send(File file) throws IOException {
        // try-with-resources closes the file stream even if the upload or the response read
        // throws.
        try (InputStream in = new FileInputStream(file)) {
            return send(in);
        }
    }

    private boolean send(InputStream in) throws IOException {
        // setDoOutput must be set before getOutputStream. The output stream is closed, ending the
        // request body, before the response is read.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            copy(in, out);
        }
        return readResponse();
    }

    private boolean readResponse() throws IOException {
        responseCode = connection.getResponseCode();
        // For codes of 400 and above the body comes from the error stream, because getInputStream
        // throws for those codes. The error stream may be null when there is no body, and response
        // then stays null.
        InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
        // Cleared first, so a body from an earlier request on this object is not reported for this
        // one.
        response = null;
        if (in != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream input = in) {
                copy(input, out);
            }
            response = out.toString("UTF-8");
        }
        // Integer division keeps only the hundreds digit: 204 / 100 = 2 gives true, and 304 / 100
        // = 3 gives false.
        return responseCode / 100 == 2;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponse() {
        return response;
    }

    public void close() {
        // Does nothing if open was never called.
        if (connection != null) {
            connection.disconnect();
        }
    }
}
