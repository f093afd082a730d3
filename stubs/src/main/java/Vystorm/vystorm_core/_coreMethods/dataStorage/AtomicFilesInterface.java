/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): atomic file writes. */
package Vystorm.vystorm_core._coreMethods.dataStorage;

import java.io.IOException;
import java.nio.file.Path;

/** Writes files atomically and moves broken files aside. */
public interface AtomicFilesInterface {
    /** Replaces the file atomically (temporary file and move), creating missing folders. */
    void write(Path file, byte[] content) throws IOException;

    /** Renames the file beside itself as {@code <name>.broken-<millis>}; the new path, or null. */
    Path moveAside(Path file);
}
