/*
 * Tests the mod's enchantments end to end: it posts Forge events about a level and a player and
 * then reads back arrows, effects, health and explosions. The mod is built once for the whole
 * class. JUnit's default per-method lifecycle gives each test a new instance, and so a fresh level
 * and player, while the event bus and registry stay shared. Helpers put enchanted weapons in the
 * player's hand and shoot through ExampleStart's bow shot. Other helpers post damage, impact and
 * tick events against the level and player fields.
 */
package com.lorsatix.arcanearchery;

import static com.lorsatix.arcanearchery.ArcaneArchery.*;
import static com.lorsatix.arcanearchery.ExampleStart.NAMES;
import static com.lorsatix.arcanearchery.ExampleStart.arrows;
import static com.lorsatix.arcanearchery.ExampleStart.mob;
import static net.minecraftforge.event.TickEvent.Phase.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.ArrowLooseEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

class ArcaneArcheryTest {
    /**
     * Fresh for each test, because JUnit creates one instance per test method, so arrows and
     * explosions never carry over from one test to another.
     */
    private ServerLevel level = new ServerLevel();
    private Player player = new Player(level);

    // The mod registers statically, so it is constructed once, as Forge does.
    @BeforeAll
    static void load() {
        new ArcaneArchery(new FMLJavaModLoadingContext());
    }

    // The player stands at the origin facing +z, with arrows.
    @BeforeEach
    void setUp() {
        // Every test starts with ammunition; the tests that need none clear the inventory.
        player.inventory.add(new ItemStack(Items.f_42412_));
        level.m_7967_(player);
    }

    @Test
    void loadingRegistersTheEightEnchantments() throws Exception {
        // Each name must resolve in the registry; the assertion message names the one that fails.
        for (String name : NAMES) assertNotNull(enchantment(name), name);
        // getResourceAsStream gives null when the file is missing, which fails the test with a
        // NullPointerException.
        String modsToml = new String(getClass().getResourceAsStream("/META-INF/mods.toml").readAllBytes());
        assertTrue(modsToml.contains("modId=\"" + MOD_ID + "\""));
    }

    @Test
    void enchantingRules() {
        Enchantment multishot = MULTISHOT.get();
        // Worked costs: the minimum is 20 at level 1 and 40 at level 3, so 10 per level plus 10;
        // the maximum is 50 and 70, the minimum plus 30.
        assertEquals(List.of(20, 40, 50, 70), List.of(multishot.m_6183_(1), multishot.m_6183_(3),
                multishot.m_6175_(1), multishot.m_6175_(3)));
        ItemStack crossbow = new ItemStack(Items.CROSSBOW);
        for (String name : NAMES) {
            assertEquals(3, enchantment(name).m_6586_());
            assertTrue(enchantment(name).canApplyAtEnchantingTable(new ItemStack(Items.BOW)), name);
            // Only multishot and piercing shot are kept off crossbows, both by m_6081_ and at the
            // enchanting table.
            boolean crossbowAllowed = !name.equals("multishot") && !name.equals("piercing_shot");
            assertEquals(crossbowAllowed, enchantment(name).m_6081_(crossbow), name);
            assertEquals(crossbowAllowed, enchantment(name).canApplyAtEnchantingTable(crossbow), name);
        }
        // Checked from both sides, since either enchantment can be asked about the other.
        assertFalse(multishot.isCompatibleWith(Enchantments.f_44959_) || Enchantments.f_44959_.isCompatibleWith(multishot));
        Enchantment piercing = PIERCING_SHOT.get();
        assertFalse(piercing.isCompatibleWith(Enchantments.f_44961_) || Enchantments.f_44961_.isCompatibleWith(piercing));
        // The exclusion is pairwise, not general: multishot still combines with f_44961_, and
        // piercing shot with f_44959_.
        assertTrue(multishot.isCompatibleWith(Enchantments.f_44961_) && piercing.isCompatibleWith(Enchantments.f_44959_));
    }

