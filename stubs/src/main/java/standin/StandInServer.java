// Stand-in for a Minecraft server: loads plugins, runs their timer tasks and console commands.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInServer implements Server, BukkitScheduler {
    private final File pluginsFolder;
    private final PrintStream out;
    private final List<Player> players = new ArrayList<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    private final CommandSender console = new CommandSender() {
        public String getName() {
            return "CONSOLE";
        }

        public void sendMessage(String message) {
            out.println(message);
        }
    };

    /** A player given as "name:op" is an operator. */
    public StandInServer(File pluginsFolder, PrintStream out, String... players) {
        this.pluginsFolder = pluginsFolder;
        this.out = out;
        for (String player : players) {
            this.players.add(new OnlinePlayer(player.split(":")[0], player.endsWith(":op"), out));
        }
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("plugins"), System.out, args);
        for (File jar : server.pluginsFolder.listFiles((folder, name) -> name.endsWith(".jar"))) {
            server.load(jar);
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add));
        reader.setDaemon(true);
        reader.start();
        while (true) {
            server.tick();
            for (String line; (line = lines.poll()) != null;) {
                if (!server.runLine(line)) {
                    return;
                }
            }
            Thread.sleep(50);
        }
    }

    /** Loads a plugin from a jar or a classes folder and enables it. */
    public JavaPlugin load(File jarOrFolder) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jarOrFolder.toURI().toURL()}, getClass().getClassLoader());
        PluginDescriptionFile description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(pluginsFolder, description.getName()));
        plugins.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    /** Runs one console line; false once it was "stop". */
    public boolean runLine(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].equalsIgnoreCase("stop")) {
            stop();
            return false;
        }
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(words[0]);
            if (command != null) {
                command.execute(console, words[0], Arrays.copyOfRange(words, 1, words.length));
                return true;
            }
        }
        out.println("Unknown command: " + words[0]);
        return true;
    }

    public void tick() {
        for (Task task : new ArrayList<>(tasks)) {
            // Any period below 1 repeats every tick here, whereas Bukkit runs a task with a
            // negative period only once.
            if (tick >= task.start && (tick - task.start) % Math.max(1, task.period) == 0) {
                task.runnable.run();
            }
        }
        tick++;
    }

    /**
     * Disables and drops the plugins but leaves the process running, whereas a real server's stop
     * shuts it down.
     */
    public void stop() {
        plugins.forEach(JavaPlugin::onDisable);
        plugins.clear();
        tasks.clear();
    }

    public List<Player> getOnlinePlayers() {
        return players;
    }

    public BukkitScheduler getScheduler() {
        return this;
    }

    public int broadcastMessage(String message) {
        players.forEach(player -> player.sendMessage(message));
        console.sendMessage(message);
        return players.size() + 1;
    }

    public int getPort() {
        // Read from the port system property, whereas a real server takes it from
        // server.properties.
        return Integer.getInteger("port", 25565);
    }

    public String getVersion() {
        return "StandInServer 1.0";
    }

    public String getBukkitVersion() {
        return "1.0-STANDIN";
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(runnable, tick + delay, period);
        tasks.add(task);
        return task;
    }

    private record Task(Runnable runnable, long start, long period) implements BukkitTask {
    }

    private record OnlinePlayer(String getName, boolean isOp, PrintStream out) implements Player {
        public void sendMessage(String message) {
            out.println("[" + getName + "] " + message);
        }

        public boolean hasPermission(String permission) {
            return isOp;
        }
    }
}
