/*
 * Declares the operations each config provider implements and builds all the typed getters on top
 * of them. Every read funnels through find: walk resolves the node to a ConfigPath, find yields an
 * Optional raw value, and a Transformer turns it into the result. That Transformer is usually
 * transformAs for a class or configTransformer for objects. get without a default throws
 * ConfigMissingKeyException when that Optional is empty, get with a default returns it, and the
 * list getters cast the raw value to a List and transform each element. Key-level helpers such as
 * contains and size read asMap directly and do not follow dots.
 */
package w.config;

import java.io.File;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.Set;
import java.util.stream.Collectors;

import w.config.path.ConfigPath;
import w.config.transformer.Transformer;

/**
 * A config object. Each node argument is a dot-separated path resolved through walk, so
 * "server.port" reads a nested object; each key argument is a direct key.
 */
public interface Config {

    /**
     * A deep copy that later changes to this config do not touch.
     */
    Config copyContents();

    <T> T asType(Class<T> valueType);

    /**
     * Turns an object value into a Config over it: a live view of that value.
     */
    Transformer<Config> configTransformer();

    <T> Transformer<T> transformAs(Class<T> valueType);

    /**
     * The live contents, in key order.
     */
    Map<String, Object> asMap();

    /**
     * The top-level keys in the map's own order; nested keys are not included.
     */
    default Set<String> keySet() {
        return asMap().keySet();
    }

    default Collection<Object> values() {
        return asMap().values();
    }

    void writeTo(Writer writer);

    void writeTo(OutputStream os);

    void writeTo(File file);

    void writeTo(Path path);

    /**
     * Creates the objects on the way. A Config value is stored as its contents.
     */
    void set(String node, Object value);

    void setAll(Config other);

    /**
     * Puts a new empty object at the key and gives a live view of it.
     */
    Config createObject(String key);

    void remove(String node);

    /**
     * Checks the top-level key only: contains("a.b") is false even when a.b exists.
     */
    default boolean contains(String key) {
        return asMap().containsKey(key);
    }

    default boolean isEmpty() {
        return asMap().isEmpty();
    }

    default int size() {
        return asMap().size();
    }

    ConfigPath walk(String path);

    default <T> Optional<T> find(String node, Transformer<T> transformer) {
        // An absent node and a node holding null both give empty, because ConfigPath.find maps
        // over Map.get; the transformer runs only on a non-null value, and a null result from it
        // also gives empty.
        return walk(node).find().map(transformer::transform);
    }

    default <T> T get(String node, Transformer<T> transformer) throws ConfigMissingKeyException {
        // Only absence throws ConfigMissingKeyException; a value the transformer rejects throws
        // whatever the transformer throws.
        return find(node, transformer).orElseThrow(() -> new ConfigMissingKeyException(node));
    }

    default <T> T get(String node, Transformer<T> transformer, T def) {
        // def is also returned when the transformer yields null, since that empties the Optional.
        return find(node, transformer).orElse(def);
    }

    default String getString(String node) throws ConfigMissingKeyException {
        return getAs(node, String.class);
    }

    default String getString(String node, String def) {
        return getAs(node, String.class, def);
    }

    default Object getRaw(String node) throws ConfigMissingKeyException {
        // The identity transformer returns the stored object as parsed, e.g. the Integer 5 for
        // "num: 5".
        return get(node, value -> value);
    }

    default Object getRaw(String node, Object def) {
        return get(node, value -> value, def);
    }

    default <T> T getAs(String node, Class<T> type) throws ConfigMissingKeyException {
        return get(node, transformAs(type));
    }

    default <T> T getAs(String node, Class<T> type, T def) {
        return get(node, transformAs(type), def);
    }

    default boolean getBoolean(String node, boolean def) {
        // The Boolean from getAs is unboxed to the primitive; def is boxed on the way in, so the
        // unboxed value is never null here.
        return getAs(node, Boolean.class, def);
    }

    default boolean getBoolean(String node) throws ConfigMissingKeyException {
        return getAs(node, Boolean.class);
    }

    /**
     * Conversion goes through transformAs, so a string such as '8080' reads as 8080; a value that
     * cannot convert throws rather than counting as missing.
     */
    default int getInt(String node) throws ConfigMissingKeyException {
        return getAs(node, Integer.class);
    }

