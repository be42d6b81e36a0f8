// Stand-in for the Paper server API.
package org.bukkit;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    static Server server;

    private Bukkit() { }

    public static Server getServer() { return server; }
    public static BukkitScheduler getScheduler() { return server.scheduler; }
    public static World getWorld(String name) { return server.worlds.get(name); }
    public static Player getPlayer(String name) { return server.players.get(name.toLowerCase(Locale.ROOT)); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return () -> server.names.get(id); }
    /**
     * The holder argument is ignored in this stub, unlike Bukkit, whose inventory keeps it for
     * getHolder.
     */
    public static Inventory createInventory(InventoryHolder owner, int size, String title) { return new Inventory(size, title); }

    public static boolean addRecipe(ShapedRecipe recipe) {
        server.recipes.put(recipe.key.toString(), recipe);
        return true;
    }
}
