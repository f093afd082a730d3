/* Stand-in of the Paper server API for running the plugin without a server: options of a file configuration (its comment header). */
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.List;

public class FileConfigurationOptions {
    private List<String> header = new ArrayList<>();

    public List<String> getHeader() { return header; }

    /** Lines written as "# " comments before the contents. */
    public FileConfigurationOptions setHeader(List<String> value) {
        header = value == null ? new ArrayList<>() : new ArrayList<>(value);
        return this;
    }
}
