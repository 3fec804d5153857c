// Stand-in for the Paper server API: only what hanMinigame calls.
package org.bukkit.event;

public abstract class Event {}
