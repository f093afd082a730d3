/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): the plugin main class. */
package Vystorm.vystorm_core;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderService;
import Vystorm.vystorm_core._coreMethods.dataStorage.DataService;
import Vystorm.vystorm_core._coreMethods.eventRegulator.PriorityService;
import Vystorm.vystorm_core._integrations.vault.MemoryEconomy;
import Vystorm.vystorm_core._integrations.vault.VaultInterface;
import Vystorm.vystorm_core._uiMethods.admin.AdminService;
import Vystorm.vystorm_core._uiMethods.menu.GuiService;
import Vystorm.vystorm_core._uiMethods.settings.SettingsService;
import Vystorm.vystorm_core.commands.CommandService;
import Vystorm.vystorm_core.compat.Compat;
import Vystorm.vystorm_core.compat.CompatInterface;
import Vystorm.vystorm_core.compat.dialog.DialogInterface;
import Vystorm.vystorm_core.compat.dialog.DialogService;
import Vystorm.vystorm_core.lang.LangService;
import Vystorm.vystorm_core.message.MessageService;
import Vystorm.vystorm_core.panel.PanelService;
import Vystorm.vystorm_core.picker.PickerService;
import Vystorm.vystorm_core.schedule.TaskService;
import Vystorm.vystorm_core.worlds.WorldGeneratorService;

import java.util.List;
import java.util.function.BiConsumer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/** The core plugin: builds every service on enable and hands them out through {@link API}. */
public final class CorePlugin extends JavaPlugin implements API {
    /** The enabled instance, read by {@link CoreApi}. */
    static volatile CorePlugin live;

    private LangService lang;
    private TaskService tasks;
    private DataService data;
    private CommandService commands;
    private PriorityService priority;
    private PlaceholderService placeholders;
    private MemoryEconomy vault;
    private Compat compat;
    private MessageService message;
    private WorldGeneratorService worlds;
    private SettingsService settings;
    private AdminService admin;
    private GuiService gui;
    private DialogService dialogs;

    @Override
    public void onEnable() {
        lang = new LangService();
        tasks = new TaskService();
        data = new DataService();
        commands = new CommandService(this);
        priority = new PriorityService(this);
        compat = new Compat(this);
        message = new MessageService();
        placeholders = new PlaceholderService(this);
        vault = new MemoryEconomy(this);
        worlds = new WorldGeneratorService(this);
        gui = new GuiService(this, new PanelService(this), new PickerService(this));
        dialogs = new DialogService(this);
        settings = new SettingsService(this);
        admin = new AdminService(this, settings.config());
        live = this;
    }

    @Override
    public void onDisable() {
        live = null;
        if (worlds != null) {
            worlds.worlds().releaseAll();
        }
    }

    /** Registers a core console/player command in the server's command map. */
    public void registerCommand(String name, BiConsumer<CommandSender, String[]> run) {
        getServer().getCommandMap().register(getName(), new Command(name, "", "/" + name, List.of()) {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                run.accept(sender, args);
                return true;
            }
        });
    }

    /** The online player with that exact name, or null after telling the sender. */
    public Player player(CommandSender sender, String name) {
        Player player = getServer().getPlayerExact(name);
        if (player == null) {
            sender.sendMessage("Player not online: " + name);
        }
        return player;
    }

    @Override public LangService lang() { return lang; }
    @Override public TaskService tasks() { return tasks; }
    @Override public DataService data() { return data; }
    @Override public CommandService command() { return commands; }
    @Override public GuiService gui() { return gui; }
    @Override public SettingsService settings() { return settings; }
    @Override public PlaceholderInterface placeholders() { return placeholders; }
    @Override public PriorityService priority() { return priority; }
    @Override public AdminService admin() { return admin; }
    @Override public VaultInterface vault() { return vault; }
    @Override public DialogInterface dialogs() { return dialogs; }
    @Override public CompatInterface compat() { return compat; }
    @Override public MessageService message() { return message; }
    @Override public WorldGeneratorService worldGenerator() { return worlds; }

    @Override
    public void registerTutorial(Plugin plugin) {
        gui.registerTutorial(plugin);
    }
}
