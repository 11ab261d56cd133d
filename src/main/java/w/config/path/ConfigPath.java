package w.config.path;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The place of one value in a config, reached by a dot-separated path such as "server.port".
 */
public final class ConfigPath {

    private final Map<String, Object> root;
    private final String[] keys;

    public ConfigPath(Map<String, Object> root, String path) {
        this.root = root;
        // The -1 limit keeps empty trailing parts. So "a." splits into "a" and "", and the last
        // key is not lost.
        this.keys = path.split("\\.", -1);
    }

    public Optional<Object> find() {
        // Empty when a step is missing or not a map. A null at the last key is empty too.
        return Optional.ofNullable(parent(false)).map(parent -> parent.get(keys[keys.length - 1]));
    }

    /**
     * Creates the objects on the way, replacing any other value that stands there.
     */
    public void set(Object value) {
        parent(true).put(keys[keys.length - 1], value);
    }

    public void remove() {
        final Map<String, Object> parent = parent(false);

        if (parent != null) {
            parent.remove(keys[keys.length - 1]);
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> parent(boolean create) {
        Map<String, Object> current = root;

        for (int i = 0; i < keys.length - 1; i++) {
            Object next = current.get(keys[i]);

            // A non-map value in the way counts as absent on read. On write it is replaced:
            // setting "num.x" when num is 5 turns num into {x: ...}.
            if (!(next instanceof Map)) {
                if (!create) {
                    return null;
                }

                // LinkedHashMap, so new keys are saved in the order they were added.
                next = new LinkedHashMap<String, Object>();
                current.put(keys[i], next);
            }

            current = (Map<String, Object>) next;
        }

        return current;
    }

}
