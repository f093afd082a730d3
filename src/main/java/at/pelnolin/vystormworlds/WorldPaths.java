/*
 * Resolves where world folders sit on disk under either the nested or the flat server layout, and
 * carries out the guarded file work that copies, moves, archives and deletes them. detect builds
 * one instance from the running server; root, folder and candidates then answer layout questions
 * from the two normalized paths it holds. checkDestructible must pass before a caller removes or
 * replaces a folder. The static helpers copyTree, moveTree, archiveTerrain and deleteTree work on
 * raw paths and share the marker and skip-list constants, and archiveTerrain stages chunk data
 * inside the world folder and moves it back in reverse order if any step fails.
 */
package at.pelnolin.vystormworlds;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Server;

/**
 * Where worlds live across server layouts.
 *
 * <p>Newer servers nest every world dimension under the main level folder:
 * {@code world/dimensions/minecraft/<name>}. Older servers used one flat
 * folder each. {@link #detect} chooses the layout from the server that is
 * actually running; the rest of the plugin never branches on the layout again.
 */
final class WorldPaths {

    /**
     * Main level folder, absolute and normalized; null selects the flat layout wherever modern()
     * is checked.
     */
    private final Path level;
    /**
     * World container, absolute and normalized; the constructor dereferences it, so it is never
     * null.
     */
    private final Path container;

    WorldPaths(Path level, Path container) {
        // Every containment and folder decision below relies on
        // absolute+normalized paths.
        this.level = level == null ? null : level.toAbsolutePath().normalize();
        // A null container throws here, while a null level is allowed and means the flat layout.
        this.container = container.toAbsolutePath().normalize();
    }

    static WorldPaths detect(Server server) {
        Path level = null;
        try {
            // Exists only on servers with the nested layout; null means the flat layout.
            Method method = Server.class.getMethod("getLevelDirectory");
            // A null return also leaves level null and so selects the flat layout.
            level = (Path) method.invoke(server);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Older servers: every world folder hangs off the container directly.
        }
        return new WorldPaths(level, server.getWorldContainer().toPath());
    }

    /** True on the nested layout, where dimensions live under {@link #root()}. */
    boolean modern() {
        return level != null;
    }

    Path container() {
        return container;
    }

    /** Folder where the server places new worlds. */
    Path root() {
        // With level /srv/world this gives /srv/world/dimensions; on the flat layout it is the
        // container itself.
        return modern() ? level.resolve("dimensions") : container;
    }

    /** The main level folder, or null on the flat layout. Protected. */
    Path level() {
        return level;
    }

    /**
     * True when a world's height can be configured at all: any server with
     * the nested layout, or one that ships the level data class.
     */
    boolean customHeights() {
        if (modern()) {
            return true;
        }
        try {
            // The lookup is repeated on every call; a LinkageError while loading counts as absent,
            // just like a missing class.
            Class.forName("net.minecraft.world.level.storage.LevelDataAndDimensions");
            return true;
        } catch (ClassNotFoundException | LinkageError missing) {
            return false;
        }
    }

    /** The <em>main</em> level folder for validating datapacks that carry over
     *  from it: {@link #level()} on the nested layout, otherwise the first
     *  loaded world's folder when heights are configurable. */
    Path datapackLevel() {
        if (level != null) {
            return level;
        }
        // The world list is fetched twice, and an empty list leaves the result null, which makes
        // folder throw for non-minecraft namespaces.
        if (customHeights() && !Bukkit.getWorlds().isEmpty()) {
            return Bukkit.getWorlds().getFirst().getWorldFolder().toPath()
                    .toAbsolutePath().normalize();
        }
        return null;
    }

    Path folder(String name) {
        return folder("minecraft", name);
    }

    /**
     * The folder {@code namespace:name} lands in. On the flat layout with
     * custom heights, non-minecraft namespaces live beside the main level,
     * prefixed with its folder name and the namespace.
     */
    Path folder(String namespace, String name) {
        if (modern()) {
            // Example: folder("minecraft", "Arena") gives <level>/dimensions/minecraft/arena, so
            // nested folder names are always lowercase.
            return root().resolve(namespace).resolve(name.toLowerCase(Locale.ROOT)).normalize();
        }
        if (!namespace.equals("minecraft") && customHeights()) {
            Path main = datapackLevel();
            if (main == null) {
                throw new IllegalStateException("Main level directory is unavailable");
            }
            // Example: main folder "world", namespace "custom", name "Arena" gives
            // <container>/world_custom_arena.
            return container.resolve(main.getFileName() + "_" + namespace + "_"
                    + name.toLowerCase(Locale.ROOT)).normalize();
        }
        // Only this branch keeps the name's case.
        return container.resolve(name).normalize();
    }

