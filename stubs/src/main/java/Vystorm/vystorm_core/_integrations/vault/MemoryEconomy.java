/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): an in-memory economy behind the Vault bridge. */
package Vystorm.vystorm_core._integrations.vault;

import Vystorm.vystorm_core.CorePlugin;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Balances kept in memory; console {@code vbalance <player> [amount]} shows or sets one, and
 * {@code vbalance off|on} removes or brings back the economy (as if no economy plugin were installed).
 */
public final class MemoryEconomy implements VaultInterface {
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();
    private final CorePlugin core;
    private volatile boolean available = true;

    public MemoryEconomy(CorePlugin core) {
        this.core = core;
        core.registerCommand("vbalance", this::command);
    }

    @Override
    public boolean isEconomyAvailable() {
        return available;
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return balances.getOrDefault(player.getUniqueId(), 0.0) >= amount;
    }

    @Override
    public synchronized Transaction withdraw(OfflinePlayer player, double amount) {
        double balance = balances.getOrDefault(player.getUniqueId(), 0.0);
        if (amount < 0 || balance < amount) {
            return new Transaction(false, balance);
        }
        balances.put(player.getUniqueId(), balance - amount);
        return new Transaction(true, balance - amount);
    }

    @Override
    public String format(double amount) {
        return String.format(Locale.ROOT, "$%.2f", amount);
    }

    private void command(CommandSender sender, String[] args) {
        if (args.length < 1) {
            sender.sendMessage("Usage: vbalance <player> [amount] | vbalance off|on");
            return;
        }
        if (args.length == 1 && (args[0].equals("off") || args[0].equals("on"))) {
            available = args[0].equals("on");
            sender.sendMessage("Economy " + (available ? "available" : "unavailable"));
            return;
        }
        Player player = core.player(sender, args[0]);
        if (player == null) {
            return;
        }
        if (args.length > 1) {
            try {
                balances.put(player.getUniqueId(), Double.parseDouble(args[1]));
            } catch (NumberFormatException bad) {
                sender.sendMessage("Not an amount: " + args[1]);
                return;
            }
        }
        sender.sendMessage("Balance of " + player.getName() + ": " + format(balances.getOrDefault(player.getUniqueId(), 0.0)));
    }
}
