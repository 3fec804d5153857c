// Stand-in for the Paper server API: only what hanMinigame calls.
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;

public class ConsoleCommandSender implements CommandSender {
    @Override public void sendMessage(Component message) { Bukkit.getServer().print("console", message); }

    @Override public boolean hasPermission(String node) { return true; }

    @Override public String getName() { return "CONSOLE"; }
}
