package w.config;

import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.experimental.UtilityClass;

/**
 * Registers jackson-module-kotlin when it is on the class path. The module is made by reflection,
 * so the library loads without it.
 */
@UtilityClass
public class KotlinSupport {

    public void tryEnable(ObjectMapper mapper) {
        final Module module;

        try {
            // Looked up by name, so the Kotlin module is not needed at compile time.
            module = (Module) Class.forName("com.fasterxml.jackson.module.kotlin.KotlinModule")
                    .getConstructor()
                    .newInstance();
        } catch (ReflectiveOperationException e) {
            // The module is absent or cannot be built: the mapper stays as it was.
            return;
        }

        mapper.registerModule(module);
    }

}
