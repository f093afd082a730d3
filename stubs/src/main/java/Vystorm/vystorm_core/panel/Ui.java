/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): the panel element
 * factories and element types. Elements keep their values and handlers; a panel is shown as text lines
 * (one element per line) and the console acts on elements by id (see PanelService). */
package Vystorm.vystorm_core.panel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.bukkit.Material;

/** Static element factories and the element types of a panel. */
public final class Ui {
    private Ui() { }

    public static Icon item(Material material) { return new Icon(material); }
    public static Button button(String id) { return new Button().id(id); }
    public static Text text(String text) { return new Text("text", text); }
    public static Text heading(String text) { return new Text("heading", text); }
    public static Text badge(String text) { return new Text("badge", text); }
    public static Progress progress(int value, int max) { return new Progress(value, max); }
    public static Input input(String id, String label) { return new Input(label).id(id); }
    public static Toggle toggle(String id, String label) { return new Toggle(label).id(id); }
    public static Number number(String id, String label) { return new Number(label).id(id); }
    public static Select select(String id, String label) { return new Select(label).id(id); }
    public static Form form(String id, String submitLabel) { return new Form(submitLabel).id(id); }
    public static Kv kv() { return new Kv(); }
    public static Table table(String id) { return new Table().id(id); }
    /** A table row keyed by {@code key}. */
    public static Row row(String key) { return new Row(key); }
    /** A horizontal layout box. */
    public static Box row() { return new Box(); }
    /** A vertical layout box. */
    public static Box col() { return new Box(); }
    public static Section section(String title) { return new Section(title); }
    public static ListView list(String id) { return new ListView().id(id); }
    public static ListItem listItem(String key, String title) { return new ListItem(key, title); }
    public static Tabs tabs(String id) { return new Tabs().id(id); }

    /** A column sort as chosen in a table. */
    public record Sort(String column, boolean descending) { }

    /** An item icon; a text view has no place to draw it. */
    public record Icon(Material material) { }

    static String q(String text) { return "\"" + (text == null ? "" : text) + "\""; }

    /** Base of every element: id, tooltip, disabled flag; shows itself as text lines. */
    public abstract static class Element<T extends Element<T>> {
        String id;
        String tooltip;
        boolean disabled;

        @SuppressWarnings("unchecked")
        T self() { return (T) this; }

        public T id(String id) { this.id = id; return self(); }
        public T tooltip(String text) { this.tooltip = text; return self(); }
        public T disabled(boolean disabled) { this.disabled = disabled; return self(); }
        /** Flex weight inside a row box; text lines have no widths. */
        public T grow(int weight) { return self(); }

        /** Appends this element's lines to {@code out}, indented by {@code in}. */
        abstract void show(List<String> out, String in);

        /** The child elements that can be acted on (only the shown ones). */
        List<Element<?>> parts() { return List.of(); }

        String name() { return id == null ? "" : " " + id; }

        String tail() {
            return (disabled ? " (disabled)" : "")
                    + (tooltip == null || tooltip.isEmpty() ? "" : " — " + tooltip);
        }

        /** The element on one line, for table cells. */
        String inline() {
            List<String> out = new ArrayList<>();
            show(out, "");
            return "[" + String.join(" ", out).strip() + "]";
        }
    }

    /** Plain text, a heading or a badge. */
    public static final class Text extends Element<Text> {
        final String kind;
        final String text;
        Text(String kind, String text) { this.kind = kind; this.text = text; }
        @Override void show(List<String> out, String in) { out.add(in + kind + name() + " " + q(text) + tail()); }
    }

    public static final class Progress extends Element<Progress> {
        final int value;
        final int max;
        String label;
        Progress(int value, int max) { this.value = value; this.max = max; }
        public Progress label(String label) { this.label = label; return this; }
        @Override void show(List<String> out, String in) {
            out.add(in + "progress" + name() + (label == null ? "" : " " + q(label)) + " = " + value + "/" + max + tail());
        }
    }

