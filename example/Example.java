import java.nio.file.Files;
import java.nio.file.Path;

import w.config.FileConfig;
import w.config.SimpleFileConfig;

/**
 * Opens the .yml file named on the command line, counts a run in it, saves it and prints it.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // The path must be given as the first argument.
        final Path file = Path.of(args[0]);
        final FileConfig config = SimpleFileConfig.create(file);

        // A missing "runs" counts from 0, so the first run saves 1.
        config.set("runs", config.getInt("runs", 0) + 1);
        config.set("server.port", 8080);
        config.save();

        System.out.print(Files.readString(file));
    }

}
