/*
 * Keeps every waystone in a name-keyed map whose insertion order is the order they are listed in,
 * and round-trips that map through waystones.yml in the plugin's data folder. loadWaystones
 * replaces the whole map from the file, and saveWaystones rewrites the whole file from the map, so
 * changes made through add, remove, rename and the setters persist only once saveWaystones runs.
 * Waystones are matched to world positions by block coordinates, and getBaseLocation maps any
 * block of a three-high column back to its base. Each player's menu filter and viewed location
 * live only in memory and are never saved.
 */
package me.server.amazingwaystones;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;

public class WaystoneManager {
    private final AmazingWaystones plugin;
    private final File dataFile;
    /**
     * Iteration order is the order of insertion, and renameWaystone keeps it, so listings built
     * from getWaystonesList stay stable across renames and saves.
     */
    private final Map<String, Waystone> waystones = new LinkedHashMap<>();
    private final Map<UUID, String> playerFilters = new HashMap<>();
    private final Map<UUID, Location> playerViewing = new HashMap<>();

    /**
     * One record per name: block position, optional password, current type, the core type handed
     * back on removal, owner, menu icon and the ids of players who have discovered it.
     */
    private static class Waystone {
        Location location;
        String password;
        String type;
        String coreType;
        UUID owner;
        Material icon = Material.BREWING_STAND;
        final Set<UUID> activatedBy = new HashSet<>();
    }

