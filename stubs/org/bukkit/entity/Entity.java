// Stand-in for the Paper server API.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
    public Location location;
    private boolean valid = true;

    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public boolean isValid() { return valid; }
    public void remove() { valid = false; }

    /**
     * Always succeeds here, while Paper's teleport can return false.
     */
    public boolean teleport(Location to) {
        location = to.clone();
        return true;
    }
}
