/*
 * Runs a Bukkit plugin that periodically measures heap usage and calls System.gc() when used
 * memory exceeds a configured byte threshold, and offers commands for a manual collection and for
 * writing a diagnostic file. onEnable loads the config into fields, optionally opens an
 * append-mode writer shared by logDebug and a logger handler, runs a blocking update check,
 * registers both commands on this class, and then starts the repeating check. onDisable closes the
 * shared writer, and the diagnostic dump reads the same debug file back by path.
 */
package tech.ixrivan.ramcleanerplus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Scanner;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The class is both the plugin and the executor for both commands, because onEnable passes this to
 * setExecutor for each of them.
 */
public class RAMCleanerPLUS extends JavaPlugin implements CommandExecutor {

    /**
     * The threshold is in bytes and is compared with totalMemory minus freeMemory, which counts
     * only the heap the JVM has currently reserved.
     */
    private long ramThreshold;
    /**
     * The interval is the timer period in server ticks.
     */
    private long interval;
    private boolean debug;
    private boolean autoNotify;
    private File debugFile;
    /**
     * The writer is opened only when debug is true and file setup succeeds, and stays null
     * otherwise; logDebug and the handler both write through this one instance.
     */
    private FileWriter debugWriter;

    private int getResourceId() {
        return 108858;
    }

