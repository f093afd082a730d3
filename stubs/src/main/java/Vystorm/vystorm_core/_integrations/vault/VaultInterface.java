/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): the economy bridge. */
package Vystorm.vystorm_core._integrations.vault;

import org.bukkit.OfflinePlayer;

/** The economy the core bridges to. */
public interface VaultInterface {
    boolean isEconomyAvailable();

    boolean has(OfflinePlayer player, double amount);

    /** Takes the amount if the balance covers it. */
    Transaction withdraw(OfflinePlayer player, double amount);

    /** The amount in the economy's currency format. */
    String format(double amount);

    /** The outcome of a withdrawal and the balance after it. */
    record Transaction(boolean successful, double balance) { }
}
