package net.mcreator.vrrwtreesandlandscape.combat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.mcreator.vrrwtreesandlandscape.entity.GiantClubBoss;
import net.mcreator.vrrwtreesandlandscape.network.BossStunEndPayload;
import net.mcreator.vrrwtreesandlandscape.network.BossStunStartPayload;
import net.mcreator.vrrwtreesandlandscape.network.ModNetwork;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side manager:
 * - bắt đầu trạng thái choáng (fix pose), gửi QTE cho client,
 * - nhận kết quả ấn phím,
 * - hết giờ/thất bại: gọi boss.doFinisherInstantKill(player).
 */
public final class BossStunManager {
	private BossStunManager() {}
	/**
	 * The first 50 ticks of a stun are a wake-up phase, and key presses during it are ignored.
	 */
	public static final int WAKE_UP_TICKS = 50;
	
    private static final Map<UUID, StunState> STUNNED = new HashMap<>();

    public static void start(ServerPlayer player, int bossEntityId) {
        if (player == null || player.isDeadOrDying()) return; // đang chết thì thôi
        
        // random QTE key 
        int key = randomKey(player.getRandom());
        
        // Lưu vị trí neo
        Vec3 holePos = player.position().subtract(0, 1.5, 0);

        // Total duration is 120 + 50 = 170 ticks, the same value as STUN_TICKS. The client
        // receives the same total.
        StunState st = new StunState(bossEntityId, key, QTE_TICKS + WAKE_UP_TICKS, holePos);
        STUNNED.put(player.getUUID(), st);
        ModNetwork.sendToPlayer(player, new BossStunStartPayload(bossEntityId, key, QTE_TICKS + WAKE_UP_TICKS)); // server gửi qua Network
        
        // Thiết lập ban đầu
        forceDown(player, st);
    }
    
    public static boolean isStunned(ServerPlayer p) {
    	return STUNNED.containsKey(p.getUUID());
    }
    
    public static void onClientPressedKey(ServerPlayer player, int keyPressed) {
        StunState st = STUNNED.get(player.getUUID());
        if (st == null) return;
        
        // Chỉ chấp nhận phím nếu thời gian đã qua WAKE_UP_TICKS
        int elapsed = (QTE_TICKS + WAKE_UP_TICKS) - st.ticksLeft;
        // Example: with ticksLeft at 120, elapsed is 170 - 120 = 50, which is the first tick of
        // the QTE phase.
        boolean inQtePhase = elapsed >= WAKE_UP_TICKS;

        // The ticksLeft > 0 check rejects presses that arrive after the timer ran out, while the
        // player waits for the finisher.
        if (inQtePhase && st.requiredKey == keyPressed && st.ticksLeft > 0) {
            endSuccess(player);
        }
        // else: bỏ qua phím không khớp hoặc bấm lúc đang chớp mắt
    }
    
    private static void endSuccess(ServerPlayer p){
        STUNNED.remove(p.getUUID());
        sendEndAndResetPose(p, false);
    }
    /**
     * Unlike endSuccess, this leaves the map entry in place; the caller in tick removes it.
     */
    private static void endFail(ServerPlayer p){
        sendEndAndResetPose(p, true);
    }
    private static void sendEndAndResetPose(ServerPlayer p, boolean failed){
        ModNetwork.sendToPlayer(p, new BossStunEndPayload(failed));
        p.setPose(Pose.STANDING);
    }

    public static void tick(ServerLevel level) {
    	if (STUNNED.isEmpty()) return;

        Iterator<Map.Entry<UUID, StunState>> it = STUNNED.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            UUID id = entry.getKey();
            StunState st = entry.getValue();
            
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
            // An offline player gets no end payload. The entry is dropped in both cases.
            if (p == null || p.isDeadOrDying()) {
                if (p != null) endFail(p);
                it.remove();
                continue;
            }
            
            // Decremented before the phase check, so elapsed counts the tick that is just
            // finishing.
            st.ticksLeft--;
            
            // Luôn giữ player nằm úp
            forceDown(p, st);

            int elapsed = (QTE_TICKS + WAKE_UP_TICKS) - st.ticksLeft;
            boolean inQtePhase = elapsed >= WAKE_UP_TICKS;

            Entity boss = level.getEntity(st.bossEntityId);
            if (boss instanceof GiantClubBoss g) {
                // Chỉ goal chạy khi hết WAKE_UP_TICKS và đang trong phase QTE bấm phím bây giờ
            	// Lúc này boss mới tiến gần player
                if (inQtePhase) {
                	g.getNavigation().moveTo(p, 1.05);
                    g.getLookControl().setLookAt(p, 30, 30);
                }
            }

            // Nếu hết giờ QTE mà chưa bấm (ticksLeft <= 0) thì chết
            if (st.ticksLeft <= 0) {
                if (boss instanceof GiantClubBoss g) {
                    // Giữ choáng đến khi đòn kết liễu trúng (người chơi chết ở trên)
                    if (g.canStartNewAttack()) g.doFinisherInstantKill(p);
                } else {
                    // Without the boss entity, the player is killed directly and the stun ends
                    // here.
                    p.hurt(p.damageSources().genericKill(), Float.MAX_VALUE);
                    endFail(p);
                    it.remove();
                }
            }
        }
    }
    
    /**
     * Re-applied every tick; the anchor is 1.5 blocks below the position where the stun started.
     */
    private static void forceDown(ServerPlayer p, StunState st){
    	p.setPose(Pose.SWIMMING);
        p.setDeltaMovement(Vec3.ZERO);
        // Marks the entity so the zeroed velocity is synced to the client.
        p.hurtMarked = true;
        
        // Khóa cứng vị trí (Anti-Drift)
        Vec3 base = st.anchorPos;
        p.teleportTo(base.x, base.y, base.z);
        
        p.setSprinting(false);
        p.fallDistance = 0;
        
        // Khóa góc nhìn
        p.setXRot(-75f);
    }
    
    private static int randomKey(RandomSource r){
    	// The key is drawn uniformly from 1 to 8 inclusive.
    	int[] keys = {1, 2, 3, 4, 5, 6, 7, 8};
        return keys[r.nextInt(keys.length)];
    }

    public static final int QTE_TICKS = 120;
    public static final int STUN_TICKS = 170;
    private static final class StunState{
        final int bossEntityId;
        final int requiredKey;
        int ticksLeft;
        final Vec3 anchorPos;
        StunState(int bossEntityId, int requiredKey, int ticksLeft, Vec3 anchorPos){ this.bossEntityId=bossEntityId; this.requiredKey=requiredKey; this.ticksLeft=ticksLeft; this.anchorPos = anchorPos; }
    }
}
