/*
 * Cancels the target handler's server-start and player-join methods at their head when a
 * reflectively read isOllamaEnabled() getter does not return true. The getter is looked up once
 * under a class lock and cached in a volatile field; if the config class or method cannot be found
 * or called, the handlers run unchanged and a single warning is logged.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.mixin;

import java.lang.reflect.Method;

import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Prevent AI Reborn's server lifecycle handlers from touching Ollama when local AI is disabled. */
@Pseudo
@Mixin(targets = "com.modperfai.iv.event.OllamaInitHandler", remap = false)
public abstract class OllamaInitConfigGuardMixin {
    @Unique private static final Logger VRRW$LOGGER = LoggerFactory.getLogger("VRRWOllamaInitGuard");
    @Unique private static final String VRRW$CONFIG_CLASS = "com.modperfai.iv.config.LocalAIConfig";
    @Unique private static volatile Method vrrw$configGetter;
    /**
     * Set before the lookup runs, so a failed lookup is never retried.
     */
    @Unique private static volatile boolean vrrw$lookupAttempted;
    /**
     * Keeps lookup and invocation failures to one warning in total.
     */
    @Unique private static volatile boolean vrrw$lookupWarningLogged;

    @Inject(method = "onServerStarted(Lnet/neoforged/neoforge/event/server/ServerStartedEvent;)V",
            at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void vrrw$guardWorldStart(ServerStartedEvent event, CallbackInfo ci) {
        if (vrrw$localOllamaDisabled()) {
            VRRW$LOGGER.info("[AI Local Gate] Ollama disabled; skipping world-start detection and warmup");
            ci.cancel();
        }
    }

    @Inject(method = "onPlayerJoin(Lnet/neoforged/neoforge/event/entity/player/PlayerEvent$PlayerLoggedInEvent;)V",
            at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void vrrw$guardPlayerJoin(PlayerEvent.PlayerLoggedInEvent event, CallbackInfo ci) {
        if (vrrw$localOllamaDisabled()) {
            VRRW$LOGGER.info("[AI Local Gate] Ollama disabled; skipping player-join detection and warmup");
            ci.cancel();
        }
    }

    @Unique
    private static boolean vrrw$localOllamaDisabled() {
        Method method = vrrw$configGetter;
        // Double-checked: the unlocked read skips the lock once the getter is cached, and the
        // recheck inside the lock stops two threads from both doing the lookup.
        if (method == null && !vrrw$lookupAttempted) {
            synchronized (OllamaInitConfigGuardMixin.class) {
                method = vrrw$configGetter;
                if (method == null && !vrrw$lookupAttempted) {
                    vrrw$lookupAttempted = true;
                    try {
                        // initialize=false loads the class without running its static initialiser;
                        // invoking the static getter later triggers that.
                        Class<?> config = Class.forName(VRRW$CONFIG_CLASS, false,
                                OllamaInitConfigGuardMixin.class.getClassLoader());
                        method = config.getMethod("isOllamaEnabled");
                        vrrw$configGetter = method;
                    } catch (ReflectiveOperationException | LinkageError problem) {
                        vrrw$warnLookupFailure(problem);
                        // Failure reports "not disabled", so the handler is left to run.
                        return false;
                    }
                }
            }
        }
        // Null here means an earlier lookup already failed.
        if (method == null) return false;
        try {
            // Static getter, invoked with no target; any result other than Boolean.TRUE, including
            // false or null, counts as disabled and cancels the handler.
            return !Boolean.TRUE.equals(method.invoke(null));
        } catch (ReflectiveOperationException | LinkageError problem) {
            vrrw$warnLookupFailure(problem);
            return false;
        }
    }

    @Unique
    private static void vrrw$warnLookupFailure(Throwable problem) {
        if (vrrw$lookupWarningLogged) return;
        vrrw$lookupWarningLogged = true;
        VRRW$LOGGER.warn("[AI Local Gate] Could not read LocalAIConfig; leaving AI Reborn unchanged: {}",
                problem.toString());
    }
}
