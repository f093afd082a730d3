/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): a world pick of a
 * position or a block, limited to some worlds, with the handler of the picked spot. */
package Vystorm.vystorm_core.picker;

import Vystorm.vystorm_core.panel.PanelSession;
import Vystorm.vystorm_core.panel.Result;

import java.util.function.BiFunction;
import java.util.function.Predicate;

import org.bukkit.World;
import org.bukkit.entity.Player;

/** What a world pick selects and what it does with the spot. */
public final class WorldPick {
    /** The picked spot and the session of the panel the picker was opened over. */
    public record Selection(Picked target, PanelSession session) { }

    final String titleRef;
    String subtitleRef;
    PickKind kind = PickKind.POSITION;
    int reach;
    Predicate<World> worlds = world -> true;
    BiFunction<Player, Selection, Result> onPick;

    private WorldPick(String titleRef) { this.titleRef = titleRef; }

    /** A builder; texts are lang refs (or plain text). */
    public static Builder builder(String titleRef) { return new Builder(new WorldPick(titleRef)); }

    public static final class Builder {
        private final WorldPick pick;

        private Builder(WorldPick pick) { this.pick = pick; }

        public Builder subtitle(String ref) { pick.subtitleRef = ref; return this; }
        public Builder target(PickKind kind) { pick.kind = kind; return this; }
        /** How far from the viewer a spot may be picked in the game; shown with the picker. */
        public Builder reach(int blocks) { pick.reach = blocks; return this; }
        /** Which worlds may be picked in. */
        public Builder worlds(Predicate<World> allowed) { pick.worlds = allowed; return this; }
        public Builder onPick(BiFunction<Player, Selection, Result> onPick) { pick.onPick = onPick; return this; }

        public WorldPick build() {
            if (pick.onPick == null) throw new IllegalStateException("A world pick needs onPick");
            return pick;
        }
    }
}
