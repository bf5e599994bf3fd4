package app.common.callback;

/**
 * Result of an asynchronous call; callers override only what they need.
 */
public interface ResultCallback<T, E> {
    default void onSuccess(T result) {
    }

    default void onError(E error) {
    }
}
