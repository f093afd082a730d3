/*
 * Builds one tabbed management panel for a single world from an immutable View snapshot and wires
 * every control to a Handlers callback. render builds all eight tab bodies, then adds a
 * pending-changes line, the last outcome and the footer buttons. Setting controls never write
 * values directly: every edit goes through Handlers.stage. The staged set is committed only
 * through the apply footer button, which appears once changes exist and the viewer holds the apply
 * entry. Staging, applying and discarding refresh the panel after the handler has run, so the next
 * render reads a new View.
 */
package at.pelnolin.vystormworlds;

import Vystorm.vystorm_core.panel.Panel;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.PanelContext;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.panel.Ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;

/**
 * Renderer for the world management page: a single tabbed control panel for
 * one configured world. Stateless like {@link WorldMenu} — reads an immutable
 * {@link View} snapshot; setting edits are staged and applied from the footer.
 */
final class WorldPage {

    /** Panel state key for the active tab. */
    static final String TAB_KEY = "tab";
    /** Panel state key for pending work. */
    static final String PENDING_KEY = "pending";

    /**
     * Valid tab ids. render uses this list only to check the requested tab; the tab bodies are
     * added in a fixed order by separate calls, so a new tab needs both an entry here and its own
     * tab call.
     */
    static final List<String> TABS = List.of(
            "overview", "rules", "travel", "access", "border", "spawn", "copies", "danger");

    /**
     * Rules tab keys, in display order. settings() compares the list it receives with this
     * constant by reference to pick its heading, so callers must pass the constant itself, not an
     * equal copy.
     */
    static final List<String> RULES =
            List.of("game-mode", "difficulty", "pvp", "monsters", "animals", "hunger",
                    "fly", "time-lock", "weather-lock", "respawn-world", "keep-spawn-loaded", "autoload");
    /**
     * Travel tab keys. settings() also checks for this constant by reference before adding the
     * icon-from-hand button.
     */
    static final List<String> TRAVEL =
            List.of("display-name", "description", "icon", "group", "nether", "end", "remember-position");
    /**
     * Access tab keys. The access tab adds an exact-price input after their controls.
     */
    static final List<String> ACCESS =
            List.of("hidden", "permission", "price", "price-mode", "player-limit");
    /**
     * Border tab keys. The border key gets a number control only while its value parses to 60000
     * or less; a larger value falls through to a free-text input.
     */
    static final List<String> BORDER = List.of("border", "border-center", "border-event");
    /**
     * Keys for the reset section, which the danger tab always shows last.
     */
    static final List<String> RESET = List.of("reset", "reset-seed");

    /** Settings whose options are other WORLDS, built live from the View. */
    static final Set<String> WORLD_CHOICES =
            Set.of("respawn-world", "nether", "end");

    private WorldPage() {}

