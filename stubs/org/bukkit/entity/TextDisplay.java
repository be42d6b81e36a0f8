// Stand-in for the Paper server API.
package org.bukkit.entity;

import org.bukkit.ChatColor;
import org.bukkit.Color;

/**
 * Paper's TextDisplay is an interface, not a class.
 */
public class TextDisplay extends Display {
    private String text;
    private Color backgroundColor;

    public void setText(String text) { this.text = text; }
    public void setBackgroundColor(Color color) { this.backgroundColor = color; }

    @Override
    public String toString() { return "TextDisplay " + ChatColor.stripColor(text).replace("\n", " / "); }
}