    default double getDouble(String node) throws ConfigMissingKeyException {
        return getAs(node, Double.class);
    }

    default long getLong(String node) throws ConfigMissingKeyException {
        return getAs(node, Long.class);
    }

    default int getInt(String node, int def) {
        return getAs(node, Integer.class, def);
    }

    default double getDouble(String node, double def) {
        return getAs(node, Double.class, def);
    }

    default long getLong(String node, long def) {
        return getAs(node, Long.class, def);
    }

    default Config getObject(String node) throws ConfigMissingKeyException {
        // Gives whatever configTransformer makes of the value; in the Jackson configs that is a
        // view over the same map, so set on it changes this config.
        return get(node, configTransformer());
    }

    default List<String> getStringList(String node) {
        return getList(node, transformAs(String.class));
    }

    default List<Config> getObjectList(String node) {
        return getList(node, configTransformer());
    }

    /**
     * Transforms each element of the list at node, or gives def when nothing is there.
     */
    default <T> List<T> getList(String node, Transformer<T> transformer, List<T> def) {
        // The (List<?>) cast means a non-list value throws ClassCastException instead of giving
        // def; for nums: [1, '2'] with transformAs(Integer.class) the elements become 1 and 2.
        return this.<List<T>>find(node, value -> ((List<?>) value).stream()
                .map(transformer::transform)
                .collect(Collectors.toList())
        ).orElse(def);
    }

    default <T> List<T> getList(String node, Transformer<T> transformer) {
        // A new empty ArrayList is made for each call, so a caller that adds to the result touches
        // no other result.
        return getList(node, transformer, new ArrayList<>());
    }

    default List<Byte> getByteList(String node, List<Byte> def) {
        return getList(node, transformAs(Byte.class), def);
    }

    default List<Byte> getByteList(String node) {
        return getList(node, transformAs(Byte.class));
    }

    default List<Integer> getIntList(String node, List<Integer> def) {
        return getList(node, transformAs(Integer.class), def);
    }

    default List<Integer> getIntList(String node) {
        return getList(node, transformAs(Integer.class));
    }

    default List<Long> getLongList(String node, List<Long> def) {
        return getList(node, transformAs(Long.class), def);
    }

    default List<Long> getLongList(String node) {
        return getList(node, transformAs(Long.class));
    }

    default List<Short> getShortList(String node, List<Short> def) {
        return getList(node, transformAs(Short.class), def);
    }

    default List<Short> getShortList(String node) {
        return getList(node, transformAs(Short.class));
    }

    default List<Double> getDoubleList(String node, List<Double> def) {
        return getList(node, transformAs(Double.class), def);
    }

    default List<Double> getDoubleList(String node) {
        return getList(node, transformAs(Double.class));
    }

    default List<Float> getFloatList(String node, List<Float> def) {
        return getList(node, transformAs(Float.class), def);
    }

    default List<Float> getFloatList(String node) {
        return getList(node, transformAs(Float.class));
    }

    default List<Boolean> getBooleanList(String node, List<Boolean> def) {
        return getList(node, transformAs(Boolean.class), def);
    }

    default List<Boolean> getBooleanList(String node) {
        return getList(node, transformAs(Boolean.class));
    }

    default <T> Optional<T> findAs(String node, Class<T> type) {
        return find(node, transformAs(type));
    }

    default Optional<Object> findRaw(String node) {
        // Skips any transformer and returns the stored object itself.
        return walk(node).find();
    }

    default Optional<Boolean> findBoolean(String node) {
        return findAs(node, Boolean.class);
    }

    default OptionalInt findInt(String node) {
        // Bridges Optional<Integer> to OptionalInt; orElseGet gives empty for an absent node
        // without unboxing anything.
        return findAs(node, Integer.class).map(OptionalInt::of).orElseGet(OptionalInt::empty);
    }

    default OptionalDouble findDouble(String node) {
        return findAs(node, Double.class).map(OptionalDouble::of).orElseGet(OptionalDouble::empty);
    }

    default OptionalLong findLong(String node) {
        return findAs(node, Long.class).map(OptionalLong::of).orElseGet(OptionalLong::empty);
    }

    default Optional<String> findString(String node) {
        return findAs(node, String.class);
    }

    default Optional<Config> findObject(String node) {
        return find(node, configTransformer());
    }

}