    /** Builds the page for one world. */
    static Panel render(PanelContext ctx, View view, Handlers handlers) {
        // Title, subtitle and icon all come from the snapshot, so the header shows only what this
        // View holds.
        Panel panel = Panel.page(ctx.text("world-title", "world", view.world()))
                .subtitle(view.title())
                .icon(Ui.item(view.icon()))
                .size(Panel.Size.LARGE);

        // Any id not in TABS, such as an empty one, falls back to overview.
        String tab = TABS.contains(view.tab()) ? view.tab() : "overview";
        // Every tab body is built on every render, not just the selected one, and select only
        // chooses which one is shown. Tab switches reach Handlers.tab with the id cast to String.
        Ui.Tabs tabs = Ui.tabs("page-tabs")
                .tab("overview", ctx.text("page-tab-overview"), overview(ctx, view, handlers))
                .tab("rules", ctx.text("page-tab-rules"), settings(ctx, view, handlers, RULES))
                .tab("travel", ctx.text("page-tab-travel"), settings(ctx, view, handlers, TRAVEL))
                .tab("access", ctx.text("page-tab-access"), access(ctx, view, handlers))
                .tab("border", ctx.text("page-tab-border"), border(ctx, view, handlers))
                .tab("spawn", ctx.text("page-tab-spawn"), spawn(ctx, view, handlers))
                .tab("copies", ctx.text("page-tab-copies"), copies(ctx, view, handlers))
                .tab("danger", ctx.text("page-tab-danger"), danger(ctx, view, handlers))
                .select(tab)
                .onTab((action, id) -> handlers.tab(action, (String) id));
        panel.child(tabs);

        // Pending work and the last result stay visible from every tab.
        if (!view.changes().isEmpty()) {
            panel.child(Ui.text(ctx.text("page-pending",
                            "count", view.changes().size(), "changes", summary(ctx, view)))
                    .id("pending-line"));
        }
        // An empty last outcome hides the line instead of showing a blank row.
        if (!view.last().isEmpty()) {
            panel.child(Ui.text(ctx.text("page-last", "line", view.last()))
                    .id("last-line"));
        }

        // Back is always present and runs the back op with an empty value map.
        panel.footer(Ui.button("back").label(ctx.text("page-back-list")).icon(Ui.item(Material.ARROW)).ghost()
                .onClick(action -> handlers.run(action, "back", Map.of())));
        // Copy, discard and apply appear only together, and only when something is staged and the
        // viewer holds apply. Without apply the setting controls are disabled as well.
        if (!view.changes().isEmpty() && view.may("apply")) {
            // Discard and apply pass through refresh, which runs the handler and then refreshes
            // the panel; copy returns its handler result without a refresh. Apply asks for
            // confirmation and shows the same summary as the pending line.
            panel.footer(Ui.button("copy").label(ctx.text("page-copy"))
                            .icon(Ui.item(Material.PAPER)).ghost()
                            .onClick(handlers::copy),
                    Ui.button("discard").label(ctx.text("page-discard"))
                            .icon(Ui.item(Material.BARRIER)).ghost()
                            .onClick(action -> refresh(action, handlers.discard(action))),
                    Ui.button("apply").label(ctx.text("page-apply", "count", view.changes().size()))
                            .icon(Ui.item(Material.LIME_DYE)).primary()
                            .confirm(ctx.text("page-apply-title", "world", view.world()),
                                    ctx.text("page-apply-text", "changes", summary(ctx, view)))
                            .onClick(action -> refresh(action, handlers.apply(action))));
        }
        return panel;
    }

    /** The pending-change summary text. */
    static String summary(PanelContext ctx, View view) {
        // PendingChanges.summary does the joining. This method supplies the formatter for each
        // change, which fills page-change with the setting label and the before and after values
        // rendered by PendingChanges.show.
        return PendingChanges.summary(view.changes(), c -> ctx.text("page-change",
                "key", ctx.text(WorldMenu.label(c.key())),
                "before", PendingChanges.show(c.before()),
                "after", PendingChanges.show(c.after())));
    }

