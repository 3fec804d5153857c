// Stand-in for the Paper server API: only what hanMinigame calls.
package org.bukkit.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/** A player typed in at the stand-in console: what it is sent is printed as "[name] text". */
public class Player extends Entity implements CommandSender, OfflinePlayer {
    public static final double EYE_HEIGHT = 1.62;

    private final String name;
    private final UUID uniqueId;
    private final boolean op;
    private final Set<Entity> hidden = new HashSet<>();
    private boolean sneaking;

    public Player(String name, Location location, boolean op) {
        super(location);
        this.name = name;
        this.op = op;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
    }

    /**
     * Gives null here, while a real player's type is EntityType.PLAYER.
     */
    @Override public EntityType getType() { return null; }
    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uniqueId; }

    @Override public boolean hasPermission(String node) { return op || Bukkit.getServer().isDefaultPermission(node); }

    @Override public void sendMessage(Component message) { Bukkit.getServer().print(name, message); }

    public Component displayName() { return Component.text(name); }

    public Location getEyeLocation() {
        Location eye = getLocation();
        eye.setY(eye.getY() + EYE_HEIGHT);
        return eye;
    }

    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }

    /**
     * Plays nothing, and all four arguments are ignored.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {}

    /**
     * Only records the entity so that canSee reports it, while the real call also stops sending it
     * to the player.
     */
    public void hideEntity(Plugin plugin, Entity entity) { hidden.add(entity); }

    public boolean canSee(Entity entity) { return !hidden.contains(entity); }
}
