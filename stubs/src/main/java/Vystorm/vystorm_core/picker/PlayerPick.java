/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): a player picker:
 * title, candidates and the handler of the chosen players. */
package Vystorm.vystorm_core.picker;

import Vystorm.vystorm_core.panel.Result;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;

import org.bukkit.entity.Player;

/** What a player picker offers and what it does with the choice. */
public final class PlayerPick {
    /** The players chosen. */
    public record Selection(List<PickedPlayer> chosen) { }

    final String titleRef;
    String subtitleRef;
    final Set<PlayerSource> sources = EnumSet.noneOf(PlayerSource.class);
    boolean includeSelf;
    BiPredicate<Player, PickedPlayer> filter = (viewer, candidate) -> true;
    int multiple = 1;
    String confirmLabelRef;
    BiFunction<Player, Selection, Result> onPick;

    private PlayerPick(String titleRef) { this.titleRef = titleRef; }

    /** A builder; texts are lang refs (or plain text). */
    public static Builder builder(String titleRef) { return new Builder(new PlayerPick(titleRef)); }

    public static final class Builder {
        private final PlayerPick pick;

        private Builder(PlayerPick pick) { this.pick = pick; }

        public Builder subtitle(String ref) { pick.subtitleRef = ref; return this; }
        public Builder sources(PlayerSource... sources) { pick.sources.addAll(List.of(sources)); return this; }
        public Builder includeSelf(boolean include) { pick.includeSelf = include; return this; }
        /** Which candidates may be offered and chosen. */
        public Builder filter(BiPredicate<Player, PickedPlayer> filter) { pick.filter = filter; return this; }
        /** Up to this many players may be chosen. */
        public Builder multiple(int max) { pick.multiple = Math.max(1, max); return this; }
        public Builder confirmLabel(String ref) { pick.confirmLabelRef = ref; return this; }
        public Builder onPick(BiFunction<Player, Selection, Result> onPick) { pick.onPick = onPick; return this; }

        public PlayerPick build() {
            if (pick.onPick == null) throw new IllegalStateException("A player pick needs onPick");
            if (pick.sources.isEmpty()) pick.sources.add(PlayerSource.ONLINE);
            return pick;
        }
    }
}
