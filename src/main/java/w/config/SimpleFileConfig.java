/*
 * Keeps a configuration file and an in-memory Config tree in step. The static create overloads
 * resolve a file, choose a ConfigProvider (either given or picked from the file extension), wrap
 * the location in a Src and call reload before returning. Every Config query and mutation is
 * forwarded to the current delegate tree, while save, saveDefaults and reload are the only code
 * that touches the file. reload and saveDefaults swap the delegate for a freshly parsed tree. File
 * access goes through Src, which has one variant for NIO paths and one for java.io files.
 */
package w.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.Set;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;

import w.config.path.ConfigPath;
import w.config.transformer.Transformer;

public final class SimpleFileConfig implements FileConfig {

    /**
     * Picks a provider from the text after the last dot of the bare file name, matched
     * case-sensitively. For example, "settings.yml" gives "yml" and the YAML provider, and
     * "data.v2.json" gives "json" and the JSON provider. "settings.YML", "settings." (empty
     * extension) and "settings" with no dot all throw IllegalStateException. Callers pass only the
     * last path component, so dots in directory names never count.
     */
    private static ConfigProvider _findProvider(String fileName) {
        final int extensionSeparator = fileName.lastIndexOf('.');

        if (extensionSeparator == -1) {
            throw new IllegalStateException("Cannot get an extension of file " + fileName);
        }

        final String extension = fileName.substring(extensionSeparator + 1);

        final ConfigProvider provider;
        switch (extension) {
            case "yml":
            case "yaml":
                provider = YamlConfigProvider.INSTANCE;
                break;
            case "json":
                provider = JsonConfigProvider.INSTANCE;
                break;
            default:
                throw new IllegalStateException("Cannot find config provider for " + fileName);
        }

        return provider;
    }

    /**
     * Makes the path absolute without resolving symbolic links, and its parent becomes the
     * directory that save creates. The config is loaded at once, so delegate is set before the
     * object is returned.
     */
    private static FileConfig _create(Path path, ConfigProvider provider) {
        final Path absolutePath = path.toAbsolutePath();

        final SimpleFileConfig config = new SimpleFileConfig(
                new NioSrc(absolutePath, absolutePath.getParent()),
                provider
        );
        config.reload();
        return config;
    }

    /**
     * The java.io route canonicalizes the file, resolving ".", ".." and links, and relative names
     * resolve against the working directory. An IOException from getCanonicalFile is rethrown
     * unchecked through SneakyThrows.
     */
    @SneakyThrows
    private static FileConfig _create(File file, ConfigProvider provider) {
        final File canonicalFile = file.getCanonicalFile();

        final SimpleFileConfig config = new SimpleFileConfig(
                new IoSrc(canonicalFile, canonicalFile.getParentFile()),
                provider
        );
        config.reload();
        return config;
    }

    /**
     * Auto-detecting overloads: an unknown or missing extension fails here, before any file is
     * read.
     */
    private static FileConfig _create(Path path) {
        return _create(path, _findProvider(path.getFileName().toString()));
    }

    private static FileConfig _create(File file) {
        return _create(file, _findProvider(file.getName()));
    }

    @NotNull
    public static FileConfig create(@NotNull Path path, @NotNull ConfigProvider provider) {
        return _create(path, provider);
    }

    @NotNull
    public static FileConfig create(@NotNull Path path) {
        return _create(path);
    }

    @NotNull
    public static FileConfig create(
            @NotNull File parent,
            @NotNull String name,
            @NotNull ConfigProvider provider
    ) {
        return _create(new File(parent, name), provider);
    }

    @NotNull
    public static FileConfig create(@NotNull String name, @NotNull ConfigProvider provider) {
        return _create(new File(name), provider);
    }

    @NotNull
    public static FileConfig create(@NotNull File file, @NotNull ConfigProvider provider) {
        return _create(file, provider);
    }

    @NotNull
    public static FileConfig create(@NotNull String parent, @NotNull String name, @NotNull ConfigProvider provider) {
        return _create(new File(parent, name), provider);
    }

    @NotNull
    public static FileConfig create(@NotNull File file) {
        return _create(file);
    }

    @NotNull
    public static FileConfig create(@NotNull String name) {
        return _create(new File(name));
    }

