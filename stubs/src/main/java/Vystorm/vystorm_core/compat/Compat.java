/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): the compatibility wrappers over the running server. */
package Vystorm.vystorm_core.compat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * All compat services in one object over the Bukkit API. Chunk loads and teleports run on the main
 * thread at the next tick and complete their futures there.
 */
public final class Compat implements CompatInterface, PlatformCompatInterface, ItemCompatInterface,
        CompatInterface.Inventories, CompatInterface.Worlds, CompatInterface.ServerInfo {
    private static final MiniMessage MINI = MiniMessage.miniMessage();
    private final Plugin core;

    public Compat(Plugin core) {
        this.core = core;
    }

    @Override public PlatformCompatInterface platform() { return this; }
    @Override public ItemCompatInterface items() { return this; }
    @Override public Inventories inventory() { return this; }
    @Override public Worlds world() { return this; }
    @Override public ServerInfo server() { return this; }

    @Override
    public void sendMessage(CommandSender to, Component message) {
        to.sendMessage(message);
    }

    @Override
    public void sendActionBar(Player player, Component message) {
        player.sendActionBar(message);
    }

    @Override
    public void showTitle(Player player, Title title) {
        player.showTitle(title);
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return Bukkit.createInventory(holder, size, title);
    }

    @Override
    public void editMeta(ItemStack item, Consumer<ItemMeta> editor) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            editor.accept(meta);
            item.setItemMeta(meta);
        }
    }

    @Override
    public void displayName(ItemMeta meta, Component name) {
        meta.displayName(name);
    }

    @Override
    public void lore(ItemMeta meta, List<Component> lines) {
        meta.lore(lines);
    }

    @Override
    public boolean isEmpty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }

    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(World world, int chunkX, int chunkZ) {
        // The chunk is loaded synchronously inside a task on the next main-thread tick, so the
        // future completes no earlier than that tick and the load blocks it. Paper's
        // World.getChunkAtAsync can instead load the chunk off the main thread.
        return onMain(() -> world.getChunkAt(chunkX, chunkZ));
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Player player, Location to, PlayerTeleportEvent.TeleportCause cause) {
        // The teleport runs synchronously on the next main-thread tick and gives false without
        // teleporting if the player has gone offline by then. Paper's Player.teleportAsync instead
        // loads the destination chunks asynchronously before it moves the player.
        return onMain(() -> player.isOnline() && player.teleport(to, cause));
    }

    private <T> CompletableFuture<T> onMain(Supplier<T> work) {
        CompletableFuture<T> future = new CompletableFuture<>();
        core.getServer().getScheduler().runTask(core, () -> {
            try {
                future.complete(work.get());
            } catch (RuntimeException failure) {
                future.completeExceptionally(failure);
            }
        });
        return future;
    }

    /** The stand-in server ticks at its fixed 20 per second. */
    @Override
    public double[] getTPS() {
        return Bukkit.getServer().getTPS();
    }

    @Override
    public double getAverageTickTime() {
        return Bukkit.getServer().getAverageTickTime();
    }

    /** Per item: material name, amount, and the meta fields (name and lore as MiniMessage, glint). */
    @Override
    public byte[] serialize(ItemStack[] items) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(items.length);
            for (ItemStack item : items) {
                boolean empty = item == null || item.getType().isAir();
                out.writeUTF(empty ? Material.AIR.name() : item.getType().name());
                if (empty) {
                    continue;
                }
                out.writeInt(item.getAmount());
                ItemMeta meta = item.getItemMeta();
                Component name = meta == null ? null : meta.displayName();
                out.writeBoolean(name != null);
                if (name != null) {
                    out.writeUTF(MINI.serialize(name));
                }
                List<Component> lore = meta == null ? null : meta.lore();
                out.writeInt(lore == null ? -1 : lore.size());
                for (Component line : lore == null ? List.<Component>of() : lore) {
                    out.writeUTF(MINI.serialize(line));
                }
                Boolean glint = meta == null ? null : meta.getEnchantmentGlintOverride();
                out.writeByte(glint == null ? 0 : glint ? 1 : 2);
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        return bytes.toByteArray();
    }

    @Override
    public ItemStack[] deserialize(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            ItemStack[] items = new ItemStack[in.readInt()];
            for (int i = 0; i < items.length; i++) {
                Material type = Material.valueOf(in.readUTF());
                items[i] = new ItemStack(type);
                if (type.isAir()) {
                    continue;
                }
                items[i].setAmount(in.readInt());
                Component name = in.readBoolean() ? MINI.deserialize(in.readUTF()) : null;
                int count = in.readInt();
                List<Component> lore = count < 0 ? null : new ArrayList<>();
                for (int l = 0; l < count; l++) {
                    lore.add(MINI.deserialize(in.readUTF()));
                }
                byte glint = in.readByte();
                if (name != null || lore != null || glint != 0) {
                    editMeta(items[i], meta -> {
                        meta.displayName(name);
                        meta.lore(lore);
                        meta.setEnchantmentGlintOverride(glint == 0 ? null : glint == 1);
                    });
                }
            }
            return items;
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    @Override
    public Inventory top(InventoryView view) {
        return view.getTopInventory();
    }

    @Override
    public WorldCreator worldCreator(NamespacedKey key) {
        return WorldCreator.ofKey(key);
    }

    @Override
    public Object computedBiome(World world, int x, int y, int z) {
        return world.getBiome(x, y, z);
    }

    @Override
    public Attribute attribute(String... names) {
        for (String name : names) {
            try {
                if (Attribute.class.getField(name).get(null) instanceof Attribute attribute) {
                    return attribute;
                }
            } catch (ReflectiveOperationException unknown) {
                // try the next name
            }
        }
        throw new IllegalArgumentException("No attribute named any of " + List.of(names));
    }
}
