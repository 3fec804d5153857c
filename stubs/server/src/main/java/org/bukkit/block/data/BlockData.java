// Stand-in for the Paper server API: only what hanMinigame calls.
package org.bukkit.block.data;

import org.bukkit.Material;

public final class BlockData {
    private final Material material;

    public BlockData(Material material) { this.material = material; }

    public Material getMaterial() { return material; }
}
