package net.mcreator.vrrwtreesandlandscape.client.instancing.mixin;

import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.ObjanimProfilerBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Redirects objanim's own debug timers and events into {@link ObjanimProfilerBridge}.
 *
 * <p>{@code @Pseudo} + {@code require = 0} + {@code remap=false} make this a NO-OP when
 * objanim isn't installed. When present, we {@code @Inject} HEAD + {@code cancellable} onto objanim's
 * {@code end/event} accumulators; the originals are skipped whenever the bridge records the call.
 */
@Pseudo
@Mixin(targets = "com.bastegk.objanim.common.PerfCounters", remap = false)
public abstract class ObjanimPerfCountersMixin {

    /**
     * require = 0 lets the mixin apply even if this method is absent. When the bridge returns
     * false, objanim's own timer runs as usual.
     */
    @Inject(method = "end(Ljava/lang/String;J)V",
            at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void vrrw_forward_end(String key, long startNanos, CallbackInfo ci) {
        if (ObjanimProfilerBridge.recordEnd(key, startNanos)) ci.cancel();
    }

    /**
     * Same rule as for end: objanim's event counter runs unless the bridge records the event.
     */
    @Inject(method = "event(Ljava/lang/String;)V",
            at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void vrrw_forward_event(String key, CallbackInfo ci) {
        if (ObjanimProfilerBridge.recordEvent(key)) ci.cancel();
    }
}
