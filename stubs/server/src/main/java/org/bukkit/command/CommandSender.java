// Stand-in for the Paper server API: only what hanMinigame calls.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    void sendMessage(Component message);

    boolean hasPermission(String node);

    String getName();
}
