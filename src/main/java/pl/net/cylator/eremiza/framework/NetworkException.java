package pl.net.cylator.eremiza.framework;

/**
 * Błąd komunikacji z serwerem zakończonej statusem HTTP innym niż oczekiwany.
 */
public class NetworkException extends Exception {

    private final int statusCode;

    public NetworkException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
