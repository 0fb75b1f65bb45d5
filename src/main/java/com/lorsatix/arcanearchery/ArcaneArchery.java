/*
 * Adds eight bow and crossbow enchantments and applies their effects from Forge game-bus event
 * handlers. When a player-owned arrow first joins a level, onArrowSpawn reads the levels from the
 * player's held bow or crossbow and stores them in the arrow's persistent data. The impact, damage
 * and tick handlers then read only those tags, never the weapon. onArrowLoose adds the extra
 * multishot arrows, onLivingDamage applies frostshot and vampiric effects and chains ricochet
 * arrows, and onLevelTick steers homing arrows and runs explosions deferred from entity hits. The
 * homing and explosion collections are static and shared by all handlers and levels.
 */
package com.lorsatix.arcanearchery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.ArrowLooseEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod(ArcaneArchery.MOD_ID)
public final class ArcaneArchery {
    public static final String MOD_ID = "arcane_archery";

    /**
     * Keys written into arrow persistent data; the integer keys hold an enchantment level, except
     * that RICOCHET_TAG counts the bounces still allowed and drops by one on each new ricochet
     * arrow.
     */
    private static final String EXPLOSIVE_TAG = "arcane_archery:explosive";
    private static final String HOMING_TAG = "arcane_archery:homing";
    private static final String RICOCHET_TAG = "arcane_archery:ricochet";
    private static final String FROSTSHOT_TAG = "arcane_archery:frostshot";
    private static final String VAMPIRIC_TAG = "arcane_archery:vampiric";
    /**
     * Also set directly on ricochet arrows, so they keep the tags copied from their source instead
     * of reading the shooter's current weapon.
     */
    private static final String INTERNAL_ARROW_TAG = "arcane_archery:internal_arrow";
    /**
     * Int array of entity ids already hit along one ricochet chain; each ricochet arrow carries
     * its source's list plus the entity just hit.
     */
    private static final String VISITED_TAG = "arcane_archery:visited";
    /**
     * Set on the first qualifying impact, so an explosive arrow detonates at most once even if it
     * reports further impacts.
     */
    private static final String DETONATED_TAG = "arcane_archery:detonated";
    /**
     * Shooter position and direction vector captured when a true-aim arrow spawns; findTarget
     * builds its search cone from these rather than from the arrow's current path.
     */
    private static final String AIM_ORIGIN_X_TAG = "arcane_archery:aim_origin_x";
    private static final String AIM_ORIGIN_Y_TAG = "arcane_archery:aim_origin_y";
    private static final String AIM_ORIGIN_Z_TAG = "arcane_archery:aim_origin_z";
    private static final String AIM_X_TAG = "arcane_archery:aim_x";
    private static final String AIM_Y_TAG = "arcane_archery:aim_y";
    private static final String AIM_Z_TAG = "arcane_archery:aim_z";
    /**
     * Farthest distance along the stored aim line at which a homing target is accepted; findTarget
     * also centres its search box at half of it, 32 blocks out.
     */
    private static final double TRUE_AIM_RANGE = 64.0;

    /**
     * Bound to the mod event bus in the constructor, which is when the eight suppliers below are
     * registered.
     */
    private static final DeferredRegister<Enchantment> ENCHANTMENTS =
            DeferredRegister.create(ForgeRegistries.ENCHANTMENTS, MOD_ID);