    public static final class Button extends Element<Button> {
        String label;
        String style = "";
        String confirmTitle;
        String confirmText;
        Function<PanelAction, Result> onClick;

        public Button label(String label) { this.label = label; return this; }
        public Button icon(Icon icon) { return this; }
        public Button onClick(Function<PanelAction, Result> onClick) { this.onClick = onClick; return this; }
        public Button ghost() { style = ""; return this; }
        public Button primary() { style = " (primary)"; return this; }
        public Button danger() { style = " (danger)"; return this; }
        /** The client asks first; onClick runs only on yes. */
        public Button confirm(String title, String text) { confirmTitle = title; confirmText = text; return this; }
        @Override void show(List<String> out, String in) {
            out.add(in + "button" + name() + " " + q(label) + style + (confirmTitle != null ? " (confirm)" : "") + tail());
        }
    }

    /** Elements whose value can be set by the player. */
    abstract static class Field<T extends Field<T>> extends Element<T> {
        final String label;
        Field(String label) { this.label = label; }
        /** Converts a typed value for this field, or throws IllegalArgumentException with the reason. */
        abstract Object convert(String typed);
        /** The current value as a form submits it. */
        abstract Object current();
        /** Stores a converted value, as the client does when the player changes the field. */
        abstract void store(Object value);
        /** The change handler, or null. */
        abstract BiFunction<PanelAction, Object, Result> handler();
        String head(String kind) { return kind + name() + " " + q(label) + " = "; }
    }

    public static final class Input extends Field<Input> {
        String value = "";
        int maxLength;
        String placeholder;
        BiFunction<PanelAction, String, Result> onChange;
        BiFunction<PanelAction, String, Result> search;
        Input(String label) { super(label); }

        public Input value(String value) { this.value = value == null ? "" : value; return this; }
        public Input maxLength(int max) { this.maxLength = max; return this; }
        public Input placeholder(String text) { this.placeholder = text; return this; }
        /** The value is sent when the player presses enter; a console sends it anyway. */
        public Input submitOnEnter() { return this; }
        public Input onChange(BiFunction<PanelAction, String, Result> onChange) { this.onChange = onChange; return this; }
        /** A live search field: each typed value goes to the handler. */
        public Input search(BiFunction<PanelAction, String, Result> search) { this.search = search; return this; }

        @Override Object convert(String typed) {
            if (maxLength > 0 && typed.length() > maxLength)
                throw new IllegalArgumentException("at most " + maxLength + " characters");
            return typed;
        }
        @Override Object current() { return value; }
        @Override void store(Object v) { value = (String) v; }
        @Override BiFunction<PanelAction, Object, Result> handler() {
            var h = search != null ? search : onChange;
            return h == null ? null : (a, v) -> h.apply(a, (String) v);
        }
        @Override void show(List<String> out, String in) {
            out.add(in + head("input") + q(value) + (search != null ? " (search)" : "")
                    + (placeholder == null ? "" : " placeholder " + q(placeholder)) + tail());
        }
    }

    public static final class Toggle extends Field<Toggle> {
        boolean value;
        String description;
        BiFunction<PanelAction, Boolean, Result> onChange;
        Toggle(String label) { super(label); }

        public Toggle value(boolean value) { this.value = value; return this; }
        public Toggle description(String text) { this.description = text; return this; }
        public Toggle onChange(BiFunction<PanelAction, Boolean, Result> onChange) { this.onChange = onChange; return this; }

        @Override Object convert(String typed) {
            return switch (typed.toLowerCase(Locale.ROOT)) {
                case "true", "on", "yes" -> Boolean.TRUE;
                case "false", "off", "no" -> Boolean.FALSE;
                default -> throw new IllegalArgumentException("true or false expected");
            };
        }
        @Override Object current() { return value; }
        @Override void store(Object v) { value = (Boolean) v; }
        @Override BiFunction<PanelAction, Object, Result> handler() {
            return onChange == null ? null : (a, v) -> onChange.apply(a, (Boolean) v);
        }
        @Override void show(List<String> out, String in) {
            out.add(in + head("toggle") + value + tail()
                    + (description == null || description.isEmpty() ? "" : " — " + description));
        }
    }

