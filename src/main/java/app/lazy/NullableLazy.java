package app.lazy;

/**
 * A lazy whose factory may return null; creation is retried until a non-null value is created
 * @param <T>
 */
public class NullableLazy<T> extends Lazy<T> {

    public NullableLazy(Factory<T> creator) {
        super(creator);
    }

    @Override
    T create() {
        // On null the creator is kept, so the next get() tries again.
        T t = creator.create();
        if (t != null) {
            releaseCreator();
        }
        return t;
    }
}
