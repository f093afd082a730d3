/*
 * Validated template record that derives its world id, world name, a copy with a new enabled flag,
 * and an expiry time.
 */
package at.pelnolin.vystormworlds;

import java.util.Set;

record WorldTemplate(String id, String terrain, int seconds, String inventory, boolean enabled) {
    WorldTemplate {
        // Ids must be 1 to 24 of a-z, 0-9, _ or -, and seconds must lie within 10 to 3600.
        if (id == null || !id.matches("[a-z0-9_-]{1,24}")
                || terrain == null || !Set.of("flat", "island").contains(terrain) || seconds < 10 || seconds > 3600
                || inventory == null || !Set.of("locked", "kit").contains(inventory)) {
            throw new IllegalArgumentException("template");
        }
    }
    String worldId() { return "vystormworlds:template/" + id; }
    String worldName() { return "vystorm_visit_" + id; }
    WorldTemplate enabled(boolean value) { return new WorldTemplate(id, terrain, seconds, inventory, value); }
    /**
     * For example, startedAt 5000 with 60 seconds gives 65000, and addExact throws on overflow.
     */
    long expires(long startedAt) { return Math.addExact(startedAt, seconds * 1000L); }
}
