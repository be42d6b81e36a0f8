// Stand-in for the Paper server API.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event {
    private final InventoryView view;
    private final int rawSlot;

    public InventoryClickEvent(InventoryView view, int rawSlot) {
        this.view = view;
        this.rawSlot = rawSlot;
    }

    public InventoryView getView() { return view; }
    public int getRawSlot() { return rawSlot; }
    public Player getWhoClicked() { return view.player(); }

    public Inventory getClickedInventory() {
        return rawSlot < view.top().getSize() ? view.top() : view.player().getInventory();
    }

    public ItemStack getCurrentItem() {
        int size = view.top().getSize();
        // Bottom slots map straight to rawSlot minus the top size; Bukkit's view places the hotbar
        // after the main rows.
        return getClickedInventory().getItem(rawSlot < size ? rawSlot : rawSlot - size);
    }
}
