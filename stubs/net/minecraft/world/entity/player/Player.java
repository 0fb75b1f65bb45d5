// Stand-in for Minecraft's Player: a LivingEntity with abilities and carried items.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    public static class Abilities {
        public boolean f_35937_;
        public boolean f_35934_;
    }

    public final List<ItemStack> inventory = new ArrayList<>();
    private final Abilities abilities = new Abilities();

    public Player(Level level) {
        super(level);
    }

    public Abilities m_150110_() {
        return abilities;
    }

    /**
     * Ignores the weapon and the offhand; Minecraft checks both and gives creative players an
     * arrow.
     */
    public ItemStack m_6298_(ItemStack weapon) {
        for (ItemStack stack : inventory) if (stack.m_41720_() instanceof ArrowItem) return stack;
        return ItemStack.f_41583_;
    }
}
