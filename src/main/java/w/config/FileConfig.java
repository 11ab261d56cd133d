package w.config;

import org.jetbrains.annotations.NotNull;

/**
 * Config bound to a file that it is loaded from and saved to.
 */
public interface FileConfig extends Config {

    void save();

    /**
     * Copies the resource only when the file is absent, then loads it.
     */
    void saveDefaults(@NotNull ClassLoader classLoader, @NotNull String resource);

    void saveDefaults(@NotNull String resource);

    void reload();

}
