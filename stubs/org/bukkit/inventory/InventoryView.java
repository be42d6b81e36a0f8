// Stand-in for the Paper server API.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

public record InventoryView(Inventory top, Player player) {
    public String getTitle() { return top.title; }
}
