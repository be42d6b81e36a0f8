// Stand-in for the Paper server API.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class Player extends Entity implements CommandSender, OfflinePlayer {
    private final String name;
    private final boolean op;
    private final Inventory inventory = new Inventory(36, "");
    private InventoryView openView;

    public Player(String name, boolean op, Location location) {
        this.name = name;
        this.op = op;
        this.location = location;
    }

    @Override
    public String getName() { return name; }
    public UUID getUniqueId() { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }
    public boolean isOp() { return op; }
    @Override
    public boolean hasPermission(String permission) { return op; }
    public Inventory getInventory() { return inventory; }
    /**
     * Gives null when nothing is open, where the server always returns at least the player's own
     * inventory view.
     */
    public InventoryView getOpenInventory() { return openView; }

    @Override
    public void sendMessage(String message) { Bukkit.getServer().print("[" + name + "] " + ChatColor.stripColor(message)); }
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) { sendMessage("title: " + title + " | " + subtitle); }
    public void sendActionBar(String message) { sendMessage("action bar: " + message); }
    public void playSound(Location location, Sound sound, float volume, float pitch) { }

    @Override
    public boolean teleport(Location to) {
        super.teleport(to);
        sendMessage("teleported to " + to.getX() + " " + to.getY() + " " + to.getZ());
        return true;
    }

    public InventoryView openInventory(Inventory top) {
        closeInventory();
        openView = new InventoryView(top, this);
        sendMessage("opens \"" + top.title + "\"");
        top.print();
        return openView;
    }

    public void closeInventory() {
        InventoryView closed = openView;
        openView = null;
        if (closed != null) Bukkit.getServer().getPluginManager().callEvent(new InventoryCloseEvent(closed));
    }
}
