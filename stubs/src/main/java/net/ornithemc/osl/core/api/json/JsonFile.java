/*
 * Stand-in for Ornithe OSL's JSON file (not served), over gson's streaming reader and writer:
 * write() and read() open the file and its root object, close() ends the object and the file.
 */
package net.ornithemc.osl.core.api.json;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

public class JsonFile implements Closeable {
    private final Path path;
    private JsonWriter writer;
    private JsonReader reader;

    public JsonFile(Path path) {
        this.path = path;
    }

    public void write() throws IOException {
        writer = new JsonWriter(Files.newBufferedWriter(path, StandardCharsets.UTF_8));
        writer.setIndent("  ");
        writer.beginObject();
    }

    public void read() throws IOException {
        reader = new JsonReader(Files.newBufferedReader(path, StandardCharsets.UTF_8));
        reader.beginObject();
    }

    public JsonFile writeBoolean(String name, boolean value) throws IOException {
        writer.name(name).value(value);
        return this;
    }

    public JsonFile writeNumber(String name, Number value) throws IOException {
        writer.name(name).value(value);
        return this;
    }

    public boolean hasNext() throws IOException {
        return reader.hasNext();
    }

    public String readName() throws IOException {
        return reader.nextName();
    }

    public boolean readBoolean() throws IOException {
        return reader.nextBoolean();
    }

    public Number readNumber() throws IOException {
        return Double.parseDouble(reader.nextString());
    }

    public void skipValue() throws IOException {
        reader.skipValue();
    }

    @Override
    public void close() throws IOException {
        if (writer != null) {
            writer.endObject();
            writer.close();
            writer = null;
        }
        if (reader != null) {
            reader.close();
            reader = null;
        }
    }
}
