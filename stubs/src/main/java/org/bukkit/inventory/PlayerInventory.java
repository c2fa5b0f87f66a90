// Stand-in for the Bukkit API (no registry here serves it): 36 slots, one of them in the main hand.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

public class PlayerInventory {
    private static final int MAX_STACK = 64;
    private final ItemStack[] slots = new ItemStack[36];
    private int heldSlot;

    public ItemStack getItemInMainHand() {
        return slots[heldSlot] == null ? new ItemStack(Material.AIR, 0) : slots[heldSlot];
    }

    public void setHeldItemSlot(int slot) {
        heldSlot = slot;
    }

    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = item;
    }

    public int first(Material type) {
        for (int i = 0; i < slots.length; i++) if (slots[i] != null && slots[i].getType() == type) return i;
        return -1;
    }

    /** Fills stacks of the same type up to 64, then empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            Material type = items[i].getType();
            int amount = items[i].getAmount();
            for (boolean emptySlots : new boolean[] {false, true}) {
                for (int s = 0; s < slots.length && amount > 0; s++) {
                    if (emptySlots != (slots[s] == null) || !emptySlots && slots[s].getType() != type) continue;
                    if (emptySlots) slots[s] = new ItemStack(type, 0);
                    int moved = Math.min(amount, MAX_STACK - slots[s].getAmount());
                    slots[s].setAmount(slots[s].getAmount() + moved);
                    amount -= moved;
                }
            }
            if (amount > 0) left.put(i, new ItemStack(type, amount));
        }
        return left;
    }
}
