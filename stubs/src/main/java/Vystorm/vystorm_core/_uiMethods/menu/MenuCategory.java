/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): main-menu categories. */
package Vystorm.vystorm_core._uiMethods.menu;

import java.util.Locale;

/** The groups of the core main menu, in display order. */
public enum MenuCategory {
    WORLD,
    ADMIN;

    /** The group name passed to {@link GuiService#registerMenu}. */
    public String group() {
        return name().toLowerCase(Locale.ROOT);
    }
}
