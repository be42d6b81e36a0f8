// Stand-in for the Paper server API.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;

public class ItemMeta {
    private String displayName;
    private List<String> lore = new ArrayList<>();

    public String getDisplayName() { return displayName; }
    public boolean hasDisplayName() { return displayName != null; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public boolean hasLore() { return !lore.isEmpty(); }
    /**
     * Gives an empty list when there is no lore, where Bukkit gives null.
     */
    public List<String> getLore() { return new ArrayList<>(lore); }
    public void setLore(List<String> lore) { this.lore = new ArrayList<>(lore); }

    @Override
    public ItemMeta clone() {
        ItemMeta copy = new ItemMeta();
        copy.displayName = displayName;
        copy.lore = getLore();
        return copy;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(hasDisplayName() ? displayName : "");
        for (String line : lore) text.append(" | ").append(line);
        return ChatColor.stripColor(text.toString());
    }
}
