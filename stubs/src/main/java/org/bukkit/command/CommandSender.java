// Stand-in for the Bukkit API: only the members that RAMCleanerPLUS calls.
package org.bukkit.command;

public interface CommandSender {
    String getName();

    void sendMessage(String message);
}
