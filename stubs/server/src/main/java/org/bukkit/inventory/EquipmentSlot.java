// Stand-in for the Paper server API: only what hanMinigame calls.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND }
