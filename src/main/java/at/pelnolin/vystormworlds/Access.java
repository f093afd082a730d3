/*
 * Decides from plain flags and settings whether a player may enter a configured world and whether
 * entry costs money. `check` returns one `Result`, and it asks `charges` only for its final price
 * step.
 */
package at.pelnolin.vystormworlds;

import java.util.Locale;

/** Pure entry-decision rules, kept away from Bukkit objects. */
final class Access {
    enum Result { OK, NOT_LOADED, NO_PERMISSION, FULL, PAY, NO_MONEY, NO_ECONOMY }

    record Viewer(boolean bypass, boolean permitted, boolean unlocked, boolean economy, boolean canAfford) {}

    private Access() { }

    /** The permission node controlling one configured world. */
    static String permission(String world) {
        return "vystormworlds.enter." + world.toLowerCase(Locale.ROOT);
    }

    /** Decide whether a configured world can receive a player without changing state. */
    static Result check(WorldSettings world, boolean loaded, Viewer viewer, int players) {
        // The order matters. An unloaded world refuses even bypass viewers, and bypass then skips
        // the permission, limit and price steps. A `playerLimit` of 0 or less means no cap; with a
        // limit of 10 and 10 players present the result is `FULL`.
        if (!loaded) return Result.NOT_LOADED;
        if (viewer.bypass()) return Result.OK;
        if (world.permission && !viewer.permitted()) return Result.NO_PERMISSION;
        if (world.playerLimit > 0 && players >= world.playerLimit) return Result.FULL;
        if (!charges(world, viewer)) return Result.OK;
        // `PAY` only reports that a charge applies and can be covered; no money moves here.
        return viewer.canAfford() ? Result.PAY : Result.NO_MONEY;
    }

    /** Whether entry charges the world's price to this viewer. */
    static boolean charges(WorldSettings world, Viewer viewer) {
        if (world.price <= 0 || !viewer.economy() || viewer.bypass()) return false;
        // In "once" mode a viewer who has already unlocked the world pays nothing again. Any other
        // mode charges on every entry.
        return !"once".equals(world.priceMode) || !viewer.unlocked();
    }
}
