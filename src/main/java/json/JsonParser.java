/*
 * Turns JSON text into Java values by recursive descent. parse builds a fresh Parse holding the
 * text and a cursor, and value dispatches on the first non-space character. string, next and
 * skipSpace all advance that shared cursor. After the top value only whitespace may remain;
 * anything else throws an Exception that names the cursor position.
 */
package json;

/**
 * Parses JSON text: objects become ParsedMap, arrays ParsedList, whole numbers Long, other
 * numbers Double. Each parse keeps its own state, so one parser serves several threads.
 */
public class JsonParser {
    /** Kept for callers that reset before a parse; there is no state between parses. */
    public void reset() {
    }

    public Object parse(String json) throws Exception {
        Parse parse = new Parse(json);
        Object value = parse.value();
        parse.skipSpace();
        // Trailing text fails the whole parse, so "1 2" throws at position 2 instead of returning
        // 1.
        if (parse.pos != json.length()) throw parse.error();
        return value;
    }

    /** One parse: the text and the place reached. */
    private static class Parse {
        private final String text;
        private int pos;

        Parse(String text) {
            this.text = text;
        }

        private Object value() throws Exception {
            skipSpace();
            if (pos >= text.length()) throw error();
            char c = text.charAt(pos);
            if (c == '{') {
                pos++;
                ParsedMap map = new ParsedMap();
                // next skips whitespace before it looks, so "{ }" and "[ ]" also count as empty.
                if (!next('}')) {
                    do {
                        skipSpace();
                        if (pos >= text.length() || text.charAt(pos) != '"') throw error();
                        String key = string();
                        if (!next(':')) throw error();
                        // A repeated key overwrites the earlier value, so the last one wins.
                        map.put(key, value());
                    } while (next(','));
                    if (!next('}')) throw error();
                }
                return map;
            }
            if (c == '[') {
                pos++;
                ParsedList list = new ParsedList();
                if (!next(']')) {
                    do {
                        list.add(value());
                    } while (next(','));
                    if (!next(']')) throw error();
                }
                return list;
            }
            if (c == '"') return string();
            if (text.startsWith("true", pos)) {
                pos += 4;
                return Boolean.TRUE;
            }
            if (text.startsWith("false", pos)) {
                pos += 5;
                return Boolean.FALSE;
            }
            if (text.startsWith("null", pos)) {
                pos += 4;
                return null;
            }
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) pos++;
            String number = text.substring(start, pos);
            if (number.isEmpty()) throw error();
            if (number.matches("-?\\d+")) return Long.parseLong(number);
            return Double.parseDouble(number);
        }

        private String string() throws Exception {
            StringBuilder sb = new StringBuilder();
            // Steps past the opening quote, which the caller has already checked.
            pos++;
            while (pos < text.length()) {
                char c = text.charAt(pos++);
                if (c == '"') return sb.toString();
                if (c == '\\') {
                    // An escape not listed keeps the escaped character, so \" gives a quote and \/
                    // a slash.
                    char e = text.charAt(pos++);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u': sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16)); pos += 4; break;
                        default: sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
            // Running out of text before the closing quote is a syntax error.
            throw error();
        }

        private boolean next(char c) {
            skipSpace();
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
        }

        private Exception error() {
            return new Exception("JSON syntax error at " + pos);
        }
    }
}
