// Stand-in for the Bukkit API (no registry here serves it): the particles the plug-in draws.
package org.bukkit;

public enum Particle {
    END_ROD, WITCH, SMOKE
}
