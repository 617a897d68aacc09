package org.json.me;

/**
 * JSONStringer is a lightweight low-dependency toolkit for writing JSON
 * Strings.
 *
 */
public class JSONStringer extends JSONWriter {
    /**
     * Make a fresh JSONStringer. It can be used to build one JSON text.
     */
    public JSONStringer() {
        // The text builds up in an in-memory StringWriter, which toString reads back.
        super(new StringWriter());
    }

    /**
     * Return the JSON text. This method is used to obtain the product of the
     * JSONStringer instance. It will return <code>null</code> if there was a
     * problem in the construction of the JSON text (such as the calls to
     * <code>array</code> were not properly balanced with calls to
     * <code>endArray</code>).
     * @return The JSON text.
     */
    public String toString() {
        // Text is returned only while mode is 'd'. In any other mode this returns null.
        return this.mode == 'd' ? this.writer.toString() : null;
    }
}
