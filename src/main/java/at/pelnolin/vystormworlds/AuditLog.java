/*
 * Keeps a monthly text journal of world operations and remembers the last completed action for
 * each world. `record` formats a line, updates the in-memory `last` map for completed actions and
 * queues the append. A drain task on the async executor writes queued lines in insertion order.
 * The `draining` flag, guarded by the queue's lock, keeps a second drain from being scheduled
 * while one is pending. On construction the two newest month files are replayed to rebuild `last`.
 */
package at.pelnolin.vystormworlds;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.stream.Stream;

/** The monthly operations journal, written in order on an async worker. */
final class AuditLog {
    /** One journal line. */
    record Line(String time, String actor, String world, String action) {
        /**
         * An empty world is written as "-" so the line keeps its five space-separated fields:
         * date, time, actor, world and action.
         */
        String text() { return time + " " + actor + " " + (world.isEmpty() ? "-" : world) + " " + action; }
    }

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
    private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("yyyy-MM", Locale.ROOT);
    private final Path folder;
    private final Supplier<ZonedDateTime> clock;
    private final Consumer<Runnable> async;
    private final Map<String, Line> last = new HashMap<>();
    private final Deque<Runnable> writes = new ArrayDeque<>();
    private boolean draining;

    AuditLog(Path folder, Supplier<ZonedDateTime> clock, Consumer<Runnable> async) {
        this.folder = folder;
        this.clock = clock;
        this.async = async;
        if (Files.isDirectory(folder)) {
            try (Stream<Path> logs = Files.list(folder)) {
                // Only names of the form yyyy-MM.log match. Sorting descending, taking two and
                // re-sorting ascending replays the older month first, so newer lines overwrite
                // older entries in `last`.
                for (Path log : logs.filter(p -> p.getFileName().toString().matches("[0-9]{4}-[0-9]{2}\\.log"))
                    .sorted(Comparator.reverseOrder()).limit(2).sorted().toList()) {
                    try (Stream<String> lines = Files.lines(log)) { lines.forEach(this::restore); }
                }
            } catch (IOException | UncheckedIOException failure) {
                Logger.getLogger("VystormWorlds").warning("Could not read audit history: " + failure);
            }
        }
    }

    private void restore(String text) {
        // The split is capped at five parts, so spaces inside the action survive. Only "DONE "
        // lines for valid world names are restored; the actor's "(id)" suffix and the DONE prefix
        // are both dropped.
        String[] parts = text.split(" ", 5);
        if (parts.length != 5 || !WorldSettings.validName(parts[3]) || !parts[4].startsWith("DONE ")) return;
        String actor = parts[2].split("[(]", 2)[0];
        last.put(WorldRegistry.key(parts[3]), new Line(parts[0] + " " + parts[1], actor, parts[3],
            parts[4].substring(5)));
    }

    static AuditLog of(FullMode plugin) {
        return new AuditLog(plugin.owner().getDataFolder().toPath().resolve("log"),
            () -> ZonedDateTime.now(ZoneId.systemDefault()), work -> plugin.tasks().async(work));
    }

    Line record(boolean enabled, String actorName, UUID actorId, String world, String action) {
        ZonedDateTime now = clock.get();
        String actor = actorId == null ? "CONSOLE" : actorName + "(" + actorId + ")";
        Line line = new Line(TIME.format(now), actor, world == null ? "" : world, clean(action));
        // When disabled, the line is built and returned but neither remembered nor written.
        if (!enabled) return line;
        // ATTEMPT and FAILED lines are written to the file but never update `last`. An action
        // "DONE load" is stored as "load", with the bare actor name or CONSOLE.
        boolean completed = !line.action().startsWith("ATTEMPT ") && !line.action().startsWith("FAILED ");
        if (completed && !line.world().isEmpty()) {
            last.put(WorldRegistry.key(line.world()), new Line(line.time(),
                actorName == null ? "CONSOLE" : actorName, line.world(),
                line.action().startsWith("DONE ") ? line.action().substring(5) : line.action()));
        }
        // The file is chosen from the time of the `record` call, not the time of writing.
        Path file = folder.resolve(MONTH.format(now) + ".log");
        String text = line.text() + System.lineSeparator();
        // Only the caller that finds `draining` false schedules a drain. Other callers just
        // enqueue, because the pending drain will also poll their write.
        synchronized (writes) {
            writes.addLast(() -> append(file, text));
            if (draining) return line;
            draining = true;
        }
        async.accept(this::drain);
        return line;
    }

    private void drain() {
        while (true) {
            Runnable write;
            synchronized (writes) {
                write = writes.pollFirst();
                // `draining` is cleared under the same lock as the empty check, so a concurrent
                // `record` either has its write polled here or starts a new drain.
                if (write == null) { draining = false; return; }
            }
            write.run();
        }
    }

    private void append(Path file, String text) {
        try {
            // A failed write is logged and dropped, and the drain loop continues with the next
            // line.
            Files.createDirectories(file.getParent());
            Files.writeString(file, text, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                StandardOpenOption.APPEND);
        } catch (IOException failure) {
            Logger.getLogger("VystormWorlds").warning("Could not write the audit log " + file + ": "
                + failure.getMessage());
        }
    }

    Line last(String world) { return world == null ? null : last.get(WorldRegistry.key(world)); }

    /**
     * Control characters become spaces, so one action can never split into several journal lines;
     * null becomes an empty string.
     */
    static String clean(String text) {
        if (text == null) return "";
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) out.append(Character.isISOControl(c) ? ' ' : c);
        return out.toString().strip();
    }

    /** The target world named by one command path, or empty. */
    static String worldOf(String sub, String[] args) {
        // Returns the second argument, so args ["load", "farmworld"] give "farmworld". Reload and
        // template paths, and fewer than two args, give an empty string.
        if (args.length < 2 || sub.equals("reload") || sub.equals("template")) return "";
        return args[1];
    }
}
