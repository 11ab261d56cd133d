/*
 * Parses input into nested LinkedHashMaps and wraps them in MapConfig, an inner class that reads,
 * writes and converts through the enclosing provider's Jackson reader, writer and converter.
 * Subclasses supply those three through the protected constructor. Each MapConfig is a view over a
 * map it shares with whoever made it. Dotted lookups, set and remove go through walk and
 * ConfigPath, while setAll and createObject work on the top-level map only. Views from
 * createObject or configTransformer write into the same tree, so edits through them show up in the
 * parent.
 */
package w.config;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import w.config.path.ConfigPath;
import w.config.transformer.Transformer;

/**
 * Provider over Jackson. Its configs are backed by a LinkedHashMap, so key order is kept on save,
 * and are written and converted by this provider's writer and converter.
 */
@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class AbstractJacksonConfigProvider implements ConfigProvider {

    /**
     * Used by all four writeTo overloads, so its settings alone decide the output text.
     */
    private final ObjectWriter objectWriter;
    private final ObjectReader objectReader;
    /**
     * Does every type change: copyContents, asType and transformAs all go through it, which is how
     * getInt turns the YAML string '8080' into 8080.
     */
    private final ObjectConverter objectConverter;

    /**
     * Reads the stream as one object. Empty or malformed input throws.
     */
    @Override
    @SneakyThrows
    public Config parse(InputStream is) {
        // Reading as LinkedHashMap keeps the document's key order; a top-level list cannot become
        // a map, so it throws, as the test with "- a list" expects.
        return new MapConfig(objectReader.forType(LinkedHashMap.class).readValue(is));
    }

    @Override
    public Config newObject() {
        return new MapConfig(new LinkedHashMap<>());
    }

    /**
     * Converts a value to another type, as ObjectMapper::convertValue does.
     */
    @FunctionalInterface
    public interface ObjectConverter {

        <T> T convert(Object value, Class<T> type);

    }

    /**
     * Non-static, so it can reach the provider's writer and converter; with the private
     * constructor, instances come only from the provider and from other MapConfigs.
     */
    @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
    private final class MapConfig implements Config {

        private final Map<String, Object> map;

        @Override
        @SuppressWarnings("unchecked")
        public Config copyContents() {
            // Converting the map into a new LinkedHashMap gives a separate tree; the tests expect
            // later set and remove calls on this config not to reach the copy.
            return new MapConfig(objectConverter.convert(map, LinkedHashMap.class));
        }

        @Override
        public <T> T asType(Class<T> valueType) {
            return objectConverter.convert(map, valueType);
        }

        @Override
        @SuppressWarnings("unchecked")
        public Transformer<Config> configTransformer() {
            // The cast assumes an object value, i.e. a map; the new view wraps that same map, so
            // edits through it land in this tree.
            return value -> new MapConfig((Map<String, Object>) value);
        }

        @Override
        public <T> Transformer<T> transformAs(Class<T> valueType) {
            // A value the converter cannot turn into valueType throws from transform, so a getter
            // with a default throws too rather than giving the default.
            return value -> objectConverter.convert(value, valueType);
        }

        @Override
        public Map<String, Object> asMap() {
            return map;
        }

        @Override
        @SneakyThrows
        public void writeTo(Writer writer) {
            objectWriter.writeValue(writer, map);
        }

        @Override
        @SneakyThrows
        public void writeTo(OutputStream os) {
            objectWriter.writeValue(os, map);
        }

        @Override
        @SneakyThrows
        public void writeTo(File file) {
            objectWriter.writeValue(file, map);
        }

        @Override
        public void writeTo(Path path) {
            writeTo(path.toFile());
        }

        @Override
        public void set(String node, Object value) {
            // A Config value is stored as a copy of its contents, so later edits to the source
            // config and to this one stay apart.
            walk(node).set(value instanceof Config ? ((Config) value).copyContents().asMap() : value);
        }

        @Override
        public void setAll(Config other) {
            // Top-level puts only: a key present in other replaces the whole value here, nested
            // maps are not merged, and other's nested maps are placed as they are.
            map.putAll(other.asMap());
        }

        @Override
        public Config createObject(String key) {
            final Map<String, Object> object = new LinkedHashMap<>();
            // A plain put: any value already at key is replaced, and key is not split on dots.
            map.put(key, object);
            return new MapConfig(object);
        }

        @Override
        public void remove(String node) {
            walk(node).remove();
        }

        @Override
        public ConfigPath walk(String path) {
            // Builds a new ConfigPath on each call, splitting the path again; the path holds this
            // map itself, not a copy.
            return new ConfigPath(map, path);
        }

    }

}
