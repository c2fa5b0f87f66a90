package com.dravinia.myceliumnet;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/** Leaves the server's admins one notice in the server log when the plug-in starts. */
final class DraviniaAdminNotice {

    private DraviniaAdminNotice() {
    }

    static void register(JavaPlugin plugin) {
        PluginDescriptionFile description = plugin.getDescription();
        plugin.getLogger().info(description.getName() + " " + description.getVersion() + " by Dravinia is enabled.");
    }
}
