// Stand-in for the Paper server API.
package org.bukkit;

public interface OfflinePlayer {
    String getName();
}
