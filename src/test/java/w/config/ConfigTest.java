/*
 * Exercises the Config API over parsed YAML and JSON: typed reads and defaults, list conversion,
 * live nested views, conversion into a bean, copies and key helpers, writing to four kinds of
 * target, and provider setup. Most tests parse inline YAML through YamlConfigProvider.INSTANCE by
 * way of the yaml helper. They therefore also depend on how that provider reads quoted strings and
 * flow maps. The Kotlin check passes only when jackson-module-kotlin is on the test class path.
 */
package w.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {

    /**
     * Public fields and the implicit no-arg constructor let the converter fill it from a map; port
     * is an int, so a quoted '80' must be coerced.
     */
    public static final class Server {
        public String host;
        public int port;
    }

    private static Config parse(ConfigProvider provider, String text) {
        return provider.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static Config yaml(String text) {
        return parse(YamlConfigProvider.INSTANCE, text);
    }

    @Test
    void typedReadsByNodeWithDefaultsAndFinds() {
        // The quoted '8080' and 'true' are strings, so getInt and getBoolean succeed only through
        // conversion; 5000000000 is beyond int range, which is what getLong is checked against.
        final Config config = yaml("server: {port: '8080', ratio: 1.5, big: 5000000000, on: 'true'}\nnum: 5\n");

        assertEquals(8080, config.getInt("server.port"));
        assertEquals("5", config.getString("num"));
        assertEquals(1.5, config.getDouble("server.ratio"));
        assertEquals(5000000000L, config.getLong("server.big"));
        assertTrue(config.getBoolean("server.on"));
        // getRaw skips conversion, so the stored Integer 5 is compared, while getString on the
        // same node turned it into "5".
        assertEquals(5, config.getRaw("num"));
        assertEquals(OptionalInt.of(8080), config.findInt("server.port"));
        assertEquals(5.0, config.findDouble("num").getAsDouble());
        assertEquals(Optional.of(true), config.findBoolean("server.on"));

        assertEquals(7, config.getInt("server.none", 7));
        // none.deeper has no parent map, so the lookup stops at the missing first key and the
        // default is used.
        assertEquals("d", config.getString("none.deeper", "d"));
        // num holds 5, not a map, so walking below it finds nothing instead of failing.
        assertFalse(config.findLong("num.deeper").isPresent());
        assertFalse(config.findString("none").isPresent());
        final ConfigMissingKeyException missing = assertThrows(ConfigMissingKeyException.class,
                () -> config.getInt("server.none"));
        assertTrue(missing.getMessage().contains("server.none"));
    }

    @Test
    void listsConvertEachElementOrGiveTheDefault() {
        // '2' and 'false' are strings and 3 is a number, so each list getter has to convert
        // element by element.
        final Config config = yaml("nums: [1, '2']\nflags: [true, 'false']\nnames: [a, 3]\n");

        assertEquals(List.of(1, 2), config.getIntList("nums"));
        assertEquals(List.of((byte) 1, (byte) 2), config.getByteList("nums"));
        assertEquals(List.of((short) 1, (short) 2), config.getShortList("nums"));
        assertEquals(List.of(1L, 2L), config.getLongList("nums"));
        assertEquals(List.of(1.0, 2.0), config.getDoubleList("nums"));
        assertEquals(List.of(1f, 2f), config.getFloatList("nums"));
        assertEquals(List.of(true, false), config.getBooleanList("flags"));
        assertEquals(List.of("a", "3"), config.getStringList("names"));
        // The custom transformer receives the raw Integers, and string concatenation gives "1!"
        // and "2!".
        assertEquals(List.of("1!", "2!"), config.getList("nums", value -> value + "!"));

        // An absent list gives a new empty list, not an exception, unlike the single-value
        // getters.
        assertEquals(List.of(), config.getIntList("none"));
        assertEquals(List.of(9), config.getIntList("none", List.of(9)));
        assertEquals(List.of("x"), config.getList("none", String::valueOf, List.of("x")));
    }

    @Test
    void nestedObjectsAreLiveViews() {
        // Each edit below goes through a different view onto the same tree; the assertions pass
        // only if none of those views is a copy.
        final Config config = yaml("a: {b: 1}\nitems: [{n: 1}, {n: 2}]\n");

        config.getObject("a").set("c", 2);
        config.findObject("a").orElseThrow().set("b", 3);
        config.getObjectList("items").get(1).set("n", 4);
        config.createObject("made").set("x.y", 5);
        config.walk("deep.er").set(6);
        // Setting a Config stores its contents as a plain map, hence Map.of("e", 7) in the
        // assertion below.
        config.set("a.d", yaml("e: 7"));

        assertEquals(Map.of("b", 3, "c", 2, "d", Map.of("e", 7)), config.asMap().get("a"));
        assertEquals(4, config.getObjectList("items").get(1).getInt("n"));
        assertEquals(5, config.getInt("made.x.y"));
        assertEquals(Optional.of(6), config.walk("deep.er").find());
        assertFalse(config.findObject("none").isPresent());
        assertThrows(ConfigMissingKeyException.class, () -> config.getObject("none"));

        config.remove("a.b");
        config.walk("a.c").remove();
        // Removing below a missing parent does nothing and throws nothing.
        config.remove("none.b");
        assertEquals(Map.of("d", Map.of("e", 7)), config.asMap().get("a"));
    }

    @Test
    void conversionIntoBeansConfigsAndTransformers() {
        // port is the string '80'; conversion into Server coerces it to the int 80.
        final Config config = yaml("server: {host: h, port: '80'}\n");

        assertEquals(80, config.getAs("server", Server.class).port);
        assertEquals("h", config.findAs("server", Server.class).orElseThrow().host);
        assertEquals(80, config.getObject("server").asType(Server.class).port);
        assertEquals(80, config.get("server", config.transformAs(Server.class)).port);
        // configTransformer applied by hand to the raw nested map gives the same kind of view that
        // getObject returns.
        assertEquals(80, config.configTransformer().transform(config.asMap().get("server")).getInt("port"));
        assertEquals(Optional.of("H"), config.find("server.host", value -> ((String) value).toUpperCase()));
        assertEquals("d", config.get("none", String::valueOf, "d"));
        assertThrows(ConfigMissingKeyException.class, () -> config.getAs("none", Server.class));
    }

    @Test
    void contentsWorkAsOnTheMapAndCopiesAreDeep() {
        final Config config = yaml("z: 1\na: {b: 1}\n");
        final Config other = YamlConfigProvider.INSTANCE.newObject();
        other.set("m", 2);

        // setAll appends m after z and a, so the order is z, a, m before z is removed.
        config.setAll(other);
        // The copy is taken before the edits below; the later assertion on it checks that neither
        // the nested a.b change nor the removal of z reached it.
        final Config copy = config.copyContents();
        config.set("a.b", 9);
        config.remove("z");

        // keySet keeps insertion order: z is gone, a stays in place and m follows.
        assertEquals(List.of("a", "m"), List.copyOf(config.keySet()));
        assertEquals(List.of(Map.of("b", 9), 2), List.copyOf(config.values()));
        assertTrue(config.contains("m"));
        // contains is top-level only, so the dotted key is not found.
        assertFalse(config.contains("a.b"));
        assertEquals(2, config.size());
        assertEquals(Map.of("z", 1, "a", Map.of("b", 1), "m", 2), copy.asMap());
        assertTrue(YamlConfigProvider.INSTANCE.newObject().isEmpty());
    }

    @Test
    void writeToInEachFormAndFormat(@TempDir Path dir) throws Exception {
        // create() gives fresh providers rather than the shared INSTANCE fields.
        for (ConfigProvider provider : List.of(YamlConfigProvider.create(), JsonConfigProvider.create())) {
            final Config config = provider.newObject();
            config.set("a.b", 1);
            // The expected text pins the exact output: block YAML ending in a newline, compact
            // JSON with no trailing newline.
            final String expected = provider instanceof YamlConfigProvider ? "a:\n  b: 1\n" : "{\"a\":{\"b\":1}}";

            final StringWriter writer = new StringWriter();
            config.writeTo(writer);
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            config.writeTo(os);
            final File file = dir.resolve("f").toFile();
            config.writeTo(file);
            final Path path = dir.resolve("p");
            config.writeTo(path);

            assertEquals(expected, writer.toString());
            assertEquals(expected, os.toString(StandardCharsets.UTF_8));
            assertEquals(expected, Files.readString(file.toPath()));
            assertEquals(expected, Files.readString(path));
            // Parsing the expected text back must give an equal map, so the reader and writer
            // agree on the format.
            assertEquals(config.asMap(), parse(provider, expected).asMap());
        }
    }

    @Test
    void providersParseAndRegisterKotlin() {
        assertEquals(1, parse(JsonConfigProvider.INSTANCE, "{\"a\": {\"b\": 1}}").getInt("a.b"));
        assertTrue(JsonConfigProvider.create().newObject().isEmpty());
        // A top-level list cannot be read into a map, so parse throws.
        assertThrows(Exception.class, () -> yaml("- a list\n"));

        final ObjectMapper mapper = new ObjectMapper();
        KotlinSupport.tryEnable(mapper);
        // The module is looked up by its registered id, which is its class name.
        assertTrue(mapper.getRegisteredModuleIds().contains("com.fasterxml.jackson.module.kotlin.KotlinModule"));
    }

}
