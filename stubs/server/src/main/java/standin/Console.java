// Stand-in for the Paper server's console: loads plug-in jars, then takes typed lines as players' actions.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Lines: join, quit, tp, lookat, move, sneak, click, chat, "player: /command", "/command", tab, tick,
 * entities, kill, stop. Any other line whose first word is a plug-in's command runs as the console's.
 */
public class Console {
    private final Server server;
    private final Consumer<String> out;
    private boolean stopped;

    public Console(Server server, Consumer<String> out) {
        this.server = server;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        Consumer<String> out = line -> { System.out.println(line); System.out.flush(); };
        Server server = new Server(new File("."), out);
        for (String jar : args) server.loadPlugin(new File(jar));
        Console console = new Console(server, out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!console.stopped && (line = in.readLine()) != null) console.handle(line);
        if (!console.stopped) console.handle("stop");
    }

    public boolean isStopped() { return stopped; }

    public void handle(String line) {
        // A tab line keeps its trailing space: it asks for the next word.
        line = line.startsWith("tab ") ? line.stripLeading() : line.strip();
        if (line.isEmpty() || line.startsWith("#")) return;
        try {
            run(line);
        } catch (RuntimeException e) {
            out.accept("[console] " + e.getMessage());
        }
    }

    private void run(String line) {
        int colon = line.indexOf(": /");
        if (colon > 0 && !line.substring(0, colon).contains(" ")) {
            command(player(line.substring(0, colon)), line.substring(colon + 3));
            return;
        }
        if (line.startsWith("/")) {
            command(server.getConsoleSender(), line.substring(1));
            return;
        }
        String[] a = line.split(" +");
        switch (a[0]) {
            case "join" -> {
                if (server.getPlayer(a[1]) != null) throw new IllegalArgumentException(a[1] + " is already here");
                server.addPlayer(a[1], a.length > 2 && a[2].equals("op"));
                out.accept("[console] " + a[1] + " joined the game");
            }
            case "quit" -> {
                Player p = player(a[1]);
                server.getPluginManager().callEvent(new PlayerQuitEvent(p));
                server.removePlayer(a[1]);
                out.accept("[console] " + a[1] + " left the game");
            }
            case "tp" -> {
                Player p = player(a[1]);
                Location l = p.getLocation();
                float yaw = a.length > 5 ? Float.parseFloat(a[5]) : l.getYaw();
                float pitch = a.length > 6 ? Float.parseFloat(a[6]) : l.getPitch();
                p.teleport(new Location(l.getWorld(), d(a[2]), d(a[3]), d(a[4]), yaw, pitch));
            }
            case "lookat" -> {
                Player p = player(a[1]);
                Location eye = p.getEyeLocation();
                double dx = d(a[2]) - eye.getX(), dy = d(a[3]) - eye.getY(), dz = d(a[4]) - eye.getZ();
                float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
                float pitch = (float) Math.toDegrees(-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
                p.setRotation(yaw, pitch);
            }
            case "move" -> {
                Player p = player(a[1]);
                Location from = p.getLocation();
                PlayerMoveEvent e = new PlayerMoveEvent(p, new Location(from.getWorld(), d(a[2]), d(a[3]), d(a[4]), from.getYaw(), from.getPitch()));
                server.getPluginManager().callEvent(e);
                if (!e.isCancelled()) p.teleport(e.getTo());
            }
            case "sneak" -> {
                Player p = player(a[1]);
                boolean on = a[2].equals("on");
                PlayerToggleSneakEvent e = new PlayerToggleSneakEvent(p, on);
                server.getPluginManager().callEvent(e);
                if (!e.isCancelled()) p.setSneaking(on);
            }
            case "click" -> {
                Player p = player(a[1]);
                Action action = a[2].equals("right") ? Action.RIGHT_CLICK_AIR : Action.LEFT_CLICK_AIR;
                // Always sends an air click with the main hand, so a click never targets a block
                // or comes from the off hand.
                server.getPluginManager().callEvent(new PlayerInteractEvent(p, action, EquipmentSlot.HAND));
            }
            case "chat" -> {
                Player p = player(a[1]);
                String text = line.substring(line.indexOf(a[1]) + a[1].length()).strip();
                AsyncPlayerChatEvent e = new AsyncPlayerChatEvent(p, text);
                // Fires the chat event synchronously on the console's thread and waits for it,
                // while a real server fires this event asynchronously, off the main thread.
                server.getPluginManager().callEvent(e);
                if (!e.isCancelled()) out.accept("[chat] <" + p.getName() + "> " + text);
            }
            case "tab" -> {
                Player p = player(a[1]);
                String cmd = line.substring(line.indexOf(a[1]) + a[1].length() + 1);
                if (cmd.startsWith("/")) cmd = cmd.substring(1);
                String[] parts = cmd.split(" ", -1);
                PluginCommand c = server.getCommand(parts[0]);
                // Asks only the command's own tab completer, while a real server falls back to
                // online player names when a command has no completer.
                List<String> options = c == null || c.getTabCompleter() == null ? List.of()
                    : c.getTabCompleter().onTabComplete(p, c, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
                out.accept("[" + p.getName() + "] tab: " + String.join(", ", options == null ? List.of() : options));
            }
            case "tick" -> server.getScheduler().tick(a.length > 1 ? Long.parseLong(a[1]) : 1);
            case "entities" -> {
                for (World w : server.getWorlds()) for (Entity e : w.getEntities()) out.accept("[console] " + describe(e));
            }
            case "kill" -> {
                int id = Integer.parseInt(a[1]);
                for (World w : server.getWorlds()) {
                    Entity e = w.getEntity(id);
                    if (e != null) { e.remove(); out.accept("[console] killed " + id); return; }
                }
                throw new IllegalArgumentException("no entity " + id);
            }
            case "stop" -> {
                server.stop();
                stopped = true;
            }
            default -> {
                if (server.getCommand(a[0]) == null) throw new IllegalArgumentException("Unknown line: " + line);
                command(server.getConsoleSender(), line);
            }
        }
    }

    private void command(CommandSender sender, String commandLine) {
        if (sender instanceof Player) out.accept("[" + sender.getName() + "] > /" + commandLine);
        server.dispatchCommand(sender, commandLine);
    }

    private Player player(String name) {
        Player p = server.getPlayer(name);
        if (p == null) throw new IllegalArgumentException("No player " + name + " (join first)");
        return p;
    }

    private static double d(String s) { return Double.parseDouble(s); }

    private String describe(Entity e) {
        Location l = e.getLocation();
        StringBuilder sb = new StringBuilder().append(e.getEntityId()).append(' ').append(e.getType())
            .append(String.format(" %.2f %.2f %.2f", l.getX(), l.getY(), l.getZ()));
        if (e instanceof BlockDisplay b) sb.append(' ').append(b.getBlock().getMaterial());
        if (e instanceof ItemDisplay i && i.getItemStack() != null) sb.append(' ').append(i.getItemStack().getType());
        if (e instanceof TextDisplay t) {
            sb.append(" \"").append(PlainTextComponentSerializer.plainText().serialize(t.text()).replace("\n", " / ")).append('"');
        }
        StringBuilder hidden = new StringBuilder();
        for (String name : server.getPlayerNames()) if (!server.getPlayer(name).canSee(e)) hidden.append(' ').append(name);
        if (hidden.length() > 0) sb.append(" hidden from").append(hidden);
        return sb.toString();
    }
}
