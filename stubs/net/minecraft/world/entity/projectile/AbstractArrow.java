// Stand-in for Minecraft's AbstractArrow: an owned projectile with damage, crit, knockback and pierce.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Entity {
    public enum Pickup {
        DISALLOWED,
        ALLOWED,
        CREATIVE_ONLY
    }

    public Pickup f_36705_ = Pickup.DISALLOWED;
    private final Entity owner;
    private boolean crit;
    private double baseDamage = 2.0;
    private int knockback;
    private byte pierceLevel;

    protected AbstractArrow(Level level, Entity owner) {
        super(level);
        this.owner = owner;
    }

    public Entity m_19749_() { return owner; }
    public void m_36762_(boolean crit) { this.crit = crit; }
    public boolean m_36792_() { return crit; }
    public void m_36781_(double damage) { baseDamage = damage; }
    public double m_36789_() { return baseDamage; }
    public void m_36735_(int knockback) { this.knockback = knockback; }
    public int getKnockback() { return knockback; }
    public void m_36767_(byte pierceLevel) { this.pierceLevel = pierceLevel; }
    public byte m_36796_() { return pierceLevel; }

    /**
     * Ignores the third angle and the shooter's own motion; Minecraft adds that angle to the pitch
     * of the vertical part and adds the shooter's movement.
     */
    public void m_37251_(Entity shooter, float xRot, float yRot, float roll, float velocity, float inaccuracy) {
        Vec3 heading = direction(xRot, yRot);
        m_6686_(heading.f_82479_, heading.f_82480_, heading.f_82481_, velocity, inaccuracy);
    }

    // Shots fly without random spread, so every run repeats.
    public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 motion = new Vec3(x, y, z).m_82541_().m_82490_(velocity);
        m_20256_(motion);
        m_146922_((float) Math.toDegrees(Math.atan2(motion.f_82479_, motion.f_82481_)));
        m_146926_((float) Math.toDegrees(Math.atan2(motion.f_82480_, motion.m_165924_())));
    }
}
