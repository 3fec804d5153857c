// Stand-in for the Paper server API: only what hanMinigame calls.
package org.bukkit.entity;

public enum EntityType { BLOCK_DISPLAY, TEXT_DISPLAY, ITEM_DISPLAY }
