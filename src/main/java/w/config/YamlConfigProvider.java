/*
 * Builds the YAML ConfigProvider on Jackson. create configures an ObjectMapper backed by a
 * YAMLFactory and hands its writer, reader and convertValue to the shared Jackson base class, and
 * INSTANCE holds one such provider.
 */
package w.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.fasterxml.jackson.dataformat.yaml.YAMLParser;

import org.jetbrains.annotations.NotNull;

public final class YamlConfigProvider extends AbstractJacksonConfigProvider {

    private YamlConfigProvider(ObjectWriter objectWriter, ObjectReader objectReader, ObjectConverter objectConverter) {
        super(objectWriter, objectReader, objectConverter);
    }

    @NotNull
    public static final ConfigProvider INSTANCE = create();

    @NotNull
    public static ConfigProvider create() {
        final ObjectMapper mapper = new ObjectMapper(
                new YAMLFactory()
                        .configure(YAMLParser.Feature.EMPTY_STRING_AS_NULL, false)
                        .configure(YAMLGenerator.Feature.WRITE_DOC_START_MARKER, false)
        );

        KotlinSupport.tryEnable(mapper);

        return new YamlConfigProvider(
                mapper.writer(),
                mapper.reader(),
                mapper::convertValue
        );
    }

}
