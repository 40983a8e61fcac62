/*
 * Drives the built plugin through StandInServer: each test writes config.yml into a temporary
 * plugins folder, loads target/classes, then sends console lines or ticks. It then checks the
 * shared output buffer and the files in the RAMCleanerPLUS data folder. start must come before
 * read, since start creates that folder. Every start builds a new server and plugin over the same
 * folder and buffer, which lets a test see files kept across restarts.
 */
package tech.ixrivan.ramcleanerplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class RAMCleanerPLUSTest {
    static final String NO_UPDATES = "check_for_updates: false\n";
    @TempDir
    Path plugins;
    /**
     * Holds the text from every server started in one test; out.reset clears it when only one run
     * matters.
     */
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    JavaPlugin plugin;

    StandInServer start(String config, String... players) throws Exception {
        Files.createDirectories(plugins.resolve("RAMCleanerPLUS"));
        Files.writeString(plugins.resolve("RAMCleanerPLUS/config.yml"), config);
        // The stream autoflushes and writes UTF-8, so out.toString("UTF-8") gives back umlauts and
        // § intact.
        StandInServer server = new StandInServer(plugins.toFile(), new PrintStream(out, true, "UTF-8"), players);
        plugin = server.load(new File("target/classes"));
        return server;
    }

    String read(String file) throws Exception {
        return Files.readString(plugins.resolve("RAMCleanerPLUS/" + file));
    }

    @Test
    void keepsEditedConfigAndFallsBackToDefaults() throws Exception {
        StandInServer server = start(NO_UPDATES + "max_ram: 1234\n");
        server.runLine("RAMBOOST");
        server.runLine("RAMBOOSTDEBUG");
        // The stub's saveDefaultConfig copies only when config.yml is absent, so the edited file
        // must stay exactly as written.
        assertEquals(NO_UPDATES + "max_ram: 1234\n", read("config.yml"));
        assertEquals("RAMBoost: Garbage Collection angestoßen.\nDeveloper-Debug-Datei wurde erstellt.\n", out.toString("UTF-8"));
        String debug = read("developer-debug.yml");
        // 25565 is the port StandInServer reports when no port system property is set.
        assertTrue(debug.contains("Port: 25565\nJava Version: " + System.getProperty("java.version")), debug);
        assertTrue(debug.contains("Max Ram: 1234\nCheck Interval: 6000\nDebug: false\nAuto Notify: false\n"), debug);
        assertTrue(debug.contains("Keine Logs vorhanden.\n") && debug.contains("Benutzter RAM: "), debug);
    }

    @Test
    void ramBoostLogsAcrossRestarts() throws Exception {
        // Two start-stop cycles share the folder, so two matching lines show that debug.yml is
        // appended to, not rewritten.
        for (int i = 0; i < 2; i++) {
            StandInServer server = start(NO_UPDATES + "debug: true\nmessages:\n  manual_ram_boost_triggered: Frei!\n");
            server.runLine("ramboost");
            server.runLine("RAMBOOSTDEBUG");
            server.runLine("stop");
        }
        String log = read("debug.yml");
        assertEquals(2, log.lines().filter(line -> line.endsWith(" - RAMBoost command executed by CONSOLE")).count(), log);
        assertTrue(read("developer-debug.yml").contains("----Debug----\n" + log + "----Debug End----"));
        assertTrue(out.toString().startsWith("Frei!\n"));
    }

    @Test
    void warningsGoToDebugLog() throws Exception {
        StandInServer server = start(NO_UPDATES + "debug: true\n");
        // debug.yml should receive the WARNING record but not the INFO one.
        plugin.getLogger().warning("Achtung");
        plugin.getLogger().info("Nur Info");
        server.runLine("RAMBOOSTDEBUG");
        assertEquals("[WARNING] Achtung\n", read("debug.yml"));
        assertTrue(read("developer-debug.yml").contains("----Debug----\n[WARNING] Achtung\n"));
    }

    @Test
    void timerCollectsOnlyOverThreshold() throws Exception {
        // max_ram 0 puts any used RAM over the threshold, and Alice is online to receive the
        // notices.
        StandInServer server = start(NO_UPDATES + "max_ram: 0\ncheck_interval: 3\ndebug: true\nauto_notify: true\n", "Alice");
        for (int i = 0; i < 4; i++) {
            server.tick();
        }
        String note = "RAMBoost: Garbage Collection wurde automatisch angestoßen.\n";
        // Each run broadcasts once, which prints for Alice and then for the console, so the
        // expected text holds two runs within the four ticks.
        assertEquals(("[Alice] " + note + note).repeat(2), out.toString("UTF-8"));
        assertEquals(2, read("debug.yml").lines().filter(line -> line.endsWith("exceeded threshold. Triggering garbage collection.")).count());
        out.reset();
        // No used RAM can exceed a Long.MAX_VALUE threshold, so a tick must print nothing.
        server = start(NO_UPDATES + "max_ram: " + Long.MAX_VALUE + "\nauto_notify: true\n", "Alice");
        server.tick();
        assertEquals("", out.toString());
    }

    @Test
    void updateCheckTellsOperatorsOfNewerVersions() throws Exception {
        String[] versions = {"1.1", "1.0.1", "1.0", "0.9", null};
        // The single-slot array lets the handler read whichever answer the loop set last.
        String[] answer = new String[1];
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            byte[] body = answer[0].getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream systemErr = System.err;
        // Captures the stack traces printed to System.err; the finally block restores the original
        // stream.
        System.setErr(new PrintStream(err));
        try {
            for (int i = 0; i < versions.length; i++) {
                answer[0] = versions[i] == null ? "kein JSON" : "{\"version\":\"" + versions[i] + "\"}";
                out.reset();
                // This config has no NO_UPDATES line and points update_url at the local server;
                // Alice is an operator and Bob is not.
                start("update_url: http://127.0.0.1:" + http.getAddress().getPort() + "/?resource=\n", "Alice:op", "Bob").runLine("RAMBOOST");
                // Only 1.1 and 1.0.1 are expected to be announced, and only to Alice.
                String told = i < 2 ? "[Alice] §cEine neue Version von RAMCleanerPLUS ist verfügbar: " + versions[i] + "\n" : "";
                assertEquals(told + "RAMBoost: Garbage Collection angestoßen.\n", out.toString("UTF-8"));
                // json-simple parser frames must appear in the captured trace exactly when the
                // body is not JSON.
                assertEquals(versions[i] == null, err.toString().contains("\tat org.json.simple.parser."), err.toString());
            }
        } finally {
            System.setErr(systemErr);
            http.stop(0);
        }
    }
}
