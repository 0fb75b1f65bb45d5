// Stand-in for Minecraft's Entity: position, motion, rotation, fire, freezing and Forge's persistent data.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static int nextId;

    public boolean f_19812_;
    public String team;
    protected double eyeHeight;
    private final int id = ++nextId;
    private final Level level;
    private final CompoundTag persistentData = new CompoundTag();
    private Vec3 position = new Vec3(0.0, 0.0, 0.0);
    private Vec3 deltaMovement = new Vec3(0.0, 0.0, 0.0);
    private float yRot;
    private float xRot;
    private int fireTicks;
    private int ticksFrozen;
    private boolean removed;

    public Entity(Level level) {
        this.level = level;
    }

    // Yaw 0 looks along +z and pitch 90 straight down.
    protected static Vec3 direction(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(yRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public Level m_9236_() { return level; }
    public Vec3 m_20182_() { return position; }
    public double m_20185_() { return position.f_82479_; }
    public double m_20186_() { return position.f_82480_; }
    public double m_20189_() { return position.f_82481_; }
    public void m_146884_(Vec3 position) { this.position = position; }
    public Vec3 m_20184_() { return deltaMovement; }
    public void m_20256_(Vec3 motion) { deltaMovement = motion; }
    public float m_146908_() { return yRot; }
    public void m_146922_(float yRot) { this.yRot = yRot; }
    public float m_146909_() { return xRot; }
    public void m_146926_(float xRot) { this.xRot = xRot; }
    public Vec3 m_146892_() { return position.m_82549_(new Vec3(0.0, eyeHeight, 0.0)); }
    public Vec3 m_20154_() { return direction(xRot, yRot); }
    public int m_19879_() { return id; }
    public double m_20280_(Entity other) { return position.m_82546_(other.position).m_82556_(); }
    /**
     * Overwrites the fire time even when it is already longer, and skips fire protection;
     * Minecraft only raises it, after protection on living entities.
     */
    public void m_20254_(int seconds) { fireTicks = seconds * 20; }
    public boolean m_6060_() { return fireTicks > 0; }
    public void m_146870_() { removed = true; }
    public boolean m_213877_() { return removed; }
    public boolean m_6084_() { return !removed; }
    /**
     * Nothing is ever a spectator here, unlike a player in spectator mode in the game.
     */
    public boolean m_5833_() { return false; }
    public boolean m_7307_(Entity other) { return team != null && team.equals(other.team); }
    public int m_146891_() { return ticksFrozen; }
    public void m_146917_(int ticks) { ticksFrozen = ticks; }
    public int m_146888_() { return 140; }
    public CompoundTag getPersistentData() { return persistentData; }

    // A box 0.6 wide, reaching a little above the eyes.
    public AABB m_20191_() {
        return new AABB(m_20185_() - 0.3, m_20186_(), m_20189_() - 0.3,
                m_20185_() + 0.3, m_20186_() + eyeHeight + 0.25, m_20189_() + 0.3);
    }
}