    public static final class Number extends Field<Number> {
        double value;
        double min = -Double.MAX_VALUE;
        double max = Double.MAX_VALUE;
        double step;
        int decimals = -1;
        BiFunction<PanelAction, Double, Result> onChange;
        Number(String label) { super(label); }

        public Number range(double min, double max, double step) { this.min = min; this.max = max; this.step = step; return this; }
        public Number value(double value) { this.value = value; return this; }
        public Number decimals(int decimals) { this.decimals = decimals; return this; }
        public Number onChange(BiFunction<PanelAction, Double, Result> onChange) { this.onChange = onChange; return this; }

        String format(double v) {
            if (decimals >= 0) return String.format(Locale.ROOT, "%." + decimals + "f", v);
            return v == Math.rint(v) ? Long.toString((long) v) : Double.toString(v);
        }
        @Override Object convert(String typed) {
            double v;
            try { v = Double.parseDouble(typed); } catch (NumberFormatException bad) {
                throw new IllegalArgumentException("a number expected");
            }
            if (v < min || v > max) throw new IllegalArgumentException("out of range " + format(min) + ".." + format(max));
            return v;
        }
        @Override Object current() { return value; }
        @Override void store(Object v) { value = (Double) v; }
        @Override BiFunction<PanelAction, Object, Result> handler() {
            return onChange == null ? null : (a, v) -> onChange.apply(a, (Double) v);
        }
        @Override void show(List<String> out, String in) {
            out.add(in + head("number") + format(value) + (step > 0 ? " (" + format(min) + ".." + format(max)
                    + " step " + format(step) + ")" : "") + tail());
        }
    }

    public static final class Select extends Field<Select> {
        final Map<String, String> options = new LinkedHashMap<>();
        String value;
        BiFunction<PanelAction, String, Result> onChange;
        Select(String label) { super(label); }

        public Select option(String value, String label) { options.put(value, label); return this; }
        public Select value(String value) { this.value = value; return this; }
        /** Drawn as buttons in a row on a graphic client. */
        public Select segmented() { return this; }
        /** Gets a search box on a graphic client. */
        public Select searchable() { return this; }
        public Select onChange(BiFunction<PanelAction, String, Result> onChange) { this.onChange = onChange; return this; }

        @Override Object convert(String typed) {
            if (!options.containsKey(typed)) throw new IllegalArgumentException("unknown option " + typed);
            return typed;
        }
        @Override Object current() {
            return value != null ? value : options.isEmpty() ? "" : options.keySet().iterator().next();
        }
        @Override void store(Object v) { value = (String) v; }
        @Override BiFunction<PanelAction, Object, Result> handler() {
            return onChange == null ? null : (a, v) -> onChange.apply(a, (String) v);
        }
        @Override void show(List<String> out, String in) {
            List<String> shown = new ArrayList<>();
            options.forEach((k, v) -> shown.add(k.equals(v) ? k : k + "=" + v));
            out.add(in + head("select") + current() + " [" + String.join(", ", shown) + "]" + tail());
        }
    }

    public static final class Form extends Element<Form> {
        final String submitLabel;
        final List<Element<?>> children = new ArrayList<>();
        String confirmTitle;
        String confirmText;
        BiFunction<PanelAction, Map<String, ?>, Result> onSubmit;
        Form(String submitLabel) { this.submitLabel = submitLabel; }

        public Form child(Element<?> element) { children.add(element); return this; }
        public Form confirm(String title, String text) { confirmTitle = title; confirmText = text; return this; }
        public Form onSubmit(BiFunction<PanelAction, Map<String, ?>, Result> onSubmit) { this.onSubmit = onSubmit; return this; }

        @Override List<Element<?>> parts() { return children; }
        @Override void show(List<String> out, String in) {
            out.add(in + "form" + name() + " " + q(submitLabel) + (confirmTitle != null ? " (confirm)" : "") + tail());
            for (Element<?> child : children) child.show(out, in + "  ");
        }
    }

