// Stand-in for Minecraft's MobEffectInstance: an effect for some ticks at some amplifier.
package net.minecraft.world.effect;

public record MobEffectInstance(MobEffect effect, int duration, int amplifier) {}