    @Override
    public void onEnable() {
        saveDefaultConfig();

        // Settings are read once at enable, so config edits take effect only after the plugin is
        // enabled again.
        ramThreshold = getConfig().getLong("max_ram", 12884901888L); // Standard: 12 GB in Bytes
        interval = getConfig().getLong("check_interval", 6000L); // Standard: 300 Sekunden (6000 Ticks)
        debug = getConfig().getBoolean("debug", false);
        autoNotify = getConfig().getBoolean("auto_notify", false);

        if (debug) {
            File dataFolder = getDataFolder();
            if (!dataFolder.exists()) {
                dataFolder.mkdir();
            }
            debugFile = new File(dataFolder, "debug.yml");
            try {
                if (!debugFile.exists()) {
                    debugFile.createNewFile();
                }
                // Opening in append mode keeps lines from earlier runs, and handing the same
                // writer to the handler makes logger output and logDebug lines interleave in one
                // file.
                debugWriter = new FileWriter(debugFile, true);
                getLogger().addHandler(new CustomConsoleHandler(debugWriter));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The check runs synchronously inside onEnable, so startup waits for the HTTP response or
        // a failure.
        if (getConfig().getBoolean("check_for_updates", true)) {
            int resourceId = getResourceId(); // Rufen Sie die Ressourcen-ID aus der Methode ab
            try {
                URL url = new URL(getConfig().getString("update_url", "https://api.spigotmc.org/legacy/update.php?resource=") + resourceId);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                // Only the first response line is parsed, and it must be a JSON object with a
                // string "version" field.
                String response = reader.readLine();
                reader.close();

                JSONParser parser = new JSONParser();
                // A non-object response throws ClassCastException, and a missing version yields
                // null, which fails in split; both are caught as RuntimeException, as is a
                // NumberFormatException from the version compare.
                JSONObject json = (JSONObject) parser.parse(response);
                String currentVersion = getDescription().getVersion();
                String latestVersion = (String) json.get("version");

                if (isNewerVersionAvailable(currentVersion, latestVersion)) {
                    getLogger().info("Eine neue Version von " + getDescription().getName() + " ist verfügbar: " + latestVersion);
                    // Only players online at this moment are told; anyone joining later gets no
                    // message.
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        if (player.hasPermission("*") || player.isOp()) {
                            player.sendMessage(ChatColor.RED + "Eine neue Version von " + getDescription().getName() + " ist verfügbar: " + latestVersion);
                        }
                    }
                }
            } catch (IOException | ParseException | RuntimeException e) {
                e.printStackTrace();
            }
        }

        this.getCommand("RAMBOOST").setExecutor(this);
        this.getCommand("RAMBOOSTDEBUG").setExecutor(this);

        // The zero delay runs the first check on the next tick, and the task runs on the main
        // server thread.
        getServer().getScheduler().runTaskTimer(this, () -> {
            Runtime runtime = Runtime.getRuntime();
            // For example, 8 GB reserved with 3 GB free gives 5 GB used, which is below the 12 GB
            // default, so nothing happens.
            long usedMemory = runtime.totalMemory() - runtime.freeMemory();
            if (usedMemory > ramThreshold) {
                if (debug) {
                    logDebug("RAM usage exceeded threshold. Triggering garbage collection.");
                }
                // System.gc() is only a request, so the JVM may skip or defer the collection.
                triggerGarbageCollection();
                if (autoNotify) {
                    getServer().broadcastMessage(getConfig().getString("messages.auto_ram_boost_triggered", "RAMBoost: Garbage Collection wurde automatisch angestoßen."));
                }
            }
        }, 0, interval);
    }

    /**
     * Segments are compared numerically from left to right, and the first difference decides. For
     * example, "1.2" against "1.10" returns true because 10 > 2, and "1.2" against "1.2.1" returns
     * true because the shared prefix is equal and the latest version has more parts. A non-numeric
     * segment such as "0-beta" throws NumberFormatException.
     */
    private boolean isNewerVersionAvailable(String currentVersion, String latestVersion) {
        String[] currentParts = currentVersion.split("\\.");
        String[] latestParts = latestVersion.split("\\.");

        for (int i = 0; i < Math.min(currentParts.length, latestParts.length); i++) {
            int current = Integer.parseInt(currentParts[i]);
            int latest = Integer.parseInt(latestParts[i]);

            if (latest > current) {
                return true;
            } else if (latest < current) {
                return false;
            }
        }

        return latestParts.length > currentParts.length;
    }

    @Override
    public void onDisable() {
        // The null check covers the case where debug was on but opening the file failed.
        if (debug && debugWriter != null) {
            try {
                debugWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The registered command name is compared, not the label, so aliases of either command
        // also match here.
        if (command.getName().equalsIgnoreCase("RAMBOOST")) {
            if (debug) {
                logDebug("RAMBoost command executed by " + sender.getName());
            }
            triggerGarbageCollection();
            sender.sendMessage(getConfig().getString("messages.manual_ram_boost_triggered", "RAMBoost: Garbage Collection angestoßen."));
            return true;
        } else if (command.getName().equalsIgnoreCase("RAMBOOSTDEBUG")) {
            // The dump is written whether or not debug is enabled.
            generateDeveloperDebugFile();
            sender.sendMessage("Developer-Debug-Datei wurde erstellt.");
            return true;
        }
        return false;
    }

    private void triggerGarbageCollection() {
        System.gc();
    }

    /**
     * The handler copies WARNING and SEVERE records to the debug file and then passes every
     * record, whatever its level, on to normal console handling. It sees only records that reach
     * the plugin's own logger.
     */
    private class CustomConsoleHandler extends ConsoleHandler {
        private final FileWriter debugWriter;

        public CustomConsoleHandler(FileWriter debugWriter) {
            this.debugWriter = debugWriter;
        }

        @Override
        public synchronized void publish(LogRecord record) {
            if (record.getLevel() == Level.WARNING || record.getLevel() == Level.SEVERE) {
                try {
                    // getMessage returns the raw message, so any {0} parameters are written
                    // unformatted.
                    debugWriter.write("[" + record.getLevel() + "] " + record.getMessage() + "\n");
                    debugWriter.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            super.publish(record);
        }
    }

    /**
     * Callers must ensure debugWriter is non-null; both call sites check the debug flag first.
     */
    private void logDebug(String message) {
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));
        String logMessage = timestamp + " - " + message + "\n";
        try {
            debugWriter.write(logMessage);
            debugWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Append mode is false, so each run replaces the previous dump.
     */
    private void generateDeveloperDebugFile() {
        File developerDebugFile = new File(getDataFolder(), "developer-debug.yml");
        try {
            if (!developerDebugFile.exists()) {
                developerDebugFile.createNewFile();
            }
            FileWriter developerDebugWriter = new FileWriter(developerDebugFile, false);

            String serverIP = "**.**.***.***";
            int serverPort = getServer().getPort();
            String javaVersion = System.getProperty("java.version");
            String serverVersion = getServer().getVersion();
            String serverBukkitVersion = getServer().getBukkitVersion();
            LocalDateTime timestamp = LocalDateTime.now(); // Get current timestamp

            developerDebugWriter.write("RAMCleanerULTRA Developer Debug File\n\n");
            developerDebugWriter.write("----Server Info----\n");
            developerDebugWriter.write("Server IP: " + serverIP + "\n");
            developerDebugWriter.write("Server Port: " + serverPort + "\n");
            developerDebugWriter.write("Java Version: " + javaVersion + "\n");
            developerDebugWriter.write("Server Version: " + serverVersion + "\n");
            developerDebugWriter.write("Server Bukkit Version: " + serverBukkitVersion + "\n");
            developerDebugWriter.write("Timestamp: " + timestamp.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")) + "\n");
            developerDebugWriter.write("----Server Info End----\n\n");

            developerDebugWriter.write("----Config Settings----\n");
            developerDebugWriter.write("Max Ram: " + ramThreshold + "\n");
            developerDebugWriter.write("Check Interval: " + interval + "\n");
            developerDebugWriter.write("Debug: " + debug + "\n");
            developerDebugWriter.write("Auto Notify: " + autoNotify + "\n");
            developerDebugWriter.write("----Config Settings End----\n\n");

            developerDebugWriter.write("----Debug----\n");
            // The file is read by path rather than through the open writer; because every write to
            // it is flushed, the copy includes the latest lines.
            File debugFile = new File(getDataFolder(), "debug.yml");
            if (debugFile.exists()) {
                try (Scanner scanner = new Scanner(debugFile)) {
                    while (scanner.hasNextLine()) {
                        developerDebugWriter.write(scanner.nextLine() + "\n");
                    }
                } catch (FileNotFoundException e) {
                    developerDebugWriter.write("Error reading debug file.\n");
                }
            } else {
                developerDebugWriter.write("Keine Logs vorhanden.\n");
            }
            developerDebugWriter.write("----Debug End----\n\n");

            developerDebugWriter.write("----RAM DATA----\n");
            Runtime runtime = Runtime.getRuntime();
            long totalMemory = runtime.totalMemory();
            long usedMemory = totalMemory - runtime.freeMemory();
            // Free memory here means headroom up to the maximum heap, not Runtime.freeMemory().
            // For example, a 4 GB maximum with 1 GB used reports 3 GB.
            long freeMemory = runtime.maxMemory() - usedMemory;

            developerDebugWriter.write("Gesamter RAM: " + totalMemory + "\n");
            developerDebugWriter.write("Benutzter RAM: " + usedMemory + "\n");
            developerDebugWriter.write("Freier RAM: " + freeMemory + "\n");
            developerDebugWriter.write("Zeitpunkt der RAM-Abfrage: " + timestamp.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")) + "\n");
            developerDebugWriter.write("----RAM DATA End----\n");

            developerDebugWriter.flush();
            developerDebugWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