    /** Key/value rows. */
    public static final class Kv extends Element<Kv> {
        final List<String[]> rows = new ArrayList<>();
        public Kv row(String key, String value) { rows.add(new String[] {key, value}); return this; }
        @Override void show(List<String> out, String in) {
            out.add(in + "kv" + name() + tail());
            for (String[] row : rows) out.add(in + "  " + row[0] + ": " + row[1]);
        }
    }

    public static final class Table extends Element<Table> {
        record Column(String id, String label, boolean sortable) { }
        final List<Column> columns = new ArrayList<>();
        final List<Row> rows = new ArrayList<>();
        String empty;
        String selected;
        Sort sort;
        int page;
        int pages;
        BiFunction<PanelAction, Integer, Result> onPage;
        BiFunction<PanelAction, Sort, Result> onSort;
        BiFunction<PanelAction, String, Result> onSelect;

        public Table column(String id, String label) { columns.add(new Column(id, label, false)); return this; }
        /** Marks the last added column sortable. */
        public Table sortable() {
            Column last = columns.removeLast();
            columns.add(new Column(last.id(), last.label(), true));
            return this;
        }
        public <R> Table rows(List<R> items, Function<R, Row> row) { for (R item : items) rows.add(row.apply(item)); return this; }
        public Table empty(String text) { this.empty = text; return this; }
        public Table selected(String rowKey) { this.selected = rowKey; return this; }
        public Table sort(String column, boolean descending) { this.sort = new Sort(column, descending); return this; }
        public Table paging(int page, int pages, BiFunction<PanelAction, Integer, Result> onPage,
                            BiFunction<PanelAction, Sort, Result> onSort) {
            this.page = page; this.pages = pages; this.onPage = onPage; this.onSort = onSort;
            return this;
        }
        public Table onSelect(BiFunction<PanelAction, String, Result> onSelect) { this.onSelect = onSelect; return this; }

        @Override List<Element<?>> parts() {
            List<Element<?>> cells = new ArrayList<>();
            for (Row row : rows) for (Object cell : row.cells) if (cell instanceof Element<?> e) cells.add(e);
            return cells;
        }
        @Override void show(List<String> out, String in) {
            List<String> heads = new ArrayList<>();
            for (Column c : columns) heads.add(c.id() + (c.label().isEmpty() ? "" : " " + q(c.label())) + (c.sortable() ? " (sortable)" : ""));
            out.add(in + "table" + name() + ": " + String.join(" | ", heads) + tail());
            if (sort != null || onPage != null)
                out.add(in + "  " + (sort == null ? "" : "sorted by " + sort.column() + (sort.descending() ? " desc" : " asc") + ", ")
                        + "page " + page + " of 0.." + Math.max(0, pages - 1));
            if (rows.isEmpty() && empty != null) out.add(in + "  (empty) " + empty);
            for (Row row : rows) {
                List<String> cells = new ArrayList<>();
                for (Object cell : row.cells) cells.add(cell instanceof Element<?> e ? e.inline() : String.valueOf(cell));
                out.add(in + "  row " + row.key + ": " + String.join(" | ", cells)
                        + (row.key.equals(selected) ? " (selected)" : "") + row.tail());
            }
        }
    }

    /** A table row: a key and its cells (texts or elements). */
    public static final class Row extends Element<Row> {
        final String key;
        final List<Object> cells = new ArrayList<>();
        Row(String key) { this.key = key; }
        public Row cell(String text) { cells.add(text); return this; }
        public Row cell(Element<?> element) { cells.add(element); return this; }
        @Override List<Element<?>> parts() {
            List<Element<?>> parts = new ArrayList<>();
            for (Object cell : cells) if (cell instanceof Element<?> e) parts.add(e);
            return parts;
        }
        @Override void show(List<String> out, String in) { out.add(in + "row " + key); }
    }

    /** A layout box; its children are shown in order at its own indent. */
    public static final class Box extends Element<Box> {
        final List<Element<?>> children = new ArrayList<>();
        public Box gap(int gap) { return this; }
        public Box wrap() { return this; }
        public Box child(Element<?> element) { children.add(element); return this; }
        public Box children(Element<?>... elements) { children.addAll(List.of(elements)); return this; }
        @Override List<Element<?>> parts() { return children; }
        @Override void show(List<String> out, String in) { for (Element<?> child : children) child.show(out, in); }
    }

    public static final class Section extends Element<Section> {
        final String title;
        final List<Element<?>> children = new ArrayList<>();
        Section(String title) { this.title = title; }
        /** A list layout on a graphic client. */
        public Section list() { return this; }
        public Section child(Element<?> element) { children.add(element); return this; }
        @Override List<Element<?>> parts() { return children; }
        @Override void show(List<String> out, String in) {
            out.add(in + "section" + name() + " " + q(title) + tail());
            for (Element<?> child : children) child.show(out, in + "  ");
        }
    }

    public static final class ListView extends Element<ListView> {
        final List<ListItem> items = new ArrayList<>();
        String empty;
        String selected;
        BiFunction<PanelAction, String, Result> onSelect;

        public <R> ListView items(List<R> list, Function<R, ListItem> item) { for (R r : list) items.add(item.apply(r)); return this; }
        public ListView empty(String text) { this.empty = text; return this; }
        public ListView selected(String key) { this.selected = key; return this; }
        public ListView onSelect(BiFunction<PanelAction, String, Result> onSelect) { this.onSelect = onSelect; return this; }

        @Override void show(List<String> out, String in) {
            out.add(in + "list" + name() + tail());
            if (items.isEmpty() && empty != null) out.add(in + "  (empty) " + empty);
            for (ListItem item : items) {
                out.add(in + "  item " + item.key + " " + q(item.title)
                        + (item.subtitle == null || item.subtitle.isEmpty() ? "" : " — " + item.subtitle)
                        + (item.right == null || item.right.isEmpty() ? "" : " [" + item.right + "]")
                        + (item.key.equals(selected) ? " (selected)" : ""));
            }
        }
    }

    public static final class ListItem {
        final String key;
        final String title;
        String subtitle;
        String right;
        ListItem(String key, String title) { this.key = key; this.title = title; }
        public ListItem icon(Icon icon) { return this; }
        public ListItem subtitle(String text) { this.subtitle = text; return this; }
        /** A right-aligned note. */
        public ListItem right(String text) { this.right = text; return this; }
    }

    public static final class Tabs extends Element<Tabs> {
        record Tab(String id, String label, Element<?> body) { }
        final List<Tab> tabs = new ArrayList<>();
        String selected;
        BiFunction<PanelAction, String, Result> onTab;

        public Tabs tab(String id, String label, Element<?> body) { tabs.add(new Tab(id, label, body)); return this; }
        /** A tab whose body is not built until it is chosen. */
        public Tabs lazyTab(String id, String label) { tabs.add(new Tab(id, label, null)); return this; }
        public Tabs select(String id) { this.selected = id; return this; }
        public Tabs onTab(BiFunction<PanelAction, String, Result> onTab) { this.onTab = onTab; return this; }

        Tab current() {
            for (Tab tab : tabs) if (tab.id().equals(selected)) return tab;
            return tabs.isEmpty() ? null : tabs.getFirst();
        }
        @Override List<Element<?>> parts() {
            Tab tab = current();
            return tab == null || tab.body() == null ? List.of() : List.of(tab.body());
        }
        @Override void show(List<String> out, String in) {
            Tab now = current();
            List<String> shown = new ArrayList<>();
            for (Tab tab : tabs) shown.add(tab.id() + " " + q(tab.label()) + (tab == now ? " (selected)" : ""));
            out.add(in + "tabs" + name() + ": " + String.join(" | ", shown) + tail());
            if (now != null && now.body() != null) now.body().show(out, in + "  ");
        }
    }
}
