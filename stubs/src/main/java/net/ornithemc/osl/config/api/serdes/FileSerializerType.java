/* Stand-in for Ornithe OSL's config API (not served): a storage kind backed by one file. */
package net.ornithemc.osl.config.api.serdes;

import java.io.IOException;
import java.nio.file.Path;

public interface FileSerializerType<M> extends SerializerType<M> {
    M open(Path path) throws IOException;
}
