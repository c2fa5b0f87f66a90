// Stand-in for the Bukkit API (no registry here serves it): how a player interacts.
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_BLOCK
}