    /** True when {@code child} is strictly inside {@code root} (never equal). */
    static boolean strictlyInside(Path root, Path child) {
        Path r = root.toAbsolutePath().normalize();
        Path c = child.toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so /srv/world2 does not count as inside
        // /srv/world, and the root itself is excluded.
        return c.startsWith(r) && !c.equals(r);
    }

    /** True when a Vystorm Core plugin owns {@code folder}. */
    static boolean coreWorld(Path folder) {
        // NOFOLLOW_LINKS makes a marker that is a dangling link still count as present.
        return Files.exists(folder.resolve(CORE_MARKER), LinkOption.NOFOLLOW_LINKS);
    }

    /**
     * Written into a world folder by archiveTerrain while its terrain is staged; it holds the
     * stage folder name.
     */
    static final String RESET_MARKER = ".vystorm-reset-pending";
    static final String CORE_MARKER = "vystorm-world.yml";

    /**
     * Matched by file name at any depth during copyTree.
     */
    static final Set<String> SKIP_ON_COPY = Set.of("session.lock", "uid.dat");
    /**
     * The only folders archiveTerrain moves, and the ones hasWorldData checks for.
     */
    static final List<String> CHUNK_DATA = List.of("region", "entities", "poi");

    /** True if {@code folder} holds a level.dat or any chunk data folder. */
    static boolean hasWorldData(Path folder) {
        // These checks follow symbolic links.
        if (Files.isRegularFile(folder.resolve("level.dat"))) {
            return true;
        }
        for (String sub : CHUNK_DATA) {
            if (Files.isDirectory(folder.resolve(sub))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Refuse, with a reason, before deleting or replacing {@code folder}:
     * everything structural Worlds could ever touch.
     */
    void checkDestructible(Path folder, Collection<Path> protectedFolders) throws IOException {
        // Rejects the root itself and anything outside it.
        if (!strictlyInside(root(), folder)) {
            throw new IOException("refusing to touch " + folder + ": not inside " + root());
        }
        // Depth below root must be exactly one world: on the nested layout root/minecraft/arena (2
        // names) passes but root/minecraft (1) is refused; on the flat layout only container/arena
        // (1) passes.
        if (root().toAbsolutePath().normalize()
                .relativize(folder.toAbsolutePath().normalize()).getNameCount()
                != (modern() ? 2 : 1)) {
            throw new IOException("refusing to touch " + folder + ": not a world folder");
        }
        // Only the folder itself is checked; links inside it are handled by deleteTree, which
        // removes links without following them.
        if (Files.isSymbolicLink(folder)) {
            throw new IOException("refusing to touch " + folder + ": symbolic link");
        }
        Path normalized = folder.toAbsolutePath().normalize();
        for (Path p : protectedFolders) {
            // Null entries are skipped, and both sides are normalized so relative or unnormalized
            // protected paths still match.
            if (p != null && normalized.equals(p.toAbsolutePath().normalize())) {
                throw new IOException("refusing to touch " + folder + ": server or protected world");
            }
        }
        if (modern() && normalized.equals(level)) {
            throw new IOException("refusing to touch the main level folder");
        }
        // Never delete another plugin's world.
        if (coreWorld(folder)) {
            throw new IOException("refusing to touch " + folder
                    + ": Vystorm Core plugin world");
        }
    }

    /** A world folder found on disk, for import. */
    record Candidate(String name, Path folder, boolean legacy, WorldKind kind) {}

    /** World folders not in {@code loadedOrKnown}: the nested {@code minecraft/} folder first. */
    List<Candidate> candidates(Set<String> loadedOrKnown) {
        // Nested dimension folders come first, then container entries, so callers see current
        // worlds before old flat ones.
        List<Candidate> out = new ArrayList<>();
        if (modern()) {
            scan(root().resolve("minecraft"), loadedOrKnown, false, out);
        }
        // On the nested layout, container children are old flat worlds (legacy true); on the flat
        // layout they are the current worlds (legacy false).
        scan(container, loadedOrKnown, modern(), out);
        return out;
    }

    /**
     * Adds each eligible child folder of dir to out; a missing or unreadable dir adds nothing.
     */
    private void scan(Path dir, Set<String> skip, boolean legacy, List<Candidate> out) {
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (Stream<Path> children = Files.list(dir)) {
            // Sorted by path so the candidate order is the same on every run.
            for (Path child : children.sorted().toList()) {
                String name = child.getFileName().toString();
                // Names are lowercased before the lookup, so skip must hold lowercase names to
                // match.
                if (!Files.isDirectory(child)
                        || skip.contains(name.toLowerCase(Locale.ROOT))
                        || !WorldSettings.validName(name)
                        // Never adopt the main level itself.
                        || (modern() && child.toAbsolutePath().normalize().equals(level))) {
                    continue;
                }
                if (coreWorld(child)) {
                    // Another plugin owns this folder: never adopt it.
                    continue;
                }
                // Legacy folders need a level.dat; current nested dimension folders may lack one
                // and pass through hasWorldData instead.
                if (legacy && !Files.isRegularFile(child.resolve("level.dat"))) {
                    continue; // assets, plugin data and the like aren't worlds
                }
                // folder(name) lowercases on the nested layout, so "Arena" is refused if
                // dimensions/minecraft/arena already exists.
                if (legacy && modern() && Files.exists(folder(name))) {
                    // Never import an old world over a target folder that
                    // already exists.
                    continue;
                }
                // legacyKind is non-null whenever any region folder exists, so a folder with only
                // DIM-1/region still qualifies.
                if (!hasWorldData(child) && legacyKind(child) == null) {
                    continue; // nothing that ever held a world
                }
                // Current nested folders get no kind here and are recorded as NORMAL below.
                WorldKind kind = legacy || !modern() ? legacyKind(child) : null;
                // On the nested layout the name is lowercased to match what folder() produces.
                out.add(new Candidate(
                        modern() ? name.toLowerCase(Locale.ROOT) : name,
                        child,
                        legacy,
                        kind == null ? WorldKind.NORMAL : kind));
            }
        } catch (IOException ignored) {
            // No readable worlds here; the caller reports the empty result.
        }
    }

    /**
     * The dimension layout of a classic world folder, told apart by where
     * its region folder sits.
     */
    static WorldKind legacyKind(Path folder) {
        // Order decides ties: a folder with both region and DIM-1/region is NORMAL.
        if (Files.isDirectory(folder.resolve("region"))) {
            return WorldKind.NORMAL;
        }
        if (Files.isDirectory(folder.resolve("DIM-1").resolve("region"))) {
            return WorldKind.NETHER;
        }
        if (Files.isDirectory(folder.resolve("DIM1").resolve("region"))) {
            return WorldKind.END;
        }
        return null;
    }

    /**
     * Identity files a block-for-block copy must not take along: a live
     * {@code session.lock} would make the server refuse to open the duplicate,
     * and a shared {@code uid.dat} would let two maps claim one identity.
     */
    static boolean skipOnCopy(Path file) {
        String name = file.getFileName().toString();
        if (SKIP_ON_COPY.contains(name)) {
            return true;
        }
        Path parent = file.getParent();
        // Besides the fixed names, metadata.dat is skipped only when its direct parent folder is
        // named paper.
        return name.equals("metadata.dat")
                && parent != null && parent.getFileName() != null
                && parent.getFileName().toString().equals("paper");
    }

    static void copyTree(Path from, Path to) throws IOException {
        // The two-argument form always skips identity files.
        copyTree(from, to, true);
    }

    static void copyTree(Path from, Path to, boolean skipIdentity) throws IOException {
        Files.walkFileTree(from, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                    throws IOException {
                // Relativizing to a string before resolving lets paths from different filesystem
                // providers combine; the start folder itself maps to to.
                Files.createDirectories(to.resolve(from.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                    throws IOException {
                // walkFileTree does not follow links by default, so linked files and linked
                // directories both arrive here and are left out of the copy.
                if (Files.isSymbolicLink(file) || skipIdentity && skipOnCopy(file)) {
                    return FileVisitResult.CONTINUE;
                }
                // Without REPLACE_EXISTING an existing target file makes the copy fail.
                Files.copy(file, to.resolve(from.relativize(file).toString()),
                        StandardCopyOption.COPY_ATTRIBUTES);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /** Renames atomically when possible, otherwise copies and deletes the source. */
    static void moveTree(Path from, Path to) throws IOException {
        // Checked before creating parents, so an existing target is never merged into.
        if (Files.exists(to)) {
            throw new IOException("target exists: " + to);
        }
        Files.createDirectories(to.getParent());
        try {
            // When the atomic rename is refused, everything including identity files is copied,
            // then the source is deleted; if the copy fails partway the source stays intact and
            // the target is partial.
            Files.move(from, to, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException | DirectoryNotEmptyException otherDrive) {
            copyTree(from, to, false);
            deleteTree(from);
        }
    }

    /** Move only Minecraft-generated chunk data aside for a new seed. Players,
     *  statistics, advancements and map files remain with the world. */
    static void archiveTerrain(Path folder, WorldKind kind, Path completed)
            throws IOException {
        if (Files.isSymbolicLink(folder)) {
            throw new IOException("Linked world folder: " + folder);
        }
        // Parents are created first so the existence check and later moves have a folder to work
        // in.
        Files.createDirectories(completed.getParent());
        if (Files.exists(completed)) {
            throw new IOException("Backup already exists: " + completed);
        }
        // A missing world folder still yields an empty backup, so callers can always expect
        // completed to exist.
        if (Files.notExists(folder)) {
            Files.createDirectory(completed);
            return;
        }
        List<Path> layouts = new ArrayList<>();
        // The empty path is the world root; NETHER adds DIM-1 and END adds DIM1, so a NETHER world
        // archives region, entities and poi both at its root and under DIM-1.
        layouts.add(Path.of(""));
        if (kind == WorldKind.NETHER) {
            layouts.add(Path.of("DIM-1"));
        }
        if (kind == WorldKind.END) {
            layouts.add(Path.of("DIM1"));
        }
        List<Path> moved = new ArrayList<>();
        Path marker = folder.resolve(RESET_MARKER);
        // Example: completed named reset-1 gives stage <folder>/.reset-1.pending; staging inside
        // the world keeps each chunk-folder move on one filesystem.
        Path stage = folder.resolve("." + completed.getFileName() + ".pending");
        // CREATE_NEW makes a second or leftover reset fail before anything moves, and the marker
        // records which stage folder holds the terrain.
        Files.writeString(marker, stage.getFileName().toString(),
                StandardOpenOption.CREATE_NEW);
        // Tracks whether the cross-filesystem copy ran, since the stage then still holds the
        // originals.
        boolean copied = false;
        // Set once the stage exists so cleanup deletes only a stage this call created.
        boolean created = false;
        try {
            Files.createDirectory(stage);
            created = true;
            for (Path layout : layouts) {
                if (Files.isSymbolicLink(folder.resolve(layout))) {
                    throw new IOException("Linked dimension folder: " + layout);
                }
                for (String sub : CHUNK_DATA) {
                    Path relative = layout.resolve(sub);
                    Path data = folder.resolve(relative);
                    if (Files.notExists(data)) {
                        continue;
                    }
                    if (!Files.isDirectory(data, LinkOption.NOFOLLOW_LINKS)) {
                        throw new IOException("Invalid terrain folder: " + data);
                    }
                    Path destination = stage.resolve(relative);
                    Files.createDirectories(destination.getParent());
                    // Added to moved only after the move succeeds, so rollback reverses exactly
                    // what was taken.
                    Files.move(data, destination);
                    moved.add(relative);
                }
            }
            // On one store the whole stage is renamed into place; otherwise it is copied into a
            // sibling .pending folder first, so completed only appears once the copy is whole.
            if (Files.getFileStore(stage).equals(Files.getFileStore(completed.getParent()))) {
                Files.move(stage, completed);
            } else {
                Path pending = completed.resolveSibling(completed.getFileName() + ".pending");
                Files.createDirectory(pending);
                try (Stream<Path> entries = Files.walk(stage)) {
                    // copyTree skips links, so a linked entry would vanish from the archive; this
                    // refuses instead.
                    if (entries.anyMatch(Files::isSymbolicLink)) {
                        throw new IOException("Cannot archive linked terrain across filesystems");
                    }
                }
                copyTree(stage, pending, false);
                Files.move(pending, completed);
                copied = true;
            }
        } catch (IOException | UncheckedIOException problem) {
            // UncheckedIOException can only come from the walk stream here and wraps the real
            // IOException.
            IOException failure = problem instanceof IOException io
                    ? io
                    : (IOException) problem.getCause();
            // Moves folders back in reverse order, so later moves are undone before earlier ones.
            for (Path relative : moved.reversed()) {
                try {
                    Files.move(stage.resolve(relative), folder.resolve(relative));
                } catch (IOException rollback) {
                    failure.addSuppressed(rollback);
                }
            }
            // Cleanup runs only when every rollback succeeded; otherwise the stage and marker stay
            // so the remaining terrain and its record can still be found.
            if (failure.getSuppressed().length == 0) {
                try {
                    if (created) {
                        deleteTree(stage);
                    }
                    Files.delete(marker);
                } catch (IOException cleanup) {
                    failure.addSuppressed(cleanup);
                }
            }
            throw failure;
        }
        // On the same-store path the stage was already renamed to completed, so only the marker
        // remains.
        Files.delete(marker);
        if (copied) {
            try {
                // The archive is complete at this point, so a failure to remove the copied-from
                // stage is only logged.
                deleteTree(stage);
            } catch (IOException failure) {
                Logger.getLogger("VystormWorlds").warning("Archived terrain staging folder remains: "
                        + stage + " (" + failure + ")");
            }
        }
    }

    static void deleteTree(Path folder) throws IOException {
        // NOFOLLOW_LINKS counts a dangling link as present; a missing path returns quietly.
        if (!Files.exists(folder, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        // Links are not followed, so a linked entry is deleted as a file and its target's contents
        // stay untouched.
        Files.walkFileTree(folder, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                    throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException failure)
                    throws IOException {
                if (failure != null) {
                    // Rethrowing stops the walk at the first directory that could not be listed.
                    throw failure;
                }
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
