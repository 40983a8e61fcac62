// Stand-in for the Bukkit API: only the members that RAMCleanerPLUS calls.
package org.bukkit.plugin;

public interface Plugin {
}
