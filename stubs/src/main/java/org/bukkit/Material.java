// Stand-in for the Bukkit API (no registry here serves it): the ground block, AIR and some everyday items.
package org.bukkit;

public enum Material {
    AIR(false), GRASS_BLOCK(true), DIRT(true), STONE(true), COBBLESTONE(true), OAK_LOG(true),
    STICK(false), BROWN_MUSHROOM(false), RED_MUSHROOM(false), DIAMOND(false), EMERALD(false),
    IRON_INGOT(false), GOLD_INGOT(false), COAL(false), BREAD(false), APPLE(false);

    private final boolean solid;

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isSolid() {
        return solid;
    }
}
