// Stand-in for the Bukkit API: only the members that RAMCleanerPLUS calls.
package org.bukkit.scheduler;

public interface BukkitTask {
}
