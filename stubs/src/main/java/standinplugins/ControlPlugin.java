/* Plain stand-in of the maker's VystormControl plugin (written from the Worlds plugin's calls): publishes the gamerules panel. */
package standinplugins;

import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core.panel.FallbackContext;
import Vystorm.vystorm_core.panel.Panel;
import Vystorm.vystorm_core.panel.PanelContext;
import Vystorm.vystorm_core.panel.PanelSpec;
import Vystorm.vystorm_core.panel.Ui;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Registers the core panel {@code gamerules}, showing a few game rules of the world it was opened for. */
public final class ControlPlugin extends JavaPlugin {
    /** The rules shown (those the server knows). */
    private static final List<String> RULES = List.of("doDaylightCycle", "doWeatherCycle", "keepInventory", "doMobSpawning");

    @Override
    public void onEnable() {
        CoreApi.api().orElseThrow().gui().panels().of(this).register("gamerules", PanelSpec.builder("Game rules")
                .access(p -> p.hasPermission("vystormcontrol.gamerules"))
                .render(this::page)
                .contextFallback(this::chat)
                .build());
    }

    private Panel page(PanelContext ctx) {
        World world = world(ctx.player(), ctx.arg());
        if (world == null) {
            return Panel.page("Game rules").child(Ui.text("World " + ctx.arg() + " is not loaded."));
        }
        Ui.Kv rules = Ui.kv().id("rules");
        rules(world).forEach(rules::row);
        return Panel.page("Game rules of " + world.getName()).subtitle(world.getKey().toString()).child(rules);
    }

    /** Without panels: the same rules as chat lines. */
    private void chat(Player player, FallbackContext ctx) {
        World world = world(player, ctx.arg());
        if (world == null) {
            player.sendMessage("World " + ctx.arg() + " is not loaded.");
            return;
        }
        player.sendMessage("Game rules of " + world.getName() + ":");
        rules(world).forEach((rule, value) -> player.sendMessage("  " + rule + " = " + value));
    }

    private World world(Player player, String arg) {
        return arg == null || arg.isBlank() ? player.getWorld() : getServer().getWorld(arg);
    }

    private static Map<String, String> rules(World world) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String name : RULES) {
            GameRule<?> rule = GameRule.getByName(name);
            if (rule != null) {
                values.put(name, String.valueOf(world.getGameRuleValue(rule)));
            }
        }
        return values;
    }
}