    public WaystoneManager(AmazingWaystones plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "waystones.yml");
        plugin.saveDefaultConfig();
    }

    public void loadWaystones() {
        // Clearing first makes a reload drop any waystone that is no longer in the file, not just
        // overwrite matching names.
        waystones.clear();
        for (Map<?, ?> map : YamlConfiguration.loadConfiguration(dataFile).getMapList("waystones")) {
            Waystone w = new Waystone();
            // Coordinates go through number, so any numeric YAML value works and is truncated to
            // an int.
            w.location = new Location(Bukkit.getWorld((String) map.get("world")), number(map.get("x")), number(map.get("y")), number(map.get("z")));
            w.password = (String) map.get("password");
            w.type = (String) map.get("type");
            // An entry without a "core" key takes its current type as its core type.
            w.coreType = Objects.toString(map.get("core"), w.type);
            w.owner = map.get("owner") == null ? null : UUID.fromString((String) map.get("owner"));
            // An entry without an icon, or with one that is not a Material name, makes valueOf
            // throw and ends the load at that entry.
            w.icon = Material.valueOf((String) map.get("icon"));
            for (Object id : (List<?>) map.get("discovered")) w.activatedBy.add(UUID.fromString((String) id));
            // A name that appears twice in the file keeps the later entry's data but the earlier
            // entry's position, because putting an existing key into a LinkedHashMap does not move
            // it.
            waystones.put((String) map.get("name"), w);
        }
    }

    /**
     * The value must be a Number; anything else throws ClassCastException.
     */
    private static int number(Object value) { return ((Number) value).intValue(); }

    public void saveWaystones() {
        List<Map<String, Object>> list = new ArrayList<>();
        waystones.forEach((name, w) -> {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("name", name);
            map.put("world", w.location.getWorld().getName());
            // Only block coordinates are written, so a waystone added at 10.7 64.2 10.9 reloads at
            // 10 64 10.
            map.put("x", w.location.getBlockX());
            map.put("y", w.location.getBlockY());
            map.put("z", w.location.getBlockZ());
            map.put("type", w.type);
            map.put("core", w.coreType);
            map.put("password", w.password);
            // A missing owner is written as null and read back as null by loadWaystones.
            map.put("owner", Objects.toString(w.owner, null));
            map.put("icon", w.icon.name());
            map.put("discovered", w.activatedBy.stream().map(UUID::toString).toList());
            list.add(map);
        });
        YamlConfiguration data = new YamlConfiguration();
        data.set("waystones", list);
        try {
            data.save(dataFile);
        } catch (IOException e) {
            // The failure is only logged: the map is unchanged in memory and the previous file, if
            // any, is left as it was.
            plugin.getLogger().severe("Не удалось сохранить waystones.yml: " + e.getMessage());
        }
    }

    public List<String> getWaystonesList() { return new ArrayList<>(waystones.keySet()); }

    /**
     * The location is cloned so that later changes to the caller's Location do not move the
     * waystone. Core type starts equal to type, so setType can change the shown type while removal
     * still knows the original core. An existing name is overwritten in place.
     */
    public void addWaystone(String name, Location location, String password, String type, UUID owner) {
        Waystone w = new Waystone();
        w.location = location.clone();
        w.password = password;
        w.type = type;
        w.coreType = type;
        w.owner = owner;
        waystones.put(name, w);
    }

    public void removeWaystone(String name) { waystones.remove(name); }

    /**
     * The map is rebuilt rather than remove-then-put so the renamed waystone keeps its position in
     * the order. The caller must make sure newName is free: with A and B registered, renaming A to
     * B puts B with A's data, then overwrites it with B's data, so A's record is lost. An unknown
     * oldName leaves the map unchanged.
     */
    public void renameWaystone(String oldName, String newName) {
        Map<String, Waystone> old = new LinkedHashMap<>(waystones);
        waystones.clear();
        old.forEach((name, w) -> waystones.put(name.equals(oldName) ? newName : name, w));
    }

    public Location getLocation(String name) {
        Waystone w = waystones.get(name);
        return w == null ? null : w.location.clone();
    }

    /**
     * A linear scan that returns the first name whose base block matches; only the base block
     * counts, not the two blocks above it.
     */
    public String getNameByLocation(Location location) {
        for (Map.Entry<String, Waystone> entry : waystones.entrySet()) {
            if (sameBlock(entry.getValue().location, location)) return entry.getKey();
        }
        return null;
    }

    /**
     * Checks the base and the two blocks above each waystone, so a location at 10 66 10 returns a
     * copy of base 10 64 10. With no match the argument itself is returned, not a copy.
     */
    public Location getBaseLocation(Location location) {
        for (Waystone w : waystones.values()) {
            for (int dy = 0; dy <= 2; dy++) {
                if (sameBlock(w.location.clone().add(0, dy, 0), location)) return w.location.clone();
            }
        }
        return location;
    }

    private static boolean sameBlock(Location a, Location b) {
        // Worlds are compared by identity, and coordinates by block, so 10.2 and 10.9 fall in the
        // same block.
        return a.getWorld() == b.getWorld() && a.getBlockX() == b.getBlockX() && a.getBlockY() == b.getBlockY() && a.getBlockZ() == b.getBlockZ();
    }

    /**
     * These accessors require a registered name; an unknown one makes waystones.get return null
     * and the field access throw NullPointerException.
     */
    public String getType(String name) { return waystones.get(name).type; }
    public void setType(String name, String type) { waystones.get(name).type = type; }
    public String getCoreType(String name) { return waystones.get(name).coreType; }
    public String getPassword(String name) { return waystones.get(name).password; }
    public void setPassword(String name, String password) { waystones.get(name).password = password; }
    public UUID getOwner(String name) { return waystones.get(name).owner; }
    public Material getCustomIcon(String name) { return waystones.get(name).icon; }
    public void setCustomIcon(String name, Material icon) { waystones.get(name).icon = icon; }

    public void activateForPlayer(UUID playerId, String name) {
        Waystone w = waystones.get(name);
        if (w != null) w.activatedBy.add(playerId);
    }

    public boolean isActivatedBy(UUID playerId, String name) {
        Waystone w = waystones.get(name);
        return w != null && w.activatedBy.contains(playerId);
    }

    /**
     * A player who never set a filter gets "all".
     */
    public String getPlayerFilter(UUID playerId) { return playerFilters.getOrDefault(playerId, "all"); }
    public void setPlayerFilter(UUID playerId, String filter) { playerFilters.put(playerId, filter); }
    public Location getPlayerCurrentViewing(UUID playerId) { return playerViewing.get(playerId); }
    public void setPlayerCurrentViewing(UUID playerId, Location location) { playerViewing.put(playerId, location); }

    public boolean isBoostyPlayer(String playerName) {
        // Reads the config on every call, so a reloaded config list takes effect at once; matching
        // is on the exact name string.
        return plugin.getConfig().getStringList("boosty-players").contains(playerName);
    }

    /**
     * The status line is chosen in order: type boosty wins, then a non-empty password argument
     * shows [private], else the type in brackets. The password comes from the argument, not from
     * the stored record, so the caller must pass the current one.
     */
    public void updateHologram(Location base, String name, String password) {
        String type = getType(name);
        String statusText = type.equals("boosty") ? ChatColor.GOLD + "" + ChatColor.BOLD + "[Boosty Скин]"
                : password != null && !password.isEmpty() ? "[private]" : "[" + type + "]";
        // For base 10 64 10 the text is looked for around 10.5 66.9 10.5, within half a block on
        // each axis; every TextDisplay found there gets the new text.
        Location holoLoc = base.clone().add(0.5, 2.9, 0.5);
        for (Entity entity : holoLoc.getWorld().getNearbyEntities(holoLoc, 0.5, 0.5, 0.5)) {
            if (entity instanceof TextDisplay) {
                ((TextDisplay) entity).setText(ChatColor.WHITE + name + "\n" + ChatColor.GREEN + "" + ChatColor.BOLD + "Активен" + ChatColor.GRAY + "\n" + statusText);
            }
        }
    }
}