    @Test
    void tooltipNameCarriesTheLevelAndItsDescription() {
        for (String name : NAMES) {
            // A leftover enchantment. key would mean the lang file lacks an entry for that name or
            // level.
            for (int tier = 1; tier <= 3; tier++) assertFalse(tooltip(name, tier).contains("enchantment."));
        }
        assertTrue(tooltip("frostshot", 2).startsWith("Frostshot 2 — "));
        // The part after the dash, the description, differs between level 2 and level 3.
        assertNotEquals(tooltip("frostshot", 2).split(" — ")[1], tooltip("frostshot", 3).split(" — ")[1]);
        // Past the maximum the description stays at the top level's.
        assertTrue(tooltip("frostshot", 5).endsWith(tooltip("frostshot", 3).split(" — ")[1]));
    }

    @Test
    void multishotFansOutExtraArrows() {
        ItemStack bow = hold(Items.BOW, MULTISHOT, 2, Enchantments.f_44988_, 2, Enchantments.f_44989_, 1,
                Enchantments.f_44990_, 1);
        post(new ArrowLooseEvent(player, bow, 20));
        // At level 2 four extra arrows fan out at 7 and 14 degrees to each side, the nearer pair
        // first; the bow's own arrow is not shot in this test.
        assertEquals(List.of(-7L, 7L, -14L, 14L), arrows(level).stream().map(ArcaneArcheryTest::yaw).toList());
        for (AbstractArrow arrow : arrows(level)) {
            // Each extra arrow is made like a full-charge arrow: it is a crit, it burns, its base
            // damage rises from 2.0 to 3.5 and it has knockback 1 from the bow's other
            // enchantments, and only creative players can pick it up.
            assertTrue(arrow.m_36792_() && arrow.m_6060_());
            assertEquals(3.5, arrow.m_36789_(), 1e-9);
            assertEquals(1, arrow.getKnockback());
            assertEquals(AbstractArrow.Pickup.CREATIVE_ONLY, arrow.f_36705_);
        }
    }

    @Test
    void multishotNeedsServerChargeAndAmmoOrInstabuild() {
        // Four shots that must spawn nothing: from a client-side level, with a charge of 0, with a
        // charge of 1, and at full charge with no ammunition.
        ItemStack bow = hold(Items.BOW, MULTISHOT, 1);
        Player client = new Player(new Level(true));
        post(new ArrowLooseEvent(client, bow, 20));
        post(new ArrowLooseEvent(player, bow, 0));
        // As with a vanilla bow, one tick of draw gives a power of (0.0025 + 0.1) / 3, about
        // 0.034, which is below its 0.1 minimum.
        post(new ArrowLooseEvent(player, bow, 1));
        player.inventory.clear();
        post(new ArrowLooseEvent(player, bow, 20));
        assertTrue(arrows(client.m_9236_()).isEmpty() && arrows(level).isEmpty());
        // f_35937_ lets the shot go without ammunition.
        player.m_150110_().f_35937_ = true;
        // At level 1 the pair spreads 10 degrees each way; a charge of 10 gives a power of (0.25 +
        // 1.0) / 3, about 0.42, short of full, so the arrows are not crits.
        post(new ArrowLooseEvent(player, bow, 10));
        assertEquals(List.of(-10L, 10L), arrows(level).stream().map(ArcaneArcheryTest::yaw).toList());
        assertFalse(arrows(level).get(0).m_36792_());
    }

