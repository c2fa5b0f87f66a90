// Stand-in for the Bukkit API (no registry here serves it): a flat world, solid ground up to y = 63 and AIR above.
package org.bukkit;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;

public class World {
    public static final int GROUND = 63;

    /** Particles spawned here, a count for each type, until the host clears them. */
    public final Map<Particle, Integer> particles = new EnumMap<>(Particle.class);
    /** Each drop as it was printed. */
    public final List<String> drops = new ArrayList<>();
    /** Where the last particle was spawned. */
    public Location lastParticle;
    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getMinHeight() {
        return -64;
    }

    public int getHighestBlockYAt(int x, int z) {
        return GROUND;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        particles.merge(particle, count, Integer::sum);
        lastParticle = location;
    }

    public void dropItemNaturally(Location location, ItemStack item) {
        String drop = "dropped " + item + " at " + location;
        drops.add(drop);
        System.out.println(drop);
    }
}