    private static Ui.Box overview(PanelContext ctx, View view, Handlers handlers) {
        // The state row checks busy before loaded, so a busy world shows as busy even while
        // loaded. Counts are converted with Integer.toString; seed, generator, height and group
        // are passed as strings from the snapshot.
        Ui.Kv stats = Ui.kv().id("world-stats")
                .row(ctx.text("create-type"), ctx.text("kind-" + view.kind()))
                .row(ctx.text("panel-state"), ctx.text(view.busy() ? "page-state-busy"
                        : view.loaded() ? "state-loaded" : "state-unloaded"))
                .row(ctx.text("page-seed"), view.seed())
                .row(ctx.text("create-generator"), view.generator())
                .row(ctx.text("page-height"), view.height())
                .row(ctx.text("w-group"), view.group())
                .row(ctx.text("panel-players"), Integer.toString(view.players()))
                .row(ctx.text("panel-chunks"), Integer.toString(view.chunks()))
                .row(ctx.text("panel-entities"), Integer.toString(view.entities()));
        Ui.Box box = Ui.col().gap(6).child(stats);
        // The check uses isBlank, so an error made only of whitespace is hidden too.
        if (!view.error().isBlank()) {
            box.child(Ui.text(ctx.text("info-error", "error", view.error())).id("load-error"));
        }
        // Names are joined with a comma and a space, so [a, b] shows as a, b. An empty list shows
        // the nobody text instead.
        box.child(Ui.text(view.inside().isEmpty() ? ctx.text("page-nobody")
                : ctx.text("page-inside", "players", String.join(", ", view.inside())))
                .id("inside"));

        Ui.Box buttons = Ui.row().gap(4).wrap();
        // Go and send need a loaded world, while load appears only for an unloaded one, so go and
        // load never show together.
        if (view.loaded() && view.may("go")) {
            // The overview-go id keeps this button apart from the go button on the spawn tab,
            // since both tabs are built into the same panel.
            buttons.child(button(ctx, handlers, "go", "page-go", Material.ENDER_PEARL)
                    .id("overview-go").primary());
        }
        if (view.loaded() && view.may("send")) {
            buttons.child(button(ctx, handlers, "send", "page-send", Material.PLAYER_HEAD)
                    .id("overview-send").tooltip(ctx.text("page-send-desc")));
        }
        if (!view.loaded() && view.may("load")) {
            buttons.child(button(ctx, handlers, "load", "page-load", Material.LIME_CONCRETE)
                    .id("overview-load").primary());
        }
        // Needs the game-rules feature flag, a loaded world and the game-rules entry at once.
        if (view.gameRules() && view.loaded() && view.may("game-rules")) {
            buttons.child(button(ctx, handlers, "game-rules", "page-game-rules", Material.COMMAND_BLOCK)
                    .tooltip(ctx.text("page-game-rules-desc")));
        }
        // Gated on the settings-dialog entry but runs the op named dialog; the two names differ.
        if (view.may("settings-dialog")) {
            buttons.child(button(ctx, handlers, "dialog", "page-dialog", Material.COMPARATOR).ghost()
                    .tooltip(ctx.text("w-dialog-lore")));
        }
        if (view.may("info")) {
            buttons.child(button(ctx, handlers, "info", "page-info", Material.BOOK).ghost()
                    .tooltip(ctx.text("page-info-desc")));
        }
        return box.child(buttons);
    }

    private static Ui.Section settings(PanelContext ctx, View view, Handlers handlers,
                                       List<String> keys) {
        // A reference match with RULES picks the rules heading; every other list, TRAVEL included,
        // gets the entry heading.
        Ui.Section section = Ui.section(ctx.text(keys == RULES ? "panel-rules" : "panel-entry")).list();
        for (String key : keys) {
            section.child(control(ctx, view, handlers, key));
        }
        // The icon-from-hand button is added only on the travel tab and only for viewers who may
        // apply.
        if (keys == TRAVEL && view.may("apply")) {
            section.child(button(ctx, handlers, "icon-hand", "page-icon-hand", Material.ITEM_FRAME).ghost()
                    .tooltip(ctx.text("page-icon-hand-desc")));
        }
        return section;
    }

    private static Ui.Box access(PanelContext ctx, View view, Handlers handlers) {
        Ui.Section section = Ui.section(ctx.text("page-tab-access")).list();
        // Each access key gets its standard control. The exact-price input after the loop shows
        // the same staged-or-saved price and stages the typed text under price as it stands,
        // without the stepped control's range or step.
        for (String key : ACCESS) {
            section.child(control(ctx, view, handlers, key));
        }
        // Exact-price input next to the stepped price control.
        section.child(Ui.input("exact-price", ctx.text("panel-exact-price"))
                .value(view.value("price")).maxLength(32).submitOnEnter()
                .tooltip(ctx.text("panel-exact-price-desc"))
                .onChange((action, value) -> refresh(action, handlers.stage(action, "price", (String) value))));
        Ui.Box box = Ui.col().gap(6).child(section)
                .child(Ui.text(ctx.text("page-entry-node", "node", Access.permission(view.world())))
                        .id("entry-node"));
        // The same send op as on the overview tab, with its own id because both tabs live in one
        // panel.
        if (view.loaded() && view.may("send")) {
            box.child(button(ctx, handlers, "send", "page-send", Material.PLAYER_HEAD)
                    .id("access-send").tooltip(ctx.text("page-send-desc")));
        }
        return box;
    }

