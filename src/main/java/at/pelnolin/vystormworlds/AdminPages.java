/*
 * Builds the admin panel pages as declarative Ui trees from values the caller supplies: the world
 * creation form, the folder import table, the template list with its create form, and the group
 * overview. The pages keep no state of their own. Every field change, form submit and button click
 * is forwarded to a `Handlers` instance with an id or op and an argument. Field changes then
 * refresh the panel, so the page is rebuilt from the updated input. All labels are resolved
 * through `PanelContext` text keys, and every page ends with a back button that sends op "admin".
 */
package at.pelnolin.vystormworlds;

import Vystorm.vystorm_core.panel.Panel;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.PanelContext;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.panel.Ui;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;

/** Declarative rendering of the admin panel pages; actions go through {@link Handlers}. */
final class AdminPages {
    private AdminPages() { }

    /**
     * Shared button builder: the label key is resolved through the context, and a click calls
     * `Handlers.go` with the fixed op and arg. The button carries no logic beyond this routing.
     */
    private static Ui.Button button(PanelContext c, Handlers h, String id, String op, String arg,
                                    String label, Material icon) {
        return Ui.button(id).label(c.text(label)).icon(Ui.item(icon)).onClick(a -> h.go(a, op, arg));
    }

    /**
     * Refreshes the panel and then passes the handler's `Result` through unchanged. Every
     * `onChange` goes through here, which is how the command preview and the problem line stay
     * current after each edit.
     */
    private static Result refresh(PanelAction a, Result r) { a.refresh(); return r; }

    /**
     * Renders the create form from the current `NewWorldForm` values. `check` supplies the
     * validation outcome shown below the form, `generators` fills the generator select, and
     * `heights` adds the min-y and height inputs.
     */
    static Panel newWorld(PanelContext c, NewWorldForm f, NewWorldForm.Check check,
                          List<Choice> generators, boolean heights, Handlers h) {
        Ui.Select type = Ui.select("type", c.text("create-type")).segmented();
        for (var kind : WorldKind.values()) type.option(kind.id(), c.text("kind-" + kind.id()));
        // The handler receives the option id, such as a `WorldKind` id, never the translated
        // label.
        type.value(f.type()).onChange((a, v) -> refresh(a, h.form(a, "type", v)));
        // "none" is always the first generator option, ahead of every supplied generator.
        Ui.Select generator = Ui.select("generator", c.text("create-generator"))
            .option("none", c.text("generator-none"));
        for (var g : generators) generator.option(g.value(), g.label());
        // Search is switched on only when there are more than eight generators; with eight or
        // fewer the plain list is kept.
        if (generators.size() > 8) generator.searchable();
        generator.value(f.generator()).onChange((a, v) -> refresh(a, h.form(a, "generator", v)));
        Ui.Form form = Ui.form("new-world", c.text("create-button"))
            .child(Ui.input("name", c.text("create-name")).value(f.name()).maxLength(32)
                .onChange((a, v) -> refresh(a, h.form(a, "name", v))))
            .child(type).child(generator)
            .child(Ui.input("biomes", c.text("create-biomes")).value(f.biomes()).maxLength(128)
                .onChange((a, v) -> refresh(a, h.form(a, "biomes", v))))
            .child(Ui.input("generator-id", c.text("create-generator-id")).value(f.generatorId()).maxLength(128)
                .onChange((a, v) -> refresh(a, h.form(a, "generator-id", v))))
            .child(Ui.input("seed", c.text("create-seed")).value(f.seed()).maxLength(64)
                .onChange((a, v) -> refresh(a, h.form(a, "seed", v))))
            .child(Ui.toggle("structures", c.text("create-structures")).value(f.structures())
                .onChange((a, v) -> refresh(a, h.form(a, "structures", v))))
            .child(Ui.toggle("nether", c.text("create-nether")).value(f.nether())
                .onChange((a, v) -> refresh(a, h.form(a, "nether", v))))
            .child(Ui.toggle("end", c.text("create-end")).value(f.end())
                .onChange((a, v) -> refresh(a, h.form(a, "end", v))))
            .child(Ui.input("group", c.text("create-group")).value(f.group()).maxLength(32)
                .onChange((a, v) -> refresh(a, h.form(a, "group", v))));
        // The height inputs are attached only when `heights` is true. Their values stay strings of
        // at most six characters, and no numeric parsing happens in this class.
        if (heights) form.child(Ui.input("min-y", c.text("create-min-y")).value(f.minY()).maxLength(6)
                .onChange((a, v) -> refresh(a, h.form(a, "min-y", v))))
            .child(Ui.input("height", c.text("create-height")).value(f.height()).maxLength(6)
                .onChange((a, v) -> refresh(a, h.form(a, "height", v))));
        // Submitting first asks for confirmation, showing the generated command. It then passes
        // the whole field map to `submit` under the id "create"; the cast of the values map is
        // unchecked.
        form.confirm(c.text("create-title"), c.text("page-create-confirm", "command", f.command()))
            .onSubmit((a, values) -> h.submit(a, "create", (Map<String, Object>) values));

        Panel panel = Panel.page(c.text("create-title")).subtitle(c.text("create-help"))
            .icon(Ui.item(Material.EMERALD)).size(Panel.Size.LARGE).child(form)
            .child(Ui.text(c.text("page-command", "command", f.command())).id("command-line"));
        // The problem line appears only once a name has been entered and the check fails, so an
        // empty form shows no error. The error key is formatted with the offending token and the
        // entered name.
        if (!f.name().isEmpty() && !check.ok()) {
            panel.child(Ui.text(c.text(check.error(), "token", check.token(), "world", f.name()))
                .id("form-problem"));
        }
        // The copy button sends op "copy" with the full current command text as its argument.
        return panel.footer(button(c, h, "back", "admin", "", "page-back-list",
                Material.ARROW).ghost(),
            button(c, h, "copy", "copy", f.command(), "page-copy", Material.PAPER).ghost());
    }