    @Test
    void spawnedArrowTakesTheWeaponsEnchantments() {
        // Every mod enchantment on one bow, to check what a spawned arrow copies from the weapon
        // in use.
        hold(Items.BOW, EXPLOSIVE_FLAME, 1, TRUE_AIM, 2, RICOCHET, 3, FROSTSHOT, 2, PIERCING_SHOT, 2,
                VAMPIRIC_SHOT, 1, LONGSHOT, 2);
        AbstractArrow arrow = shoot();
        // The tag names differ from the enchantment names: explosive_flame becomes explosive,
        // true_aim becomes homing and vampiric_shot becomes vampiric.
        assertEquals(List.of(1, 2, 3, 2, 1), tags(arrow, "explosive", "homing", "ricochet", "frostshot", "vampiric"));
        // The aim origin is the player's eye, 1.62 above the origin, and the aim direction is +z.
        assertEquals(1.62, arrow.getPersistentData().m_128459_("arcane_archery:aim_origin_y"), 1e-9);
        assertEquals(1.0, arrow.getPersistentData().m_128459_("arcane_archery:aim_z"));
        assertTrue(arrow.m_6060_());
        assertEquals(2, arrow.m_36796_());
        level.m_7967_(arrow); // rejoins, as on a reload: no second longshot
        // Longshot 2 raised the speed from 3.0 to 4.2, a factor of 1.4, at the first spawn only.
        assertEquals(4.2, arrow.m_20184_().m_82553_(), 1e-6);
    }

    @Test
    void spawnEffectsSkipCrossbowPiercingOwnRicochetsAndEmptyHands() {
        // On a crossbow arrow piercing shot is not applied, but frostshot still is.
        hold(Items.CROSSBOW, PIERCING_SHOT, 3, FROSTSHOT, 1);
        AbstractArrow fromCrossbow = shoot();
        assertEquals(List.of(0, 1), List.of((int) fromCrossbow.m_36796_(), tags(fromCrossbow, "frostshot").get(0)));
        Arrow internal = new Arrow(level, player);
        // An arrow flagged as internal gets no tags, even though a frostshot crossbow is in hand.
        internal.getPersistentData().m_128379_("arcane_archery:internal_arrow", true);
        level.m_7967_(internal);
        // Holding the ammunition item itself, not a weapon, leaves a new arrow untagged.
        hold(Items.f_42412_);
        assertEquals(List.of(0, 0), List.of(tags(internal, "frostshot").get(0), tags(shoot(), "frostshot").get(0)));
    }

    @Test
    void explosiveFlameExplodesAtABlockAtOnceAndAtAnEntityAtItsLevelsEndTickOnce() {
        hold(Items.BOW, EXPLOSIVE_FLAME, 2);
        AbstractArrow arrow = shoot();
        arrow.m_146884_(new Vec3(1.0, 2.0, 3.0));
        // A block hit explodes at once and stops the arrow there without damage.
        assertEquals(ProjectileImpactEvent.ImpactResult.STOP_AT_CURRENT_NO_DAMAGE, impact(arrow, HitResult.Type.BLOCK));
        Level.Explosion explosion = level.explosions.remove(0);
        // At level 2 the radius is 3.0 and the blast has fire; it sits at the arrow's z of 3.0 and
        // belongs to the shooter.
        assertEquals(List.of(3.0, 3.0F, true, player),
                List.of(explosion.position().f_82481_, explosion.radius(), explosion.fire(), explosion.owner()));
        assertTrue(arrow.m_213877_());
        AbstractArrow entityHit = shoot();
        // An entity hit keeps the default result, so the arrow still deals its damage; it only
        // queues the blast.
        assertEquals(ProjectileImpactEvent.ImpactResult.DEFAULT, impact(entityHit, HitResult.Type.ENTITY));
        // A second impact by the same arrow must not queue a second blast.
        impact(entityHit, HitResult.Type.ENTITY);
        // An end tick of another level and a start tick of this level both leave the queue
        // untouched.
        tick(new ServerLevel(), END);
        tick(level, START);
        assertTrue(level.explosions.isEmpty() && !entityHit.m_213877_());
        tick(level, END);
        // The second end tick finds the queue empty, so there is one explosion in all.
        tick(level, END);
        assertEquals(1, level.explosions.size());
    }

    @Test
    void frostshotSlowsAndChillsUpToACap() {
        hold(Items.BOW, FROSTSHOT, 2);
        LivingEntity mob = mob(level, 0.0, 5.0);
        AbstractArrow arrow = shoot();
        damage(mob, arrow);
        // Level 2 gives 80 ticks of slowness at amplifier 1 and 80 frozen ticks.
        assertEquals(new MobEffectInstance(MobEffects.f_19597_, 80, 1), mob.effects.get(MobEffects.f_19597_));
        assertEquals(80, mob.m_146891_());
        damage(mob, arrow);
        damage(mob, arrow);
        // Three hits of 80 would make 240, but the chill stops at 220, which is 80 more than the
        // 140 that m_146888_ returns.
        assertEquals(220, mob.m_146891_());
    }

