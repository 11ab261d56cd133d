package w.config;

import java.io.InputStream;

/**
 * Reads configs of one format and makes empty ones.
 */
public interface ConfigProvider {

    /**
     * Reads the whole stream as one top-level object.
     */
    Config parse(InputStream is);

    Config newObject();

}
