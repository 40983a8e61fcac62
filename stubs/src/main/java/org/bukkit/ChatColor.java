// Stand-in for the Bukkit API: only the members that RAMCleanerPLUS calls.
package org.bukkit;

public enum ChatColor {
    RED;

    @Override
    public String toString() {
        return "§c";
    }
}