    /**
     * Arguments are rarity, base minimum and maximum cost, top level, crossbow support, and the
     * vanilla enchantment it may not combine with; MULTISHOT at level 3 costs 20 + 20 = 40 up to
     * 50 + 20 = 70.
     */
    public static final RegistryObject<Enchantment> MULTISHOT = ENCHANTMENTS.register("multishot",
            () -> new RangedEnchantment(Enchantment.Rarity.RARE, 20, 50, 3, false, VanillaDuplicate.MULTISHOT));
    public static final RegistryObject<Enchantment> EXPLOSIVE_FLAME = ENCHANTMENTS.register("explosive_flame",
            () -> new RangedEnchantment(Enchantment.Rarity.VERY_RARE, 25, 60, 3, true, VanillaDuplicate.NONE));
    public static final RegistryObject<Enchantment> TRUE_AIM = ENCHANTMENTS.register("true_aim",
            () -> new RangedEnchantment(Enchantment.Rarity.VERY_RARE, 25, 60, 3, true, VanillaDuplicate.NONE));
    public static final RegistryObject<Enchantment> LONGSHOT = ENCHANTMENTS.register("longshot",
            () -> new RangedEnchantment(Enchantment.Rarity.RARE, 15, 50, 3, true, VanillaDuplicate.NONE));
    public static final RegistryObject<Enchantment> RICOCHET = ENCHANTMENTS.register("ricochet",
            () -> new RangedEnchantment(Enchantment.Rarity.VERY_RARE, 25, 60, 3, true, VanillaDuplicate.NONE));
    public static final RegistryObject<Enchantment> FROSTSHOT = ENCHANTMENTS.register("frostshot",
            () -> new RangedEnchantment(Enchantment.Rarity.RARE, 15, 50, 3, true, VanillaDuplicate.NONE));
    /**
     * Crossbows are refused here, and onArrowSpawn also applies this level only when the weapon is
     * a BowItem.
     */
    public static final RegistryObject<Enchantment> PIERCING_SHOT = ENCHANTMENTS.register("piercing_shot",
            () -> new RangedEnchantment(Enchantment.Rarity.VERY_RARE, 20, 55, 3, false, VanillaDuplicate.PIERCING));
    public static final RegistryObject<Enchantment> VAMPIRIC_SHOT = ENCHANTMENTS.register("vampiric_shot",
            () -> new RangedEnchantment(Enchantment.Rarity.VERY_RARE, 25, 60, 3, true, VanillaDuplicate.NONE));

    /**
     * Weakly keyed, so a collected arrow drops out even if onLevelTick never removes it;
     * onLevelTick loops over a copy because it removes entries while iterating.
     */
    private static final Set<AbstractArrow> HOMING_ARROWS = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Target locked per homing arrow; keys are weak, but a target stays referenced as long as its
     * arrow does.
     */
    private static final Map<AbstractArrow, LivingEntity> HOMING_TARGETS = new WeakHashMap<>();
    /**
     * Strong list, so each entry keeps its level and owner alive until the end-of-tick pass for
     * that same level runs it.
     */
    private static final ArrayList<PendingExplosion> PENDING_EXPLOSIONS = new ArrayList<>();

