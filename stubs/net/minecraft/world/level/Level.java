// Stand-in for Minecraft's Level: it holds its entities and records explosions instead of breaking blocks.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

public class Level {
    public enum ExplosionInteraction {
        MOB
    }

    public record Explosion(Entity owner, Vec3 position, float radius, boolean fire) {}

    public final boolean f_46443_;
    public final List<Explosion> explosions = new ArrayList<>();
    private final List<Entity> entities = new ArrayList<>();

    public Level(boolean clientSide) {
        f_46443_ = clientSide;
    }

    public boolean m_5776_() {
        return f_46443_;
    }

    /**
     * Added whatever handlers do; in the game, cancelling the join event keeps the entity out.
     */
    public boolean m_7967_(Entity entity) {
        MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this));
        return entities.add(entity);
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (!type.isInstance(entity) || entity.m_213877_() || !entity.m_20191_().intersects(box)) continue;
            if (filter.test(type.cast(entity))) found.add(type.cast(entity));
        }
        return found;
    }

    /**
     * Source, calculator and interaction are ignored and no entity is hurt, unlike the game's
     * explosion.
     */
    public void m_254877_(Entity owner, DamageSource source, Object calculator, double x, double y, double z,
            float radius, boolean fire, ExplosionInteraction interaction) {
        explosions.add(new Explosion(owner, new Vec3(x, y, z), radius, fire));
    }
}
