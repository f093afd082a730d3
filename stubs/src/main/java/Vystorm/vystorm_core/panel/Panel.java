/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): one rendered panel
 * page with its title, subtitle, elements and footer buttons. */
package Vystorm.vystorm_core.panel;

import java.util.ArrayList;
import java.util.List;

/** One page, built by a renderer. */
public final class Panel {
    final String title;
    String subtitle;
    final List<Ui.Element<?>> children = new ArrayList<>();
    final List<Ui.Button> footer = new ArrayList<>();

    private Panel(String title) { this.title = title; }

    /** A page with an already resolved title. */
    public static Panel page(String title) { return new Panel(title); }

    public Panel subtitle(String text) { this.subtitle = text; return this; }
    /** The page icon; a text view has no place to draw it. */
    public Panel icon(Ui.Icon icon) { return this; }
    /** The window size on a graphic client. */
    public Panel size(Size size) { return this; }
    public Panel child(Ui.Element<?> element) { children.add(element); return this; }
    public Panel children(Ui.Element<?>... elements) { children.addAll(List.of(elements)); return this; }
    /** Appends buttons to the footer row. */
    public Panel footer(Ui.Button... buttons) { footer.addAll(List.of(buttons)); return this; }

    /** The page as text lines, headed by the panel id. */
    List<String> lines(String id) {
        List<String> out = new ArrayList<>();
        out.add("[panel " + id + "] " + title + (subtitle == null || subtitle.isEmpty() ? "" : " — " + subtitle));
        for (Ui.Element<?> element : children) element.show(out, "  ");
        for (Ui.Button button : footer) button.show(out, "  footer ");
        return out;
    }

    public enum Size { MEDIUM, LARGE }
}
