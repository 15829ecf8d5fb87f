/*
 * Cancels a citizen-chat manager's local Ollama availability check when the local AI config
 * reports Ollama as disabled. The config class is found by reflection once, lazily, under
 * double-checked locking, and its static isOllamaEnabled getter is cached so later calls only
 * invoke it. Any failure to look up or invoke the getter logs one warning and lets the check run
 * as usual.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.mixin;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.modperfai.iv.citizen.CitizenChatManager", remap = false)
public abstract class CitizenChatOllamaConfigGuardMixin {
    @Unique private static final Logger VRRW$LOGGER = LoggerFactory.getLogger("VRRWOllamaInitGuard");
    @Unique private static final String VRRW$CONFIG_CLASS = "com.modperfai.iv.config.LocalAIConfig";

    /**
     * Cached getter; it stays null until a lookup succeeds.
     */
    @Unique private static volatile Method vrrw$configGetter;
    /**
     * Set before the lookup is tried, so a failed lookup is never retried.
     */
    @Unique private static volatile boolean vrrw$lookupAttempted;
    @Unique private static volatile boolean vrrw$lookupWarningLogged;

    // require=0: the target is absent when AI Reborn is not installed.
    @Inject(method = "checkOllamaAvailability()V", at = @At("HEAD"), cancellable = true, remap = false,
            require = 0)
    private void vrrw$guardCitizenLocalProbe(CallbackInfo ci) {
        if (vrrw$localOllamaDisabled()) {
            VRRW$LOGGER.info("[AI Local Gate] Ollama disabled; skipping citizen-manager local probe");
            ci.cancel();
        }
    }

    @Unique
    private static boolean vrrw$localOllamaDisabled() {
        Method getter = vrrw$configGetter;
        // Lock-free fast path; the second check inside the lock stops two threads from both doing
        // the lookup.
        if (getter == null && !vrrw$lookupAttempted) {
            synchronized (CitizenChatOllamaConfigGuardMixin.class) {
                getter = vrrw$configGetter;
                if (getter == null && !vrrw$lookupAttempted) {
                    vrrw$lookupAttempted = true;
                    try {
                        // Passing false loads the class without running its static initializers.
                        Class<?> config = Class.forName(VRRW$CONFIG_CLASS, false,
                                CitizenChatOllamaConfigGuardMixin.class.getClassLoader());
                        getter = config.getMethod("isOllamaEnabled");
                        vrrw$configGetter = getter;
                    } catch (ReflectiveOperationException | LinkageError problem) {
                        vrrw$warnLookupFailure(problem);
                        return false;
                    }
                }
            }
        }
        // Reached after an earlier failed lookup: Ollama is treated as enabled, so nothing is
        // cancelled.
        if (getter == null) return false;
        try {
            // Only Boolean.TRUE counts as enabled; FALSE or null yields true here, which cancels
            // the probe.
            return !Boolean.TRUE.equals(getter.invoke(null));
        } catch (ReflectiveOperationException | LinkageError problem) {
            vrrw$warnLookupFailure(problem);
            return false;
        }
    }

    @Unique
    private static void vrrw$warnLookupFailure(Throwable problem) {
        // Only the first failure is logged; later ones are silent.
        if (vrrw$lookupWarningLogged) return;
        vrrw$lookupWarningLogged = true;
        VRRW$LOGGER.warn("[AI Local Gate] Could not read LocalAIConfig; leaving AI Reborn unchanged: {}",
                problem.toString());
    }
}
