/*
 * Builds a JSON provider from one ObjectMapper, so its writer, reader and convertValue share the
 * same settings, Kotlin module included when present.
 */
package w.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

import org.jetbrains.annotations.NotNull;

/**
 * Jackson-backed provider that reads and writes JSON.
 */
public final class JsonConfigProvider extends AbstractJacksonConfigProvider {

    private JsonConfigProvider(ObjectWriter objectWriter, ObjectReader objectReader, ObjectConverter objectConverter) {
        super(objectWriter, objectReader, objectConverter);
    }

    /**
     * Built once when the class loads; create() gives a new mapper and provider on each call.
     */
    @NotNull
    public static final ConfigProvider INSTANCE = create();

    @NotNull
    public static ConfigProvider create() {
        final ObjectMapper mapper = new ObjectMapper();

        // Done before writer() and reader() are taken, so both are built with the module in place.
        KotlinSupport.tryEnable(mapper);

        return new JsonConfigProvider(
                mapper.writer(),
                mapper.reader(),
                mapper::convertValue
        );
    }

}
