/* Stand-in of the Paper server API for running the plugin without a server: an entity's value of one attribute. */
package org.bukkit.attribute;

public interface AttributeInstance {
    double getValue();
}
