// Stand-in for Minecraft's Enchantments: the vanilla ones the mod reads, under the minecraft namespace.
package net.minecraft.world.item.enchantment;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraftforge.registries.ForgeRegistries;

public class Enchantments {
    public static final Enchantment f_44988_ = vanilla("power");
    public static final Enchantment f_44989_ = vanilla("punch");
    public static final Enchantment f_44990_ = vanilla("flame");
    public static final Enchantment f_44959_ = vanilla("multishot");
    public static final Enchantment f_44961_ = vanilla("piercing");

    private static Enchantment vanilla(String name) {
        // All get RARE, BOW and main hand; the game's multishot and piercing are crossbow
        // enchantments.
        Enchantment enchantment = new Enchantment(Enchantment.Rarity.RARE, EnchantmentCategory.BOW,
                new EquipmentSlot[] {EquipmentSlot.MAINHAND});
        ForgeRegistries.ENCHANTMENTS.register("minecraft:" + name, enchantment);
        return enchantment;
    }
}
