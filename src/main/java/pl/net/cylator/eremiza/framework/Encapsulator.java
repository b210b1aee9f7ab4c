package pl.net.cylator.eremiza.framework;

/**
 * Kontener na obiekt, który można zmieniać z wnętrza klas anonimowych
 */
public class Encapsulator<T> {
    private T object;

    public T getObject() {
        return object;
    }

    public void setObject(T object) {
        this.object = object;
    }
}
