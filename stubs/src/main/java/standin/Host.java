/*
 * Stand-in of the Paper server API for running the plugin without a server: the start and the
 * test harness. It starts the stand-in server on a folder, then runs host actions, one per line
 * (a player joins, types a command, time passes, ...), and returns the lines players and the
 * console were shown. Run as a program it reads the lines from standard input and ticks 20 times
 * a second between them: [--lite] [--folder DIR].
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Ambient;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.WaterMob;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class Host {
    private final StandinServer server;
    /** Output lines before this index were returned by an earlier exec. */
    private int returned;

    private Host(StandinServer server) {
        this.server = server;
    }

    /** Starts the server on folder (created if needed); the calling thread becomes its main thread. */
    public static Host start(Path folder, boolean withCore) throws IOException {
        return start(folder, withCore, false);
    }

    private static Host start(Path folder, boolean withCore, boolean echo) throws IOException {
        StandinServer server = new StandinServer(folder, echo);
        server.start(withCore);
        return new Host(server);
    }

    /**
     * Runs one host action on the main thread and returns the lines printed since the previous
     * exec (the first one also returns the start-up lines).
     */
    public List<String> exec(String line) {
        try {
            // A tab line keeps its trailing space: it asks for the next word.
            run(line.strip().startsWith("tab ") ? line.stripLeading() : line.strip());
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException failure) {
            server.print("[host] ", failure instanceof IllegalArgumentException ? failure.getMessage() : "failed: " + failure);
        }
        List<String> lines = server.outputSince(returned);
        returned += lines.size();
        return lines;
    }

    /** Disables the plugins and saves players and worlds. */
    public void stop() {
        try {
            server.stop();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    private void say(String text) {
        server.print("[host] ", text);
    }

    private void run(String line) throws InterruptedException {
        if (line.isEmpty()) {
            return;
        }
        String[] w = line.split("\\s+");
        if (line.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line.substring(1));
            return;
        }
        if (w.length > 1 && w[1].startsWith("/")) {
            SPlayer player = player(w[0]);
            String command = line.substring(line.indexOf('/'));
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, command);
            server.callEvent(event);
            if (!event.isCancelled()) {
                server.dispatchCommand(player, event.getMessage().substring(1));
            }
            return;
        }
        switch (w[0]) {
            case "join" -> {
                if (server.getPlayerExact(w[1]) != null) {
                    say(w[1] + " is already online");
                    return;
                }
                server.join(w[1], w.length > 2 && w[2].equals("op"));
            }
            case "quit" -> server.quit(player(w[1]));
            case "op", "deop" -> player(w[1]).setOp(w[0].equals("op"));
            case "grant", "revoke" -> player(w[1]).permissions.put(w[2], w[0].equals("grant"));
            case "tick" -> {
                for (int i = w.length > 1 ? Integer.parseInt(w[1]) : 1; i > 0; i--) {
                    server.tick(true);
                }
            }
            case "tp" -> {
                SPlayer player = player(w[1]);
                Location to = new Location(world(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5]));
                boolean moved = player.teleport(to, TeleportCause.COMMAND);
                say(moved ? player.getName() + " is at " + where(player.getLocation()) : "teleport of " + player.getName() + " cancelled");
            }
            case "portal" -> portal(player(w[1]), w[2]);
            case "entity-portal" -> entityPortal(w);
            case "die" -> player(w[1]).setHealth(0);
            case "respawn" -> respawn(player(w[1]), w.length > 2 ? w[2] : "");
            case "gamemode" -> {
                SPlayer player = player(w[1]);
                org.bukkit.GameMode mode = org.bukkit.GameMode.valueOf(w[2].toUpperCase(Locale.ROOT));
                player.setGameMode(mode);
                say("game mode of " + player.getName() + (player.getGameMode() == mode ? " is " : " change cancelled, stays ") + player.getGameMode());
            }
            case "hunger" -> {
                SPlayer player = player(w[1]);
                FoodLevelChangeEvent event = new FoodLevelChangeEvent(player, Integer.parseInt(w[2]));
                server.callEvent(event);
                if (!event.isCancelled()) {
                    player.setFoodLevel(event.getFoodLevel());
                }
                say("food of " + player.getName() + (event.isCancelled() ? " change cancelled, stays " : " is ") + player.getFoodLevel());
            }
            case "creature" -> creature(w);
            case "time" -> {
                World world = world(w[1]);
                if (w.length > 2) {
                    world.setTime(Long.parseLong(w[2]));
                }
                say("time of " + world.getName() + " is " + world.getTime());
            }
            case "weather" -> {
                World world = world(w[1]);
                if (w.length > 2) {
                    world.setStorm(!w[2].equals("clear"));
                    world.setThundering(w[2].equals("thunder"));
                }
                say("weather of " + world.getName() + " is " + (world.isThundering() ? "thunder" : world.hasStorm() ? "rain" : "clear"));
            }
            case "click" -> {
                SPlayer player = player(w[1]);
                ClickType type = ClickType.valueOf((w.length > 3 ? w[3] : "left").toUpperCase(Locale.ROOT).replace('-', '_'));
                InventoryClickEvent event = new InventoryClickEvent(player.getOpenInventory(), Integer.parseInt(w[2]), type);
                server.callEvent(event);
                say("click " + w[2] + " " + type + (event.isCancelled() ? " cancelled" : " allowed"));
            }
            case "drag" -> {
                SPlayer player = player(w[1]);
                InventoryDragEvent event = new InventoryDragEvent(player.getOpenInventory());
                server.callEvent(event);
                say("drag over " + String.join(" ", Arrays.copyOfRange(w, 2, w.length)) + (event.isCancelled() ? " cancelled" : " allowed"));
            }
            case "tab" -> {
                if (w.length < 3 || !w[2].startsWith("/")) {
                    throw new IllegalArgumentException("usage: tab <player>|console /<command line>");
                }
                tab(w[1].equals("console") ? server.getConsoleSender() : player(w[1]), line.substring(line.indexOf('/') + 1));
            }
            case "show" -> show(player(w[1]), w.length > 2 ? w[2] : "all");
            case "stop" -> stop();
            default -> server.dispatchCommand(server.getConsoleSender(), line);
        }
    }

    private SPlayer player(String name) {
        SPlayer player = (SPlayer) server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("no player named " + name + " is online");
        }
        return player;
    }

    private World world(String name) {
        World world = server.getWorld(name);
        if (world == null) {
            throw new IllegalArgumentException("no world named " + name + " is loaded");
        }
        return world;
    }

    private static String where(Location at) {
        return at.getWorld().getName() + " " + at.getX() + " " + at.getY() + " " + at.getZ();
    }

    /**
     * Portal travel: PlayerPortalEvent with the vanilla destination, then unless cancelled a
     * teleport to the event's destination with the portal cause.
     */
    private void portal(SPlayer player, String kind) {
        Location from = player.getLocation();
        boolean nether = kind.equals("nether");
        PlayerPortalEvent event = new PlayerPortalEvent(player, from, vanillaTarget(from, nether), nether ? TeleportCause.NETHER_PORTAL : TeleportCause.END_PORTAL);
        server.callEvent(event);
        if (event.isCancelled() || event.getTo() == null) {
            say("portal travel of " + player.getName() + " cancelled");
            return;
        }
        Location target = event.getTo();
        endPlatform(from, target);
        boolean moved = player.teleport(target, event.getCause());
        say(moved ? player.getName() + " is at " + where(player.getLocation()) : "teleport of " + player.getName() + " cancelled");
    }

    /**
     * entity-portal <world> <x> <y> <z> nether|end: a creature stands in a portal block there;
     * EntityPortalEvent with the vanilla destination, then unless cancelled it moves there.
     */
    private void entityPortal(String[] w) {
        Location from = new Location(world(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
        boolean nether = w[5].equals("nether");
        from.getBlock().setType(nether ? Material.NETHER_PORTAL : Material.END_PORTAL);
        LivingEntity entity = entity(Animals.class, "animal", from);
        ((SWorld) from.getWorld()).creatures.add(entity);
        EntityPortalEvent event = new EntityPortalEvent(entity, from, vanillaTarget(from, nether));
        server.callEvent(event);
        if (event.isCancelled() || event.getTo() == null) {
            say("portal travel of animal cancelled, stays at " + where(from));
            return;
        }
        endPlatform(from, event.getTo());
        entity.teleport(event.getTo());
        say("animal is at " + where(entity.getLocation()));
    }

    /** The vanilla destination: nether: coordinates / 8 or * 8, end: 100.5 49 0.5, back from an end: the main spawn. */
    private Location vanillaTarget(Location from, boolean nether) {
        World main = server.getWorlds().getFirst();
        World.Environment here = from.getWorld().getEnvironment();
        if (nether) {
            World target = here == World.Environment.NETHER ? main : world("world_nether");
            double scale = here == World.Environment.NETHER ? 8 : 0.125;
            int x = (int) Math.floor(from.getX() * scale), z = (int) Math.floor(from.getZ() * scale);
            // The arrival is one block above the highest block of the scaled column, centred on
            // it; the real server instead looks for a portal near there and builds one if none is
            // found, so arrival heights can differ.
            return new Location(target, x + 0.5, target.getHighestBlockYAt(x, z) + 1, z + 0.5, from.getYaw(), from.getPitch());
        }
        return here == World.Environment.THE_END ? main.getSpawnLocation().add(0.5, 0, 0.5)
                : new Location(world("world_the_end"), 100.5, 49, 0.5, 90F, 0F);
    }

    /** An arrival in an end from another world gets an obsidian platform with room above it. */
    private static void endPlatform(Location from, Location target) {
        if (target.getWorld().getEnvironment() == World.Environment.THE_END && target.getWorld() != from.getWorld()) {
            for (int x = -2; x <= 2; x++) {
                for (int z = -2; z <= 2; z++) {
                    target.clone().add(x, -1, z).getBlock().setType(Material.OBSIDIAN);
                    for (int y = 0; y < 3; y++) {
                        target.clone().add(x, y, z).getBlock().setType(Material.AIR);
                    }
                }
            }
        }
    }

    /**
     * PlayerRespawnEvent at the player's respawn location or the main spawn, then the move there. A bed
     * or anchor respawn (kind bed or anchor) is at the player's respawn location, or where the player
     * died if there is none (as if the bed or anchor stood there).
     */
    private void respawn(SPlayer player, String kind) {
        if (!kind.isEmpty() && !kind.equals("bed") && !kind.equals("anchor")) {
            throw new IllegalArgumentException("usage: respawn <player> [bed|anchor]");
        }
        if (!player.isDead()) {
            say(player.getName() + " is not dead");
            return;
        }
        boolean bed = kind.equals("bed"), anchor = kind.equals("anchor");
        Location spot = player.getRespawnLocation();
        if (spot == null || !server.getWorlds().contains(spot.getWorld())) {
            spot = bed || anchor ? player.getLocation() : server.getWorlds().getFirst().getSpawnLocation().add(0.5, 0, 0.5);
        }
        PlayerRespawnEvent event = new PlayerRespawnEvent(player, spot, bed, anchor);
        server.callEvent(event);
        player.dead = false;
        player.setHealth(player.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH).getValue());
        player.setFoodLevel(20);
        player.setSaturation(5);
        player.moveTo(event.getRespawnLocation());
        say(player.getName() + " respawned at " + where(player.getLocation()));
    }

    /** The suggestions the sender's command returns for the typed line (its last word partial, empty after a trailing space), in their order. */
    private void tab(CommandSender sender, String typed) {
        String[] words = typed.split(" ", -1);
        Command command = server.getCommandMap().getCommand(words[0]);
        List<String> suggestions = command == null || words.length == 1 ? List.of()
                : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        say(suggestions.isEmpty() ? "no suggestions for " + sender.getName() : "suggestions for " + sender.getName() + ": " + String.join(", ", suggestions));
    }

    /** creature <world> <enemy|animal|water|ambient> <SpawnReason> [x y z]: an allowed spawn stays in the world. */
    private void creature(String[] w) {
        World world = world(w[1]);
        Class<?> kind = switch (w[2]) {
            case "enemy" -> Enemy.class;
            case "animal" -> Animals.class;
            case "water" -> WaterMob.class;
            default -> Ambient.class;
        };
        Location at = w.length > 6 ? new Location(world, Double.parseDouble(w[4]), Double.parseDouble(w[5]), Double.parseDouble(w[6]))
                : world.getSpawnLocation();
        LivingEntity entity = entity(kind, w[2], at);
        CreatureSpawnEvent event = new CreatureSpawnEvent(entity, CreatureSpawnEvent.SpawnReason.valueOf(w[3].toUpperCase(Locale.ROOT)));
        server.callEvent(event);
        if (!event.isCancelled()) {
            ((SWorld) world).creatures.add(entity);
        }
        say(w[2] + " spawn (" + event.getSpawnReason() + ") in " + world.getName() + (event.isCancelled() ? " cancelled" : " allowed"));
    }

    /** A creature of that kind at a place, not yet in its world; a teleport moves it into the target's world. */
    private static LivingEntity entity(Class<?> kind, String name, Location at) {
        UUID id = UUID.randomUUID();
        Location[] place = {at.clone()};
        return (LivingEntity) Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[] {kind}, (proxy, method, args) ->
                switch (method.getName()) {
                    case "getLocation" -> place[0].clone();
                    case "getWorld" -> place[0].getWorld();
                    case "teleport" -> {
                        ((SWorld) place[0].getWorld()).creatures.remove(proxy);
                        place[0] = ((Location) args[0]).clone();
                        ((SWorld) place[0].getWorld()).creatures.add((LivingEntity) proxy);
                        yield true;
                    }
                    case "getUniqueId" -> id;
                    case "getName", "toString" -> name;
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> id.hashCode();
                    // Any other method of the interface does nothing and returns zero, false or
                    // null, so such a creature has no health, type or behaviour, unlike one a real
                    // server spawns.
                    default -> method.getReturnType().isPrimitive() && method.getReturnType() != void.class
                            ? Array.get(Array.newInstance(method.getReturnType(), 1), 0) : null;
                });
    }

    private void show(SPlayer player, String what) {
        String name = player.getName();
        if (what.equals("location") || what.equals("all")) {
            server.print("[show] ", name + " at " + where(player.getLocation()));
        }
        if (what.equals("gamemode") || what.equals("all")) {
            server.print("[show] ", name + " game mode " + player.getGameMode());
        }
        if (what.equals("flight") || what.equals("all")) {
            server.print("[show] ", name + " flight " + (player.getAllowFlight() ? "allowed" : "not allowed") + (player.isFlying() ? ", flying" : ""));
        }
        if (what.equals("open") || what.equals("all")) {
            SView view = player.openView();
            server.print("[show] ", name + " open " + (view == null ? "nothing" : "\"" + plain(view.title()) + "\" (" + view.top().getSize() + " slots)"));
            if (view != null) {
                slots(view.top());
            }
        }
        if (what.equals("inventory") || what.equals("all")) {
            server.print("[show] ", name + " inventory (held slot " + player.getInventory().getHeldItemSlot() + ")");
            slots(player.getInventory());
        }
    }

    /** One line per filled slot: "slot: MATERIAL [xN] name | lore | ..." */
    private void slots(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) {
                continue;
            }
            StringBuilder text = new StringBuilder(slot + ": " + item.getType() + (item.getAmount() > 1 ? " x" + item.getAmount() : ""));
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                if (meta.hasDisplayName()) {
                    text.append(' ').append(plain(meta.displayName()));
                }
                if (meta.hasLore()) {
                    meta.lore().forEach(lore -> text.append(" | ").append(plain(lore)));
                }
                if (Boolean.TRUE.equals(meta.getEnchantmentGlintOverride())) {
                    text.append(" (glint)");
                }
            }
            server.print("[show]   ", text.toString());
        }
    }

    /** [--lite] [--folder DIR]: reads host actions from standard input, ticking 20 times a second between them. */
    public static void main(String[] args) throws Exception {
        List<String> options = List.of(args);
        int at = options.indexOf("--folder");
        Path folder = Path.of(at >= 0 && at + 1 < args.length ? args[at + 1] : ".");
        Host host = start(folder, !options.contains("--lite"), true);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // End of input is handled below.
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        // A server ticks before any command reaches it (the plugins' start-up tasks run in that tick).
        host.server.tick(false);
        long next = System.nanoTime() + 50_000_000L;
        while (true) {
            String line = lines.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line != null) {
                host.exec(line);
                if (line.strip().equals("stop")) {
                    return;
                }
                continue;
            }
            host.server.tick(false);
            next = Math.max(next + 50_000_000L, System.nanoTime() - 1_000_000_000L);
        }
    }
}
