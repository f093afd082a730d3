/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): staged event handlers. */
package Vystorm.vystorm_core._coreMethods.eventRegulator;

import java.util.function.Consumer;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/** Registers handlers for an event class at a stage's place in the listener order. */
public final class EventStages {
    private final Plugin core;

    EventStages(Plugin core) {
        this.core = core;
    }

    /** Calls the handler for every not yet cancelled event of that exact class, at the stage's priority. */
    public <E extends Event> void handle(Plugin owner, Class<E> type, EventStage stage, Consumer<E> handler) {
        core.getServer().getPluginManager().registerEvent(type, new Listener() { }, stage.priority,
                (listener, event) -> {
                    if (type.isInstance(event)) {
                        handler.accept(type.cast(event));
                    }
                }, owner, true);
    }
}
