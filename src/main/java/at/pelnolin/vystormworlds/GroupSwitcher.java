package at.pelnolin.vystormworlds;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

/**
 * Moves a player's state between world groups, with the server-facing
 * operations behind a seam: capture the old section, save it under the old
 * group, refuse on a newer section, apply the destination (empty on a first
 * visit), and roll back on an apply failure.
 */
final class GroupSwitcher {
    /** The live player operations the switch needs. */
    interface LivePlayer {
        UUID id();
        String stamp();
        void stamp(String groupStamp);
        PlayerState capture(String group, Set<PlayerState.Part> parts);
        void apply(PlayerState state, Set<PlayerState.Part> parts);
        void persist();
    }

    enum Outcome {
        /** Already in the destination group. */
        SAME,
        /** No stamp yet; the stamp is written now. */
        ADOPTED,
        /** Old section captured and saved, destination section applied, stamp moved. */
        SWITCHED,
        /** The destination group had no section: a first visit, empty set. */
        SWITCHED_FIRST_VISIT,
        /** The old section could not be saved; nothing was applied. */
        FAILED_SAVE,
        /** The destination section was refused; nothing was applied. */
        FAILED_NEWER,
        /** Applying the destination failed; the old set was applied back. */
        FAILED_APPLY
    }

    record Result(Outcome outcome, String from, String to, boolean brokenSetAside,
                  String detail) {
        boolean failed() {
            return outcome == Outcome.FAILED_SAVE || outcome == Outcome.FAILED_NEWER
                    || outcome == Outcome.FAILED_APPLY;
        }
    }

    private final StateStore store;

    GroupSwitcher(StateStore store) {
        this.store = store;
    }

    Result switchTo(LivePlayer player, String target, Set<PlayerState.Part> parts, long now) {
        String current = player.stamp();
        // With no stamp, nothing is captured, saved or applied, and the live state simply becomes
        // the target group's.
        if (current == null || current.isBlank()) {
            player.stamp(target);
            return new Result(Outcome.ADOPTED, null, target, false, null);
        }
        // The group names are compared case-sensitively.
        if (current.equals(target)) {
            return new Result(Outcome.SAME, current, target, false, null);
        }

        // Load the destination first so a refused section stops the switch
        // before anything is captured or saved.
        StateStore.Loaded next = store.load(player.id(), target);
        if (next.refused() != null) {
            return new Result(Outcome.FAILED_NEWER, current, target, false, next.refused());
        }

        PlayerState leaving = player.capture(current, parts);
        // The capture is rebuilt so that the saved section always carries the old group name and
        // the time now.
        leaving = new PlayerState(current, now, leaving.parts(), leaving.inventory(),
                leaving.heldSlot(), leaving.enderChest(), leaving.level(), leaving.progress(),
                leaving.totalExperience(), leaving.health(), leaving.food(), leaving.saturation(),
                leaving.exhaustion(), leaving.effects());
        try {
            store.save(player.id(), leaving);
        } catch (IOException | RuntimeException e) {
            // The stamp is left unchanged, and the live player still holds the old set.
            return new Result(Outcome.FAILED_SAVE, current, target, next.setAside(), e.toString());
        }

        // On any apply failure put the old set straight back on the live player.
        PlayerState entering = next.state() == null ? PlayerState.fresh(target) : next.state();
        try {
            player.apply(entering, parts);
        } catch (RuntimeException e) {
            try {
                // A failing rollback is swallowed, and the result still reports the first apply
                // error.
                player.apply(leaving, parts);
            } catch (RuntimeException rollback) {
                // Nothing more to do here; the old section is already saved.
            }
            return new Result(Outcome.FAILED_APPLY, current, target, next.setAside(), e.toString());
        }
        // The stamp moves only after the apply succeeds, and it is persisted after that.
        player.stamp(target);
        player.persist();
        return new Result(next.state() == null ? Outcome.SWITCHED_FIRST_VISIT : Outcome.SWITCHED,
                current, target, next.setAside(), null);
    }
}
