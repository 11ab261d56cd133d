package w.config;

/**
 * Thrown by the getters without a default when nothing is at the node.
 */
public final class ConfigMissingKeyException extends RuntimeException {

    public ConfigMissingKeyException(String node) {
        // The node is the full dotted path, such as "server.none".
        super("Missing config node: " + node);
    }

}
