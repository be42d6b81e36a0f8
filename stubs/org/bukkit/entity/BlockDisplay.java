// Stand-in for the Paper server API.
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

/**
 * Paper's BlockDisplay is an interface, not a class.
 */
public class BlockDisplay extends Display {
    private BlockData block;

    public void setBlock(BlockData block) { this.block = block; }

    @Override
    public String toString() { return "BlockDisplay " + block.getMaterial(); }
}
