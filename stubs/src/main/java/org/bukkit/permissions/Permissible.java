/* Stand-in of the Paper server API for running the plugin without a server: something holding permissions and op status. */
package org.bukkit.permissions;

public interface Permissible {
    boolean hasPermission(String name);
    boolean isOp();
}
