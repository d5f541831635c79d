/*
 * Holds a value built once by a Factory on the first get call, using double-checked locking on
 * this so that concurrent callers share one instance; after a successful build the factory
 * reference is dropped.
 */
package app.lazy;

public class Lazy<T> {

    volatile T value;

    Factory<T> creator;

    public Lazy(Factory<T> creator) {
        this.value = null;
        this.creator = creator;
        checkNotNull(creator, "creator is null!!!");
    }

    private void checkNotNull(Object o, String msg) {
        if (o == null) {
            throw new IllegalArgumentException(msg);
        }
    }

    void releaseCreator() {
        this.creator = null;
    }

    /**
     * Return the value, creating it on first access
     * @return the lazily created value
     */
    public T get() {
        if (value == null) {
            synchronized (this) {
                if (value == null) {
                    // A null result makes create throw IllegalArgumentException while value stays
                    // null and the creator is kept, so a later get calls the factory again.
                    value = create();
                }
            }
        }
        return value;
    }

    T create() {
        T t = creator.create();
        checkNotNull(t, "create null object!!!");
        releaseCreator();
        return t;
    }
}
