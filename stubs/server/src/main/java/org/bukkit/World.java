// Stand-in for the Paper server API: only what hanMinigame calls.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.TextDisplay;

/** One world of the stand-in: its registry of live display entities. Every chunk counts as loaded. */
public class World {
    private final String name;
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Set<Long> forceLoaded = new HashSet<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    public Entity spawnEntity(Location location, EntityType type) {
        Location at = new Location(this, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        Entity e = switch (type) {
            case BLOCK_DISPLAY -> new BlockDisplay(at);
            case TEXT_DISPLAY -> new TextDisplay(at);
            case ITEM_DISPLAY -> new ItemDisplay(at);
        };
        entities.put(e.getEntityId(), e);
        return e;
    }

    public void removeEntity(Entity e) { entities.remove(e.getEntityId()); }

    public List<Entity> getEntities() { return new ArrayList<>(entities.values()); }

    public Entity getEntity(int id) { return entities.get(id); }

    public void setChunkForceLoaded(int x, int z, boolean forced) {
        long key = ((long) x << 32) | (z & 0xFFFFFFFFL);
        if (forced) forceLoaded.add(key); else forceLoaded.remove(key);
    }

    public boolean isChunkLoaded(int x, int z) { return true; }

    /**
     * Does nothing; on a real server, players nearby hear the sound.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {}
}
