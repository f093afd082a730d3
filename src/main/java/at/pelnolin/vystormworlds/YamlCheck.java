package at.pelnolin.vystormworlds;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The smallest answer this plugin needs to give about its own YAML files: whether it is
 * broken, and where.
 */
final class YamlCheck {

    /**
     * This captures the line and column numbers of a position marker.
     */
    private static final Pattern MARK = Pattern.compile("line (\\d+), column (\\d+)");

    private YamlCheck() {
    }

    /**
     * Is this file broken? Returns the parser's diagnosis ("line 12, column 3: ..."), an
     * "unreadable: ..." note when it cannot be read, or null when it parses or does not exist.
     */
    static String problem(File file) {
        // A missing file counts as not broken, so a first start without config.yml passes the
        // check.
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            new YamlConfiguration().load(file);
            return null;
        } catch (InvalidConfigurationException invalid) {
            return describe(invalid.getMessage());
        } catch (IOException | RuntimeException unreadable) {
            return "unreadable: " + unreadable.getMessage();
        }
    }

    /**
     * Which line went wrong, and why. The last line/column pair in the message is the one
     * quoted.
     */
    static String describe(String message) {
        if (message == null || message.isBlank()) {
            return "invalid YAML";
        }
        Matcher mark = MARK.matcher(message);
        String where = null;
        int at = -1;
        // Only the last marker survives the loop.
        while (mark.find()) {
            where = "line " + mark.group(1) + ", column " + mark.group(2);
            at = mark.start();
        }
        // The problem sits before the last position marker; context lines are indented.
        String problem = null;
        // \R splits on any line break. With no marker, the whole message is scanned.
        String[] lines = (at < 0 ? message : message.substring(0, at)).split("\\R");
        for (String line : lines) {
            String text = line.strip();
            if (!text.isEmpty() && !line.startsWith(" ") && !text.equals("^")
                    && !text.startsWith("in '")) {
                problem = text;
            }
        }
        if (problem == null) {
            problem = lines.length > 0 && !lines[0].isBlank() ? lines[0].strip() : "invalid YAML";
        }
        return where == null ? problem : where + ": " + problem;
    }

    /**
     * Copy a broken file aside under a timestamped name before anything writes the file
     * again. Never touches the original.
     */
    static File backup(File file, Logger logger) throws IOException {
        // The stamp has one-second resolution. REPLACE_EXISTING lets a second backup within the
        // same second overwrite the first.
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        File copy = new File(file.getParentFile(), file.getName() + ".broken-" + stamp);
        Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.COPY_ATTRIBUTES);
        if (logger != null) {
            logger.warning(file.getName() + " had a YAML error; the old file was copied to "
                    + copy.getName() + " before it was written again.");
        }
        return copy;
    }
}
