// Stand-in for the Bukkit API (no registry here serves it): one block of a flat world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return y > World.GROUND ? Material.AIR : Material.GRASS_BLOCK;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }
}