    @Test
    void vampiricShotHealsTheShooter() {
        hold(Items.BOW, VAMPIRIC_SHOT, 3);
        player.health = 10.0F;
        damage(mob(level, 0.0, 5.0), shoot());
        // Level 3 heals 0.96 from a 4.0 hit, 24% of the damage, taking health from 10.0 to 10.96.
        assertEquals(10.96F, player.health, 1e-5);
    }

    @Test
    void ricochetBouncesToTheNearestTargetWithLessDamage() {
        hold(Items.BOW, RICOCHET, 2, FROSTSHOT, 1, VAMPIRIC_SHOT, 2, EXPLOSIVE_FLAME, 3);
        // From the first target, one mob is 4 to the side and another is 20 further on; the bounce
        // must choose the nearer one.
        LivingEntity first = mob(level, 0.0, 10.0);
        mob(level, 0.0, 30.0);
        mob(level, 4.0, 10.0);
        AbstractArrow arrow = shoot();
        // Base damage 4.0 and a slow motion are set by hand to check what the bounce takes from
        // them.
        arrow.m_36781_(4.0);
        arrow.m_20256_(new Vec3(0.0, 0.0, 0.5));
        damage(first, arrow);
        AbstractArrow bounce = last();
        // The original arrow's ricochet count drops to 0; the bounce carries one fewer, 1, and
        // keeps the other tags.
        assertEquals(0, tags(arrow, "ricochet").get(0));
        assertEquals(List.of(1, 1, 2, 3), tags(bounce, "ricochet", "frostshot", "vampiric", "explosive"));
        // 3.4 is 85% of the 4.0 base.
        assertEquals(3.4, bounce.m_36789_(), 1e-9);
        // An x motion of 1.5 means the bounce heads along +x, toward the mob at (4, 10).
        assertEquals(1.5, bounce.m_20184_().f_82479_, 1e-6);
    }

    @Test
    void ricochetSkipsAlliesAndVisitedTargetsAndStopsWithNoneInRange() {
        player.team = "red";
        hold(Items.BOW, RICOCHET, 2);
        LivingEntity first = mob(level, 0.0, 10.0);
        LivingEntity second = mob(level, 0.0, 16.0);
        mob(level, 0.0, 24.0);
        // This ally is about 2.2 from the first target, nearer than the next mob 6 away, yet it
        // must be skipped because it shares the player's team.
        mob(level, 2.0, 11.0).team = "red";
        damage(first, shoot());
        // No sideways motion: the bounce goes straight on to (0, 16).
        assertEquals(0.0, last().m_20184_().f_82479_, 1e-9);
        // From the second target the first is nearer, but it was hit already.
        damage(second, last());
        // Forward z motion means it went on to (0, 24), 8 away.
        assertTrue(last().m_20184_().f_82481_ > 0.0);
        AbstractArrow lone = shoot();
        // This mob is at least about 126 from every other entity, so no bounce spawns and the
        // newest arrow is still the one shot.
        damage(mob(level, 100.0, 100.0), lone);
        assertSame(lone, last());
    }

    @Test
    void trueAimTurnsTowardTheTargetNearestTheAimLine() {
        hold(Items.BOW, TRUE_AIM, 1);
        // Both mobs lie ahead; the one at -0.5 is farther away but nearer the aim line, 0.5 off
        // against 1.
        mob(level, 1.0, 20.0);
        mob(level, -0.5, 30.0);
        AbstractArrow arrow = shoot();
        tick(level, END);
        assertTrue(arrow.m_20184_().f_82479_ < 0.0 && arrow.m_146908_() < 0.0F);
        // Steering changes only the direction; the speed stays 3.0.
        assertEquals(3.0, arrow.m_20184_().m_82553_(), 1e-9);
    }

