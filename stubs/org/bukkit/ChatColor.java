// Stand-in for the Paper server API.
package org.bukkit;

public enum ChatColor {
    DARK_GREEN('2'), DARK_RED('4'), DARK_PURPLE('5'), GOLD('6'), GRAY('7'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'),
    LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f'), BOLD('l'), UNDERLINE('n');

    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override
    public String toString() { return "§" + code; }

    /**
     * Strips the section sign with any following character, while Bukkit strips only valid code
     * characters.
     */
    public static String stripColor(String text) { return text == null ? null : text.replaceAll("§.", ""); }
}
