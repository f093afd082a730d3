/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): how a panel is
 * registered: title, access check, renderer, main-menu entry and fallbacks. */
package Vystorm.vystorm_core.panel;

import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** A registered panel's description. */
public final class PanelSpec {
    final String titleRef;
    Predicate<Player> access = player -> true;
    Function<PanelContext, Panel> render;
    MenuCategory category;
    Material icon;
    String descriptionRef;
    Consumer<Player> fallback;
    BiConsumer<Player, FallbackContext> contextFallback;

    private PanelSpec(String titleRef) { this.titleRef = titleRef; }

    /** A builder; the title is a lang ref. */
    public static Builder builder(String titleRef) { return new Builder(new PanelSpec(titleRef)); }

    public static final class Builder {
        private final PanelSpec spec;

        private Builder(PanelSpec spec) { this.spec = spec; }

        /** Checked before opening and before every action. */
        public Builder access(Predicate<Player> access) { spec.access = access; return this; }
        /** Builds the whole page on every open and refresh. */
        public Builder render(Function<PanelContext, Panel> renderer) { spec.render = renderer; return this; }
        /** Also lists the panel in the core main menu (/vmenu). */
        public Builder menu(MenuCategory category, Material icon, String descriptionRef) {
            spec.category = category; spec.icon = icon; spec.descriptionRef = descriptionRef;
            return this;
        }
        /** Runs instead of the panel for a client that cannot show panels. */
        public Builder fallback(Consumer<Player> fallback) { spec.fallback = fallback; return this; }
        /** Like fallback, with the argument, session and picker result. */
        public Builder contextFallback(BiConsumer<Player, FallbackContext> fallback) { spec.contextFallback = fallback; return this; }
        /** Dialog rendering as a fallback; the console text view already serves every client. */
        public Builder dialogFallback(boolean enabled) { return this; }

        public PanelSpec build() {
            if (spec.render == null) throw new IllegalStateException("A panel needs a renderer");
            return spec;
        }
    }
}
