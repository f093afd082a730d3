/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): state kept per player
 * and panel across renders, reopening, picker round trips and the chest fallback. */
package Vystorm.vystorm_core.panel;

import java.util.HashMap;
import java.util.Map;

/** Values a panel's handlers keep for one player; dropped when the player quits. */
public final class PanelSession {
    private final Map<String, Object> values = new HashMap<>();
    /** A picker result waiting to be shown by a chest fallback (see FallbackContext.result). */
    Result pending;

    /** The value last put under the key, or null. */
    public Object get(String key) { return values.get(key); }

    public void put(String key, Object value) { values.put(key, value); }
}
