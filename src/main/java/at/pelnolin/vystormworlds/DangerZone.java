/*
 * Pure functions shared by the confirmation panel and the typed commands for unload, regen, delete
 * and clone. refused decides whether a confirmation may open at all, typed and seed check what the
 * player entered, and command builds the chat line a button runs. Each answers with a message key
 * or null rather than throwing, so callers only test for null.
 */
package at.pelnolin.vystormworlds;

/**
 * The decisions behind the commands that can lose a build, kept pure: which
 * request is refused before the player types anything at all, what the typed
 * confirmation has to be, and the one chat command each button runs — so the
 * panel and the typed path cannot drift apart on what is safe.
 */
final class DangerZone {

    private DangerZone() {}

    /** What a confirmation asks the player to type — the world's own name. */
    static String typed(String typed, String world) {
        // Returns null on a match, ignoring case and surrounding spaces; an empty world name never
        // matches, even an empty input.
        return typed != null && !world.isEmpty() && typed.strip().equalsIgnoreCase(world)
                ? null : "confirm-mismatch";
    }

    /** The message key of a refusal, or null when the confirmation may open. */
    static String refused(Kind kind, boolean loaded, boolean serverWorld, boolean busy) {
        // A busy world is refused before any kind-specific check.
        if (busy) return "busy";
        return switch (kind) {
            case UNLOAD -> !loaded ? "not-loaded" : serverWorld ? "server-world" : null;
            case REGEN -> serverWorld ? "server-world" : null;
            case DELETE -> serverWorld ? "server-world" : null;
            case CLONE -> null; // a copy destroys nothing
        };
    }

    /**
     * The seed word a regeneration is confirmed with: {@code same}, {@code random},
     * a literal seed, or null. A literal seed may not contain spaces or be one of
     * the two words.
     */
    static String seed(String choice, String typed) {
        // A null or blank choice means same; any other choice word takes the typed text as a
        // literal seed, e.g. typed 1234 gives "1234", while typed "same", "12 34" or nothing gives
        // null.
        String c = choice == null ? "same" : choice.strip().toLowerCase(java.util.Locale.ROOT);
        String t = typed == null ? "" : typed.strip();
        return switch (c) {
            case "same", "" -> "same";
            case "random" -> "random";
            default -> !t.isEmpty() && !t.contains(" ")
                    && !t.equalsIgnoreCase("same") && !t.equalsIgnoreCase("random") ? t : null;
        };
    }

    /** Whether cloning with this many players present needs the confirm word. */
    static boolean cloneNeedsConfirm(WorldManager.CloneMode mode, int players) {
        return WorldManager.clonePlayersProblem(mode, players, false) != null;
    }

    /** What the button actually runs — the typed word goes back through the ordinary command path. */
    static String command(Kind kind, String world, String seed, String target, boolean confirmed) {
        return switch (kind) {
            case UNLOAD -> "/worlds unload " + world;
            // The world name is repeated at the end as the confirmation word; a null seed falls
            // back to same.
            case REGEN -> "/worlds regen " + world + " "
                    + (seed == null ? "same" : seed) + " " + world;
            case DELETE -> "/worlds delete " + world + " " + world;
            // A blank target becomes NEW; any other target is stripped and lower-cased, and
            // confirm is appended only when the caller says so.
            case CLONE -> "/worlds clone " + world + " "
                    + (target == null || target.isBlank()
                        ? "NEW" : target.strip().toLowerCase(java.util.Locale.ROOT))
                    + (confirmed ? " confirm" : "");
        };
    }

    enum Kind { UNLOAD, REGEN, DELETE, CLONE }
}
