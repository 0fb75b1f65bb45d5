// Stand-in for Forge's ProjectileImpactEvent: a projectile has hit something; handlers may change the outcome.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

public class ProjectileImpactEvent {
    /**
     * Two of Forge's four outcomes; Forge also offers skipping the entity and stopping with
     * damage.
     */
    public enum ImpactResult {
        DEFAULT,
        STOP_AT_CURRENT_NO_DAMAGE
    }

    private final Entity projectile;
    private final HitResult hit;
    private ImpactResult impactResult = ImpactResult.DEFAULT;

    public ProjectileImpactEvent(Entity projectile, HitResult hit) {
        this.projectile = projectile;
        this.hit = hit;
    }

    public Entity getProjectile() { return projectile; }
    public HitResult getRayTraceResult() { return hit; }
    public ImpactResult getImpactResult() { return impactResult; }
    public void setImpactResult(ImpactResult impactResult) { this.impactResult = impactResult; }
}