    /**
     * `type` is either "detected" or a `WorldKind` id, and `group` is the current group input.
     * Both only feed the confirm text of each row.
     */
    static Panel imports(PanelContext c, List<Folder> folders, String type, String group, Handlers h) {
        Ui.Select kind = Ui.select("import-type", c.text("page-import-type"))
            .option("detected", c.text("page-import-detected"));
        for (var k : WorldKind.values()) kind.option(k.id(), c.text("kind-" + k.id()));
        kind.value(type).onChange((a, v) -> refresh(a, h.form(a, "import-type", v)));

        // Rows are keyed by folder name. A legacy folder gets " *" after its kind and a different
        // tooltip.
        Ui.Table table = Ui.table("import-table")
            .column("name", c.text("page-folder"))
            .column("type", c.text("create-type"))
            .column("go", "")
            .rows(folders, f -> Ui.row(f.name()).cell(f.name())
                .cell(c.text("kind-" + f.kind()) + (f.legacy() ? " *" : ""))
                .cell(Ui.button("import-" + f.name()).label(c.text("page-import-one"))
                    .icon(Ui.item(Material.CHEST)).primary()
                    .confirm(c.text("admin-import"), c.text("page-import-confirm",
                        "world", f.name(), "type", c.text(type.equals("detected") ? "kind-" + f.kind() : "kind-" + type),
                        "group", group))
                    .onClick(a -> h.go(a, "import", f.name())))
                .tooltip(c.text(f.legacy() ? "page-import-legacy" : "page-import-hint")))
            .empty(c.text("import-none"));

        return Panel.page(c.text("admin-import")).subtitle(c.text("admin-import-lore"))
            .icon(Ui.item(Material.CHEST)).size(Panel.Size.LARGE)
            .children(Ui.row().gap(6).children(kind,
                Ui.input("import-group", c.text("create-group")).value(group).maxLength(32)
                    .onChange((a, v) -> refresh(a, h.form(a, "import-group", v)))), table)
            .footer(button(c, h, "back", "admin", "", "page-back-list", Material.ARROW).ghost());
    }

