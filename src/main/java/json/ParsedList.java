package json;

import java.util.ArrayList;

/**
 * A JSON array as JsonParser gives it.
 */
public class ParsedList extends ArrayList<Object> {
}