    private static Ui.Box border(PanelContext ctx, View view, Handlers handlers) {
        Ui.Section section = Ui.section(ctx.text("page-tab-border")).list();
        for (String key : BORDER) {
            section.child(control(ctx, view, handlers, key));
        }
        Ui.Box buttons = Ui.row().gap(4).wrap();
        // Centering on the viewer's position requires the viewer to be in this world.
        if (view.may("apply") && view.inWorld()) {
            buttons.child(button(ctx, handlers, "center-here", "page-center-here", Material.COMPASS));
        }
        // The picker variant also requires the pickers flag.
        if (view.may("apply") && view.pickers() && view.inWorld()) {
            buttons.child(button(ctx, handlers, "center-pick", "page-center-pick", Material.SPYGLASS)
                    .tooltip(ctx.text("page-center-pick-desc")));
        }
        // Starting the border event asks for confirmation.
        if (view.loaded() && view.borderEvents() && view.may("border-start")
                && !"off".equals(view.values().getOrDefault("border", "off"))) {
            // The surrounding check reads border from values, the saved settings, and treats a
            // missing entry as off. A border that is only staged therefore does not yet offer the
            // start button.
            buttons.child(button(ctx, handlers, "border-start", "page-border-start", Material.TARGET)
                    .confirm(ctx.text("w-border-start"), ctx.text("w-border-start-lore")));
        }
        // Settings come first, then the action row, in one column.
        return Ui.col().gap(6).children(section, buttons);
    }

    private static Ui.Box spawn(PanelContext ctx, View view, Handlers handlers) {
        Ui.Box box = Ui.col().gap(6)
                .child(Ui.text(ctx.text("page-spawn-now", "spawn", view.spawn())).id("spawn-now"));
        Ui.Box buttons = Ui.row().gap(4).wrap();
        // A viewer with set-spawn who is not in this world gets a hint to stand in it instead of
        // the set-here button. The picker button also requires inWorld.
        if (view.may("set-spawn")) {
            if (view.inWorld()) {
                buttons.child(button(ctx, handlers, "spawn-here", "page-spawn-here",
                        Material.LODESTONE).primary());
            } else {
                box.child(Ui.text(ctx.text("stand-in-world", "world", view.world())).id("spawn-stand"));
            }
            if (view.pickers() && view.inWorld()) {
                buttons.child(button(ctx, handlers, "spawn-pick", "page-spawn-pick", Material.SPYGLASS)
                        .tooltip(ctx.text("page-spawn-pick-desc")));
            }
        }
        // Go does not depend on set-spawn and uses its own spawn-go id.
        if (view.loaded() && view.may("go")) {
            buttons.child(button(ctx, handlers, "go", "page-go", Material.ENDER_PEARL).id("spawn-go"));
        }
        return box.child(buttons);
    }

    private static Ui.Box copies(PanelContext ctx, View view, Handlers handlers) {
        Ui.Box box = Ui.col().gap(6);
        // The clone form is built only for the clone entry. Its target defaults to the world name
        // plus _copy, so lobby gives lobby_copy, capped at 32 characters.
        if (view.may("clone")) {
            Ui.Form form = Ui.form("clone-form", ctx.text("page-clone"))
                    .child(Ui.input("clone-target", ctx.text("page-clone-name"))
                            .value(view.world() + "_copy").maxLength(32));
            // The player-count confirmation rides the click.
            if (view.cloneConfirm()) {
                // The player count is shown inside the form and is also used as the confirmation
                // text.
                form.child(Ui.text(ctx.text("page-clone-players", "players", view.players()))
                        .id("clone-players"));
                form.confirm(ctx.text("w-clone"),
                        ctx.text("page-clone-players", "players", view.players()));
            }
            // Submitted values are cast to a string-keyed map and passed to run under the clone
            // op.
            form.onSubmit((action, values) -> handlers.run(action, "clone", (Map<String, Object>) values));
            box.child(form);
        }
        // Templates is a separate op and can appear even without the clone entry.
        if (view.may("templates")) {
            box.child(button(ctx, handlers, "templates", "page-templates", Material.SPYGLASS).ghost()
                    .tooltip(ctx.text("page-templates-desc")));
        }
        return box;
    }

