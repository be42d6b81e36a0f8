// Stand-in for the Paper server API.
package org.bukkit;

public enum Particle { FLAME, LAVA, WITCH, PORTAL }
