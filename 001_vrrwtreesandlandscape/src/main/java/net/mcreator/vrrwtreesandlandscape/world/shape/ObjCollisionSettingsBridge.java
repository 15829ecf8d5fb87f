/*
 * Reads an optional external collision-settings class by reflection and turns its answers into
 * revisions, per-block policies and entity exclusions for ObjBlockShapes. The first query binds
 * the class and its methods with double-checked locking and caches the result. If the class or its
 * required detailedFor method is missing, a Binding with all members null is cached instead. Every
 * query then returns its default: revision 0, policy DETAILED, entities detailed and no excluded
 * entities. Invocation failures fall back to the same defaults, and only the first failure across
 * all operations is logged.
 */
package net.mcreator.vrrwtreesandlandscape.world.shape;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Reflective bridge to OBJANIM's collision settings, with a fallback when they are absent. */
final class ObjCollisionSettingsBridge {
    private static final Logger LOGGER = LoggerFactory.getLogger("VRRW-ObjBlockShape");
    private static final String SETTINGS_CLASS =
            "com.bastegk.objanim.common.config.CollisionSettings";
    private static final Object BIND_LOCK = new Object();
    /**
     * All members are null, so available() is false and each query takes its default branch.
     */
    private static final Binding UNAVAILABLE = new Binding(null, null, null, null, null,
            null, null);

    /** Effective collision policy of a managed block. */
    enum Policy { OFF, PROXY, DETAILED }

    /**
     * Stays null until the first query and is never cleared afterwards, so binding is attempted
     * once.
     */
    private static volatile Binding binding;
    private static volatile boolean invocationFailureLogged;

    private ObjCollisionSettingsBridge() {}

    static long revision() {
        Binding api = binding();
        if (api.policyRevision == null) return 0L;
        try {
            Object value = api.policyRevision.invoke(null);
            // A non-numeric or null result reads as revision 0.
            return value instanceof Number number ? number.longValue() : 0L;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
            reportFailure("plainBlockConfigurationRevision", failure);
            return 0L;
        }
    }

    /** Falls back to revision() when the handle revision is missing or fails. */
    static long handleRevision() {
        Binding api = binding();
        // A missing method falls back to revision(), but a non-numeric result still returns 0.
        if (api.handleRevision == null) return revision();
        try {
            Object value = api.handleRevision.invoke(null);
            return value instanceof Number number ? number.longValue() : 0L;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
            reportFailure("plainBlockHandleConfigurationRevision", failure);
            return revision();
        }
    }

    static Policy policyFor(String blockId, boolean plant) {
        Binding api = binding();
        if (!api.available()) return Policy.DETAILED;
        try {
            // Plants, or solids when the profile method is missing, use the boolean path. There
            // only an explicit FALSE gives PROXY, so plants never get OFF.
            if (plant || api.propsProfileFor == null) {
                Object enabled = api.detailedFor.invoke(null, blockId, plant);
                return Boolean.FALSE.equals(enabled) ? Policy.PROXY : Policy.DETAILED;
            }
            Object profile = api.propsProfileFor.invoke(null, blockId);
            // Enum profiles are compared by name and other values by String.valueOf, so a null
            // profile becomes "null" and maps to DETAILED.
            return switch (profile instanceof Enum<?> value ? value.name() : String.valueOf(profile)) {
                case "DISABLED" -> Policy.OFF;
                case "VANILLA_FALLBACK" -> Policy.PROXY;
                default -> Policy.DETAILED;
            };
        } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
            reportFailure("effective block policy", failure);
            return Policy.DETAILED;
        }
    }

    static boolean entitiesDetailed() {
        Binding api = binding();
        if (api.entitiesDetailed == null) return true;
        try {
            // Only an explicit FALSE turns entity detail off; null or any other value keeps it on.
            return !Boolean.FALSE.equals(api.entitiesDetailed.invoke(null));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
            reportFailure("entitiesDetailed", failure);
            return true;
        }
    }

    static boolean excludedObjanimEntity(Entity entity) {
        Binding api = binding();
        // The entity classes are loaded without initialization, and either one may be absent on
        // its own.
        return api.placedModelEntity != null && api.placedModelEntity.isInstance(entity)
                || api.fallingBlockClusterEntity != null
                        && api.fallingBlockClusterEntity.isInstance(entity);
    }

    private static Binding binding() {
        Binding current = ObjCollisionSettingsBridge.binding;
        if (current != null) return current;
        synchronized (BIND_LOCK) {
            // Reading the field again under the lock makes concurrent first callers share a single
            // bind().
            current = ObjCollisionSettingsBridge.binding;
            if (current == null) {
                current = bind();
                ObjCollisionSettingsBridge.binding = current;
            }
            return current;
        }
    }

    private static Binding bind() {
        try {
            ClassLoader loader = ObjCollisionSettingsBridge.class.getClassLoader();
            // The settings class is initialized on load; a missing detailedFor throws, and the
            // whole binding becomes UNAVAILABLE.
            Class<?> settings = Class.forName(SETTINGS_CLASS, true, loader);
            Method detailedFor = settings.getMethod("detailedFor", String.class, boolean.class);
            Method propsProfileFor = optionalMethod(settings, "propsProfileFor", String.class);
            Method entitiesDetailed = optionalMethod(settings, "entitiesDetailed");
            Method policyRevision = optionalMethod(settings, "plainBlockConfigurationRevision");
            Method handleRevision = optionalMethod(settings,
                    "plainBlockHandleConfigurationRevision");
            Class<?> placed = optionalClass(loader,
                    "com.bastegk.objanim.common.placement.PlacedModelEntity");
            Class<?> falling = optionalClass(loader,
                    "com.bastegk.objanim.common.tree.FallingBlockClusterEntity");
            return new Binding(detailedFor, propsProfileFor, entitiesDetailed, policyRevision,
                    handleRevision, placed, falling);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException absent) {
            LOGGER.info("OBJANIM collision settings absent; baked OBJ fallback policy remains active");
            return UNAVAILABLE;
        }
    }

    /**
     * Only NoSuchMethodException is absorbed here; any other failure propagates to bind() and
     * makes the whole binding unavailable.
     */
    private static Method optionalMethod(Class<?> owner, String name, Class<?>... parameters) {
        try {
            return owner.getMethod(name, parameters);
        } catch (NoSuchMethodException missing) {
            return null;
        }
    }

    private static Class<?> optionalClass(ClassLoader loader, String name) {
        try {
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException | LinkageError absent) {
            return null;
        }
    }

    private static void reportFailure(String operation, Throwable failure) {
        // The flag is checked again under the lock so that only one warning is ever written,
        // whichever operation fails first.
        if (invocationFailureLogged) return;
        synchronized (BIND_LOCK) {
            if (invocationFailureLogged) return;
            invocationFailureLogged = true;
            // Reflective calls wrap the callee's exception, so the cause is logged when present.
            Throwable root = failure instanceof InvocationTargetException invocation
                    && invocation.getCause() != null ? invocation.getCause() : failure;
            LOGGER.warn("Could not read OBJANIM {}. Safe baked proxies remain active",
                    operation, root);
        }
    }

    private record Binding(Method detailedFor,
                           Method propsProfileFor,
                           Method entitiesDetailed,
                           Method policyRevision,
                           Method handleRevision,
                           Class<?> placedModelEntity,
                           Class<?> fallingBlockClusterEntity) {
        /**
         * Availability depends only on the one required method; the other members are optional.
         */
        private boolean available() { return detailedFor != null; }
    }
}