    public ArcaneArchery(FMLJavaModLoadingContext context) {
        // The deferred register goes on the mod bus, while this instance goes on the game bus so
        // its @SubscribeEvent methods receive the events below.
        ENCHANTMENTS.register(context.getModEventBus());
        MinecraftForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onArrowLoose(ArrowLooseEvent event) {
        // Adds mirrored extra arrows for bows with this mod's multishot; the normally fired arrow
        // is untouched and no ammo is consumed for the extras.
        Player player = event.getEntity();
        Level level = player.m_9236_();
        ItemStack bow = event.getBow();
        // Read before the guard and passed through Mth.m_14045_ with bounds 0 and 3.
        int multishotLevel = Mth.m_14045_(bow.getEnchantmentLevel(MULTISHOT.get()), 0, 3);
        // Returns when the level's f_46443_ flag is set, when there is no charge, or when the bow
        // has no multishot.
        if (level.f_46443_ || event.getCharge() <= 0 || multishotLevel == 0) return;

        // Releases whose computed power is under 0.1 add no extra arrows.
        float power = BowItem.m_40661_(event.getCharge());
        if (power < 0.1F) return;

        ItemStack ammo = player.m_6298_(bow);
        // Without ammo, extras are fired only when the player's f_35937_ ability flag is set,
        // using a fresh f_42412_ stack.
        if (ammo.m_41619_()) {
            if (!player.m_150110_().f_35937_) return;
            ammo = new ItemStack(Items.f_42412_);
        }

        // Two arrows per level, one on each side; level 1 spaces them 10 degrees, higher levels 7
        // degrees per step, so level 3 adds six arrows at ±7, ±14 and ±21 degrees of yaw.
        float spacing = multishotLevel == 1 ? 10.0F : 7.0F;
        for (int index = 1; index <= multishotLevel; index++) {
            spawnExtraArrow(level, player, bow, ammo, power, -spacing * index);
            spawnExtraArrow(level, player, bow, ammo, power, spacing * index);
        }
    }

    private static void spawnExtraArrow(
            Level level,
            Player player,
            ItemStack bow,
            ItemStack ammo,
            float power,
            float yawOffset) {
        // Ammo whose item is not an ArrowItem falls back to the f_42412_ item to build the arrow.
        ArrowItem arrowItem = ammo.m_41720_() instanceof ArrowItem item ? item : (ArrowItem) Items.f_42412_;
        AbstractArrow arrow = arrowItem.m_6394_(level, ammo, player);
        // Same pitch as the player, yaw shifted by yawOffset, speed argument power * 3 and spread
        // 1.
        arrow.m_37251_(player, player.m_146909_(), player.m_146908_() + yawOffset, 0.0F, power * 3.0F, 1.0F);

        if (power == 1.0F) arrow.m_36762_(true);

        int powerLevel = bow.getEnchantmentLevel(Enchantments.f_44988_);
        // Adds powerLevel * 0.5 + 0.5 to the arrow's m_36789_ value, so bow level 2 adds 1.5.
        if (powerLevel > 0) arrow.m_36781_(arrow.m_36789_() + powerLevel * 0.5 + 0.5);

        int punchLevel = bow.getEnchantmentLevel(Enchantments.f_44989_);
        if (punchLevel > 0) arrow.m_36735_(punchLevel);

        if (bow.getEnchantmentLevel(Enchantments.f_44990_) > 0) arrow.m_20254_(100);

        // Extras use the creative-only pickup rule.
        arrow.f_36705_ = AbstractArrow.Pickup.CREATIVE_ONLY;
        // Not marked internal, so onArrowSpawn will also copy the bow's other enchantments from
        // this mod onto each extra arrow.
        level.m_7967_(arrow);
    }

    @SubscribeEvent
    public void onArrowSpawn(EntityJoinLevelEvent event) {
        // Stops when the level's m_5776_ check is true; only arrows owned by a Player receive
        // tags.
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof AbstractArrow arrow)) return;
        // Arrows spawned by this class already carry their copied tags, and others are marked on
        // their first join, so a reload or dimension change does not apply the held weapon again.
        if (arrow.getPersistentData().m_128471_(INTERNAL_ARROW_TAG)) return;
        if (!(arrow.m_19749_() instanceof Player player)) return;
        // Marked before the weapon check, so an arrow that finds no supported weapon is never
        // examined again either.
        arrow.getPersistentData().m_128379_(INTERNAL_ARROW_TAG, true);

        // The weapon is whatever bow or crossbow the player holds when the arrow joins, so the
        // tags reflect that held item at that moment.
        ItemStack weapon = findFiringWeapon(player);
        if (weapon.m_41619_()) return;

        // Each level below goes through Mth.m_14045_ with bounds 0 and 3 and is written only when
        // above zero; explosive arrows also get 100 fire ticks.
        int explosiveLevel = Mth.m_14045_(weapon.getEnchantmentLevel(EXPLOSIVE_FLAME.get()), 0, 3);
        if (explosiveLevel > 0) {
            arrow.getPersistentData().m_128405_(EXPLOSIVE_TAG, explosiveLevel);
            arrow.m_20254_(100);
        }

        int trueAimLevel = Mth.m_14045_(weapon.getEnchantmentLevel(TRUE_AIM.get()), 0, 3);
        if (trueAimLevel > 0) {
            // Captured once here; findTarget keeps using this line even after the arrow has turned
            // toward a target.
            Vec3 aimOrigin = player.m_146892_();
            Vec3 aimDirection = player.m_20154_().m_82541_();
            arrow.getPersistentData().m_128405_(HOMING_TAG, trueAimLevel);
            arrow.getPersistentData().m_128347_(AIM_ORIGIN_X_TAG, aimOrigin.f_82479_);
            arrow.getPersistentData().m_128347_(AIM_ORIGIN_Y_TAG, aimOrigin.f_82480_);
            arrow.getPersistentData().m_128347_(AIM_ORIGIN_Z_TAG, aimOrigin.f_82481_);
            arrow.getPersistentData().m_128347_(AIM_X_TAG, aimDirection.f_82479_);
            arrow.getPersistentData().m_128347_(AIM_Y_TAG, aimDirection.f_82480_);
            arrow.getPersistentData().m_128347_(AIM_Z_TAG, aimDirection.f_82481_);
            // Registers the arrow for steering in onLevelTick.
            HOMING_ARROWS.add(arrow);
        }

