// Stand-in for Forge's ArrowLooseEvent: a player releases a drawn bow.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ArrowLooseEvent {
    private final Player player;
    private final ItemStack bow;
    private final int charge;

    public ArrowLooseEvent(Player player, ItemStack bow, int charge) {
        this.player = player;
        this.bow = bow;
        this.charge = charge;
    }

    public Player getEntity() { return player; }
    public ItemStack getBow() { return bow; }
    public int getCharge() { return charge; }
}