    private static Ui.Box danger(PanelContext ctx, View view, Handlers handlers) {
        Ui.Box box = Ui.col().gap(6);
        // Server worlds get this notice, and the checks below never give them unload, regen or
        // delete.
        if (view.serverWorld()) {
            box.child(Ui.text(ctx.text("server-world", "world", view.world())).id("server-world"));
        }
        // The confirmation text depends on the player count: 1 or more uses page-unload-players
        // and 0 uses panel-unload-confirm. Both get the title and the count.
        if (view.loaded() && !view.serverWorld() && view.may("unload")) {
            box.child(button(ctx, handlers, "unload", "page-unload", Material.RED_CONCRETE).danger()
                    .confirm(ctx.text("w-unload"), ctx.text(view.players() > 0
                            ? "page-unload-players" : "panel-unload-confirm",
                            "world", view.title(), "players", view.players())));
        }
        // The same load button as the overview tab, for unloaded worlds.
        if (!view.loaded() && view.may("load")) {
            box.child(button(ctx, handlers, "load", "page-load", Material.LIME_CONCRETE).primary());
        }
        // Delete shares the regen entry, so both forms appear or neither does.
        if (!view.serverWorld() && view.may("regen")) {
            // The seed choice defaults to same, and the own-seed input is shown whatever choice is
            // selected. In both confirmations the stored backup-policy value is itself used as a
            // text key and defaults to backup-kept.
            box.child(Ui.form("regen-form", ctx.text("page-regen"))
                    .child(Ui.select("regen-seed-choice", ctx.text("page-seed-choice"))
                            .option("same", ctx.text("panel-option-same"))
                            .option("random", ctx.text("panel-option-random"))
                            .option("own", ctx.text("page-seed-own"))
                            .value("same"))
                    .child(Ui.input("regen-seed", ctx.text("page-seed-own-value")).maxLength(64))
                    .child(Ui.input("regen-typed", ctx.text("page-type-name", "world", view.world()))
                            .placeholder(view.world()).maxLength(40))
                    .confirm(ctx.text("regen-title", "world", view.world()),
                            ctx.text("page-regen-confirm", "world", view.world(), "players", view.players())
                                    + " " + ctx.text(view.values().getOrDefault("backup-policy", "backup-kept")))
                    .onSubmit((action, values) -> handlers.run(action, "regen", (Map<String, Object>) values)));
            // Delete has only the typed-name input and appends the same backup-policy text as
            // regen.
            box.child(Ui.form("delete-form", ctx.text("page-delete"))
                    .child(Ui.input("delete-typed", ctx.text("page-type-name", "world", view.world()))
                            .placeholder(view.world()).maxLength(40))
                    .confirm(ctx.text("delete-title", "world", view.world()),
                            ctx.text("page-delete-confirm", "world", view.world(), "players", view.players())
                                    + " " + ctx.text(view.values().getOrDefault("backup-policy", "backup-kept")))
                    .onSubmit((action, values) -> handlers.run(action, "delete", (Map<String, Object>) values)));
        }
        // The reset section sits outside the permission checks above; its controls still disable
        // themselves without apply.
        Ui.Section reset = Ui.section(ctx.text("page-reset")).list();
        for (String key : RESET) {
            reset.child(control(ctx, view, handlers, key));
        }
        return box.child(reset);
    }

