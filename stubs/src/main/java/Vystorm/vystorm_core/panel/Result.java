/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): the immutable outcome
 * of a panel, picker or chest handler. */
package Vystorm.vystorm_core.panel;

import java.util.Map;

/** Success or failure with an optional message and per-field error messages. */
public final class Result {
    private final boolean success;
    private final String message;
    private final Map<String, String> fields;

    private Result(boolean success, String message, Map<String, String> fields) {
        this.success = success;
        this.message = message;
        this.fields = fields;
    }

    public static Result ok() { return new Result(true, null, Map.of()); }
    public static Result ok(String message) { return new Result(true, message, Map.of()); }
    /** A failure; an empty message means "refused, say nothing". */
    public static Result error(String message) { return new Result(false, message, Map.of()); }
    /** A failure whose messages belong to form fields (field id to message). */
    public static Result fieldErrors(Map<String, String> fieldToMessage) {
        return new Result(false, null, Map.copyOf(fieldToMessage));
    }

    public boolean success() { return success; }
    /** The message, or null. */
    public String message() { return message; }
    /** Field errors, empty when there are none. */
    public Map<String, String> fields() { return fields; }
}
