package json;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/** Reads JSON text into objects, through Jackson. */
public class JsonParser {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Throws IllegalArgumentException when the text is not JSON of that type. */
    public static <T> T fromJson(String text, Class<T> type) {
        try {
            return MAPPER.readValue(text, type);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
