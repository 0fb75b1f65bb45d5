// Stand-in for Forge's ArrowLooseEvent: a player releases a drawn bow.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public record ArrowLooseEvent(Player getEntity, ItemStack getBow, int getCharge) {}
