/*
 * Writes nested maps, lists, numbers, booleans and strings back as compact JSON with no spaces.
 * write recurses through containers, and any other object is written as the quoted text of its
 * toString. Key order follows HashMap iteration, so it may differ from the parsed text.
 */
package json;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A JSON object as JsonParser gives it, and written back as JSON text.
 */
public class ParsedMap extends HashMap<String, Object> {
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        write(sb, this);
        return sb.toString();
    }

    static void write(StringBuilder sb, Object value) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                // Keys go through the string branch, so a non-string key is written as its quoted
                // String.valueOf.
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (value instanceof List) {
            sb.append('[');
            for (int i = 0; i < ((List<?>) value).size(); i++) {
                if (i > 0) sb.append(',');
                write(sb, ((List<?>) value).get(i));
            }
            sb.append(']');
        } else if (value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else {
            sb.append('"');
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }
}
