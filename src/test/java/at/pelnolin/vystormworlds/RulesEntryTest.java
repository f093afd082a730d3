/* Entry rules on cross-world teleports: price, permission, player limit, bypass and a missing economy. */
package at.pelnolin.vystormworlds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.junit.jupiter.api.Test;

/**
 * Uses the helpers of RulesTest; flat(...) prepares the worlds each test enters, config(...)
 * changes a setting, and player(...) fetches a live player for direct checks.
 */
class RulesEntryTest extends RulesTest {
    /** A teleport into a priced world withdraws the price on arrival; priced once, the world then stays open to the player. */
    @Test
    void priceWithdrawnOnArrivalAndUnlockedOnce() throws IOException {
        flat("arena");
        // 120 minus the single price of 50 leaves 70, which shows that the second trip into arena
        // was not charged.
        List<String> out = run("join Alex", "/worlds set arena price 50", "vbalance Alex 120", "tp Alex arena 3 -60 3",
                "tp Alex world 0 64 0", "tp Alex arena 3 -60 3", "vbalance Alex");
        assertShown(out, "[Alex] You paid $50.00 to enter arena.");
        assertShown(out, "Alex is at arena 3.0 -60.0 3.0");
        assertShown(out, "Balance of Alex: $70.00");
        // The player data file is read only after the quit, so that the unlock marker has been
        // saved into the player's persistent data.
        Path file = server().resolve("world/playerdata/" + player("Alex").getUniqueId() + ".yml");
        run("quit Alex");
        String saved = Files.readString(file);
        assertTrue(saved.contains("key: vystormworlds:unlocked") && saved.contains("value: arena"), saved);
    }

    /** Permission, player limit and bypass decide entry; logging into a forbidden world moves the player to the main spawn. */
    @Test
    void permissionLimitBypassAndJoin() {
        flat("arena");
        // Alex quits while standing in arena, so joining again after the permission rule is set
        // lands him in a world he may not enter.
        run("join Alex", "join Bob", "join Cara", "tp Alex arena 5 -60 5", "quit Alex", "/worlds set arena permission true");
        List<String> out = run("tp Bob arena 1 -60 1", "join Alex");
        assertShown(out, "[Bob] You may not enter arena.");
        assertShown(out, "teleport of Bob cancelled");
        assertShown(out, "[Alex] You may not enter arena.");
        assertEquals("world", player("Alex").getWorld().getName());
        // The wildcard node lets Alex in only in principle: Bob already fills the limit of 1, so
        // Alex is refused while Cara enters through bypass; a negative limit is rejected.
        out = run("grant Bob vystormworlds.enter.arena", "grant Alex vystormworlds.enter.*", "/worlds set arena player-limit 1",
                "tp Bob arena 1 -60 1", "tp Alex arena 1 -60 1", "grant Cara vystormworlds.bypass", "tp Cara arena 1 -60 1",
                "/worlds set arena player-limit -5");
        assertShown(out, "Bob is at arena");
        assertShown(out, "[Alex] arena is full (1 players).");
        assertShown(out, "Cara is at arena");
        assertShown(out, "Invalid value for player-limit: -5");
        assertEquals("world", player("Alex").getWorld().getName());
    }

    /** A portal into a world priced every visit needs consent each time; a withdrawal failing on arrival sends the player back. */
    @Test
    void portalConsentAndFailedWithdrawal() {
        // with-nether also creates lobby_nether; the price there is 10 per visit, and the balance
        // of 15 covers one visit only.
        run("/worlds create lobby flat with-nether", "tick 100", "join Alex", "/worlds set lobby_nether price 10",
                "/worlds set lobby_nether price-mode every-visit", "vbalance Alex 15", "tp Alex lobby 80 -60 80");
        // The first portal trip is cancelled while consent is asked.
        List<String> out = run("portal Alex nether", "tick 1");
        assertShown(out, "teleport of Alex cancelled");
        assertShown(out, "[Alex]   Entering lobby_nether costs $10.00. Pay and travel?");
        // After the yes the balance drops from 15 to 5, so the next portal trips are refused as
        // unaffordable.
        out = run("vdialog Alex yes", "portal Alex nether", "vbalance Alex", "portal Alex nether", "portal Alex nether");
        assertShown(out, "[Alex] Payment approved.");
        assertShown(out, "[Alex] You paid $10.00 to enter lobby_nether.");
        assertShown(out, "Balance of Alex: $5.00");
        assertShown(out, "[Alex] Entering lobby_nether costs $10.00; you cannot afford it.");
        // At LOWEST priority this listener empties Alex's balance as soon as he changes world, so
        // the withdrawal on arrival fails and he must be returned to lobby; the example plugin
        // serves only as the listener's owner.
        Bukkit.getServer().getPluginManager().registerEvent(PlayerChangedWorldEvent.class, new Listener() { }, EventPriority.LOWEST,
                (listener, event) -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "vbalance Alex 0"),
                Bukkit.getServer().getPluginManager().getPlugin("WorldsExample"));
        out = run("vbalance Alex 20", "tp Alex lobby_nether 1 10 1");
        assertShown(out, "[Alex] Entering lobby_nether costs $10.00; you cannot afford it.");
        assertEquals("lobby", player("Alex").getWorld().getName());
    }

    /** Without an economy a priced world is free unless entry-rules.allow-without-economy is off; a world unlocked once stays open. */
    @Test
    void priceWithoutEconomy() {
        flat("arena");
        // "vbalance off" takes the economy away, so the price cannot be charged.
        run("join Alex", "/worlds set arena price 25", "vbalance off");
        List<String> out = run("tp Alex arena 3 -60 3", "tp Alex world 0 64 0");
        assertShown(out, "Alex is at arena");
        assertShown(out, "Economy unavailable for priced world arena");
        config("entry-rules.allow-without-economy", "false");
        out = run("tp Alex arena 3 -60 3");
        assertShown(out, "[Alex] Entry costs 25.00, but the economy is offline right now.");
        // Arena is paid for once while the economy is on; after it goes off again the unlocked
        // world still lets Alex in.
        out = run("vbalance on", "vbalance Alex 30", "tp Alex arena 3 -60 3", "tp Alex world 0 64 0", "vbalance off", "tp Alex arena 3 -60 3");
        assertShown(out, "[Alex] You paid $25.00 to enter arena.");
        assertEquals("arena", player("Alex").getWorld().getName());
    }
}
