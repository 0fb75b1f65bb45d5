// Stand-in for Minecraft's BowItem.
package net.minecraft.world.item;

public class BowItem extends Item {
    // Draw power grows with the ticks drawn and is full from 20 ticks on.
    public static float m_40661_(int charge) {
        return Math.min(charge / 20.0F, 1.0F);
    }
}
