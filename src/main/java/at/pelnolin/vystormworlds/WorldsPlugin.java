/*
 * Chooses a run mode at enable time from the state of the vystorm_core plugin. If that plugin is
 * present, enabled and at version 0.66 or newer, it starts FullMode; otherwise LiteMode takes over
 * and no teardown hook is kept. In full mode, FullMode's shutdown is stored for onDisable, and the
 * worldslite command is redirected to a message.
 */
package at.pelnolin.vystormworlds;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Vystorm Worlds. Runs in full mode alongside an enabled, supported Vystorm Core, and in lite
 * mode otherwise.
 */
public final class WorldsPlugin extends JavaPlugin {

    /**
     * The whole string must match: major.minor, an optional patch, then an optional suffix
     * starting with - or +. "0.66.2-beta" gives groups "0" and "66", while "v0.66" does not match.
     */
    private static final Pattern VERSION = Pattern.compile("(\\d+)\\.(\\d+)(?:\\.\\d+)?(?:[-+].+)?");
    /**
     * Set only in full mode, and cleared after it runs.
     */
    private Runnable disable;

    /** Full mode needs an enabled Vystorm Core of version 0.66 or newer; otherwise lite mode. */
    @Override
    public void onEnable() {
        Plugin core = getServer().getPluginManager().getPlugin("vystorm_core");
        // The checks short-circuit, so the version is read only from an enabled plugin that
        // exists.
        if (core == null || !core.isEnabled() || !supported(core.getDescription().getVersion())) {
            new LiteMode(this).enable();
            return;
        }
        FullMode full = new FullMode(this);
        disable = full::onDisable;
        full.onEnable();
        // In full mode this command stays registered but only prints a pointer to /worlds.
        getCommand("worldslite").setExecutor((sender, cmd, label, args) -> {
            sender.sendMessage("Vystorm Core is active. Use /worlds.");
            return true;
        });
    }

    /** Whether a core version string is 0.66 or newer. */
    static boolean supported(String version) {
        Matcher match = VERSION.matcher(version == null ? "" : version);
        if (!match.matches()) {
            return false;
        }
        try {
            // 1.0 passes on the major alone, 0.66 passes on the minor, and 0.65 fails.
            return Integer.parseInt(match.group(1)) > 0
                    || Integer.parseInt(match.group(2)) >= 66;
        } catch (NumberFormatException invalid) {
            // A digit run too long for an int, such as a ten-digit major, counts as unsupported.
            return false;
        }
    }

    @Override
    public void onDisable() {
        if (disable != null) {
            disable.run();
        }
        // Clearing the hook means a repeated disable does nothing.
        disable = null;
    }
}
