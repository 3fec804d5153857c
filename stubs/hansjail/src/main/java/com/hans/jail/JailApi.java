// Stand-in for the HansJail plug-in's API: what hanMinigame's JailBridge looks up by reflection.
package com.hans.jail;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.bukkit.OfflinePlayer;

/** Each player's remaining jail seconds, and whether the countdown is frozen. */
public final class JailApi {
    private static final Map<UUID, Long> SECONDS = new HashMap<>();
    private static final Set<UUID> FROZEN = new HashSet<>();

    private JailApi() {}

    public static boolean isJailed(OfflinePlayer player) { return getRemainingSeconds(player) > 0; }

    public static long getRemainingSeconds(OfflinePlayer player) { return SECONDS.getOrDefault(player.getUniqueId(), 0L); }

    /** Adds (or, when negative, takes off) seconds; a sentence never goes below zero. */
    public static void addSeconds(OfflinePlayer player, long seconds) {
        setSeconds(player.getUniqueId(), getRemainingSeconds(player) + seconds);
    }

    public static void freeze(OfflinePlayer player) { FROZEN.add(player.getUniqueId()); }

    public static void unfreeze(OfflinePlayer player) { FROZEN.remove(player.getUniqueId()); }

    static void setSeconds(UUID id, long seconds) {
        if (seconds > 0) SECONDS.put(id, seconds); else SECONDS.remove(id);
    }

    /** One second served by every jailed player whose countdown is not frozen. */
    static void countDown() {
        for (UUID id : Set.copyOf(SECONDS.keySet())) if (!FROZEN.contains(id)) setSeconds(id, SECONDS.get(id) - 1);
    }

    static void clear() {
        SECONDS.clear();
        FROZEN.clear();
    }
}
