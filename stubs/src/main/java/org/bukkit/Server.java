// Stand-in for the Bukkit API.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    Collection<? extends Player> getOnlinePlayers();

    BukkitScheduler getScheduler();

    int broadcastMessage(String message);

    int getPort();

    String getVersion();

    String getBukkitVersion();
}
