// Stand-in for the Paper server API.
package org.bukkit.inventory;

import org.bukkit.Bukkit;

public class Inventory {
    private final ItemStack[] items;
    public final String title;

    public Inventory(int size, String title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    public int getSize() { return items.length; }
    public ItemStack getItem(int slot) { return items[slot]; }
    public void setItem(int slot, ItemStack item) { items[slot] = item; }

    /**
     * Each item takes the first empty slot without stacking and returns nothing, while Bukkit
     * merges stacks and returns what did not fit.
     */
    public void addItem(ItemStack... added) {
        for (ItemStack item : added) {
            for (int slot = 0; slot < items.length; slot++) {
                if (items[slot] == null) {
                    items[slot] = item;
                    break;
                }
            }
        }
    }

    public void print() {
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] != null) Bukkit.getServer().print(slot + " " + items[slot]);
        }
    }
}
