/* Stand-in of the Paper server API for running the plugin without a server: the server (implemented by standin.StandinServer). */
package org.bukkit;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    CommandMap getCommandMap();
    ConsoleCommandSender getConsoleSender();
    /** Runs a command line (without the slash) as the sender; false if there is no such command. */
    boolean dispatchCommand(CommandSender sender, String commandLine);
    boolean isPrimaryThread();

    /** Loaded worlds; the main world first. */
    List<World> getWorlds();
    /** By name, ignoring case. */
    World getWorld(String name);
    World getWorld(UUID uid);
    /** Loads or creates the world; an already loaded world of that name or key is returned as is. */
    World createWorld(WorldCreator creator);
    /** Refuses (false) for the main world and while players are inside. */
    boolean unloadWorld(World world, boolean save);
    File getWorldContainer();
    /** The main level folder; worlds live in its dimensions/namespace/name folders. */
    Path getLevelDirectory();
    /** Ticks per second over recent ticks (Paper gives three averages). */
    double[] getTPS();
    /** Mean duration of recent ticks in milliseconds. */
    double getAverageTickTime();

    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);

    Inventory createInventory(InventoryHolder owner, int size, Component title);
}
