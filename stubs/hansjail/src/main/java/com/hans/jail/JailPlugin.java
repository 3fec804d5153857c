// Stand-in for the HansJail plug-in: keeps sentences, counts them down, and takes "jail <player> [seconds]".
package com.hans.jail;

import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class JailPlugin extends JavaPlugin {
    @Override public void onEnable() {
        JailApi.clear();
        getServer().getScheduler().runTaskTimer(this, JailApi::countDown, 20L, 20L);
        getCommand("jail").setExecutor((sender, command, label, args) -> {
            if (args.length == 0) return false;
            Player p = Bukkit.getServer().getPlayer(args[0]);
            if (p == null) {
                sender.sendMessage(Component.text("No player " + args[0]));
                return true;
            }
            if (args.length > 1) JailApi.setSeconds(p.getUniqueId(), Long.parseLong(args[1]));
            sender.sendMessage(Component.text(p.getName() + ": " + JailApi.getRemainingSeconds(p) + "s"
                + (JailApi.isJailed(p) ? "" : " (free)")));
            return true;
        });
    }
}
