/*
 * Stand-in of the Paper server API for running the plugin without a server: an online player.
 * Teleports fire PlayerTeleportEvent (cancel and a changed destination honoured) and
 * PlayerChangedWorldEvent; what the player is sent is printed by the server as "[Name] text".
 * The state is kept in <level>/playerdata/<uuid>.yml between sessions.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

final class SPlayer implements Player {
    private final StandinServer server;
    private final String name;
    private final UUID id;
    boolean online = true, dead;
    private boolean op, allowFlight, flying;
    final Map<String, Boolean> permissions = new LinkedHashMap<>();
    private Location location;
    private Location respawn;
    private GameMode gameMode = GameMode.SURVIVAL;
    private double health = 20, maxHealth = 20;
    private int food = 20, level, totalExp;
    private float saturation = 5, exhaustion, exp;
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final SInventory.Player inventory = new SInventory.Player(this);
    private final SInventory enderChest = new SInventory(this, 27, Component.text("Ender Chest"));
    private final SInventory crafting = new SInventory(this, 5, Component.text("Crafting"));
    private final Data data = new Data();
    private SView open;

    SPlayer(StandinServer server, String name, UUID id, Location location) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.location = location;
    }

    // ------------------------------------------------------------------ messages and commands

    @Override
    public void sendMessage(String message) {
        if (online) {
            server.print("[" + name + "] ", message);
        }
    }

    @Override public void sendMessage(Component message) { sendMessage(Host.plain(message)); }

    @Override
    public void sendActionBar(Component message) {
        if (online) {
            server.print("[" + name + " actionbar] ", Host.plain(message));
        }
    }

    @Override
    public void showTitle(Title title) {
        if (online) {
            server.print("[" + name + " title] ", Host.plain(title.title()) + " | " + Host.plain(title.subtitle()));
        }
    }

    @Override public boolean performCommand(String command) { return server.dispatchCommand(this, command); }
    /**
     * Plays nothing and ignores every argument, whereas the server sends the sound to the client.
     */
    @Override public void playSound(Location location, String sound, float volume, float pitch) { }
    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean isOnline() { return online; }

    // ------------------------------------------------------------------ permissions

    @Override public boolean isOp() { return op; }
    public void setOp(boolean value) { op = value; }

    /** Set per player (grant/revoke), else the plugin.yml default, else operators only. */
    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        return set != null ? set : server.plugins().permissionDefault(node).getValue(op);
    }

    // ------------------------------------------------------------------ position

    @Override public World getWorld() { return location.getWorld(); }
    @Override public Location getLocation() { return location.clone(); }
    @Override public boolean teleport(Location to) { return teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN); }

    @Override
    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        if (dead || !online || to == null || !server.getWorlds().contains(to.getWorld())) {
            return false;
        }
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone(), cause);
        server.callEvent(event);
        if (event.isCancelled() || event.getTo() == null || !server.getWorlds().contains(event.getTo().getWorld())) {
            return false;
        }
        closeInventory();
        moveTo(event.getTo());
        return true;
    }

    /** Moves without a teleport event (joins, respawns); fires PlayerChangedWorldEvent on a world change. */
    void moveTo(Location to) {
        World from = location.getWorld();
        location = to.clone();
        ((SWorld) location.getWorld()).chunk(location.getBlockX() >> 4, location.getBlockZ() >> 4);
        if (from != location.getWorld()) {
            server.callEvent(new PlayerChangedWorldEvent(this, from));
        }
    }

    @Override public Location getRespawnLocation() { return respawn == null ? null : respawn.clone(); }
    /**
     * Ignored here; the server stores the fall distance that later decides fall damage.
     */
    @Override public void setFallDistance(float distance) { }

    // ------------------------------------------------------------------ body

    @Override public boolean isDead() { return dead; }
    @Override public double getHealth() { return health; }

    @Override
    public void setHealth(double value) {
        if (value < 0 || value > maxHealth) {
            throw new IllegalArgumentException("Health value (" + value + ") must be between 0 and " + maxHealth);
        }
        health = value;
        // Reaching zero only sets the dead flag in this stub; the server instead kills the player
        // and fires PlayerDeathEvent.
        dead = value == 0;
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        // Whatever attribute is asked for, this stub answers with an instance whose value is the
        // maximum health. The server returns that attribute's own instance, or null.
        return new AttributeInstance() {
            @Override public double getValue() { return maxHealth; }
        };
    }

    @Override public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    @Override public int getFoodLevel() { return food; }
    @Override public void setFoodLevel(int value) { food = value; }
    @Override public float getSaturation() { return saturation; }
    @Override public void setSaturation(float value) { saturation = value; }
    @Override public float getExhaustion() { return exhaustion; }
    @Override public void setExhaustion(float value) { exhaustion = value; }
    @Override public int getLevel() { return level; }
    @Override public void setLevel(int value) { level = value; }
    @Override public float getExp() { return exp; }
    @Override public void setExp(float value) { exp = value; }
    @Override public int getTotalExperience() { return totalExp; }
    @Override public void setTotalExperience(int value) { totalExp = value; }

    @Override public GameMode getGameMode() { return gameMode; }

    /** Fires PlayerGameModeChangeEvent; creative and spectator may fly, the others not (as in vanilla). */
    @Override
    public void setGameMode(GameMode mode) {
        if (mode == gameMode) {
            return;
        }
        PlayerGameModeChangeEvent event = new PlayerGameModeChangeEvent(this, mode);
        server.callEvent(event);
        if (!event.isCancelled()) {
            gameMode = mode;
            setAllowFlight(mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR);
        }
    }

    @Override public boolean getAllowFlight() { return allowFlight; }

    @Override
    public void setAllowFlight(boolean value) {
        allowFlight = value;
        flying &= value;
    }

    public boolean isFlying() { return flying; }

    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight) {
            throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        }
        flying = value;
    }

    // ------------------------------------------------------------------ inventories

    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public Inventory getEnderChest() { return enderChest; }
    /**
     * Ignored here, so nothing is ever held on the cursor, unlike on the server.
     */
    @Override public void setItemOnCursor(ItemStack item) { }
    public InventoryView getOpenInventory() { return open != null ? open : new SView(this, crafting); }
    /**
     * Only forgets the opened view; the server also fires InventoryCloseEvent.
     */
    @Override public void closeInventory() { open = null; }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        // No InventoryOpenEvent is fired, so plugins cannot cancel the opening as they can on the
        // server.
        open = new SView(this, inventory);
        return open;
    }

    /** The opened inventory, or null when only the player's own is open. */
    SView openView() {
        return open;
    }

    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    /** Values kept with their primitive type, so has() and get() check the type. */
    static final class Data implements PersistentDataContainer {
        private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

        @Override
        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
            values.put(key, type.toPrimitive(value));
        }

        @Override
        public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
            return type.getPrimitiveType().isInstance(values.get(key));
        }

        @Override
        public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
            Object value = values.get(key);
            if (value == null) {
                return null;
            }
            if (!type.getPrimitiveType().isInstance(value)) {
                throw new IllegalArgumentException("The value stored under " + key + " is not a " + type.getPrimitiveType().getSimpleName());
            }
            return type.fromPrimitive(type.getPrimitiveType().cast(value));
        }

        @Override public void remove(NamespacedKey key) { values.remove(key); }
    }

    // ------------------------------------------------------------------ player data file

    @Override
    public void saveData() {
        try {
            save().save(server.playerFile(id).toFile());
        } catch (IOException failure) {
            server.getLogger().warning("Could not save player data of " + name + ": " + failure);
        }
    }

    private YamlConfiguration save() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("name", name);
        yaml.set("op", op);
        yaml.set("permissions", permissions.entrySet().stream().map(e -> (e.getValue() ? "+" : "-") + e.getKey()).toList());
        writeLocation(yaml, "location", location);
        writeLocation(yaml, "respawn", respawn);
        yaml.set("game-mode", gameMode.name());
        yaml.set("allow-flight", allowFlight);
        yaml.set("flying", flying);
        yaml.set("dead", dead);
        yaml.set("health", health);
        yaml.set("food", food);
        yaml.set("saturation", (double) saturation);
        yaml.set("exhaustion", (double) exhaustion);
        yaml.set("level", level);
        yaml.set("exp", (double) exp);
        yaml.set("total-exp", totalExp);
        yaml.set("held-slot", inventory.getHeldItemSlot());
        writeItems(yaml, "inventory", inventory);
        writeItems(yaml, "ender-chest", enderChest);
        // Only byte values keep their type through this file; any other value is written as it
        // stands and read back by load as a string. The server keeps each primitive type.
        yaml.set("data", data.values.entrySet().stream().map(e -> Map.of("key", e.getKey().toString(),
                "type", e.getValue() instanceof Byte ? "BYTE" : "STRING", "value", e.getValue() instanceof Byte b ? (int) b : e.getValue())).toList());
        List<Map<String, Object>> list = new ArrayList<>();
        for (PotionEffect e : effects.values()) {
            list.add(Map.of("type", e.getType().getKey().toString(), "duration", e.getDuration(), "amplifier", e.getAmplifier(),
                    "ambient", e.isAmbient(), "particles", e.hasParticles(), "icon", e.hasIcon()));
        }
        yaml.set("effects", list);
        return yaml;
    }

    /** Restores what save() wrote; locations in worlds that are not loaded are dropped. */
    void load(File file) throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.load(file);
        op = yaml.getBoolean("op");
        for (String node : yaml.getStringList("permissions")) {
            permissions.put(node.substring(1), node.startsWith("+"));
        }
        Location saved = readLocation(yaml, "location");
        if (saved != null) {
            location = saved;
        }
        respawn = readLocation(yaml, "respawn");
        gameMode = GameMode.valueOf(yaml.getString("game-mode", "SURVIVAL"));
        allowFlight = yaml.getBoolean("allow-flight");
        flying = yaml.getBoolean("flying");
        dead = yaml.getBoolean("dead");
        health = yaml.getDouble("health", 20);
        food = yaml.getInt("food", 20);
        saturation = (float) yaml.getDouble("saturation", 5);
        exhaustion = (float) yaml.getDouble("exhaustion");
        level = yaml.getInt("level");
        exp = (float) yaml.getDouble("exp");
        totalExp = yaml.getInt("total-exp");
        inventory.setHeldItemSlot(yaml.getInt("held-slot"));
        readItems(yaml, "inventory", inventory);
        readItems(yaml, "ender-chest", enderChest);
        for (Map<?, ?> entry : yaml.getMapList("data")) {
            Object value = entry.get("value");
            data.values.put(NamespacedKey.fromString(String.valueOf(entry.get("key"))),
                    "BYTE".equals(entry.get("type")) ? (Object) (byte) ((Number) value).intValue() : String.valueOf(value));
        }
        for (Map<?, ?> e : yaml.getMapList("effects")) {
            PotionEffectType type = PotionEffectType.getByKey(NamespacedKey.fromString(String.valueOf(e.get("type"))));
            if (type != null) {
                addPotionEffect(new PotionEffect(type, (Integer) e.get("duration"), (Integer) e.get("amplifier"),
                        (Boolean) e.get("ambient"), (Boolean) e.get("particles"), (Boolean) e.get("icon")));
            }
        }
    }

    private static void writeLocation(YamlConfiguration yaml, String path, Location at) {
        if (at != null) {
            yaml.set(path, Map.of("world", at.getWorld().getName(), "x", at.getX(), "y", at.getY(), "z", at.getZ(),
                    "yaw", (double) at.getYaw(), "pitch", (double) at.getPitch()));
        }
    }

    private Location readLocation(YamlConfiguration yaml, String path) {
        World world = server.getWorld(yaml.getString(path + ".world", ""));
        return world == null ? null : new Location(world, yaml.getDouble(path + ".x"), yaml.getDouble(path + ".y"),
                yaml.getDouble(path + ".z"), (float) yaml.getDouble(path + ".yaw"), (float) yaml.getDouble(path + ".pitch"));
    }

    private static void writeItems(YamlConfiguration yaml, String path, Inventory inventory) {
        ItemStack[] items = inventory.getContents();
        for (int slot = 0; slot < items.length; slot++) {
            ItemStack item = items[slot];
            if (item == null) {
                continue;
            }
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("type", item.getType().name());
            map.put("amount", item.getAmount());
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName()) {
                map.put("name", MiniMessage.miniMessage().serialize(meta.displayName()));
            }
            if (meta.hasLore()) {
                map.put("lore", meta.lore().stream().map(MiniMessage.miniMessage()::serialize).toList());
            }
            if (meta.getEnchantmentGlintOverride() != null) {
                map.put("glint", meta.getEnchantmentGlintOverride());
            }
            yaml.set(path + "." + slot, map);
        }
    }

    private static void readItems(YamlConfiguration yaml, String path, Inventory inventory) {
        ConfigurationSection section = yaml.getConfigurationSection(path);
        if (section == null) {
            return;
        }
        for (String slot : section.getKeys(false)) {
            ConfigurationSection map = section.getConfigurationSection(slot);
            ItemStack item = new ItemStack(Material.valueOf(map.getString("type")), map.getInt("amount", 1));
            ItemMeta meta = item.getItemMeta();
            if (map.isString("name")) {
                meta.displayName(MiniMessage.miniMessage().deserialize(map.getString("name")));
            }
            if (map.isList("lore")) {
                meta.lore(map.getStringList("lore").stream().map(MiniMessage.miniMessage()::deserialize).toList());
            }
            if (map.isBoolean("glint")) {
                meta.setEnchantmentGlintOverride(map.getBoolean("glint"));
            }
            item.setItemMeta(meta);
            inventory.setItem(Integer.parseInt(slot), item);
        }
    }

    @Override
    public String toString() {
        return "SPlayer{name=" + name + "}";
    }
}
