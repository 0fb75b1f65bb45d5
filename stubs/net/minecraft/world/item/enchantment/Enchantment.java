// Stand-in for Minecraft's Enchantment, with Forge's enchanting-table hook.
package net.minecraft.world.item.enchantment;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class Enchantment {
    public enum Rarity {
        RARE,
        VERY_RARE
    }

    /**
     * Rarity, category and slots are dropped here, unlike the game, which keeps them.
     */
    protected Enchantment(Rarity rarity, EnchantmentCategory category, EquipmentSlot[] slots) {
    }

    public int m_6183_(int level) { return level * 10; }
    public int m_6175_(int level) { return m_6183_(level) + 10; }
    public int m_6586_() { return 1; }
    /**
     * Any bow qualifies whatever the category; the game asks the category instead.
     */
    public boolean m_6081_(ItemStack stack) { return stack.m_41720_() instanceof BowItem; }
    public boolean canApplyAtEnchantingTable(ItemStack stack) { return m_6081_(stack); }
    protected boolean m_5975_(Enchantment other) { return this != other; }

    // The game checks both sides before two enchantments go on one item.
    public boolean isCompatibleWith(Enchantment other) {
        return m_5975_(other) && other.m_5975_(this);
    }

    public String m_44704_() {
        return "enchantment." + ForgeRegistries.ENCHANTMENTS.getKey(this).replace(':', '.');
    }

    public Component m_44700_(int level) {
        Component name = Component.m_237115_(m_44704_());
        return m_6586_() > 1 ? name.m_7220_(Component.m_237113_(" " + level)) : name;
    }
}
