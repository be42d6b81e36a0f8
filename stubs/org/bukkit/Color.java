// Stand-in for the Paper server API.
package org.bukkit;

public class Color {
    private final int argb;

    private Color(int argb) { this.argb = argb; }

    /**
     * No range check in this stub; Bukkit rejects components outside 0 to 255.
     */
    public static Color fromARGB(int alpha, int red, int green, int blue) { return new Color(alpha << 24 | red << 16 | green << 8 | blue); }
}
