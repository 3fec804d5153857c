// Stand-in for the Paper server API: only what hanMinigame calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class ItemDisplay extends Display {
    private ItemStack itemStack;

    public ItemDisplay(Location location) { super(location); }

    @Override public EntityType getType() { return EntityType.ITEM_DISPLAY; }

    public ItemStack getItemStack() { return itemStack; }
    public void setItemStack(ItemStack itemStack) { this.itemStack = itemStack; }
}
