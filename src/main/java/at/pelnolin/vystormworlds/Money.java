/*
 * Wraps the core plugin's Vault economy in static helpers that never throw: each call looks up the
 * provider again through vault(), and a missing API, absent economy or provider error becomes
 * false, or a plain two-decimal string when formatting.
 */
package at.pelnolin.vystormworlds;

import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core._integrations.vault.VaultInterface;

import java.util.Locale;

import org.bukkit.OfflinePlayer;

final class Money {

    private Money() {}

    /**
     * Returns null when the core API or economy is absent; catching LinkageError also covers
     * classes missing at runtime.
     */
    private static VaultInterface vault() {
        try {
            VaultInterface vault = CoreApi.api().map(api -> api.vault()).orElse(null);
            return vault != null && vault.isEconomyAvailable() ? vault : null;
        } catch (RuntimeException | LinkageError unavailable) {
            return null;
        }
    }

    static boolean available() {
        return vault() != null;
    }

    static boolean has(OfflinePlayer player, double amount) {
        VaultInterface vault = vault();
        try {
            return vault != null && vault.has(player, amount);
        } catch (RuntimeException failure) {
            return false;
        }
    }

    /**
     * Charge a player.
     *
     * @return false when economy is unavailable or the provider refused the charge
     */
    static boolean withdraw(OfflinePlayer player, double amount) {
        VaultInterface vault = vault();
        if (vault == null) {
            return false;
        }
        try {
            // A refused charge and a thrown error both yield false.
            return vault.withdraw(player, amount).successful();
        } catch (RuntimeException failure) {
            return false;
        }
    }

    static String format(double amount) {
        VaultInterface vault = vault();
        try {
            if (vault != null) {
                return vault.format(amount);
            }
        } catch (RuntimeException ignored) {
            // An economy provider failure must not hide a price from a player.
        }

        // Fallback, e.g. 12.5 becomes "12.50"; Locale.ROOT keeps a dot separator regardless of
        // server locale.
        return String.format(Locale.ROOT, "%.2f", amount);
    }
}
