package at.pelnolin.vystormworlds;

import Vystorm.vystorm_core.compat.CompatInterface;
import Vystorm.vystorm_core.compat.ItemCompatInterface;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * The live, online source and target of a group switch: items are read and
 * written through the compat codec, the rest is set on the player directly.
 */
final class BukkitLivePlayer implements GroupSwitcher.LivePlayer {
    private final Player player;
    private final NamespacedKey stampKey;
    private final CompatInterface compat;

    BukkitLivePlayer(Player player, NamespacedKey stampKey, CompatInterface compat) {
        this.player = player;
        this.stampKey = stampKey;
        this.compat = compat;
    }

    /** Slot array to one storable string, through the compat item codec. */
    static String encode(ItemCompatInterface codec, ItemStack[] items) {
        // The codec needs definite item objects: empty slots become air items, not null.
        ItemStack[] all = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++)
            all[i] = items[i] == null ? new ItemStack(Material.AIR) : items[i];
        // Base64 turns the codec's bytes into a string that can be stored.
        return Base64.getEncoder().encodeToString(codec.serialize(all));
    }

    /**
     * Null or empty data gives a zero-length array, which apply() turns into all slots empty.
     */
    static ItemStack[] decode(ItemCompatInterface codec, String data) {
        return data == null || data.isEmpty()
                ? new ItemStack[0]
                : codec.deserialize(Base64.getDecoder().decode(data));
    }

    @Override public UUID id() {
        return player.getUniqueId();
    }

    @Override public String stamp() {
        // Null when the player has never been stamped.
        return player.getPersistentDataContainer().get(stampKey, PersistentDataType.STRING);
    }

    @Override public void stamp(String group) {
        player.getPersistentDataContainer().set(stampKey, PersistentDataType.STRING, group);
    }

    /**
     * Inventory and ender chest are only encoded when their part is requested, otherwise they are
     * stored as "". All other values are always read.
     */
    @Override public PlayerState capture(String group, Set<PlayerState.Part> parts) {
        // Any open container is closed before the state is read.
        player.closeInventory();
        var effects = new ArrayList<PlayerState.Effect>();
        for (PotionEffect e : player.getActivePotionEffects())
            effects.add(new PlayerState.Effect(e.getType().getKey().toString(),
                    e.getDuration(), e.getAmplifier(), e.isAmbient(),
                    e.hasParticles(), e.hasIcon()));
        return new PlayerState(group, System.currentTimeMillis(), parts,
                parts.contains(PlayerState.Part.INVENTORY)
                        ? encode(compat.items(), player.getInventory().getContents()) : "",
                player.getInventory().getHeldItemSlot(),
                parts.contains(PlayerState.Part.ENDER_CHEST)
                        ? encode(compat.items(), player.getEnderChest().getContents()) : "",
                player.getLevel(), player.getExp(), player.getTotalExperience(),
                player.getHealth(), player.getFoodLevel(),
                player.getSaturation(), player.getExhaustion(),
                effects);
    }

    @Override public void apply(PlayerState state, Set<PlayerState.Part> parts) {
        // A part the state has never been saved for resets to fresh instead of
        // carrying the previous world's value, then the part applies.
        var fresh = PlayerState.fresh(state.group());
        // Only the item parts pick their source up front, because they are decoded before anything
        // is changed.
        var inventorySource = state.has(PlayerState.Part.INVENTORY) ? state : fresh;
        var enderChestSource = state.has(PlayerState.Part.ENDER_CHEST) ? state : fresh;
        // Decoding happens before anything is cleared, so a decoding failure
        // leaves the player's current items untouched.
        ItemStack[] inventory = parts.contains(PlayerState.Part.INVENTORY)
                ? decode(compat.items(), inventorySource.inventory()) : null;
        ItemStack[] enderChest = parts.contains(PlayerState.Part.ENDER_CHEST)
                ? decode(compat.items(), enderChestSource.enderChest()) : null;
        if (parts.contains(PlayerState.Part.INVENTORY)) {
            // The array is sized to the live inventory. Extra saved slots are dropped, missing
            // ones stay empty, and empty items become null.
            var safe = new ItemStack[player.getInventory().getSize()];
            for (int i = 0; i < safe.length && i < inventory.length; i++)
                safe[i] = (inventory[i] == null || compat.platform().isEmpty(inventory[i])) ? null : inventory[i];
            // The item on the cursor is emptied first so it is not kept on top
            // of the restored slots.
            player.setItemOnCursor(null);
            player.getInventory().setContents(safe);
            // Held slot comes with the inventory, clamped to the hotbar.
            player.getInventory().setHeldItemSlot(Math.max(0, Math.min(8, inventorySource.heldSlot())));
        }
        if (parts.contains(PlayerState.Part.ENDER_CHEST)) {
            var safe = new ItemStack[player.getEnderChest().getSize()];
            for (int i = 0; i < safe.length && i < enderChest.length; i++)
                safe[i] = (enderChest[i] == null || compat.platform().isEmpty(enderChest[i])) ? null : enderChest[i];
            player.getEnderChest().setContents(safe);
        }
        if (parts.contains(PlayerState.Part.EXPERIENCE)) {
            PlayerState s = state.has(PlayerState.Part.EXPERIENCE) ? state : fresh;
            player.setLevel(Math.max(0, s.level()));
            // Progress is kept within 0..0.9999 and never reaches 1.
            player.setExp(Math.max(0f, Math.min(0.9999f, s.progress())));
            player.setTotalExperience(Math.max(0, s.totalExperience()));
        }
        if (parts.contains(PlayerState.Part.HEALTH)) {
            PlayerState s = state.has(PlayerState.Part.HEALTH) ? state : fresh;
            // Kept at half a heart or more, so a switch never kills the player.
            player.setHealth(Math.max(0.5, Math.min(maxHealth(), s.health())));
        }
        if (parts.contains(PlayerState.Part.HUNGER)) {
            PlayerState s = state.has(PlayerState.Part.HUNGER) ? state : fresh;
            // Food is kept within 0..20, and saturation and exhaustion are kept non-negative.
            player.setFoodLevel(Math.max(0, Math.min(20, s.food())));
            player.setSaturation(Math.max(0f, s.saturation()));
            player.setExhaustion(Math.max(0f, s.exhaustion()));
        }
        if (parts.contains(PlayerState.Part.EFFECTS)) {
            var s = state.has(PlayerState.Part.EFFECTS) ? state : fresh;
            // Clearing first stops the old world's effects from staying on top
            // of the restored ones.
            for (PotionEffect old : List.copyOf(player.getActivePotionEffects()))
                player.removePotionEffect(old.getType());
            for (PlayerState.Effect saved : s.effects()) {
                // An effect type unknown to this server is skipped,
                // not a reason to abort the whole restore.
                var key = NamespacedKey.fromString(saved.type());
                PotionEffectType type = key == null ? null : Registry.EFFECT.get(key);
                if (type == null)
                    continue;
                player.addPotionEffect(new PotionEffect(type, saved.duration(),
                        saved.amplifier(), saved.ambient(), saved.particles(), saved.icon()));
            }
        }
    }

    /**
     * Falls back to 20 when the attribute is missing or cannot be resolved on this server.
     */
    private double maxHealth() {
        try {
            // The attribute is looked up under both names, so whichever one this server knows is
            // used.
            AttributeInstance attribute = player.getAttribute(compat.server()
                    .attribute("MAX_HEALTH", "GENERIC_MAX_HEALTH"));
            return attribute == null ? 20 : attribute.getValue();
        } catch (RuntimeException | LinkageError unavailable) {
            return 20;
        }
    }

    @Override public void persist() {
        try {
            // A failed save is ignored and never interrupts the switch.
            player.saveData();
        } catch (RuntimeException e) {
            // Saving is best-effort.
        }
    }
}
