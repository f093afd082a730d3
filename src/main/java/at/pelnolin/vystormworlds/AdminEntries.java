/*
 * Builds one admin module with eight actions and registers it with the core admin registry under
 * the owning plugin. Every label is a language reference rather than fixed text.
 */
package at.pelnolin.vystormworlds;

import Vystorm.vystorm_core._uiMethods.admin.AdminAction;
import Vystorm.vystorm_core._uiMethods.admin.AdminModule;
import Vystorm.vystorm_core.lang.Lang;

import java.util.List;

/** Registers the world administration module and its actions. */
final class AdminEntries {
    private AdminEntries() { }

    static void register(FullMode plugin) {
        Lang lang = plugin.lang();
        // This single permission string guards the module and every action, so changing it here
        // changes access to all of them at once.
        String permission = "vystormworlds.admin";
        // `info`, `load` and `unload` pass the parameter name "world" with a world name, while the
        // other actions pass two empty strings. The trailing boolean is true for `create`,
        // `import`, `load`, `unload` and `reload`, and false for `list`, `info` and `groups`.
        plugin.core().admin().register(plugin.owner(), new AdminModule("worlds", lang.ref("admin-module"),
            plugin.owner().getName(), "worlds", permission, "worlds admin", List.of(
                new AdminAction("list", lang.ref("admin-action-list"), permission, "list", "", "", false),
                new AdminAction("info", lang.ref("admin-action-info"), permission, "info", "world", "world_nether",
                    false),
                new AdminAction("create", lang.ref("admin-action-create"), permission, "create", "", "", true),
                new AdminAction("import", lang.ref("admin-action-import"), permission, "import", "", "", true),
                new AdminAction("load", lang.ref("admin-action-load"), permission, "load", "world", "farmworld", true),
                new AdminAction("unload", lang.ref("admin-action-unload"), permission, "unload", "world", "farmworld",
                    true),
                new AdminAction("groups", lang.ref("admin-action-groups"), permission, "groups", "", "", false),
                new AdminAction("reload", lang.ref("admin-action-reload"), permission, "reload", "", "", true))));
    }
}
