// Stand-in for the Paper server API: only what hanMinigame calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class BlockDisplay extends Display {
    /**
     * Starts as white concrete here, while a block display newly spawned in the game shows air.
     */
    private BlockData block = new BlockData(Material.WHITE_CONCRETE);

    public BlockDisplay(Location location) { super(location); }

    @Override public EntityType getType() { return EntityType.BLOCK_DISPLAY; }

    public BlockData getBlock() { return block; }
    public void setBlock(BlockData block) { this.block = block; }
}