    /**
     * One control per setting: toggles for booleans, bounded numbers for
     * price, player limit and small borders, selects for closed choices and
     * free text for the rest. A pending edit marks the label; without the
     * apply permission the control is disabled.
     */
    private static Ui.Element<?> control(PanelContext ctx, View view, Handlers handlers, String key) {
        // The label key from WorldMenu.label supplies both the label and, with -desc appended, the
        // description key.
        String name = WorldMenu.label(key);
        // The pending mark depends on the pending map, while the shown value comes from
        // View.value, which prefers the staged value.
        boolean pending = view.pending().containsKey(key);
        String label = pending
                ? ctx.text("page-pending-mark", "name", ctx.text(name))
                : ctx.text(name);
        String description = ctx.text(name + "-desc");
        String value = Properties.choice(key, view.value(key));
        boolean editable = view.may("apply");
        Ui.Element<?> control;
        // Branch order decides the control type: toggles come before choices, and choices before
        // the numeric keys.
        if (WorldsPanel.TOGGLES.contains(key)) {
            // Boolean.parseBoolean reads anything but true, in any case, as false, so an empty
            // value shows off. Edits are staged as true or false.
            control = Ui.toggle("set-" + key, label)
                    .value(Boolean.parseBoolean(value))
                    .description(description)
                    .onChange((action, on) -> refresh(action, handlers.stage(action, key, on.toString())));
        } else if (WorldsPanel.CHOICES.containsKey(key) || WORLD_CHOICES.contains(key)) {
            Ui.Select select = Ui.select("set-" + key, label);
            // Cross-world keys get options built from the live world list; all other choices come
            // from WorldsPanel.CHOICES.
            List<String> options = WORLD_CHOICES.contains(key)
                    ? worldOptions(key, view) : WorldsPanel.CHOICES.get(key);
            for (String option : options) {
                // In world choices only none and vanilla are translated, while world names and
                // auto are shown as they stand. Every option of other choices goes through
                // WorldsPanel.optionKey.
                select.option(option, WORLD_CHOICES.contains(key)
                        && !option.equals("none") && !option.equals("vanilla")
                        ? option : ctx.text(WorldsPanel.optionKey(option)));
            }
            // A current value missing from the options, such as a world no longer listed, is added
            // with itself as label. It is not added to the list, so it does not count toward the
            // searchable limit below.
            if (!options.contains(value) && !value.isEmpty()) {
                select.option(value, value); // external values stay visible
            }
            // More than 8 options makes the select searchable; for example none, auto and seven
            // other worlds give 9.
            if (options.size() > 8) {
                select.searchable();
            }
            // An empty value selects none.
            control = select.value(value.isEmpty() ? "none" : value)
                    .tooltip(description)
                    .onChange((action, chosen) -> refresh(action, handlers.stage(action, key, (String) chosen)));
        } else if (key.equals("price") || key.equals("player-limit")
                || key.equals("border") && parse(value) <= 60000) {
            // Bounded numerics: prices keep two decimals, the rest are whole numbers.
            double now = parse(value);
            // The cap is 60000 for border and 10000 for player limit. For price it is 1000 or the
            // current price if higher, so an existing price always stays inside the range.
            double max = switch (key) {
                case "border" -> 60000;
                case "price" -> Math.max(1000, now);
                default -> 10000; // player-limit
            };
            // The price step grows with the cap: 1000 gives ceil(1)/100 = 0.01, 5000 gives 0.05
            // and 250000 gives 2.5. Whole-number keys step by 1.
            double step = key.equals("price") ? Math.max(0.01, Math.ceil(max / 1000.0) / 100.0) : 1.0;
            // Price edits are staged as the number's own toString. The others go through number(),
            // which rounds and turns a border of 0 into off.
            control = Ui.number("set-" + key, label)
                    .range(0, max, step)
                    .decimals(key.equals("price") ? 2 : 0)
                    .value(now)
                    .tooltip(description)
                    .onChange((action, n) -> refresh(action, handlers.stage(action, key,
                            key.equals("price") ? n.toString() : number(key, n.doubleValue()))));
        } else {
            // Free text.
            control = Ui.input("set-" + key, label)
                    .value(value.equals("none") ? "" : value)
                    .maxLength(key.equals("description") ? 120 : 64)
                    .submitOnEnter()
                    .tooltip(description)
                    .onChange((action, typed) -> refresh(action, handlers.stage(action, key, (String) typed)));
        }
        // Disabling is done after any branch has built the control, so every control type follows
        // the same apply rule.
        if (!editable) {
            control.disabled(true);
        }
        return control;
    }

