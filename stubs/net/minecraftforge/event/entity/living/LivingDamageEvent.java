// Stand-in for Forge's LivingDamageEvent: damage about to be dealt to a living entity.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public record LivingDamageEvent(LivingEntity getEntity, DamageSource getSource, float getAmount) {}
