/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): messaging, inventory, chunk and teleport wrappers. */
package Vystorm.vystorm_core.compat;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Platform operations (messages, inventories, item meta, chunks, teleports, tick statistics). */
public interface PlatformCompatInterface {
    void sendMessage(CommandSender to, Component message);

    void sendActionBar(Player player, Component message);

    void showTitle(Player player, Title title);

    /** An inventory whose holder is the given object. */
    Inventory createInventory(InventoryHolder holder, int size, Component title);

    /** Edits the item's meta and writes it back. */
    void editMeta(ItemStack item, Consumer<ItemMeta> editor);

    void displayName(ItemMeta meta, Component name);

    void lore(ItemMeta meta, List<Component> lines);

    /** Air, or an amount of zero. */
    boolean isEmpty(ItemStack item);

    /** Completes when the chunk is loaded. */
    CompletableFuture<Chunk> getChunkAtAsync(World world, int chunkX, int chunkZ);

    /** Completes with true when the teleport happened. */
    CompletableFuture<Boolean> teleportAsync(Player player, Location to, PlayerTeleportEvent.TeleportCause cause);

    double[] getTPS();

    /** Milliseconds. */
    double getAverageTickTime();
}
