package pl.net.cylator.eremiza.framework;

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
            case 200:
            case 204:
                return OK;
            case 503:
                return NETWORK_ERROR;
            case 409:
                return API_CONFLICT;
            case 403:
                return API_FORBIDDEN;
            case 412:
                return API_PRECON_FAILED;
            default:
                return API_ERROR;
        }
    }
}
