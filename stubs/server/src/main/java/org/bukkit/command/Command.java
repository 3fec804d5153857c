// Stand-in for the Paper server API: only what hanMinigame calls.
package org.bukkit.command;

public class Command {
    private final String name;
    protected Command(String name) { this.name = name; }

    public String getName() { return name; }
}
