/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): the service accessors. */
package Vystorm.vystorm_core;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._coreMethods.dataStorage.DataService;
import Vystorm.vystorm_core._coreMethods.eventRegulator.PriorityService;
import Vystorm.vystorm_core._integrations.vault.VaultInterface;
import Vystorm.vystorm_core._uiMethods.admin.AdminService;
import Vystorm.vystorm_core._uiMethods.menu.GuiService;
import Vystorm.vystorm_core._uiMethods.settings.SettingsService;
import Vystorm.vystorm_core.commands.CommandService;
import Vystorm.vystorm_core.compat.CompatInterface;
import Vystorm.vystorm_core.compat.dialog.DialogInterface;
import Vystorm.vystorm_core.lang.LangService;
import Vystorm.vystorm_core.message.MessageService;
import Vystorm.vystorm_core.schedule.TaskService;
import Vystorm.vystorm_core.worlds.WorldGeneratorService;

import org.bukkit.plugin.Plugin;

/** The services of the core, as returned by {@link CoreApi#api()}. */
public interface API {
    LangService lang();
    TaskService tasks();
    DataService data();
    CommandService command();
    GuiService gui();
    SettingsService settings();
    PlaceholderInterface placeholders();
    PriorityService priority();
    AdminService admin();
    VaultInterface vault();
    DialogInterface dialogs();
    CompatInterface compat();
    MessageService message();
    WorldGeneratorService worldGenerator();
    /** Adds the core's tutorial entry ({@code tutorial}) for the plugin to the main menu. */
    void registerTutorial(Plugin plugin);
}
