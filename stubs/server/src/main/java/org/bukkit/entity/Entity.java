// Stand-in for the Paper server API: only what hanMinigame calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

/** An entity of the stand-in world: a position and a life, nothing rendered. */
public abstract class Entity {
    private static int nextId = 1;

    private final int entityId = nextId++;
    protected Location location;
    private boolean removed, persistent, glowing;

    protected Entity(Location location) { this.location = location.clone(); }

    public int getEntityId() { return entityId; }

    public Location getLocation() { return location.clone(); }

    public World getWorld() { return location.getWorld(); }

    public boolean teleport(Location to) {
        // Always moves the entity and returns true here, even after remove, while Bukkit returns
        // false for a removed entity.
        location = to.clone();
        return true;
    }

    public void setRotation(float yaw, float pitch) {
        location.setYaw(yaw);
        location.setPitch(pitch);
    }

    public void remove() {
        if (removed) return;
        removed = true;
        if (getWorld() != null) getWorld().removeEntity(this);
    }

    public boolean isValid() { return !removed; }

    public boolean isDead() { return removed; }

    public boolean isPersistent() { return persistent; }

    public void setPersistent(boolean persistent) { this.persistent = persistent; }

    public boolean isGlowing() { return glowing; }

    public void setGlowing(boolean glowing) { this.glowing = glowing; }

    public abstract EntityType getType();
}