    /** Refreshes the panel, then passes the result on. */
    private static Result refresh(PanelAction action, Result result) {
        // The handler has already run when this is entered, because the argument is evaluated
        // first; the refresh always follows it.
        action.refresh();
        return result;
    }

    /** Cross-world choice options from the live world list. */
    private static List<String> worldOptions(String key, View view) {
        // none always comes first, followed by vanilla for the respawn world, or auto for nether
        // and end.
        List<String> options = new ArrayList<>();
        options.add("none");
        if (key.equals("respawn-world")) {
            options.add("vanilla");
        } else {
            options.add("auto");
        }
        // The world being edited is compared without case and left out, so it is never offered as
        // its own target. For world main with worlds [Main, main_nether], the nether select offers
        // none, auto and main_nether.
        for (String w : view.worlds()) {
            if (!w.equalsIgnoreCase(view.world())) {
                options.add(w);
            }
        }
        return options;
    }

    private static double parse(String value) {
        try {
            // null, off and unparseable text all read as 0, so a border of off counts as 0 and
            // gets the number control.
            return value == null || value.equals("off") ? 0 : Double.parseDouble(value);
        } catch (NumberFormatException bad) {
            return 0;
        }
    }

    /** A numeric control's value as stored: a whole number, "off" for no border. */
    static String number(String key, double n) {
        // Math.round rounds halves up, so 12.5 gives 13. A border of 0 or less is stored as off,
        // while other keys keep 0.
        long whole = Math.round(n);
        return key.equals("border") && whole <= 0 ? "off" : Long.toString(whole);
    }

    private static Ui.Button button(PanelContext ctx, Handlers handlers, String op, String label, Material icon) {
        // The op also serves as the button id, and a click passes it to run with an empty value
        // map.
        return Ui.button(op).label(ctx.text(label)).icon(Ui.item(icon))
                .onClick(action -> handlers.run(action, op, Map.of()));
    }

    /** Immutable per-render snapshot of one world. */
    record View(String world, String title, Material icon, boolean loaded, boolean serverWorld, boolean busy,
                String kind, String seed, String generator, String height, String group,
                int players, int chunks, int entities, String error, List<String> inside, String spawn,
                /** Current setting values. */
                Map<String, String> values,
                /** Staged edits (key → staged value). */
                Map<String, String> pending,
                List<PendingChanges.Change> changes,
                /** Other configured worlds, for the cross-world choice selects. */
                List<String> worlds,
                /** Allowed entries. */
                Set<String> allowed,
                boolean inWorld, boolean pickers, boolean gameRules, boolean cloneConfirm,
                boolean borderEvents,
                /** The most recent outcome, shown on every tab. */
                String last,
                /** Active tab id. */
                String tab) {
        /**
         * True only for entries listed in allowed; every permission check on the page goes through
         * here.
         */
        boolean may(String entry) {
            return allowed.contains(entry);
        }

        /** The value to show: the staged one when a change is pending. */
        String value(String key) {
            // A missing key shows as the empty string, never null, which control relies on for its
            // isEmpty checks.
            return pending.containsKey(key) ? pendingShown(key) : values.getOrDefault(key, "");
        }

        private String pendingShown(String key) {
            // The first change for the key wins, and the pending map is the fallback when no
            // change matches.
            for (PendingChanges.Change c : changes) {
                if (c.key().equals(key)) {
                    return c.after();
                }
            }
            return pending.get(key);
        }
    }

    /** Callbacks for the page's controls. */
    interface Handlers {
        /**
         * Records one edit under a key; every control type turns its value into a String first.
         */
        Result stage(PanelAction action, String key, String value);

        /**
         * Apply and discard are wired only while changes exist and the viewer holds apply.
         */
        Result apply(PanelAction action);

        Result discard(PanelAction action);

        /** Copies the pending changes. */
        Result copy(PanelAction action);

        /**
         * Receives the id of the tab the viewer picked.
         */
        Result tab(PanelAction action, String id);

        /**
         * Runs a named op: buttons pass an empty map, and forms pass their submitted values.
         */
        Result run(PanelAction action, String op, Map<String, Object> values);
    }
}