    @NotNull
    public static FileConfig create(@NotNull File parent, @NotNull String name) {
        return _create(new File(parent, name));
    }

    @NotNull
    public static FileConfig create(@NotNull String parent, @NotNull String name) {
        return _create(new File(parent, name));
    }


    /**
     * Creates the parent directories first, then writes the whole tree. Both stream variants open
     * for a truncating write, so existing content is replaced. An IOException is printed and
     * swallowed, so the method returns normally even when the write failed, while other exceptions
     * from writeTo still propagate.
     */
    @Override
    public void save() {
        try {
            src.makeParentDirectory();

            try (OutputStream os = src.openOutput()) {
                delegate.writeTo(os);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when the file is missing; an existing file is left as it is, and the in-memory
     * tree is not merged with the defaults. Otherwise the bundled resource is parsed, becomes the
     * new delegate and is written out to the file.
     */
    @Override
    public void saveDefaults(@NotNull ClassLoader classLoader, @NotNull String resource) {
        if (!src.exists()) {
            try (final InputStream resourceStream = classLoader.getResourceAsStream(
                    resource.startsWith("/")
                            ? resource.substring(1)
                            : resource
            )) {
                // try-with-resources accepts a null resource, so the missing case is caught here.
                // This IllegalStateException is not an IOException, so it escapes the catch below
                // and reaches the caller.
                if (resourceStream == null) {
                    throw new IllegalStateException("Cannot save defaults, because default config " + resource + " not found");
                }

                // The delegate is replaced before the write, so the in-memory tree already holds
                // the defaults even if writing then fails.
                delegate = provider.parse(resourceStream);
                src.makeParentDirectory();

                try (OutputStream os = src.openOutput()) {
                    delegate.writeTo(os);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resolves the resource with the class loader of whichever class called this method, found
     * through the stack walker, so a default bundled beside the caller's classes is found.
     */
    @Override
    public void saveDefaults(@NotNull String resource) {
        saveDefaults(STACK_WALKER.getCallerClass().getClassLoader(), resource);
    }

    /**
     * Rebuilds the delegate from disk, and any unsaved in-memory changes are dropped. A missing
     * file gives an empty object from the provider. Any exception while opening or parsing also
     * falls back to an empty object, because the catch is on Exception, not just IOException.
     * After a failed parse, a later save writes that empty object over the file.
     */
    @Override
    public void reload() {
        if (src.exists()) {
            try (final InputStream is = src.openInput()) {
                delegate = provider.parse(is);
            } catch (Exception e) {
                // bad file
                delegate = provider.newObject();
            }
        } else {
            delegate = provider.newObject();
        }
    }

    /**
     * Leaves delegate null; only the static factories call this constructor, and each one calls
     * reload right after it.
     */
    private SimpleFileConfig(Src src, ConfigProvider provider) {
        this.src = src;
        this.provider = provider;
    }

    /**
     * RETAIN_CLASS_REFERENCE is required for getCallerClass, which otherwise throws
     * UnsupportedOperationException.
     */
    private static final StackWalker STACK_WALKER = StackWalker.getInstance(
            StackWalker.Option.RETAIN_CLASS_REFERENCE
    );

    private final Src src;
    private final ConfigProvider provider;
    /**
     * The current parsed tree. It is replaced wholesale by reload and saveDefaults, which is why
     * it is not final.
     */
    private Config delegate;

    /**
     * From here to walk, each method forwards unchanged to delegate. Each acts on whichever tree
     * the last reload or saveDefaults installed, and none of them touches the file.
     */
    @Override
    public Config copyContents() {
        return this.delegate.copyContents();
    }

    @Override
    public <T> T asType(Class<T> valueType) {
        return this.delegate.asType(valueType);
    }

    @Override
    public Transformer<Config> configTransformer() {
        return this.delegate.configTransformer();
    }

    @Override
    public <T> Transformer<T> transformAs(Class<T> valueType) {
        return this.delegate.transformAs(valueType);
    }

    @Override
    public Map<String, Object> asMap() {
        return this.delegate.asMap();
    }

    @Override
    public Set<String> keySet() {
        return this.delegate.keySet();
    }

    @Override
    public Collection<Object> values() {
        return this.delegate.values();
    }

    @Override
    public void writeTo(Writer writer) {
        this.delegate.writeTo(writer);
    }

    @Override
    public void writeTo(OutputStream os) {
        this.delegate.writeTo(os);
    }

    @Override
    public void writeTo(File file) {
        this.delegate.writeTo(file);
    }

    @Override
    public void writeTo(Path path) {
        this.delegate.writeTo(path);
    }

    @Override
    public void set(String node, Object value) {
        this.delegate.set(node, value);
    }

    @Override
    public void setAll(Config other) {
        this.delegate.setAll(other);
    }

    @Override
    public Config createObject(String key) {
        return this.delegate.createObject(key);
    }

    @Override
    public void remove(String node) {
        this.delegate.remove(node);
    }

    @Override
    public boolean contains(String key) {
        return this.delegate.contains(key);
    }

    @Override
    public boolean isEmpty() {
        return this.delegate.isEmpty();
    }

    @Override
    public int size() {
        return this.delegate.size();
    }

    @Override
    public String getString(String node) throws ConfigMissingKeyException {
        return this.delegate.getString(node);
    }

    @Override
    public String getString(String node, String def) {
        return this.delegate.getString(node, def);
    }

    @Override
    public Object getRaw(String node) throws ConfigMissingKeyException {
        return this.delegate.getRaw(node);
    }

    @Override
    public Object getRaw(String node, Object def) {
        return this.delegate.getRaw(node, def);
    }

    @Override
    public <T> Optional<T> find(String node, Transformer<T> transformer) {
        return this.delegate.find(node, transformer);
    }

    @Override
    public <T> T get(String node, Transformer<T> transformer) throws ConfigMissingKeyException {
        return this.delegate.get(node, transformer);
    }

    @Override
    public <T> T get(String node, Transformer<T> transformer, T def) {
        return this.delegate.get(node, transformer, def);
    }

    @Override
    public <T> T getAs(String node, Class<T> type) throws ConfigMissingKeyException {
        return this.delegate.getAs(node, type);
    }

    @Override
    public <T> T getAs(String node, Class<T> type, T def) {
        return this.delegate.getAs(node, type, def);
    }

    @Override
    public boolean getBoolean(String node, boolean def) {
        return this.delegate.getBoolean(node, def);
    }

    @Override
    public boolean getBoolean(String node) throws ConfigMissingKeyException {
        return this.delegate.getBoolean(node);
    }

    @Override
    public int getInt(String node) throws ConfigMissingKeyException {
        return this.delegate.getInt(node);
    }

    @Override
    public double getDouble(String node) throws ConfigMissingKeyException {
        return this.delegate.getDouble(node);
    }

    @Override
    public long getLong(String node) throws ConfigMissingKeyException {
        return this.delegate.getLong(node);
    }

    @Override
    public int getInt(String node, int def) {
        return this.delegate.getInt(node, def);
    }

    @Override
    public double getDouble(String node, double def) {
        return this.delegate.getDouble(node, def);
    }

    @Override
    public long getLong(String node, long def) {
        return this.delegate.getLong(node, def);
    }

    @Override
    public Config getObject(String node) throws ConfigMissingKeyException {
        return this.delegate.getObject(node);
    }

    @Override
    public List<String> getStringList(String node) {
        return this.delegate.getStringList(node);
    }

    @Override
    public List<Config> getObjectList(String node) {
        return this.delegate.getObjectList(node);
    }

    @Override
    public <T> List<T> getList(String node, Transformer<T> transformer, List<T> def) {
        return this.delegate.getList(node, transformer, def);
    }

    @Override
    public <T> List<T> getList(String node, Transformer<T> transformer) {
        return this.delegate.getList(node, transformer);
    }

    @Override
    public List<Byte> getByteList(String node, List<Byte> def) {
        return this.delegate.getByteList(node, def);
    }

    @Override
    public List<Byte> getByteList(String node) {
        return this.delegate.getByteList(node);
    }

    @Override
    public List<Integer> getIntList(String node, List<Integer> def) {
        return this.delegate.getIntList(node, def);
    }

    @Override
    public List<Integer> getIntList(String node) {
        return this.delegate.getIntList(node);
    }

    @Override
    public List<Long> getLongList(String node, List<Long> def) {
        return this.delegate.getLongList(node, def);
    }

    @Override
    public List<Long> getLongList(String node) {
        return this.delegate.getLongList(node);
    }

    @Override
    public List<Short> getShortList(String node, List<Short> def) {
        return this.delegate.getShortList(node, def);
    }

    @Override
    public List<Short> getShortList(String node) {
        return this.delegate.getShortList(node);
    }

    @Override
    public List<Double> getDoubleList(String node, List<Double> def) {
        return this.delegate.getDoubleList(node, def);
    }

    @Override
    public List<Double> getDoubleList(String node) {
        return this.delegate.getDoubleList(node);
    }

    @Override
    public List<Float> getFloatList(String node, List<Float> def) {
        return this.delegate.getFloatList(node, def);
    }

    @Override
    public List<Float> getFloatList(String node) {
        return this.delegate.getFloatList(node);
    }

    @Override
    public List<Boolean> getBooleanList(String node, List<Boolean> def) {
        return this.delegate.getBooleanList(node, def);
    }

    @Override
    public List<Boolean> getBooleanList(String node) {
        return this.delegate.getBooleanList(node);
    }

    @Override
    public <T> Optional<T> findAs(String node, Class<T> type) {
        return this.delegate.findAs(node, type);
    }

    @Override
    public Optional<Object> findRaw(String node) {
        return this.delegate.findRaw(node);
    }

    @Override
    public Optional<Boolean> findBoolean(String node) {
        return this.delegate.findBoolean(node);
    }

    @Override
    public OptionalInt findInt(String node) {
        return this.delegate.findInt(node);
    }

    @Override
    public OptionalDouble findDouble(String node) {
        return this.delegate.findDouble(node);
    }

    @Override
    public OptionalLong findLong(String node) {
        return this.delegate.findLong(node);
    }

    @Override
    public Optional<String> findString(String node) {
        return this.delegate.findString(node);
    }

    @Override
    public Optional<Config> findObject(String node) {
        return this.delegate.findObject(node);
    }

    @Override
    public ConfigPath walk(String path) {
        return this.delegate.walk(path);
    }


    /**
     * Hides the difference between java.nio and java.io file access, so save, saveDefaults and
     * reload share one code path. Each implementation holds the target and its parent directory,
     * both fixed at construction.
     */
    private interface Src {

        boolean exists();

        void makeParentDirectory() throws IOException;

        @NotNull
        OutputStream openOutput() throws IOException;

        @NotNull
        InputStream openInput() throws IOException;
    }

    /**
     * Lombok generates the constructor from the final fields in declaration order, path then
     * parentPath, which matches the argument order in _create; reordering these fields would swap
     * the two.
     */
    @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
    private static final class NioSrc implements Src {

        private final Path path;
        private final Path parentPath;

        @Override
        public boolean exists() {
            return Files.exists(this.path);
        }

        @Override
        public void makeParentDirectory() throws IOException {
            // createDirectories does nothing when the directory already exists, and it creates any
            // missing ancestors.
            Files.createDirectories(this.parentPath);
        }

        @NotNull
        @Override
        public OutputStream openOutput() throws IOException {
            return Files.newOutputStream(this.path);
        }

        @NotNull
        @Override
        public InputStream openInput() throws IOException {
            return Files.newInputStream(this.path);
        }

    }

    /**
     * The java.io counterpart; its generated constructor takes file then parentFile, in field
     * order.
     */
    @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
    private static final class IoSrc implements Src {

        private final File file;
        private final File parentFile;

        @Override
        public boolean exists() {
            return this.file.exists();
        }

        @Override
        public void makeParentDirectory() throws IOException {
            // Succeeds when the parent already exists or when mkdirs creates it along with its
            // ancestors. mkdirs returns false on failure without a cause, so the exception can
            // report only the directory.
            if (!(this.parentFile.exists() || this.parentFile.mkdirs())) {
                throw new IOException("Cannot mkdir: " + this.parentFile);
            }
        }

        @NotNull
        @Override
        public OutputStream openOutput() throws IOException {
            return new FileOutputStream(this.file);
        }

        @NotNull
        @Override
        public InputStream openInput() throws IOException {
            return new FileInputStream(this.file);
        }

    }

}
