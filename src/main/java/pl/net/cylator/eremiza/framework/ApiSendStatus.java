/*
 * Maps an HTTP status code to the outcome of a send to the API. Only 200 and 204 count as OK, so
 * any other 2xx code falls to API_ERROR, like every unlisted code. 503 is reported as a network
 * failure, and 409, 403 and 412 each get their own value.
 */
package pl.net.cylator.eremiza.framework;

import java.net.HttpURLConnection;

public enum ApiSendStatus {
    OK,
    NETWORK_ERROR,
    API_ERROR,
    API_CONFLICT,
    API_FORBIDDEN,
    API_PRECON_FAILED;

    /**
     * Status wysyłki odpowiadający kodowi HTTP (503 oznacza też brak połączenia).
     */
    public static ApiSendStatus fromStatusCode(int statusCode) {
        switch (statusCode) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_NO_CONTENT:
                return OK;
            case HttpURLConnection.HTTP_UNAVAILABLE:
                return NETWORK_ERROR;
            case HttpURLConnection.HTTP_CONFLICT:
                return API_CONFLICT;
            case HttpURLConnection.HTTP_FORBIDDEN:
                return API_FORBIDDEN;
            case HttpURLConnection.HTTP_PRECON_FAILED:
                return API_PRECON_FAILED;
            default:
                return API_ERROR;
        }
    }
}
