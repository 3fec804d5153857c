// Stand-in for the Paper server: worlds, players, plug-ins, commands and a tick clock, with no game behind them.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File workDir;
    private final Consumer<String> out;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Set<String> defaultPermissions = new HashSet<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Logger logger;

    /** A server whose plug-ins keep their data under workDir/plugins, printing each line it shows to out. */
    public Server(File workDir, Consumer<String> out) {
        this.workDir = workDir;
        this.out = out;
        this.logger = logger("Server");
        worlds.put("world", new World("world"));
        Bukkit.setServer(this);
    }

    // ---- what plug-ins call ----

    public World getWorld(String name) { return worlds.get(name); }

    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }

    public int broadcast(Component message) {
        print("broadcast", message);
        // Counts every player plus the console without checking permissions, unlike Paper, which
        // counts only the recipients that hold the broadcast permission.
        return players.size() + 1;
    }

    public BukkitScheduler getScheduler() { return scheduler; }

    public PluginManager getPluginManager() { return pluginManager; }

    public ConsoleCommandSender getConsoleSender() { return console; }

    public Logger getLogger() { return logger; }

    /** Runs a command line (no leading slash) as the sender. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (sender == console) out.accept("[console] > " + commandLine);
        String[] parts = commandLine.trim().split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        try {
            // A false result sends no usage message here, while Bukkit sends the command's usage
            // from plugin.yml.
            return command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException e) {
            error("Unhandled exception executing command '" + commandLine + "'", e);
            return false;
        }
    }

    // ---- what the stand-in console uses ----

    public void print(String receiver, Component message) {
        out.accept("[" + receiver + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    public void error(String what, Throwable e) {
        out.accept("[error] " + what + ": " + e);
        e.printStackTrace();
    }

    public boolean isDefaultPermission(String node) { return defaultPermissions.contains(node); }

    /**
     * An exact, case-sensitive name only; Bukkit's getPlayer also matches a case-insensitive name
     * prefix.
     */
    public Player getPlayer(String name) { return players.get(name); }

    public Player addPlayer(String name, boolean op) {
        Player p = new Player(name, new Location(worlds.get("world"), 0.5, 64, 0.5), op);
        players.put(name, p);
        return p;
    }

    public void removePlayer(String name) { players.remove(name); }

    public List<String> getPlayerNames() { return new ArrayList<>(players.keySet()); }

    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase()); }

    /** Loads a plug-in jar (or classes folder) from its plugin.yml, with a class loader of its own, and enables it. */
    public Plugin loadPlugin(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader());
        URL descriptor = loader.findResource("plugin.yml");
        if (descriptor == null) throw new IllegalArgumentException(jar + " has no plugin.yml");
        Map<String, Object> yml;
        try (InputStream in = descriptor.openStream()) {
            yml = new Yaml().load(in);
        }
        String name = String.valueOf(yml.get("name"));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(String.valueOf(yml.get("main"))).getDeclaredConstructor().newInstance();
        Map<String, PluginCommand> own = new LinkedHashMap<>();
        if (yml.get("commands") instanceof Map<?, ?> cmds) {
            cmds.forEach((k, v) -> {
                List<String> aliases = new ArrayList<>();
                if (v instanceof Map<?, ?> m && m.get("aliases") instanceof List<?> l) l.forEach(a -> aliases.add(String.valueOf(a)));
                PluginCommand c = new PluginCommand(String.valueOf(k));
                own.put(c.getName(), c);
                // Only the bare name and aliases are registered; Bukkit also adds a
                // pluginname:command form.
                commands.put(c.getName().toLowerCase(), c);
                aliases.forEach(a -> commands.putIfAbsent(a.toLowerCase(), c));
            });
        }
        if (yml.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((k, v) -> {
                // Only default: true is recorded; Bukkit also honours op, not op and false, and
                // treats a missing default as op.
                if (v instanceof Map<?, ?> m && Boolean.TRUE.equals(m.get("default"))) defaultPermissions.add(String.valueOf(k));
            });
        }
        plugin.init(name, this, new File(workDir, "plugins/" + name), loader, logger(name), own);
        pluginManager.addPlugin(plugin);
        out.accept("[console] Enabling " + name);
        plugin.setEnabled(true);
        return plugin;
    }

    /** onDisable for each plug-in, last loaded first. */
    public void stop() {
        List<Plugin> all = pluginManager.getPlugins();
        for (int i = all.size() - 1; i >= 0; i--) {
            Plugin p = all.get(i);
            out.accept("[console] Disabling " + p.getName());
            ((JavaPlugin) p).setEnabled(false);
            scheduler.cancelTasks(p);
            pluginManager.disable(p);
        }
    }

    private Logger logger(String name) {
        Logger l = Logger.getAnonymousLogger();
        l.setUseParentHandlers(false);
        l.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { out.accept("[log] [" + name + "] " + r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return l;
    }
}
