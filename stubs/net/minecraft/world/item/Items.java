// Stand-in for Minecraft's Items: the arrow, bow and crossbow.
package net.minecraft.world.item;

public class Items {
    public static final Item f_42412_ = new ArrowItem();
    public static final Item BOW = new BowItem();
    public static final Item CROSSBOW = new CrossbowItem();
}
