package app.lazy;

/**
 * Lazy rejects a null result; NullableLazy calls this again after null.
 */
public interface Factory<T> {

    /**
     * Create the instance
     * @return the created instance
     */
    T create();
}
