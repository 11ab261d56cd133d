package w.config.transformer;

/**
 * Turns a raw config value into a T.
 */
@FunctionalInterface
public interface Transformer<T> {

    /**
     * Gets only non-null values: find never calls it for a missing node.
     */
    T transform(Object value);

}
