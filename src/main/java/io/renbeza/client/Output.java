package io.renbeza.client;

/**
 * A value that can render itself in an {@link OutputType}. Declared in Java so that implementations may bound the
 * type parameter or not.
 */
public interface Output {

    <T> T toOutput(OutputType<T> type, boolean alternate, Integer index, Integer logLevel, String tag);

    /**
     * By default an output reports itself as mutable; outputs that never change override this.
     */
    default boolean immutable() {
        return false;
    }
}
