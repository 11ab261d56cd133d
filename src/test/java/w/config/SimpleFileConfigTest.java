/*
 * Checks SimpleFileConfig's factories, reload, save and saveDefaults against real files in a JUnit
 * temporary folder. Factories without a provider pick one from the lower-case extension .yml,
 * .yaml or .json and throw IllegalStateException for any other name. Factories given a provider
 * use it whatever the file is called. reload is expected to replace in-memory edits with the
 * file's contents, or with an empty config when the file is missing or malformed. saveDefaults is
 * expected to copy a class-path resource only when the file is absent.
 */
package w.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SimpleFileConfigTest {

    @TempDir
    Path dir;

    /**
     * Writes one key and saves, then compares the file text, which shows which provider the
     * factory chose.
     */
    private void assertSaves(String expected, FileConfig config, String file) throws IOException {
        config.set("k", 1);
        config.save();
        assertEquals(expected, Files.readString(dir.resolve(file)));
    }

    @Test
    void createPicksProviderByExtensionOrTakesTheGivenOne() throws IOException {
        final File parent = dir.toFile();
        final String parentName = parent.getPath();

        assertSaves("k: 1\n", SimpleFileConfig.create(dir.resolve("a.yml")), "a.yml");
        assertSaves("k: 1\n", SimpleFileConfig.create(parent, "b.yaml"), "b.yaml");
        assertSaves("{\"k\":1}", SimpleFileConfig.create(parentName + "/c.json"), "c.json");
        // A .json name with an explicit YAML provider still writes YAML, so the given provider
        // wins over the extension.
        assertSaves("k: 1\n", SimpleFileConfig.create(dir.resolve("d.json"), YamlConfigProvider.INSTANCE), "d.json");
        assertSaves("{\"k\":1}", SimpleFileConfig.create(parentName, "e", JsonConfigProvider.INSTANCE), "e");

        // The extension match is case sensitive: a.YML is rejected like a.txt and a name with no
        // extension.
        for (String name : List.of("a.txt", "a", "a.YML")) {
            assertThrows(IllegalStateException.class, () -> SimpleFileConfig.create(dir.resolve(name)));
            assertThrows(IllegalStateException.class, () -> SimpleFileConfig.create(parent, name));
        }
    }

    @Test
    void reloadReadsTheFileAndFallsBackToEmpty() throws IOException {
        final Path file = dir.resolve("app.yml");
        // The file does not exist yet, so the new config starts empty.
        final FileConfig config = SimpleFileConfig.create(file);
        assertTrue(config.isEmpty());

        Files.writeString(file, "port: 80\n");
        config.reload();
        assertEquals(80, config.getInt("port"));

        config.set("port", 81);
        // Unsaved in-memory changes are discarded by reload.
        config.reload();
        assertEquals(80, config.getInt("port"));

        // An unclosed flow list makes the YAML malformed; reload then yields an empty config
        // instead of throwing.
        Files.writeString(file, "port: [80\n");
        config.reload();
        assertTrue(config.isEmpty());
    }

    @Test
    void saveCreatesParentFoldersAndIsReadBack() {
        // Neither x/y nor z exists yet, so save has to create the parent folders.
        final Path nioFile = dir.resolve("x/y/app.yml");
        final File ioFile = new File(dir.toFile(), "z/app.json");

        for (FileConfig config : List.of(SimpleFileConfig.create(nioFile), SimpleFileConfig.create(ioFile))) {
            config.set("server.port", 8080);
            config.save();
        }

        // Fresh instances read the files back, proving each save reached disk.
        assertEquals(8080, SimpleFileConfig.create(nioFile).getInt("server.port"));
        assertEquals(8080, SimpleFileConfig.create(ioFile).getInt("server.port"));
    }

    @Test
    void saveDefaultsCopiesTheResourceOnlyWhenTheFileIsAbsent() throws IOException {
        final FileConfig config = SimpleFileConfig.create(dir.resolve("new/app.yml"));
        // The resource path has a leading slash and no class loader is given; since new/app.yml is
        // absent, the resource is written there and loaded.
        config.saveDefaults("/defaults.yml");
        assertEquals("hello", config.getString("greeting"));
        assertEquals("greeting: \"hello\"\n", Files.readString(dir.resolve("new/app.yml")));

        final File existing = new File(dir.toFile(), "old.yml");
        Files.writeString(existing.toPath(), "greeting: hi\n");
        final FileConfig kept = SimpleFileConfig.create(existing);
        // This file already exists, so its own value hi survives and its text is unchanged; this
        // overload takes a loader and a path with no leading slash.
        kept.saveDefaults(getClass().getClassLoader(), "defaults.yml");
        assertEquals("hi", kept.getString("greeting"));
        assertEquals("greeting: hi\n", Files.readString(existing.toPath()));

        // A resource that cannot be found throws IllegalStateException.
        assertThrows(IllegalStateException.class,
                () -> SimpleFileConfig.create(dir.resolve("other.yml")).saveDefaults("missing.yml"));
    }

}