    @Test
    void trueAimIgnoresTargetsBehindOrOutsideTheConeAndRemovedOrSlowArrows() {
        hold(Items.BOW, TRUE_AIM, 1);
        // One mob is behind the player, and the other is about 5.7 degrees off the aim,
        // atan(2/20).
        mob(level, 0.2, -3.0);
        mob(level, 2.0, 20.0);
        AbstractArrow levelOne = shoot();
        // Tags are fixed at spawn, so the arrow shot before this line keeps true aim level 1.
        hold(Items.BOW, TRUE_AIM, 3);
        AbstractArrow removed = shoot();
        removed.m_146870_();
        AbstractArrow slow = shoot();
        // A speed of 0.04 is expected to be too slow to steer.
        slow.m_20256_(new Vec3(0.0, 0.0, 0.04));
        AbstractArrow levelThree = shoot();
        tick(level, END);
        // All three x motions stay exactly 0, so their sum is 0.
        assertEquals(0.0, levelOne.m_20184_().f_82479_ + removed.m_20184_().f_82479_ + slow.m_20184_().f_82479_);
        // Level 3 steers toward the 5.7-degree target that level 1 leaves alone.
        assertTrue(levelThree.m_20184_().f_82479_ > 0.0);
    }

    private static Enchantment enchantment(String name) {
        return ForgeRegistries.ENCHANTMENTS.getValue(MOD_ID + ":" + name);
    }

    private static String tooltip(String name, int tier) {
        return enchantment(name).m_44700_(tier).getString();
    }

    // Pairs of enchantment and level, put on a weapon the player holds and uses.
    private ItemStack hold(Item item, Object... enchantments) {
        ItemStack weapon = new ItemStack(item);
        for (int i = 0; i < enchantments.length; i += 2) {
            // Entries can be the mod's RegistryObjects or plain enchantments; they must alternate
            // enchantment and Integer level, or a cast or the index fails.
            Object enchantment = enchantments[i] instanceof RegistryObject<?> entry ? entry.get() : enchantments[i];
            weapon.enchant((Enchantment) enchantment, (Integer) enchantments[i + 1]);
        }
        player.mainHand = player.useItem = weapon;
        return weapon;
    }

    private AbstractArrow shoot() {
        return ExampleStart.shoot(level, player);
    }

    private static void post(Object event) {
        MinecraftForge.EVENT_BUS.post(event);
    }

    private static void damage(LivingEntity target, AbstractArrow arrow) {
        // Always 4.0 damage, with the arrow as the direct source.
        post(new LivingDamageEvent(target, new DamageSource(arrow), 4.0F));
    }

    private static ProjectileImpactEvent.ImpactResult impact(AbstractArrow arrow, HitResult.Type type) {
        ProjectileImpactEvent event = new ProjectileImpactEvent(arrow, new HitResult(type));
        post(event);
        // Read after posting, so any change a handler made to the result is seen.
        return event.getImpactResult();
    }

    private static void tick(Level level, TickEvent.Phase phase) {
        post(new TickEvent.LevelTickEvent(phase, level));
    }

    private AbstractArrow last() {
        List<AbstractArrow> arrows = arrows(level);
        // The ricochet tests rely on the level listing arrows in spawn order, so this is taken as
        // the newest arrow.
        return arrows.get(arrows.size() - 1);
    }

    private static List<Integer> tags(AbstractArrow arrow, String... names) {
        return List.of(names).stream().map(name -> arrow.getPersistentData().m_128451_(MOD_ID + ":" + name)).toList();
    }

    // Minecraft's yaw turns clockwise seen from above: +x lies at -90.
    private static long yaw(AbstractArrow arrow) {
        // A motion of (-1, 0, 0) gives atan2(1, 0), which is 90; a motion along +z gives 0.
        return Math.round(Math.toDegrees(Math.atan2(-arrow.m_20184_().f_82479_, arrow.m_20184_().f_82481_)));
    }
}