    /**
     * When `on` is false only a notice is added, and the table and create form are still rendered.
     */
    static Panel templates(PanelContext c, List<Template> templates, boolean on, Handlers h) {
        Panel panel = Panel.page(c.text("page-templates"))
            .subtitle(c.text("page-templates-desc") + " (" + templates.size() + "/8)")
            .icon(Ui.item(Material.SPYGLASS)).size(Panel.Size.LARGE);
        if (!on) panel.child(Ui.text(c.text("feature-off")).id("templates-off"));
        panel.child(Ui.table("template-table").column("name", c.text("visit-col-name"))
            .column("terrain", c.text("visit-col-terrain")).column("time", c.text("visit-col-time"))
            .column("state", c.text("panel-state")).column("go", "")
            .column("duration", "").column("retire", "")
            .rows(templates, t -> Ui.row(t.id()).cell(t.id())
                .cell(c.text("template-terrain-" + t.terrain())).cell(c.text("visit-seconds", "seconds", t.seconds()))
                .cell(c.text(t.open() ? "template-state-open" : "template-state-closed"))
                .cell(Ui.button("toggle-" + t.id()).label(c.text(t.open() ? "page-template-close" : "page-template-open"))
                    .icon(Ui.item(t.open() ? Material.IRON_DOOR : Material.OAK_DOOR))
                    .onClick(a -> h.go(a, t.open() ? "close" : "open", t.id())))
                .cell(button(c, h, "duration-" + t.id(), "duration", t.id(),
                    "page-template-seconds", Material.CLOCK))
                .cell(Ui.button("retire-" + t.id()).label(c.text("retire-template", "template", t.id()))
                    .icon(Ui.item(Material.BARRIER)).onClick(a -> h.go(a, "retire", t.id())))
                .tooltip(c.text("template-inventory-" + t.inventory())))
            .empty(c.text("template-none")));
        // At eight or more templates, the create form is replaced by a limit notice and the page
        // returns early.
        if (templates.size() >= 8) return panel.child(Ui.text(c.text("template-limit")))
            .footer(button(c, h, "back", "admin", "", "page-back-list", Material.ARROW).ghost());

        Ui.Select terrain = Ui.select("template-terrain", c.text("visit-col-terrain"))
            .option("flat", c.text("template-terrain-flat")).option("island", c.text("template-terrain-island")).value("flat");
        Ui.Select inventory = Ui.select("template-inventory", c.text("page-template-inventory"))
            .option("locked", c.text("template-inventory-locked")).option("kit", c.text("template-inventory-kit")).value("locked");
        // Defaults are flat terrain, locked inventory and 300 seconds. Seconds range from 10 to
        // 3600 in steps of 10 with no decimals, and the id is limited to 24 characters. All values
        // arrive in `submit` under "template-create".
        return panel.child(Ui.form("template-form", c.text("page-template-create"))
                .child(Ui.input("template-id", c.text("page-template-id")).maxLength(24))
                .child(terrain)
                .child(Ui.number("template-seconds", c.text("page-template-seconds"))
                    .range(10, 3600, 10).value(300).decimals(0)).child(inventory)
                .onSubmit((a, values) -> h.submit(a, "template-create", (Map<String, Object>) values)))
            .footer(button(c, h, "back", "admin", "", "page-back-list", Material.ARROW).ghost());
    }

    /**
     * `groups` maps each group name to its world names, and `separate` is only inserted into the
     * subtitle text.
     */
    static Panel groups(PanelContext c, Map<String, List<String>> groups, boolean on,
                        String separate, Handlers h) {
        Ui.Kv kv = (Ui.Kv) Ui.kv().id("groups");
        // Rows follow the iteration order of the supplied map. A group with no worlds shows "-"
        // instead of an empty value.
        for (var e : groups.entrySet()) kv.row(e.getKey(),
            e.getValue().isEmpty() ? "-" : String.join(", ", e.getValue()));
        return Panel.page(c.text("page-groups"))
            .subtitle(c.text(on ? "page-groups-on" : "page-groups-off", "separate", separate))
            .icon(Ui.item(Material.ENDER_CHEST)).size(Panel.Size.MEDIUM).child(kv)
            .child(Ui.text(c.text("page-groups-hint")).id("groups-hint"))
            .footer(button(c, h, "back", "admin", "", "page-back-list", Material.ARROW).ghost());
    }

    /** Value and user-facing label of one select option. */
    record Choice(String value, String label) { }

    /** A world folder offered for import. */
    record Folder(String name, String kind, boolean legacy) { }

    /** One template row. */
    record Template(String id, String terrain, int seconds, String inventory, boolean open) { }

    /** Callbacks for form changes, form submits and button clicks. */
    interface Handlers {
        /**
         * Receives one field change keyed by the component id, such as "name", "min-y" or
         * "import-group". The value is a String for inputs and selects and a Boolean for toggles.
         */
        Result form(PanelAction action, String id, Object value);
        /**
         * Receives the full value map of a submitted form whose id is "create" or
         * "template-create".
         */
        Result submit(PanelAction action, String id, Map<String, Object> values);
        /**
         * Receives button clicks as an op such as "admin", "import", "copy", "open", "close",
         * "duration" or "retire", plus its argument. The argument is empty for the back button.
         */
        Result go(PanelAction action, String op, String arg);
    }
}