        int ricochetLevel = Mth.m_14045_(weapon.getEnchantmentLevel(RICOCHET.get()), 0, 3);
        if (ricochetLevel > 0) arrow.getPersistentData().m_128405_(RICOCHET_TAG, ricochetLevel);

        int frostshotLevel = Mth.m_14045_(weapon.getEnchantmentLevel(FROSTSHOT.get()), 0, 3);
        if (frostshotLevel > 0) arrow.getPersistentData().m_128405_(FROSTSHOT_TAG, frostshotLevel);

        int piercingLevel = weapon.m_41720_() instanceof BowItem
                ? Mth.m_14045_(weapon.getEnchantmentLevel(PIERCING_SHOT.get()), 0, 3) : 0;
        // Written straight to the arrow through m_36767_ rather than to a tag.
        if (piercingLevel > 0) arrow.m_36767_((byte) piercingLevel);

        int vampiricLevel = Mth.m_14045_(weapon.getEnchantmentLevel(VAMPIRIC_SHOT.get()), 0, 3);
        if (vampiricLevel > 0) arrow.getPersistentData().m_128405_(VAMPIRIC_TAG, vampiricLevel);

        int longshotLevel = Mth.m_14045_(weapon.getEnchantmentLevel(LONGSHOT.get()), 0, 3);
        if (longshotLevel > 0) {
            // Multiplies the arrow's motion by 1 + 0.2 per level, for example 1.6 at level 3, then
            // sets the f_19812_ flag.
            arrow.m_20256_(arrow.m_20184_().m_82490_(1.0 + 0.20 * longshotLevel));
            arrow.f_19812_ = true;
        }
    }

    private static ItemStack findFiringWeapon(Player player) {
        // Checks the m_21211_ stack first, then m_21205_, then m_21206_, and returns f_41583_ when
        // none is a bow or crossbow.
        ItemStack active = player.m_21211_();
        if (isSupportedRangedWeapon(active)) return active;
        if (isSupportedRangedWeapon(player.m_21205_())) return player.m_21205_();
        if (isSupportedRangedWeapon(player.m_21206_())) return player.m_21206_();
        return ItemStack.f_41583_;
    }

    private static boolean isSupportedRangedWeapon(ItemStack stack) {
        return stack.m_41720_() instanceof BowItem || stack.m_41720_() instanceof CrossbowItem;
    }

    @SubscribeEvent
    public void onProjectileImpact(ProjectileImpactEvent event) {
        // Only explosive arrows in a ServerLevel are handled, and only on their first impact.
        if (!(event.getProjectile() instanceof AbstractArrow arrow)) return;
        if (!(arrow.m_9236_() instanceof ServerLevel level)) return;
        if (arrow.getPersistentData().m_128451_(EXPLOSIVE_TAG) <= 0) return;
        if (arrow.getPersistentData().m_128471_(DETONATED_TAG)) return;

        int explosiveLevel = arrow.getPersistentData().m_128451_(EXPLOSIVE_TAG);
        // Marked before either branch, so the deferred path cannot queue a second explosion for
        // the same arrow.
        arrow.getPersistentData().m_128379_(DETONATED_TAG, true);
        // Radius grows 0.75 per level: 2.25, 3.0 and 3.75 for levels 1 to 3.
        float radius = 1.5F + 0.75F * explosiveLevel;

        // Entity hits explode at the end of the level tick instead of right away.
        if (event.getRayTraceResult().m_6662_() == HitResult.Type.ENTITY) {
            // Owner and position are captured now; the impact result is left unchanged, so the
            // entity hit still proceeds normally.
            PENDING_EXPLOSIONS.add(new PendingExplosion(level, arrow.m_19749_(), arrow.m_20182_(), radius));
            return;
        }

        // Any other hit type explodes at the arrow's position with the arrow's owner as source,
        // after which the arrow is removed and the impact is stopped without damage.
        level.m_254877_(arrow.m_19749_(), null, null, arrow.m_20185_(), arrow.m_20186_(), arrow.m_20189_(), radius, true, Level.ExplosionInteraction.MOB);
        arrow.m_146870_();
        event.setImpactResult(ProjectileImpactEvent.ImpactResult.STOP_AT_CURRENT_NO_DAMAGE);
    }

    @SubscribeEvent
    public void onLivingDamage(LivingDamageEvent event) {
        // Needs an arrow as the damage source entity and a victim in a ServerLevel; the three
        // effects below read their tags from that arrow independently.
        if (!(event.getSource().m_7640_() instanceof AbstractArrow arrow)
                || !(event.getEntity().m_9236_() instanceof ServerLevel level)) return;

        LivingEntity target = event.getEntity();
        int frostshotLevel = arrow.getPersistentData().m_128451_(FROSTSHOT_TAG);
        if (frostshotLevel > 0) {
            // levelIndex 1 to 3 gives f_19597_ for 60, 80 or 100 ticks with amplifier 0 to 2.
            int levelIndex = Mth.m_14045_(frostshotLevel, 1, 3);
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40 + 20 * levelIndex, levelIndex - 1));
            // Adds 80 to the target's m_146891_ value but caps it at m_146888_ + 40 * levelIndex,
            // so repeated hits cannot push it past that bound.
            target.m_146917_(Math.min(target.m_146891_() + 80, target.m_146888_() + 40 * levelIndex));
        }

        int vampiricLevel = arrow.getPersistentData().m_128451_(VAMPIRIC_TAG);
        // Needs positive damage and a living owner that passes m_6084_; the owner receives 8% of
        // the damage per level, so 10 damage at level 3 gives 2.4.
        if (vampiricLevel > 0 && event.getAmount() > 0.0F && arrow.m_19749_() instanceof LivingEntity owner && owner.m_6084_()) {
            owner.m_5634_(event.getAmount() * 0.08F * Mth.m_14045_(vampiricLevel, 1, 3));
        }

        int ricochetsRemaining = arrow.getPersistentData().m_128451_(RICOCHET_TAG);
        if (ricochetsRemaining <= 0) return;

        // Zeroed on this arrow first, so an arrow that damages several entities spawns at most one
        // ricochet.
        arrow.getPersistentData().m_128405_(RICOCHET_TAG, 0);
        // The new arrow carries ricochetsRemaining - 1, so a level-3 chain goes 3, 2, 1, then 0
        // with no further bounce: at most three ricochets.
        spawnRicochetArrow(level, arrow, target, ricochetsRemaining);
    }

    private static void spawnRicochetArrow(ServerLevel level, AbstractArrow source, LivingEntity hitTarget, int ricochetsRemaining) {
        // Needs a living owner; the new arrow flies from the hit target toward the nearest entity
        // not yet hit.
        if (!(source.m_19749_() instanceof LivingEntity owner)) return;

        // The first arrow of a chain has no stored list, so this yields just the hit target; later
        // arrows extend the copy they carry.
        int[] visited = appendVisited(source.getPersistentData().m_128465_(VISITED_TAG), hitTarget.m_19879_());
        // Search grows 4 blocks per remaining bounce: 10, 14 or 18 around the hit target's box.
        double searchRange = 6.0 + 4.0 * Mth.m_14045_(ricochetsRemaining, 1, 3);
        LivingEntity nextTarget = level.m_6443_(
                        LivingEntity.class,
                        hitTarget.m_20191_().m_82400_(searchRange),
                        candidate -> candidate != hitTarget
                                && isTrackableTarget(candidate, source)
                                && !owner.m_7307_(candidate)
                                && !containsEntityId(visited, candidate.m_19879_()))
                .stream()
                .min(Comparator.comparingDouble(hitTarget::m_20280_))
                .orElse(null);

        if (nextTarget == null) return;

        // Points from the hit target toward the next target, and the arrow starts 0.75 along that
        // line from the hit target.
        Vec3 direction = nextTarget.m_146892_().m_82546_(hitTarget.m_146892_()).m_82541_();
        Arrow ricochet = new Arrow(level, owner);
        ricochet.m_146884_(hitTarget.m_146892_().m_82549_(direction.m_82490_(0.75)));
        // Takes 85% of the source's m_36789_ value and copies the source's flag and piercing
        // values.
        ricochet.m_36781_(source.m_36789_() * 0.85);
        ricochet.m_36762_(source.m_36792_());
        ricochet.m_36767_(source.m_36796_());
        if (source.m_6060_()) ricochet.m_20254_(100);
        ricochet.f_36705_ = AbstractArrow.Pickup.CREATIVE_ONLY;
        // Marked internal so onArrowSpawn keeps these copied tags; no homing tag is copied, so
        // ricochets are never steered.
        ricochet.getPersistentData().m_128379_(INTERNAL_ARROW_TAG, true);
        ricochet.getPersistentData().m_128405_(RICOCHET_TAG, ricochetsRemaining - 1);
        ricochet.getPersistentData().m_128405_(FROSTSHOT_TAG, source.getPersistentData().m_128451_(FROSTSHOT_TAG));
        ricochet.getPersistentData().m_128405_(VAMPIRIC_TAG, source.getPersistentData().m_128451_(VAMPIRIC_TAG));
        // Explosive level is copied but the detonated flag is not, so each ricochet arrow can
        // explode once on its own.
        ricochet.getPersistentData().m_128405_(EXPLOSIVE_TAG, source.getPersistentData().m_128451_(EXPLOSIVE_TAG));
        ricochet.getPersistentData().m_128385_(VISITED_TAG, visited);

        // Launch speed is the source's current speed but never below 1.5, with zero inaccuracy.
        double speed = Math.max(1.5, source.m_20184_().m_82553_());
        ricochet.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, (float) speed, 0.0F);
        level.m_7967_(ricochet);
    }

    /**
     * Builds a new array one longer and leaves the input untouched; an empty input gives a
     * one-element result.
     */
    private static int[] appendVisited(int[] visited, int entityId) {
        int[] result = new int[visited.length + 1];
        System.arraycopy(visited, 0, result, 0, visited.length);
        result[visited.length] = entityId;
        return result;
    }

    /**
     * Linear scan; one chain holds at most three ids.
     */
    private static boolean containsEntityId(int[] entityIds, int entityId) {
        for (int candidateId : entityIds) if (candidateId == entityId) return true;
        return false;
    }

    @SubscribeEvent
    public void onLevelTick(TickEvent.LevelTickEvent event) {
        // Runs only at the END phase of a ServerLevel tick, on entries belonging to that level.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;

        // Explosions queued for other levels stay in the list until their own level's tick.
        for (PendingExplosion explosion : new ArrayList<>(PENDING_EXPLOSIONS)) {
            if (explosion.level() != level) continue;
            Vec3 position = explosion.position();
            level.m_254877_(explosion.owner(), null, null, position.f_82479_, position.f_82480_, position.f_82481_,
                    explosion.radius(), true, Level.ExplosionInteraction.MOB);
            PENDING_EXPLOSIONS.remove(explosion);
        }

        for (AbstractArrow arrow : new ArrayList<>(HOMING_ARROWS)) {
            // Dropped once the arrow's m_213877_ check is true or its homing tag is gone.
            if (arrow.m_213877_() || arrow.getPersistentData().m_128451_(HOMING_TAG) <= 0) {
                HOMING_ARROWS.remove(arrow);
                HOMING_TARGETS.remove(arrow);
                continue;
            }
            if (arrow.m_9236_() != level) continue;
            // Arrows with squared speed under 0.0025, that is speed under 0.05, are not steered.
            if (arrow.m_20184_().m_82556_() < 0.0025) continue;

            LivingEntity target = HOMING_TARGETS.get(arrow);
            // A locked target is kept while it stays trackable, even outside the aim cone; only
            // then is findTarget asked again, and a miss clears the lock.
            if (!isTrackableTarget(target, arrow)) {
                target = findTarget(arrow, level);
                if (target != null) HOMING_TARGETS.put(arrow, target);
                else HOMING_TARGETS.remove(arrow);
            }
            if (target == null) continue;

            Vec3 desired = target.m_146892_().m_82546_(arrow.m_20182_()).m_82541_();
            Vec3 current = arrow.m_20184_();
            double speed = current.m_82553_();
            int trueAimLevel = arrow.getPersistentData().m_128451_(HOMING_TAG);
            // Steering weight is 0.32, 0.44 or 0.56 for levels 1 to 3.
            double steering = 0.20 + 0.12 * trueAimLevel;
            // Blends the current heading with weight 1 - steering and the direction to the target
            // with weight steering, then rescales to the old speed, so homing turns the arrow
            // without changing its speed.
            Vec3 steered = current.m_82541_().m_82490_(1.0 - steering).m_82549_(desired.m_82490_(steering)).m_82541_().m_82490_(speed);

            arrow.m_20256_(steered);
            // Yaw and pitch are recomputed in degrees from the new motion: yaw from atan2 of x
            // over z, pitch from atan2 of y over the horizontal length.
            arrow.m_146922_((float) (Math.atan2(steered.f_82479_, steered.f_82481_) * 180.0 / Math.PI));
            arrow.m_146926_((float) (Math.atan2(steered.f_82480_, steered.m_165924_()) * 180.0 / Math.PI));
            arrow.f_19812_ = true;
        }
    }

    private static LivingEntity findTarget(AbstractArrow arrow, ServerLevel level) {
        // Searches the stored aim cone, not the arrow's current path, and picks the candidate
        // closest to the aim line rather than to the arrow.
        LivingEntity owner = arrow.m_19749_() instanceof LivingEntity living ? living : null;
        Vec3 aimOrigin = getStoredAimOrigin(arrow);
        Vec3 aimDirection = getStoredAimDirection(arrow);
        // The arrow's box is moved to this centre and grown by 36 each way, spanning the whole
        // 64-block range plus a margin.
        Vec3 searchCenter = aimOrigin.m_82549_(aimDirection.m_82490_(TRUE_AIM_RANGE / 2.0));

        return level.m_6443_(
                        LivingEntity.class,
                        arrow.m_20191_().m_82383_(searchCenter.m_82546_(arrow.m_20182_())).m_82400_(36.0),
                        candidate -> isValidTarget(candidate, owner, arrow, aimOrigin, aimDirection))
                .stream()
                .min(Comparator.comparingDouble(candidate -> distanceFromAimLineSqr(candidate, aimOrigin, aimDirection)))
                .orElse(null);
    }

    private static boolean isValidTarget(LivingEntity candidate, LivingEntity owner, AbstractArrow arrow, Vec3 aimOrigin, Vec3 aimDirection) {
        if (!isTrackableTarget(candidate, arrow)) return false;
        if (owner != null && owner.m_7307_(candidate)) return false;

        // Rejects candidates behind the origin or more than 64 blocks along the aim line.
        Vec3 toTarget = candidate.m_146892_().m_82546_(aimOrigin);
        double forwardDistance = toTarget.m_82526_(aimDirection);
        if (forwardDistance <= 0.0 || forwardDistance > TRUE_AIM_RANGE) return false;

        int trueAimLevel = Mth.m_14045_(arrow.getPersistentData().m_128451_(HOMING_TAG), 1, 3);
        // Half-angle is 3, 5 or 7 degrees for levels 1 to 3, plus a fixed 0.5-block allowance; at
        // level 1 and 32 blocks out, the limit is 0.5 + 32 * tan 3°, about 2.18 blocks.
        double halfAngleRadians = Math.toRadians(1.0 + 2.0 * trueAimLevel);
        double maxSideDistance = 0.5 + forwardDistance * Math.tan(halfAngleRadians);
        return distanceFromAimLineSqr(candidate, aimOrigin, aimDirection) <= maxSideDistance * maxSideDistance;
    }

    private static boolean isTrackableTarget(LivingEntity candidate, AbstractArrow arrow) {
        // Rejects null, candidates failing m_6084_, the arrow's owner, candidates where m_5833_ is
        // true, allies of a living owner, and players whose f_35934_ ability flag is set.
        if (candidate == null || !candidate.m_6084_() || candidate == arrow.m_19749_() || candidate.m_5833_()) return false;
        if (arrow.m_19749_() instanceof LivingEntity owner && owner.m_7307_(candidate)) return false;
        return !(candidate instanceof Player player && player.m_150110_().f_35934_);
    }

    private static double distanceFromAimLineSqr(LivingEntity candidate, Vec3 origin, Vec3 direction) {
        // Removes the offset's component along direction and returns the squared length of the
        // rest; direction is used as given, so it needs unit length for a true distance.
        Vec3 offset = candidate.m_146892_().m_82546_(origin);
        double forwardDistance = offset.m_82526_(direction);
        return offset.m_82546_(direction.m_82490_(forwardDistance)).m_82556_();
    }

    private static Vec3 getStoredAimOrigin(AbstractArrow arrow) {
        // Returns the stored values as they are, with no fallback when the tags are absent.
        return new Vec3(
                arrow.getPersistentData().m_128459_(AIM_ORIGIN_X_TAG),
                arrow.getPersistentData().m_128459_(AIM_ORIGIN_Y_TAG),
                arrow.getPersistentData().m_128459_(AIM_ORIGIN_Z_TAG));
    }

    private static Vec3 getStoredAimDirection(AbstractArrow arrow) {
        Vec3 direction = new Vec3(
                arrow.getPersistentData().m_128459_(AIM_X_TAG),
                arrow.getPersistentData().m_128459_(AIM_Y_TAG),
                arrow.getPersistentData().m_128459_(AIM_Z_TAG));
        // Uses the arrow's current motion as the direction when all three stored components are
        // zero.
        return direction.m_82556_() > 0.0 ? direction.m_82541_() : arrow.m_20184_().m_82541_();
    }

    /**
     * Names the vanilla enchantment a RangedEnchantment cannot share an item with; NONE keeps the
     * inherited rule.
     */
    private enum VanillaDuplicate {
        NONE,
        MULTISHOT,
        PIERCING
    }

    /**
     * Owner and position captured at impact, so the delayed explosion uses them even if the arrow
     * changes afterwards.
     */
    private record PendingExplosion(ServerLevel level, Entity owner, Vec3 position, float radius) {}

    /**
     * Shared by all eight enchantments; its constructor values set costs, top level, crossbow
     * support and the one vanilla exclusion.
     */
    private static final class RangedEnchantment extends Enchantment {
        private final int minCost;
        private final int maxCost;
        private final int maxLevel;
        private final boolean supportsCrossbow;
        private final VanillaDuplicate vanillaDuplicate;

        private RangedEnchantment(Rarity rarity, int minCost, int maxCost, int maxLevel,
                boolean supportsCrossbow, VanillaDuplicate vanillaDuplicate) {
            // Built with the BOW category and MAINHAND slot; m_6081_ below adds crossbows when
            // supportsCrossbow is set.
            super(rarity, EnchantmentCategory.BOW, new EquipmentSlot[] {EquipmentSlot.MAINHAND});
            this.minCost = minCost;
            this.maxCost = maxCost;
            this.maxLevel = maxLevel;
            this.supportsCrossbow = supportsCrossbow;
            this.vanillaDuplicate = vanillaDuplicate;
        }

        @Override
        public int m_6183_(int level) {
            // Both cost bounds rise by 10 per level above 1.
            return minCost + (level - 1) * 10;
        }

        @Override
        public int m_6175_(int level) {
            return maxCost + (level - 1) * 10;
        }

        @Override
        public int m_6586_() {
            // Every registration passes 3.
            return maxLevel;
        }

        @Override
        public Component m_44700_(int level) {
            // Appends a grey description looked up by the m_44704_ key plus ".desc." and the
            // level, passed through Mth.m_14045_ with bounds 1 and maxLevel.
            return super.m_44700_(level).m_6881_()
                    .m_7220_(Component.m_237113_(" — ").m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(Component.m_237115_(this.m_44704_() + ".desc." + Mth.m_14045_(level, 1, maxLevel))
                            .m_130940_(ChatFormatting.GRAY));
        }

        @Override
        public boolean m_6081_(ItemStack stack) {
            // Bows are always accepted; crossbows only when supportsCrossbow is set.
            return stack.m_41720_() instanceof BowItem
                    || supportsCrossbow && stack.m_41720_() instanceof CrossbowItem;
        }

        @Override
        public boolean canApplyAtEnchantingTable(ItemStack stack) {
            // The enchanting table applies the same item rule.
            return m_6081_(stack);
        }

        @Override
        protected boolean m_5975_(Enchantment other) {
            // Returning false here makes this enchantment incompatible with the vanilla enchantment
            // it is paired with in VanillaDuplicate.
            if (vanillaDuplicate == VanillaDuplicate.MULTISHOT && other == Enchantments.f_44959_) return false;
            if (vanillaDuplicate == VanillaDuplicate.PIERCING && other == Enchantments.f_44961_) return false;
            // Every other pairing falls back to the inherited check.
            return super.m_5975_(other);
        }
    }
}
