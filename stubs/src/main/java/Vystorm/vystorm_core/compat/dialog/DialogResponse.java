/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): the values of a
 * request dialog's inputs when a button is pressed. */
package Vystorm.vystorm_core.compat.dialog;

import java.util.Map;

/** Input values by key: texts and option ids, and booleans. */
public final class DialogResponse {
    private final Map<String, Object> values;

    DialogResponse(Map<String, Object> values) { this.values = values; }

    /** The text entered or the option id chosen; null for an unknown key. */
    public String getText(String key) { return values.get(key) instanceof String text ? text : null; }

    /** The boolean input's value; null for an unknown key. */
    public Boolean getBoolean(String key) { return values.get(key) instanceof Boolean on ? on : null; }
}
