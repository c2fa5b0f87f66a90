// Stand-in for the Bukkit API (no registry here serves it): a player, who prints and keeps what it is told.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public class Player implements CommandSender {
    /** What the player was told, colour codes stripped. */
    public final List<String> messages = new ArrayList<>();
    private final String name;
    private final UUID id;
    private final PlayerInventory inventory = new PlayerInventory();
    private Location location;
    private boolean online;

    public Player(String name) {
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUniqueId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public void teleport(Location location) {
        this.location = location.clone();
    }

    public boolean isOnline() {
        return online;
    }

    /**
     * Bukkit's Player has no such setter; here it alone decides isOnline and Bukkit.getPlayer.
     */
    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public void sendMessage(String message) {
        // Bukkit sends this to the player's client; the stub records and prints it instead.
        String text = ChatColor.stripColor(message);
        messages.add(text);
        System.out.println("[" + name + "] " + text);
    }
}
