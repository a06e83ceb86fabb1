package json;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class JsonParserTest {
    @Test
    public void readsAReplyBodyIntoAMap() {
        Map reply = JsonParser.fromJson("{\"return_code\":\"SUCCESS\",\"cnt\":2,\"data\":[\"a\",\"b\"]}", Map.class);
        assertEquals("SUCCESS", reply.get("return_code"));
        assertEquals(2, reply.get("cnt"));
        assertEquals(Arrays.asList("a", "b"), reply.get("data"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsTextThatIsNotJson() {
        JsonParser.fromJson("<html>502</html>", Map.class);
    }
}
