/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): a section of settings. */
package Vystorm.vystorm_core._uiMethods.settings;

import java.util.List;
import java.util.function.Consumer;

import org.bukkit.entity.Player;

/** A server-wide group of settings with a title, a permission and a save callback. */
public final class SettingsSection {
    final String id;
    final String titleRef;
    final String descriptionRef;
    final String permission;
    final List<Setting> settings;
    final Consumer<Player> onSave;

    private SettingsSection(String id, String titleRef, String descriptionRef, String permission,
                            List<Setting> settings, Consumer<Player> onSave) {
        this.id = id;
        this.titleRef = titleRef;
        this.descriptionRef = descriptionRef;
        this.permission = permission;
        this.settings = List.copyOf(settings);
        this.onSave = onSave;
    }

    public static SettingsSection server(String id, String titleRef, String descriptionRef, String permission,
                                         List<Setting> settings, Consumer<Player> onSave) {
        return new SettingsSection(id, titleRef, descriptionRef, permission, settings, onSave);
    }
}
