/*
 * Runs one bow shot of the mod outside the game and prints what happens at each step. It builds
 * the mod, prints every enchantment's tooltip at levels 1 to 3, then posts the events a game would
 * raise for one shot, in order: the loose event, the bow's own arrow joining the level, an end
 * tick, a damage event, two impacts and a last end tick. After each step it prints the arrows or
 * explosions, so their tags, motion and damage can be read off. NAMES and the static helpers
 * shoot, mob and arrows are also used by the test class.
 */
package com.lorsatix.arcanearchery;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.ArrowLooseEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;

// Does the host's part: Forge constructs the mod, then the game posts the events of one bow shot.
public final class ExampleStart {
    /**
     * Registry paths of the mod's enchantments, each looked up as MOD_ID:name; the test checks
     * that every name here resolves.
     */
    static final List<String> NAMES = List.of("multishot", "explosive_flame", "true_aim", "longshot", "ricochet",
            "frostshot", "piercing_shot", "vampiric_shot");
    /**
     * Persistent-data keys that print reads, each prefixed with MOD_ID and a colon; a key an arrow
     * lacks prints as 0.
     */
    private static final String[] TAGS = {"explosive", "homing", "ricochet", "frostshot", "vampiric"};

    public static void main(String[] args) {
        // Must come first: the registry lookups and event posts below find the mod's enchantments
        // and reactions only after the mod is built.
        new ArcaneArchery(new FMLJavaModLoadingContext());
        for (String name : NAMES) {
            for (int level = 1; level <= 3; level++) {
                // m_44700_ builds the tooltip name, which is read back as translated text.
                System.out.println(ForgeRegistries.ENCHANTMENTS.getValue(ArcaneArchery.MOD_ID + ":" + name)
                        .m_44700_(level).getString());
            }
        }

        // The player stands at the origin facing +z; the nearer mob is a little off the aim line.
        ServerLevel level = new ServerLevel();
        Player player = new Player(level);
        // Below the 20.0 maximum, so the vampiric heal shows up in the before and after values.
        player.health = 10.0F;
        player.inventory.add(new ItemStack(Items.f_42412_));
        // Multishot, explosive flame, true aim, ricochet, frostshot and vampiric shot on one bow,
        // so each of their effects shows in a single shot.
        ItemStack bow = new ItemStack(Items.BOW).enchant(ArcaneArchery.MULTISHOT.get(), 2)
                .enchant(ArcaneArchery.EXPLOSIVE_FLAME.get(), 1).enchant(ArcaneArchery.TRUE_AIM.get(), 2)
                .enchant(ArcaneArchery.RICOCHET.get(), 1).enchant(ArcaneArchery.FROSTSHOT.get(), 2)
                .enchant(ArcaneArchery.VAMPIRIC_SHOT.get(), 3);
        player.mainHand = bow;
        // Set as both the held and the in-use item, as during a real draw.
        player.useItem = bow;
        level.m_7967_(player);
        // This mob is 0.6 off the +z line at 10 blocks; the other is about 6.3 from it, at (2.5,
        // 16).
        LivingEntity near = mob(level, 0.6, 10.0);
        mob(level, 2.5, 16.0);

        // A charge of 20 ticks is a full draw; multishot's extra arrows appear on this event,
        // before the bow's own arrow.
        MinecraftForge.EVENT_BUS.post(new ArrowLooseEvent(player, bow, 20));
        AbstractArrow arrow = shoot(level, player);
        // A snapshot taken before any hit; ricochet arrows are later found as the ones missing
        // from it.
        List<AbstractArrow> arrows = arrows(level);
        for (AbstractArrow each : arrows) print(each == arrow ? "main arrow" : "extra arrow", each);

        // True aim steers arrows on the level's end tick, so the main arrow's yaw and motion can
        // differ between the two prints.
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, level));
        print("main arrow after a tick", arrow);

        // The stand-in does not fly arrows: each is put where it lands, as its flight would.
        arrow.m_146884_(near.m_146892_());
        // Read before the damage event so the vampiric heal shows as a difference.
        float healthBefore = player.health;
        // A single damage event of 6.0 drives frostshot's slowness and chill, vampiric shot's heal
        // and ricochet's new arrow.
        MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(near, new DamageSource(arrow), 6.0F));
        MobEffectInstance slowness = near.effects.get(MobEffects.f_19597_);
        System.out.println("player health " + healthBefore + " -> " + player.health + "; nearer mob: slowness " + slowness.duration()
                + " ticks at amplifier " + slowness.amplifier() + ", frozen ticks " + near.m_146891_());
        for (AbstractArrow each : arrows(level)) if (!arrows.contains(each)) print("ricochet arrow", each);

        // An entity hit only queues the explosion; the test expects it on the level's next end
        // tick.
        MinecraftForge.EVENT_BUS.post(new ProjectileImpactEvent(arrow, new HitResult(HitResult.Type.ENTITY)));
        // The first arrow in the snapshot is moved and made to hit a block, which explodes at
        // once, so one explosion exists before the tick.
        arrows.get(0).m_146884_(new Vec3(3.0, 0.0, 30.0));
        MinecraftForge.EVENT_BUS.post(new ProjectileImpactEvent(arrows.get(0), new HitResult(HitResult.Type.BLOCK)));
        System.out.println("explosions before the tick's end: " + level.explosions.size());
        // This end tick adds the queued entity-hit explosion, so the loop prints both.
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, level));
        for (Level.Explosion explosion : level.explosions) {
            Vec3 at = explosion.position();
            System.out.printf("explosion at (%.2f, %.2f, %.2f), radius %.2f, fire %b%n",
                    at.f_82479_, at.f_82480_, at.f_82481_, explosion.radius(), explosion.fire());
        }
    }

    // The bow's own arrow at full draw, spawned as the bow does it.
    static AbstractArrow shoot(Level level, Player player) {
        // m_6298_ returns the first ArrowItem stack in the inventory, and the cast below assumes
        // one was found, so the player needs ammunition.
        ItemStack ammo = player.m_6298_(player.m_21211_());
        AbstractArrow arrow = ((ArrowItem) ammo.m_41720_()).m_6394_(level, ammo, player);
        // BowItem.m_40661_(20) is the power of a full 20-tick draw, 1.0; times 3 this gives a
        // launch speed of 3.0, which the tests expect.
        arrow.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F, BowItem.m_40661_(20) * 3.0F, 1.0F);
        level.m_7967_(arrow);
        return arrow;
    }

    static LivingEntity mob(Level level, double x, double z) {
        LivingEntity mob = new LivingEntity(level);
        mob.m_146884_(new Vec3(x, 0.0, z));
        level.m_7967_(mob);
        return mob;
    }

    static List<AbstractArrow> arrows(Level level) {
        // A box reaching 1000 blocks each way and an always-true filter take in every arrow in the
        // level.
        return level.m_6443_(AbstractArrow.class, new AABB(-1e3, -1e3, -1e3, 1e3, 1e3, 1e3), arrow -> true);
    }

    private static void print(String label, AbstractArrow arrow) {
        Vec3 motion = arrow.m_20184_();
        StringBuilder tags = new StringBuilder();
        for (String tag : TAGS) tags.append(' ').append(tag).append(' ')
                .append(arrow.getPersistentData().m_128451_(ArcaneArchery.MOD_ID + ":" + tag));
        System.out.printf("%s: yaw %.1f, motion (%.2f, %.2f, %.2f), speed %.2f, damage %.2f, on fire %b, pierce %d;%s%n",
                label, arrow.m_146908_(), motion.f_82479_, motion.f_82480_, motion.f_82481_, motion.m_82553_(),
                arrow.m_36789_(), arrow.m_6060_(), arrow.m_36796_(), tags);
    }
}
