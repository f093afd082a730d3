/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): the rules during a visit. */
package Vystorm.vystorm_core.worlds;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Game mode, inventory lock, experience isolation, tool kit, allowed commands and re-entry cooldown of a visit. */
public final class VisitPolicy {
    final Set<String> allowCommands;
    final GameMode gameMode;
    final boolean lockInventory;
    final boolean isolateExperience;
    final Function<Player, Map<Integer, ItemStack>> toolKit;
    final int cooldownSeconds;

    private VisitPolicy(Builder b) {
        allowCommands = b.allowCommands;
        gameMode = b.gameMode;
        lockInventory = b.lockInventory;
        isolateExperience = b.isolateExperience;
        toolKit = b.toolKit;
        cooldownSeconds = b.cooldownSeconds;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Builds a policy; by default every command is allowed and nothing is changed. */
    public static final class Builder {
        private Set<String> allowCommands;
        private GameMode gameMode;
        private boolean lockInventory;
        private boolean isolateExperience;
        private Function<Player, Map<Integer, ItemStack>> toolKit;
        private int cooldownSeconds;

        /** Only these command roots may be used during the visit. */
        public Builder allowCommands(String... roots) {
            allowCommands = java.util.Arrays.stream(roots).map(r -> r.toLowerCase(java.util.Locale.ROOT)).collect(Collectors.toSet());
            return this;
        }

        public Builder gameMode(GameMode mode) {
            gameMode = mode;
            return this;
        }

        public Builder lockInventory(boolean lock) {
            lockInventory = lock;
            return this;
        }

        /** Starts the visit with no experience; the own experience comes back on exit. */
        public Builder isolateExperience(boolean isolate) {
            isolateExperience = isolate;
            return this;
        }

        /** Items given on entry, by slot. */
        public Builder toolKit(Function<Player, Map<Integer, ItemStack>> kit) {
            toolKit = kit;
            return this;
        }

        /** Seconds after an exit before the player may enter again. */
        public Builder cooldownSeconds(int seconds) {
            cooldownSeconds = seconds;
            return this;
        }

        public VisitPolicy build() {
            return new VisitPolicy(this);
        }
    }
}
