/*
 * Builds one comma-separated line of badges for world settings that differ from their defaults,
 * resolving every label through the supplied key-to-text function. Badges appear in a fixed order,
 * and a world with all defaults yields an empty string.
 */
package at.pelnolin.vystormworlds;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Compact visual summary of non-default world properties. */
final class WorldBadges {
    private WorldBadges() { }

    static String summary(WorldSettings w, Function<String, String> text) {
        List<String> parts = new ArrayList<>();
        // Time locks listed in TIME_LOCKS get their own option label; any other value shows the
        // generic time-lock label followed by the raw value.
        if (!"off".equals(w.timeLock)) parts.add(WorldSettings.TIME_LOCKS
                .contains(w.timeLock) ? text.apply("panel-option-" + w.timeLock)
                : text.apply("w-time-lock") + " " + w.timeLock);
        if (!"off".equals(w.weatherLock)) parts.add(
                text.apply("panel-option-" + w.weatherLock));
        if (!w.gameMode.isEmpty()) parts.add(text.apply("mode-" + w.gameMode));
        if (!w.difficulty.isEmpty()) parts.add(
                text.apply("panel-option-" + w.difficulty));
        // Border and player limit also show their numbers; price shows only the badge.
        if (w.border > 0) parts.add(text.apply("badge-border") + " " + w.border);
        // PvP is flagged when off, since on is the default.
        if (!w.pvp) parts.add(text.apply("badge-no-pvp"));
        if (w.fly) parts.add(text.apply("badge-fly"));
        if (w.hidden) parts.add(text.apply("badge-hidden"));
        if (w.permission) parts.add(text.apply("badge-permission"));
        if (w.price > 0) parts.add(text.apply("badge-price"));
        if (w.playerLimit > 0) parts.add(
                text.apply("badge-limit") + " " + w.playerLimit);
        if (!"off".equals(w.reset)) parts.add(text.apply("badge-reset"));
        if (w.customHeight()) parts.add(text.apply("badge-height"));
        return String.join(", ", parts);
    }
}
