/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): the data service and its atomic writer. */
package Vystorm.vystorm_core._coreMethods.dataStorage;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** The data service; {@link #files()} is its atomic writer. */
public final class DataService implements AtomicFilesInterface {
    public AtomicFilesInterface files() {
        return this;
    }

    @Override
    public void write(Path file, byte[] content) throws IOException {
        Path target = file.toAbsolutePath();
        Files.createDirectories(target.getParent());
        Path temp = Files.createTempFile(target.getParent(), target.getFileName() + ".", ".tmp");
        try {
            Files.write(temp, content);
            try {
                Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException unsupported) {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    @Override
    public Path moveAside(Path file) {
        try {
            Path aside = file.resolveSibling(file.getFileName() + ".broken-" + System.currentTimeMillis());
            for (int i = 1; Files.exists(aside); i++) {
                aside = file.resolveSibling(file.getFileName() + ".broken-" + System.currentTimeMillis() + "-" + i);
            }
            return Files.move(file, aside);
        } catch (IOException | RuntimeException failure) {
            return null;
        }
    }
}
