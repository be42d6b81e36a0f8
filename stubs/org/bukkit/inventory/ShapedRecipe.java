// Stand-in for the Paper server API.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapedRecipe {
    public final NamespacedKey key;
    public final ItemStack result;
    public String[] rows;
    public final Map<Character, Material> ingredients = new HashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result;
    }

    public void shape(String... rows) { this.rows = rows; }
    /**
     * Accepts any key, while Bukkit rejects a key that does not appear in the shape.
     */
    public void setIngredient(char key, Material ingredient) { ingredients.put(key, ingredient); }
}
