// Stand-in for the Paper server API.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    public final List<String> log = new ArrayList<>();
    public final Map<String, ShapedRecipe> recipes = new HashMap<>();
    final Map<String, World> worlds = new HashMap<>();
    final Map<String, Player> players = new LinkedHashMap<>();
    final Map<UUID, String> names = new HashMap<>();
    final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();

    public Server() {
        // Each new Server replaces the static one in this stub, while Bukkit refuses to set its
        // server a second time.
        Bukkit.server = this;
        worlds.put("world", new World("world"));
    }

    public PluginManager getPluginManager() { return pluginManager; }

    /** What the server's console shows: printed and kept in the log. */
    public void print(String line) {
        System.out.println(line);
        log.add(line);
    }

    public Player join(String name, boolean op) {
        Player player = new Player(name, op, new Location(worlds.get("world"), 0, 64, 0));
        players.put(name.toLowerCase(Locale.ROOT), player);
        names.put(player.getUniqueId(), name);
        return player;
    }
}
