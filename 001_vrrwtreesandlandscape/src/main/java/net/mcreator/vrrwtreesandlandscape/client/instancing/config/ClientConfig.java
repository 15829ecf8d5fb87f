/*
 * Declares the client rendering settings as one NeoForge config spec and wraps every read and
 * write of them. Keys are defined into nested sections while the class initializes, and the spec
 * is built in the final static block. Reads prefer an in-memory override, then the stored value,
 * then a caller default. Writes store the override, mark the preset as Custom, bump a revision
 * counter and save, with saves held back while a batch is open. Lock methods freeze tree mode and
 * impostor resolution, and applyPreset rewrites a group of keys in one batch before notifying the
 * affected renderers.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.RuntimeToggles;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.BlobShadowRenderer;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.CobwebClusterRenderer;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.TerrainHorizonShadowSystem;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.VolumetricFireRenderer;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.TreeSilhouetteShadowRenderer;
import net.mcreator.vrrwtreesandlandscape.client.shader.PbrSolidShader;
import net.mcreator.vrrwtreesandlandscape.config.TreeCommonConfig;
import net.minecraft.client.Minecraft;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Everything here is static and is initialized in textual order: first the bookkeeping fields,
 * then the key definitions mixed with the section push and pop blocks, then the spec build, and
 * last the logger. The first outside use of any member runs this whole sequence once. So whenever
 * other code calls a method here, SPEC and every key field are already assigned; only code running
 * during that initialization could see a key field that is still null.
 */
public final class ClientConfig {
    /**
     * Shared builder that every key definition below appends to. A definition only becomes part of
     * SPEC if it runs before the last static block calls build(). The push and pop calls between
     * the definitions must stay balanced, so that the two pops in that block close exactly the
     * presets section and the outer section.
     */
    public static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    /**
     * Assigned once by the final static block and never reassigned. saveConfig writes through it,
     * which is the only place in this class that sends settings to disk.
     */
    public static final ModConfigSpec SPEC;
    /**
     * In-memory values keyed by the config value object itself. A read helper returns an entry
     * here ahead of the stored value when its boxed type matches that helper: Boolean, Integer,
     * Double or String, while the list reader takes any non-null object. So a runtime change is
     * visible at once even if the write to the backing spec later fails. A concurrent map lets
     * readers and writers on different threads share it without an extra lock. Entries are only
     * ever removed all together, by onExternalReload.
     */
    private static final Map<Object,Object> OVERRIDES = new ConcurrentHashMap<>();
    /**
     * Change counter. It is bumped by every set overload, by setStringList, by onExternalReload
     * and by adoptControllerTreeMode when the mode really changes. markCustomPreset and the two
     * lock methods do not bump it. A caller that stores a value from revision() can compare a
     * later reading with it to learn that some setting may have changed, though not which one.
     */
    private static final AtomicLong CONFIG_REVISION = new AtomicLong();
    /**
     * Guards saveBatchDepth and savePending together. Both requestSave and endSaveBatch release it
     * before calling saveConfig, so the file write itself never runs while the lock is held.
     */
    private static final Object SAVE_LOCK = new Object();
    /**
     * Number of batches currently open. beginSaveBatch raises it and endSaveBatch lowers it, and
     * while it is above zero requestSave only records that a save is owed. Nested batches simply
     * stack: 0 goes to 1, then 2, then back down, and only the step back to 0 can write.
     */
    private static int saveBatchDepth;
    /**
     * True when a save was requested while a batch was open. The endSaveBatch call that brings the
     * depth to zero reads it and clears it. Batches are global rather than per caller, so a set
     * from any thread during another caller's batch is also folded into that one final write.
     */
    private static boolean savePending;
    /**
     * Returns the raw counter with no side effect. It starts at 0 and only grows, so two equal
     * readings mean that no set, external reload or effective tree-mode adoption happened in
     * between.
     */
    public static long revision() { return CONFIG_REVISION.get(); }
    /**
     * For a file that was reloaded from outside. Clearing every override makes the read helpers
     * fall through to the freshly loaded spec values, and the revision bump tells readers that
     * cache settings to look again. The tree-mode and impostor-resolution locks stay as they are,
     * so a reload cannot change either value once it is locked.
     */
    public static void onExternalReload(){ OVERRIDES.clear(); CONFIG_REVISION.incrementAndGet(); }
    // Tree mode lock - loaded once at mod init, cannot change without restart
    private static int lockedTreeMode = -1;  // -1 = not locked yet
    /**
     * Set to true by lockTreeMode or adoptControllerTreeMode, and nothing in this class sets it
     * back to false. While it is false, getLockedTreeMode reads the live key instead of
     * lockedTreeMode. So the -1 start value of lockedTreeMode is never returned, since both
     * locking paths assign a real mode before setting this flag.
     */
    private static boolean treeModeLocked = false;

    /**
     * Lock the tree mode at startup. Call once during client init.
     * After this, treeRenderMode config changes will be ignored.
     */
    public static void lockTreeMode() {
        // The body runs only on the first call, and it is skipped entirely if
        // adoptControllerTreeMode already locked a mode. The client key is read first and handed
        // to TreeCommonConfig before that class is asked for its configured mode, so the client's
        // own earlier choice is passed over before the common value is read.
        if (!treeModeLocked) {
            // Read through safeInt, so an override or the stored value is used, and any read
            // failure gives 0 (OBJ trees).
            int legacyPreference = safeInt(TREE_RENDER_MODE, 0);
            TreeCommonConfig.adoptLegacyClientPreference(legacyPreference);
            int commonPreference = TreeCommonConfig.configuredMode();
            // A common mode of -1 means that none is configured, so the client value decides, and
            // anything other than 1 becomes 0. Example: common -1 with client 1 locks 1; common -1
            // with client 0 locks 0; common 0 locks 0 and common 1 locks 1, whatever the client
            // key says.
            lockedTreeMode = commonPreference == -1 ? (legacyPreference == 1 ? 1 : 0) : commonPreference;
            // Closes the once-only guard above. Unlike adoptControllerTreeMode, this path does not
            // bump the revision counter, so code that tracks revision() is not told about the
            // initial lock.
            treeModeLocked = true;
            // The label is chosen by comparing with 0 only, so every locked value other than 0 is
            // logged as Bezier.
            LoggerFactory.getLogger("VRRW").info("Tree mode LOCKED to: {}", lockedTreeMode == 0 ? "OBJ Trees" : "Bezier Trees");
        }
    }

    /**
     * Get the locked tree mode. Returns config value if not yet locked.
     * 0 = OBJ Whole Trees
     * 1 = Procedural Bezier Trees
     */
    public static int getLockedTreeMode() {
        // Before locking, the answer comes straight from the client key through safeInt, with 0 as
        // fallback. TreeCommonConfig is not asked on this path, so the value returned here can
        // differ from the one lockTreeMode chooses later when a common mode is configured.
        if (!treeModeLocked) {
            return safeInt(TREE_RENDER_MODE, 0);
        }
        // After locking, edits to either the client key or the common mode have no effect here;
        // they only show up through isTreeModeChangePending.
        return lockedTreeMode;
    }

    /**
     * Check if tree mode has been locked.
     */
    public static boolean isTreeModeLocked() {
        // Also true after a server-adopted mode, because adoptControllerTreeMode sets the same
        // flag.
        return treeModeLocked;
    }

    /**
     * Check if the config value differs from locked value (i.e., user changed it but needs restart).
     */
    public static boolean isTreeModeChangePending() {
        // Nothing can be pending before a lock exists, so this stays false until one of the two
        // locking methods has run.
        if (!treeModeLocked) return false;
        int configured = TreeCommonConfig.configuredMode();
        // Uses the same precedence as lockTreeMode: the common mode when it is not -1, otherwise
        // the client key with 0 as the read fallback.
        if (configured == -1) configured = safeInt(TREE_RENDER_MODE, 0);
        // Example: the server locked 1 through adoptControllerTreeMode while the common mode is -1
        // and the client key is 0. That gives 0 != 1, so a change is reported as pending even
        // though the user never edited anything.
        return configured != lockedTreeMode;
    }

    /** Applies the authoritative server mode after connect without restarting or requesting another log-in. */
    public static synchronized boolean adoptControllerTreeMode(int mode){
        // Any mode other than 1 counts as 0, so 2 or -1 both mean OBJ trees.
        int normalized=mode==1?1:0;
        // When the lock already holds the same mode it returns false without touching any state,
        // so a repeated message causes no revision bump and no log line.
        if(treeModeLocked&&lockedTreeMode==normalized) return false;
        // Replaces any earlier lock, including one made by lockTreeMode, or creates the lock if
        // none existed yet. The revision bump lets readers that cache the mode notice the switch
        // without a restart.
        lockedTreeMode=normalized; treeModeLocked=true; CONFIG_REVISION.incrementAndGet();
        LoggerFactory.getLogger("VRRW").info("Tree mode adopted from persisted server controller: {}",normalized==0?"OBJ Trees":"Bezier Trees");
        // True means the active tree mode was either set for the first time or changed to a
        // different value.
        return true;
    }

    // Tree impostor resolution - loaded once at startup, restart required for changes

    private static volatile int lockedTreeImpostorResolution = -1; // -1 = not locked yet

    /**
     * Volatile, like the resolution it guards. lockTreeImpostorResolution writes the resolution
     * before this flag, so a thread that reads the flag as true is guaranteed to also see the
     * stored resolution and never the -1 start value.
     */
    private static volatile boolean treeImpostorResolutionLocked = false;

    /**
     * One of the three sizes the impostor resolution can settle on. Together the three constants
     * also give the treeImpostorResolution key its range and default, so the spec accepts any
     * whole number from 64 to 256, and normalizeTreeImpostorResolution then snaps it to one of the
     * three.
     */
    public static final int MIN_TREE_IMPOSTOR_RESOLUTION = 64;

    /**
     * The middle size. normalizeTreeImpostorResolution returns it for inputs from 96 to 191, and
     * it is the fallback whenever the key cannot be read.
     */
    public static final int DEFAULT_TREE_IMPOSTOR_RESOLUTION = 128;

    /**
     * Returned for inputs of 192 and above, which includes any override larger than the spec
     * range.
     */
    public static final int MAX_TREE_IMPOSTOR_RESOLUTION = 256;

    /**
     * Freezes the resolution once. The key is read through safeInt with 128 as fallback, snapped
     * to a supported size, stored, and only then flagged as locked. Later calls return at once,
     * and the revision counter is never bumped here.
     */
    public static void lockTreeImpostorResolution() {
        if (treeImpostorResolutionLocked) return;
        int configured = safeInt(TREE_IMPOSTOR_RESOLUTION, DEFAULT_TREE_IMPOSTOR_RESOLUTION);
        int normalized = normalizeTreeImpostorResolution(configured);
        lockedTreeImpostorResolution = normalized;
        treeImpostorResolutionLocked = true;
        // The warning fires only when the entered number was not already a supported size. For
        // example, 100 is reported as normalized to 128, while an entry of 128 logs only the info
        // line below.
        if (configured != normalized) {
            LoggerFactory.getLogger("VRRW").warn("Unsupported tree impostor resolution {} normalized to {} (supported: {}, {}, {})",
                configured, normalized, MIN_TREE_IMPOSTOR_RESOLUTION, DEFAULT_TREE_IMPOSTOR_RESOLUTION, MAX_TREE_IMPOSTOR_RESOLUTION);
        }
        // Logged on every effective lock. Together with the optional warning above, a non-standard
        // entry such as 200 produces two log lines, the second naming 256.
        LoggerFactory.getLogger("VRRW").info("Tree impostor resolution LOCKED to: {}px", normalized);
    }

    public static int getLockedTreeImpostorResolution() {
        // Until locked, every call re-reads and re-normalizes the key, so an edit shows up
        // immediately. After locking, the stored size is returned whatever the key says.
        if (!treeImpostorResolutionLocked) {
            return normalizeTreeImpostorResolution(safeInt(TREE_IMPOSTOR_RESOLUTION, DEFAULT_TREE_IMPOSTOR_RESOLUTION));
        }
        return lockedTreeImpostorResolution;
    }

    public static boolean isTreeImpostorResolutionLocked() {
        // Read without any other side effect. Because the field is volatile, a true result also
        // means the locked size is visible to this thread.
        return treeImpostorResolutionLocked;
    }

    public static boolean isTreeImpostorResolutionChangePending() {
        // Compares the normalized key with the locked size, not the raw numbers. An edit from 128
        // to 150 is therefore not pending, since both normalize to 128, while an edit to 200 is,
        // since it normalizes to 256.
        if (!treeImpostorResolutionLocked) return false;
        return normalizeTreeImpostorResolution(safeInt(TREE_IMPOSTOR_RESOLUTION, DEFAULT_TREE_IMPOSTOR_RESOLUTION)) != lockedTreeImpostorResolution;
    }

    /**
     * Buckets by the midpoints between the supported sizes: below 96 gives 64, 96 to 191 gives
     * 128, and 192 and above gives 256. Every int maps to a supported size, including negative
     * values (64) and values past the spec range (256).
     */
    private static int normalizeTreeImpostorResolution(int value) {
        if (value < 96) return MIN_TREE_IMPOSTOR_RESOLUTION;
        if (value < 192) return DEFAULT_TREE_IMPOSTOR_RESOLUTION;
        return MAX_TREE_IMPOSTOR_RESOLUTION;
    }


    /**
     * Reads a boolean with fallbacks in this order: a null key gives def, a Boolean override wins,
     * otherwise the stored spec value is returned. An override of another type is ignored, not
     * converted. Any Throwable from the lookup or from get() also yields def, so no exception
     * reaches the caller.
     */
    public static boolean safe(ModConfigSpec.BooleanValue v, boolean def){ try{ if(v==null) return def; Object ov = OVERRIDES.get(v); if(ov instanceof Boolean b) return b; return v.get(); } catch(Throwable t){ return def; } }
    /**
     * Same order for ints. Only a boxed Integer override counts; the typed set(IntValue, int)
     * overload always stores one, so values written through this class always match.
     */
    public static int safeInt(ModConfigSpec.IntValue v, int def){ try{ if(v==null) return def; Object ov = OVERRIDES.get(v); if(ov instanceof Integer i) return i; return v.get(); } catch(Throwable t){ return def; } }
    /**
     * Same order for doubles. set(DoubleValue, double) boxes to Double, the only override type
     * accepted here, so an Integer placed under a double key would be skipped in favour of the
     * stored value.
     */
    public static double safeDouble(ModConfigSpec.DoubleValue v, double def){ try{ if(v==null) return def; Object ov = OVERRIDES.get(v); if(ov instanceof Double d) return d; return v.get(); } catch(Throwable t){ return def; } }

    /**
     * The write order matters. The override is stored first so readers see the new value at once.
     * markCustomPreset then switches the preset to Custom, unless this key is the preset itself.
     * Next the revision is bumped, and only then is the spec value set and a save requested. If
     * that spec write or the save throws, the override and the revision bump remain and only a
     * warning is logged. A null key is ignored with no effect at all.
     */
    public static void set(ModConfigSpec.BooleanValue v, boolean val){ if(v==null) return; OVERRIDES.put(v, val); markCustomPreset(v); CONFIG_REVISION.incrementAndGet(); try{ v.set(val); requestSave(); }catch(Throwable t){ LOGGER.warn("Failed to save boolean config: {}", t.getMessage()); } }
    /**
     * Same sequence for int keys. Presets use this overload for every whole-number setting they
     * change, such as quality levels and distances.
     */
    public static void set(ModConfigSpec.IntValue v, int val){ if(v==null) return; OVERRIDES.put(v, val); markCustomPreset(v); CONFIG_REVISION.incrementAndGet(); try{ v.set(val); requestSave(); }catch(Throwable t){ LOGGER.warn("Failed to save int config: {}", t.getMessage()); } }
    /**
     * Same sequence for double keys. The value is boxed to Double, which is the one type
     * safeDouble accepts as an override.
     */
    public static void set(ModConfigSpec.DoubleValue v, double val){ if(v==null) return; OVERRIDES.put(v, val); markCustomPreset(v); CONFIG_REVISION.incrementAndGet(); try{ v.set(val); requestSave(); }catch(Throwable t){ LOGGER.warn("Failed to save double config: {}", t.getMessage()); } }
    /**
     * Writes the whole spec out and logs failures at error level instead of throwing, so a failed
     * disk write never breaks the set call or the batch end that triggered it.
     */
    private static void saveConfig() {
        try {
            SPEC.save();
        } catch (Throwable t) {
            LOGGER.error("Config save failed: {}", t.getMessage());
        }
    }
    /**
     * Any change to a key other than the preset itself switches the preset to 3 (Custom), both in
     * the override map and in the backing value. It neither bumps the revision nor requests a
     * save; the calling setter does both right after, and the save it requests also covers this
     * preset value.
     */
    private static void markCustomPreset(Object value) {
        // The null check covers any call made before GRAPHICS_PRESET is assigned during
        // initialization. The identity check stops set(GRAPHICS_PRESET, n) from replacing its own
        // n with 3, which is why each preset method sets GRAPHICS_PRESET as its last step.
        if (GRAPHICS_PRESET == null || value == GRAPHICS_PRESET) return;
        // Stored before the backing write below, so readers see Custom even if that write throws;
        // such a failure is swallowed without a log line.
        OVERRIDES.put(GRAPHICS_PRESET, 3);
        // Keep the backing config value aligned as well.
        try { GRAPHICS_PRESET.set(3); } catch (Throwable ignored) {}
    }
    /**
     * Decides inside the lock whether to defer, then calls saveConfig only after leaving it, so a
     * slow file write never holds up batch bookkeeping in other threads.
     */
    private static void requestSave() {
        synchronized (SAVE_LOCK) {
            // Inside a batch the save is only recorded. The endSaveBatch call that closes the
            // outermost batch then performs one write for all the changes made inside it.
            if (saveBatchDepth > 0) { savePending = true; return; }
        }
        // Outside any batch, every set call writes the file at once, so a loop of single set calls
        // writes once per key unless it is wrapped in runBatched.
        saveConfig();
    }
    /** Applies a coherent multi-value change and writes the TOML file once. */
    public static void runBatched(Runnable changes) {
        // Opens a batch before the changes run, so every requestSave inside them is deferred.
        beginSaveBatch();
        // The finally closes the batch even if a change throws, so the depth cannot stay raised
        // and hold back every later save. Changes made before the exception are still written,
        // because their overrides and spec values are already in place.
        try { changes.run(); } finally { endSaveBatch(); }
    }
    /**
     * Each call must be matched by exactly one endSaveBatch; runBatched makes that pairing with
     * try and finally.
     */
    public static void beginSaveBatch() { synchronized (SAVE_LOCK) { saveBatchDepth++; } }
    public static void endSaveBatch() {
        // Decided under the lock and acted on after it, the same split as in requestSave.
        boolean write = false;
        synchronized (SAVE_LOCK) {
            // Unmatched calls are ignored: at a depth of 0 or below it returns without changing
            // anything, so an extra end cannot push the depth negative.
            if (saveBatchDepth <= 0) return;
            // Lowers the depth, and only when it reaches 0 with a save owed does it clear the flag
            // and write. Example: begin, begin, set, end, end gives depths 1, 2, 1, 0 and a single
            // write at the last end.
            if (--saveBatchDepth == 0 && savePending) { savePending = false; write = true; }
        }
        // Performed outside the lock, so other threads can open or close batches while the file is
        // being written.
        if (write) saveConfig();
    }

    // String helpers for pattern config
    public static String safeString(ModConfigSpec.ConfigValue<String> v, String def){ try{ if(v==null) return def; Object ov = OVERRIDES.get(v); if(ov instanceof String s) return s; return v.get(); } catch(Throwable t){ return def; } }
    /**
     * String counterpart of the other setters, with the same order: override, preset to Custom,
     * revision bump, spec write and save, and a warning on failure. It serves keys such as the
     * pattern layer texture names.
     */
    public static void set(ModConfigSpec.ConfigValue<String> v, String val){ if(v==null) return; OVERRIDES.put(v, val); markCustomPreset(v); CONFIG_REVISION.incrementAndGet(); try{ v.set(val); requestSave(); }catch(Throwable t){ LOGGER.warn("Failed to save string config: {}", t.getMessage()); } }
    /**
     * Reads a list key defensively and always returns an unmodifiable list, so callers can iterate
     * it without null checks or copying.
     */
    public static List<String> safeStringList(ModConfigSpec.ConfigValue<List<? extends String>> v) {
        // A null key gives the shared empty list straight away, without consulting the override
        // map.
        if (v == null) return List.of();
        try {
            Object ov = OVERRIDES.get(v);
            // Any non-null override is used as the source, even one that is not a List; in that
            // case the result is empty rather than falling back to the stored value.
            Object raw = ov != null ? ov : v.get();
            // A source that is not a List, or an empty one, yields an empty list. A Throwable from
            // the lookup or from get() is caught below with the same result.
            if (!(raw instanceof List<?> source) || source.isEmpty()) return List.of();
            ArrayList<String> copy = new ArrayList<>(source.size());
            // Keeps only the String elements, in their original order. A mixed list such as ["a",
            // 3, "b"] comes back as ["a", "b"], and null elements are dropped because instanceof
            // is false for null.
            for (Object item : source) if (item instanceof String s) copy.add(s);
            // List.copyOf gives the unmodifiable result; it can never meet a null element, since
            // the loop above already left them out.
            return List.copyOf(copy);
        } catch (Throwable ignored) { return List.of(); }
    }
    /**
     * Stores a list key through the same steps as the scalar setters. A null key is ignored
     * entirely.
     */
    public static void setStringList(ModConfigSpec.ConfigValue<List<? extends String>> v, List<String> values) {
        if (v == null) return;
        // A null input becomes an empty list, and null elements are removed, so stored lists never
        // contain null. Stream.toList returns an unmodifiable list, and that same object serves as
        // both the override and the spec value.
        List<String> copy = values == null ? List.of() : values.stream().filter(Objects::nonNull).toList();
        // Stored first, as in the scalar setters, so safeStringList returns the new contents at
        // once even if the spec write below fails.
        OVERRIDES.put(v, copy);
        markCustomPreset(v);
        CONFIG_REVISION.incrementAndGet();
        // The spec write and the save are both inside the try, so a failure in either is logged as
        // a warning and the in-memory override stays in place.
        try { v.set(copy); requestSave(); }
        catch (Throwable t) { LOGGER.warn("Failed to save string-list config: {}", t.getMessage()); }
    }

    /**
     * Accepts any ModConfig, including null, and answers true without looking at its argument.
     */
    public static boolean on(ModConfig cfg){ return true; }

    /**
     * Apply a graphics preset to all rendering settings
     * @param preset 0=Low, 1=Medium, 2=High, other values leave settings unchanged
     */
    public static void applyPreset(int preset) {
        // Only 0, 1 and 2 select a preset. Any other value leaves every config key untouched, but
        // the shadow renderer cleanups and the horizon notification further down still run.
        boolean appliesGraphicsPreset = preset >= 0 && preset <= 2;
        // Captured before the block below clears the cobweb runtime toggle, so the later check can
        // tell whether this call brought back cobwebs that had been switched off for the session.
        boolean cobwebRuntimeWasDisabled = RuntimeToggles.DISABLE_COBWEBS;
        if (appliesGraphicsPreset) {
            // A preset is an explicit graphics selection. Apply its complete setting set rather than leaving
            // a visible dependency on hidden transient switches from an older session.
            RuntimeToggles.DISABLE_CLOUDS = false;
            // Only a real preset clears the cloud, grass and cobweb runtime toggles. The shadow
            // and light-shaft toggles are cleared inside applyShadowPreset and applyLightingPreset
            // instead, which only run for those same presets.
            RuntimeToggles.DISABLE_GRASS = false;
            RuntimeToggles.DISABLE_COBWEBS = false;
        }
        // Snapshots of the four switches whose change needs more than a config update, read with
        // the same defaults as the comparisons below. Comparing before and after means the costly
        // invalidations run only on a real change. Example: applying High while already on High
        // leaves all four as they were, so with cobwebs not runtime-disabled no chunk rebuild is
        // requested.
        boolean pbrWasEnabled = safe(ENABLE_PBR_METALLIC, false);
        boolean wavesWereEnabled = safe(ENABLE_WATER_WAVES, true);
        boolean fireWasEnabled = safe(ENABLE_VOLUMETRIC_FIRE, true);
        boolean websWereEnabled = safe(ENABLE_CLUSTER_WEBS, true);
        // The whole preset runs as one batch, so its more than a hundred set calls end in a single
        // file write when the batch closes, not one write per key.
        runBatched(() -> {
        // Inside the batch, each set also marks the preset as Custom, until the chosen preset
        // method's final set of GRAPHICS_PRESET restores its own number. With no default branch,
        // other values run nothing here.
        switch (preset) {
            case 0 -> applyLowPreset();
            case 1 -> applyMediumPreset();
            case 2 -> applyHighPreset();
        }
        });
        // These three run on every call, preset or not: both shadow renderers are cleaned up and
        // the horizon system is told that the config changed, even when no key was modified.
        BlobShadowRenderer.cleanup();
        TreeSilhouetteShadowRenderer.cleanup();
        TerrainHorizonShadowSystem.onConfigChanged();
        // Compared with the values after the batch. Because the same defaults are used on both
        // sides, a read that fails both times counts as no change.
        boolean wavesChanged = wavesWereEnabled != safe(ENABLE_WATER_WAVES, true);
        boolean fireChanged = fireWasEnabled != safe(ENABLE_VOLUMETRIC_FIRE, true);
        boolean websChanged = websWereEnabled != safe(ENABLE_CLUSTER_WEBS, true);
        // Cobweb state counts as changed when the web switch flipped, or when a real preset just
        // cleared a cobweb runtime disable. Example: webs enabled both before and after, but
        // DISABLE_COBWEBS true on entry, still leads to the cobweb cleanup below.
        boolean webOwnershipChanged = websChanged || (appliesGraphicsPreset && cobwebRuntimeWasDisabled);
        // Only a switch from off to on counts, and only while PbrSolidShader reports itself
        // active. Turning PBR off does not by itself trigger the rebuild below.
        boolean pbrMarkerAdded = !pbrWasEnabled && safe(ENABLE_PBR_METALLIC, false) && PbrSolidShader.isActive();
        // Fire topology is invalidated only when the fire switch changed, and the cobweb renderer
        // is cleaned up only when web ownership changed, so unrelated presets leave both alone.
        if (fireChanged) VolumetricFireRenderer.invalidateTopology();
        if (webOwnershipChanged) CobwebClusterRenderer.cleanup();
        // Any of the four changes leads to LevelRenderer.allChanged, which makes vanilla rebuild
        // all loaded chunk sections so the new state is baked into terrain geometry.
        if (wavesChanged || fireChanged || webOwnershipChanged || pbrMarkerAdded) {
            Minecraft client = Minecraft.getInstance();
            // Skipped when no level renderer exists yet, so applying a preset before a world is
            // open only changes config values.
            if (client.levelRenderer != null) client.levelRenderer.allChanged();
        }
    }

    /**
     * Low preset - Best performance, suitable for low-end PCs
     */
    private static void applyLowPreset() {
        // Core rendering - always on
        set(ENABLE_INSTANCING, true);

        // Clouds - low quality but still present
        set(ENABLE_CLOUDS, true);
        set(ENABLE_INSTANCED_CLOUDS, true);
        set(CLOUD_QUALITY, 0);
        set(CLOUD_AMOUNT, 55);
        set(CLOUD_SPEED, 0.75);
        set(CLOUD_HEIGHT, 205.0);
        set(CLOUD_SCALE, 1.4);
        set(CLOUD_OPACITY, 0.62);
        set(CLOUD_WEATHER_AWARE, true);
        set(CLOUD_STORM_SPEED_MULT, 2.8);
        set(CLOUD_STORM_DARKNESS, 0.42);

        // Lighting settings - light: sun enabled, rays and light shafts off
        applyLightingPreset(30.0, false, 0.36, 0.35, 0.35, false, 0.0, 0.35, 2.0, 24.0, 6);

        // Water - with waves but low quality
        set(ENABLE_WATER_WAVES, true);
        set(WATER_WAVE_HEIGHT, 0.5);
        set(ENABLE_WATER_FOAM, true);
        set(WATER_FOAM_LAYERS, 1);
        set(WATER_FOAM_INTENSITY, 0.45);
        set(ENABLE_WATER_REFLECTIONS, true);
        set(WATERFALL_QUALITY, 0);       // Fast
        set(WATERFALL_MAX_DISTANCE, 96);
        set(WATERFALL_MIST_ENABLED, false);
        set(WATERFALL_MIST_STRENGTH, 0.25);

        // PBR & TAA settings
        set(ENABLE_TAA, false);
        set(ENABLE_PBR_METALLIC, true);
        set(DEPTH_LITE_STRENGTH, 0.025);
        set(DEPTH_LITE_CONTRAST, 1.2);
        set(DEPTH_LITE_FADE_START, 4.0);
        set(DEPTH_LITE_FADE_END, 10.0);
        set(DEPTH_LITE_INVERT, false);
        set(DEPTH_LITE_USE_ALBEDO, true);
        set(DEPTH_LITE_APPLY_UNLISTED, false);
        set(DEPTH_LITE_SURFACENET, false);

        // Low's shadow values: intensity 0.25, blob and entity shadow distance 32 blocks, horizon
        // darkening 0.32, terrain shading 0.40 and horizon range 128 blocks, the smallest of the
        // three presets. Low calls this before its effect keys, while Medium and High call it near
        // the end; the position makes no difference as long as GRAPHICS_PRESET is still set last.
        // Low is also the only preset that writes ENABLE_TAA.
        applyShadowPreset(0.25, 32, 0.32, 0.40, 128);

        // Effects - light: fire, smoke and compact web lighting enabled with lower cost
        set(ENABLE_VOLUMETRIC_FIRE, true);
        set(FIRE_QUALITY, 1);
        set(ENABLE_VOLUMETRIC_SMOKE, true);
        set(ENABLE_VOLUMETRIC_EXPLOSIONS, true);
        set(ENABLE_CLUSTER_WEBS, true);
        set(WEB_QUALITY, 0);
        set(WEB_STRAND_THICKNESS, 0.04);
        set(WEB_VARIETY, 0.75);
        set(WEB_VOLUMETRIC_LAYERS, 1);
        set(WEB_SWAY, 1);
        set(WEB_FADE_START, 32);
        set(WEB_FADE_END, 64);
        set(WEB_DITHERED_ALPHA, true);
        set(WEB_RADIAL_COUNT, 10);
        set(WEB_SPIRAL_DENSITY, 0.60);

        // Grass - light but present
        set(ENABLE_PROCEDURAL_GRASS, true);
        set(GRASS_WIDTH, 0.8);
        set(GRASS_HEIGHT, 0.6);
        set(GRASS_VIEW_DISTANCE, 1000);
        set(GRASS_WAVING_DISTANCE, 500);
        set(GRASS_LOD_DISTANCE, 600);
        set(GRASS_DENSITY, 0);              // Sparse
        set(GRASS_AMOUNT_MULTIPLIER, 1.0);
        set(GRASS_CLUMPING, 0.0);
        set(GRASS_CLUMP_SIZE, 12);
        set(GRASS_BLADES_PER_BLOCK, 1);
        set(GRASS_WIND_STRENGTH, 0.75);
        set(GRASS_WIND_SPEED, 1.0);
        set(GRASS_COLOR_VARIATION, true);

        // Advanced - conservative
        set(ENABLE_OCCLUSION, false);
        set(ENABLE_MESH_LOD, true);
        set(TREE_GEOMETRY_DISTANCE, 16);
        set(TREE_IMPOSTOR_DISTANCE, 96);
        set(LOD_HYSTERESIS_FACTOR, 0.08);
        set(ENABLE_DENSITY_CULL, true);
        set(DENSITY_CULL_MID, 0.30);
        set(DENSITY_CULL_FAR, 0.50);
        set(DENSITY_CULL_ULTRA, 0.70);
        set(ENABLE_PATTERN_EFFECTS, false);
        set(PATTERN_LEGACY_OVERLAY_ENABLED, false);
        set(PATTERN_L1_ENABLED, false);
        set(PATTERN_L2_ENABLED, false);
        set(PATTERN_L3_ENABLED, false);
        set(PATTERN_L4_ENABLED, false);
        set(PATTERN_L5_ENABLED, false);

        // Culling - low
        set(MAX_SECTION_DISTANCE_BLOCKS, 128);

        set(GRAPHICS_PRESET, 0);
    }

    /**
     * Medium preset - Balanced performance and visuals
     */
    private static void applyMediumPreset() {
        // Core rendering - always on
        set(ENABLE_INSTANCING, true);

        // Clouds - medium quality
        set(ENABLE_CLOUDS, true);
        set(ENABLE_INSTANCED_CLOUDS, true);
        set(CLOUD_QUALITY, 1);
        set(CLOUD_AMOUNT, 80);
        set(CLOUD_SPEED, 1.0);
        set(CLOUD_HEIGHT, 192.0);
        set(CLOUD_SCALE, 1.0);
        set(CLOUD_OPACITY, 0.72);
        set(CLOUD_WEATHER_AWARE, true);
        set(CLOUD_STORM_SPEED_MULT, 3.0);
        set(CLOUD_STORM_DARKNESS, 0.48);

        // Lighting settings - medium (default)
        applyLightingPreset(30.0, false, 0.36, 0.65, 0.40, false, 0.0, 0.65, 2.5, 28.0, 8);

        // Water - with waves and foam
        set(ENABLE_WATER_WAVES, true);
        set(WATER_WAVE_HEIGHT, 1.0);
        set(ENABLE_WATER_FOAM, true);
        set(WATER_FOAM_LAYERS, 2);
        set(WATER_FOAM_INTENSITY, 0.55);
        set(ENABLE_WATER_REFLECTIONS, true);
        set(WATERFALL_QUALITY, 0);
        set(WATERFALL_MAX_DISTANCE, 160);
        set(WATERFALL_MIST_ENABLED, true);
        set(WATERFALL_MIST_STRENGTH, 0.38);

        // PBR & TAA settings
        set(ENABLE_PBR_METALLIC, true);
        set(DEPTH_LITE_STRENGTH, 0.03);
        set(DEPTH_LITE_CONTRAST, 1.35);
        set(DEPTH_LITE_FADE_START, 5.0);
        set(DEPTH_LITE_FADE_END, 14.0);
        set(DEPTH_LITE_INVERT, false);
        set(DEPTH_LITE_USE_ALBEDO, true);
        set(DEPTH_LITE_APPLY_UNLISTED, false);
        set(DEPTH_LITE_SURFACENET, false);



        // Effects - medium quality
        set(ENABLE_VOLUMETRIC_FIRE, true);
        set(FIRE_QUALITY, 3);
        set(ENABLE_VOLUMETRIC_SMOKE, true);
        set(ENABLE_VOLUMETRIC_EXPLOSIONS, true);
        set(ENABLE_CLUSTER_WEBS, true);
        set(WEB_QUALITY, 1);
        set(WEB_STRAND_THICKNESS, 0.05);
        set(WEB_VARIETY, 0.90);
        set(WEB_VOLUMETRIC_LAYERS, 1);
        set(WEB_SWAY, 1);
        set(WEB_FADE_START, 48);
        set(WEB_FADE_END, 96);
        set(WEB_DITHERED_ALPHA, true);
        set(WEB_RADIAL_COUNT, 16);
        set(WEB_SPIRAL_DENSITY, 1.0);

        // Grass - medium settings
        set(ENABLE_PROCEDURAL_GRASS, true);
        set(GRASS_WIDTH, 0.8);
        set(GRASS_HEIGHT, 0.6);
        set(GRASS_VIEW_DISTANCE, 10000);
        set(GRASS_WAVING_DISTANCE, 2000);
        set(GRASS_LOD_DISTANCE, 5000);
        set(GRASS_DENSITY, 1);              // Normal density
        set(GRASS_AMOUNT_MULTIPLIER, 1.0);
        set(GRASS_CLUMPING, 0.0);
        set(GRASS_CLUMP_SIZE, 12);
        set(GRASS_BLADES_PER_BLOCK, 2);
        set(GRASS_WIND_STRENGTH, 1.0);
        set(GRASS_WIND_SPEED, 1.0);
        set(GRASS_COLOR_VARIATION, true);

        // Advanced - balanced
        set(ENABLE_PATTERN_EFFECTS, false);
        set(PATTERN_LEGACY_OVERLAY_ENABLED, false);
        set(PATTERN_L1_ENABLED, false);
        set(PATTERN_L2_ENABLED, false);
        set(PATTERN_L3_ENABLED, false);
        set(PATTERN_L4_ENABLED, false);
        set(PATTERN_L5_ENABLED, false);
        set(ENABLE_OCCLUSION, false);
        set(ENABLE_MESH_LOD, true);
        set(TREE_GEOMETRY_DISTANCE, 32);
        set(TREE_IMPOSTOR_DISTANCE, 192);
        set(LOD_HYSTERESIS_FACTOR, 0.12);
        set(ENABLE_DENSITY_CULL, true);
        set(DENSITY_CULL_MID, 0.15);
        set(DENSITY_CULL_FAR, 0.35);
        set(DENSITY_CULL_ULTRA, 0.50);

        // Culling - medium
        set(MAX_SECTION_DISTANCE_BLOCKS, 192);

        // Medium's shadow values: intensity 0.32, shadow distance 48, horizon darkening 0.44,
        // terrain shading 0.70 and horizon range 192, which matches this preset's 192-block
        // section cap. Medium never writes ENABLE_TAA, so that key keeps whatever it held before,
        // for example false after Low. Its density-cull fractions 0.15, 0.35 and 0.50 equal the
        // key defaults.
        applyShadowPreset(0.32, 48, 0.44, 0.70, 192);

        set(GRAPHICS_PRESET, 1);
    }

    /**
     * High preset - Best visuals, requires power PC
     */
    private static void applyHighPreset() {
        // Core rendering - always on
        set(ENABLE_INSTANCING, true);

        // Clouds - high quality and atmosphere-heavy
        set(ENABLE_CLOUDS, true);
        set(ENABLE_INSTANCED_CLOUDS, true);
        set(CLOUD_QUALITY, 3);
        set(CLOUD_AMOUNT, 105);
        set(CLOUD_SPEED, 1.10);
        set(CLOUD_HEIGHT, 190.0);
        set(CLOUD_SCALE, 0.9);
        set(CLOUD_OPACITY, 0.82);
        set(CLOUD_WEATHER_AWARE, true);
        set(CLOUD_STORM_SPEED_MULT, 3.4);
        set(CLOUD_STORM_DARKNESS, 0.54);

        // Lighting settings - full
        applyLightingPreset(30.0, true, 0.36, 1.0, 0.5, true, 0.35, 1.0, 3.0, 32.0, 12);

        // Water - with waves, foam, and reflections
        set(ENABLE_WATER_WAVES, true);
        set(WATER_WAVE_HEIGHT, 2.0);
        set(ENABLE_WATER_FOAM, true);
        set(WATER_FOAM_LAYERS, 4);
        set(WATER_FOAM_INTENSITY, 0.70);
        set(ENABLE_WATER_REFLECTIONS, true);
        set(WATERFALL_QUALITY, 1);       // AAA
        set(WATERFALL_MAX_DISTANCE, 256);
        set(WATERFALL_MIST_ENABLED, true);
        set(WATERFALL_MIST_STRENGTH, 0.60);

        // PBR & TAA settings - full PBR and depth lite
        set(ENABLE_PBR_METALLIC, true);
        set(DEPTH_LITE_STRENGTH, 0.045);
        set(DEPTH_LITE_CONTRAST, 1.55);
        set(DEPTH_LITE_FADE_START, 7.0);
        set(DEPTH_LITE_FADE_END, 20.0);
        set(DEPTH_LITE_INVERT, false);
        set(DEPTH_LITE_USE_ALBEDO, true);
        set(DEPTH_LITE_APPLY_UNLISTED, false);
        set(DEPTH_LITE_SURFACENET, false);


        // Effects - highest quality
        set(ENABLE_VOLUMETRIC_FIRE, true);
        set(FIRE_QUALITY, 5);
        set(ENABLE_VOLUMETRIC_SMOKE, true);
        set(ENABLE_VOLUMETRIC_EXPLOSIONS, true);
        set(ENABLE_CLUSTER_WEBS, true);
        set(WEB_QUALITY, 2);
        set(WEB_STRAND_THICKNESS, 0.05);
        set(WEB_VARIETY, 1.0);
        set(WEB_VOLUMETRIC_LAYERS, 2);
        set(WEB_SWAY, 2);
        set(WEB_FADE_START, 64);
        set(WEB_FADE_END, 128);
        set(WEB_DITHERED_ALPHA, true);
        set(WEB_RADIAL_COUNT, 24);
        set(WEB_SPIRAL_DENSITY, 1.5);

        // Grass - high settings, maximum density
        set(ENABLE_PROCEDURAL_GRASS, true);
        set(GRASS_WIDTH, 0.8);
        set(GRASS_HEIGHT, 0.6);
        set(GRASS_VIEW_DISTANCE, 20000);
        set(GRASS_WAVING_DISTANCE, 8000);
        set(GRASS_LOD_DISTANCE, 10000);
        set(GRASS_DENSITY, 2);              // Dense
        set(GRASS_AMOUNT_MULTIPLIER, 1.0);
        set(GRASS_CLUMPING, 0.0);
        set(GRASS_CLUMP_SIZE, 12);
        set(GRASS_BLADES_PER_BLOCK, 3);     // Max blades
        set(GRASS_WIND_STRENGTH, 1.0);
        set(GRASS_WIND_SPEED, 1.0);
        set(GRASS_COLOR_VARIATION, true);

        // Advanced - aggressive
        set(ENABLE_PATTERN_EFFECTS, false);
        set(PATTERN_LEGACY_OVERLAY_ENABLED, false);
        set(PATTERN_L1_ENABLED, false);
        set(PATTERN_L2_ENABLED, false);
        set(PATTERN_L3_ENABLED, false);
        set(PATTERN_L4_ENABLED, false);
        set(PATTERN_L5_ENABLED, false);
        set(ENABLE_OCCLUSION, false);
        set(ENABLE_MESH_LOD, true);
        set(TREE_GEOMETRY_DISTANCE, 64);
        set(TREE_IMPOSTOR_DISTANCE, 384);
        set(LOD_HYSTERESIS_FACTOR, 0.15);
        set(ENABLE_DENSITY_CULL, false);  // Show more on high

        // Culling - extended
        set(MAX_SECTION_DISTANCE_BLOCKS, 256);


        // High's shadow values: intensity 0.40, shadow distance 64, horizon darkening 0.55, full
        // terrain shading 1.0 and horizon range 256, matching its 256-block section cap. High
        // switches density culling off and leaves the three cull fractions at whatever values they
        // last had. Like Medium, it does not write ENABLE_TAA.
        applyShadowPreset(0.40, 64, 0.55, 1.0, 256);

        set(GRAPHICS_PRESET, 2);
    }

    /**
     * Shared shadow settings of all three presets. It always enables blob, tree and
     * terrain-horizon shadows, always disables the retired block and entity shadows and the extra
     * contact shadows, and fixes the tree silhouette width at 1.02; only the five numbers passed
     * in differ per preset. Its set calls run inside the caller's batch, so they add no file
     * writes of their own.
     */
    private static void applyShadowPreset(double intensity, int maxDistance, double horizonIntensity,
            double terrainStrength, int horizonDistance) {
        set(ENABLE_BLOB_SHADOWS, true);
        set(ENABLE_TREE_SHADOWS, true);
        set(ENABLE_TERRAIN_HORIZON_SHADOWS, true);
        set(ENABLE_BLOCK_SHADOWS, false);
        set(ENABLE_ENTITY_SHADOWS, false);
        set(ENABLE_EXTRA_ENTITY_CONTACT_SHADOWS, false);
        set(SHADOW_INTENSITY, intensity);
        set(TREE_SHADOW_SIZE, 1.02);
        set(SHADOW_MAX_DISTANCE, maxDistance);
        set(HORIZON_SHADOW_INTENSITY, horizonIntensity);
        set(TERRAIN_SHADE_STRENGTH, terrainStrength);
        set(HORIZON_SHADOW_DISTANCE, horizonDistance);
        // Also clears the runtime shadow disable, so choosing any preset brings shadows back even
        // if they were switched off for the session. This takes effect immediately, before the
        // batch closes.
        RuntimeToggles.DISABLE_SHADOWS = false;
    }

    /**
     * Shared lighting settings of the presets. Lambert lighting, the procedural sun, sun intensity
     * 1.0, biome and weather awareness, desert boost 1.0, glare size 2.0 and terrain occlusion of
     * shafts are fixed. The eleven parameters set the rest in declared order. Low, for example,
     * passes sun size 30, rays off, ray size 0.36, density 0.35, intensity 0.35, shafts off with
     * intensity 0.0, shaft density 0.35, radius 2.0, length 24 and at most 6 shafts.
     */
    private static void applyLightingPreset(double sunSize, boolean sunRays, double sunRaySize,
            double sunRayDensity, double sunRayIntensity, boolean lightShafts, double shaftIntensity,
            double shaftDensity, double shaftRadius, double shaftLength, int shaftMax) {
        set(ENABLE_LAMBERT, true);
        set(ENABLE_PROCEDURAL_SUN, true);
        set(SUN_SIZE, sunSize);
        set(SUN_INTENSITY, 1.0);
        set(ENABLE_SUN_RAYS, sunRays);
        set(SUN_RAYS_SIZE, sunRaySize);
        set(SUN_RAYS_DENSITY, sunRayDensity);
        set(SUN_RAYS_INTENSITY, sunRayIntensity);
        set(SUN_RAYS_BIOME_AWARE, true);
        set(SUN_RAYS_DESERT_BOOST, 1.0);
        set(SUN_RAYS_WEATHER_AWARE, true);
        set(SUN_GLARE_INTENSITY, sunRayIntensity);
        set(SUN_GLARE_SIZE, 2.0);
        set(ENABLE_LIGHT_SHAFTS, lightShafts);
        set(LIGHT_SHAFTS_INTENSITY, shaftIntensity);
        set(LIGHT_SHAFTS_DENSITY, shaftDensity);
        set(LIGHT_SHAFTS_RADIUS, shaftRadius);
        set(LIGHT_SHAFTS_LENGTH, shaftLength);
        set(LIGHT_SHAFTS_MAX_COUNT, shaftMax);
        set(LIGHT_SHAFTS_TERRAIN_OCCLUSION, true);
        // Clears the runtime light-shaft disable immediately. Glare intensity above has no
        // parameter of its own but reuses sunRayIntensity, so Low gets 0.35, Medium 0.40 and High
        // 0.5 for both keys.
        RuntimeToggles.DISABLE_LIGHTSHAFTS = false;
    }

    // ====================== Instancing ======================
    static { BUILDER.push("vrrw_instancing"); }

    /**
     * First key after the outer vrrw_instancing section is pushed. Every later section is nested
     * inside it, because none of the section blocks pops this outer level before the final block.
     * All three presets force this switch on.
     */
    public static final ModConfigSpec.BooleanValue ENABLE_INSTANCING = BUILDER
        .comment("Master switch: enable instancing for OBJ trees")
        .define("enableInstancing", true);
    /**
     * No preset writes this key, so it keeps its stored or default value whichever preset is
     * applied.
     */
    public static final ModConfigSpec.BooleanValue ENABLE_OBJ_INSTANCING = BUILDER
        .comment("Use OBJ meshes for instancing (auto-detects blocks with normal maps)")
        .define("enableOBJInstancing", true);

    /** Deprecated compatibility value; clouds always use the half-resolution GPU trace. */
    public static final ModConfigSpec.BooleanValue ENABLE_INSTANCED_CLOUDS = BUILDER
        .comment("Deprecated compatibility value; clouds always use the half-resolution GPU trace")
        .define("enableInstancedClouds", true);

    /**
     * Not touched by presets; like the other switches in this group, its value in the file changes
     * only through a setter or an edit of the file.
     */
    public static final ModConfigSpec.BooleanValue ENABLE_UV_TABLE = BUILDER
        .comment("Use UV-Table + SpriteID per instance")
        .define("enableUVTable", true);
    public static final ModConfigSpec.BooleanValue ENABLE_LAMBERT = BUILDER
        .comment("Lambert lighting term")
        .define("enableLambert", true);
    public static final ModConfigSpec.BooleanValue ENABLE_SPECULAR = BUILDER
        .comment("Add simple Phong specular")
        .define("enableSpecular", true);
    public static final ModConfigSpec.BooleanValue ENABLE_PERSISTENT_BUFFERS = BUILDER
        .comment("Persistent mapped instance buffers (GL4.4)")
        .define("enablePersistentBuffers", true);
    public static final ModConfigSpec.BooleanValue ENABLE_MDI = BUILDER
        .comment("Deprecated compatibility switch; direct instancing is faster for the current one-command-per-mesh renderer")
        .define("enableMDI", false);
    public static final ModConfigSpec.BooleanValue ENABLE_FRUSTUM_CULL = BUILDER
        .comment("CPU frustum culling by section")
        .define("enableFrustumCulling", true);
    /**
     * All three presets write false here, matching the default.
     */
    public static final ModConfigSpec.BooleanValue ENABLE_OCCLUSION = BUILDER
        .comment("Deprecated: no occlusion-query implementation is active")
        .define("enableOcclusionCulling", false);
    /**
     * All three presets write true here, matching the default.
     */
    public static final ModConfigSpec.BooleanValue ENABLE_MESH_LOD = BUILDER
        .comment("Use mesh LODs per distance band")
        .define("enableMeshLOD", true);
    public static final ModConfigSpec.BooleanValue ENABLE_TEXTURE_LOD = BUILDER
        .comment("Deprecated: texture LOD sprites are not generated")
        .define("enableTextureLOD", false);
    public static final ModConfigSpec.BooleanValue ENABLE_PASS_SEPARATION = BUILDER
        .comment("Deprecated compatibility switch")
        .define("enablePassSeparation", false);
    public static final ModConfigSpec.BooleanValue ENABLE_VANILLA_SUPPRESSION = BUILDER
        .comment("Suppress vanilla quads for instanced blocks (MUST be true when instancing is enabled!)")
        .define("enableVanillaSuppression", true);
    public static final ModConfigSpec.BooleanValue ENABLE_STATE_TRANSFORM = BUILDER
        .comment("Apply per-block state transform")
        .define("enablePerBlockTransform", true);
    public static final ModConfigSpec.BooleanValue ENABLE_TRANSLUCENT_SORT = BUILDER
        .comment("Sort translucent back-to-front")
        .define("enableTranslucentSorting", true);
    public static final ModConfigSpec.BooleanValue ENABLE_CUTOUT_ALPHA_TEST = BUILDER
        .comment("Enable alpha cutoff discard in cutout pass")
        .define("enableCutoutAlphaTest", true);
    public static final ModConfigSpec.BooleanValue ENABLE_SECTION_DISTANCE_CAP = BUILDER
        .comment("Skip sections farther than max distance")
        .define("enableSectionDistanceCap", true);
    /**
     * The default of 64 is below every preset value (Low 128, Medium 192, High 256), so applying
     * any preset widens this cap. The range allows 0 up to 4096 blocks.
     */
    public static final ModConfigSpec.IntValue MAX_SECTION_DISTANCE_BLOCKS = BUILDER
        .comment("Max distance in blocks")
        .defineInRange("maxSectionDistanceBlocks", 64, 0, 4096);
    /**
     * Range 30 to 10000 frames. The default of 360 frames lasts six seconds at 60 frames per
     * second.
     */
    public static final ModConfigSpec.IntValue QUERY_EVICT_AFTER_FRAMES = BUILDER
        .comment("Evict occlusion queries after N frames")
        .defineInRange("queryEvictAfterFrames", 360, 30, 10000);
    public static final ModConfigSpec.IntValue OCCLUSION_VIS_HYSTERESIS_FRAMES = BUILDER
        .comment("Hysteresis frames for occlusion")
        .defineInRange("occlusionVisHysteresisFrames", 12, 0, 1000);
    public static final ModConfigSpec.BooleanValue ENABLE_VELOCITY_CONE = BUILDER
        .comment("Use velocity cone distance caps")
        .define("velocityCone", true);
    /**
     * The front and side caps have separate ranges, 64 to 1024 and 32 to 512, with defaults 384
     * and 160. No preset writes either of them.
     */
    public static final ModConfigSpec.IntValue VELOCITY_CONE_FRONT_CAP = BUILDER
        .comment("Front cap (blocks)")
        .defineInRange("coneFront", 384, 64, 1024);
    public static final ModConfigSpec.IntValue VELOCITY_CONE_SIDE_CAP = BUILDER
        .comment("Side/back cap (blocks)")
        .defineInRange("coneSide", 160, 32, 512);
    public static final ModConfigSpec.BooleanValue ENABLE_SPEED_AWARE_LOD = BUILDER
        .comment("Deprecated: camera-speed LOD scaling is not active")
        .define("speedAwareLod", false);
    /**
     * With ranges of 0.5 to 1.0 for the minimum and 1.0 to 2.5 for the maximum, the minimum can
     * never exceed the maximum; the two can only meet at 1.0.
     */
    public static final ModConfigSpec.DoubleValue LOD_SPEED_SCALE_MIN = BUILDER
        .comment("LOD scale min")
        .defineInRange("lodScaleMin", 0.85, 0.5, 1.0);
    public static final ModConfigSpec.DoubleValue LOD_SPEED_SCALE_MAX = BUILDER
        .comment("LOD scale max")
        .defineInRange("lodScaleMax", 1.7, 1.0, 2.5);
    /**
     * Both per-frame limits allow 0, and their ranges differ (up to 4096 new queries, up to 8192
     * polled results).
     */
    public static final ModConfigSpec.IntValue OCCLUSION_NEW_PER_FRAME = BUILDER
        .comment("Max new occlusion queries per frame")
        .defineInRange("occlusion.newPerFrame", 64, 0, 4096);
    public static final ModConfigSpec.IntValue OCCLUSION_POLL_PER_FRAME = BUILDER
        .comment("Max occlusion results polled per frame")
        .defineInRange("occlusion.pollPerFrame", 128, 0, 8192);
    public static final ModConfigSpec.DoubleValue SPEED_DISABLE_OCCLUSION = BUILDER
        .comment("Disable occlusion above this camera speed")
        .defineInRange("occlusion.disableAboveSpeed", 0.25, 0.0, 10.0);
    public static final ModConfigSpec.IntValue TABLE_CACHE_CAP = BUILDER
        .comment("UV/Material table cache capacity")
        .defineInRange("tables.cacheCap", 64, 32, 4096);
    public static final ModConfigSpec.IntValue TABLE_BUILD_MIN_INTERVAL_MS = BUILDER
        .comment("Min interval between new table builds (ms)")
        .defineInRange("tables.minIntervalMs", 200, 0, 10000);
    /**
     * The sort limit accepts 0 up to 200000 instances, with a default of 2000; the speed limit
     * below it is a separate double range of 0 to 10.
     */
    public static final ModConfigSpec.IntValue TRANSLUCENT_SORT_LIMIT = BUILDER
        .comment("Max translucent instances to sort")
        .defineInRange("translucent.sortLimit", 2000, 0, 200000);
    public static final ModConfigSpec.DoubleValue TRANSLUCENT_SORT_SPEED_MAX = BUILDER
        .comment("Sort translucent only below this speed")
        .defineInRange("translucent.sortBelowSpeed", 0.12, 0.0, 10.0);
    /**
     * Range 8 to 100 ms. The default of 16 ms matches about 62.5 frames per second (1000 / 16).
     */
    public static final ModConfigSpec.IntValue FPS_TARGET_MS = BUILDER
        .comment("Target frametime (ms)")
        .defineInRange("fps.targetMs", 16, 8, 100);
    public static final ModConfigSpec.BooleanValue ENABLE_SOLID_PREPASS = BUILDER
        .comment("Deprecated: no separate depth-only pass is active")
        .define("enableSolidPrepass", false);
    /**
     * Defaults of 16, 32 and 48 blocks rise in steps of 16. Each threshold is checked only against
     * its own range, so the spec does not enforce the order T1 < T2 < T3.
     */
    public static final ModConfigSpec.DoubleValue LOD_T1 = BUILDER
        .comment("LOD threshold 1 (NEAR->MID) in blocks")
        .defineInRange("lodT1", 16.0, 8.0, 512.0);
    public static final ModConfigSpec.DoubleValue LOD_T2 = BUILDER
        .comment("LOD threshold 2 (MID->FAR) in blocks")
        .defineInRange("lodT2", 32.0, 16.0, 768.0);
    public static final ModConfigSpec.DoubleValue LOD_T3 = BUILDER
        .comment("LOD threshold 3 (FAR->ULTRA) in blocks")
        .defineInRange("lodT3", 48.0, 24.0, 1024.0);
    /**
     * Low and Medium switch this on and write their own MID, FAR and ULTRA fractions. High
     * switches it off and does not write the fractions.
     */
    public static final ModConfigSpec.BooleanValue ENABLE_DENSITY_CULL = BUILDER
        .comment("Enable distance-based density culling (skip some blocks at distance)")
        .define("enableDensityCull", true);
    /**
     * No preset writes the NEAR fraction, so it keeps its stored value, which by default culls
     * nothing close to the camera.
     */
    public static final ModConfigSpec.DoubleValue DENSITY_CULL_NEAR = BUILDER
        .comment("Cull chance for NEAR band (0.0 = show all, 1.0 = hide all)")
        .defineInRange("densityCullNear", 0.0, 0.0, 1.0);
    /**
     * Low writes 0.30, 0.50 and 0.70 for MID, FAR and ULTRA; Medium writes 0.15, 0.35 and 0.50,
     * the same as these defaults.
     */
    public static final ModConfigSpec.DoubleValue DENSITY_CULL_MID = BUILDER
        .comment("Cull chance for MID band")
        .defineInRange("densityCullMid", 0.15, 0.0, 1.0);
    public static final ModConfigSpec.DoubleValue DENSITY_CULL_FAR = BUILDER
        .comment("Cull chance for FAR band")
        .defineInRange("densityCullFar", 0.35, 0.0, 1.0);
    public static final ModConfigSpec.DoubleValue DENSITY_CULL_ULTRA = BUILDER
        .comment("Cull chance for ULTRA band")
        .defineInRange("densityCullUltra", 0.5, 0.0, 1.0);
    public static final ModConfigSpec.BooleanValue EXACT_FLOWER_DISTANCE_CULL = BUILDER
        .comment("Distance ring + per-plant density fade for catalogued OBJ plants (ExactCutoutObjRenderer). false = render every plant to full render distance exactly like before.")
        .define("exactFlowerDistanceCull", true);
    /**
     * The flower distances default to 112, 160, 224 and 256 blocks, in rising order. As with the
     * LOD thresholds, each is range-checked on its own, and no preset writes any of them.
     */
    public static final ModConfigSpec.IntValue EXACT_FLOWER_FULL_DETAIL_DISTANCE = BUILDER
        .comment("No plant is culled closer than this many blocks")
        .defineInRange("exactFlowerFullDetailDistance", 112, 16, 512);
    public static final ModConfigSpec.IntValue EXACT_FLOWER_MID_DISTANCE = BUILDER
        .comment("End of the MID density band in blocks (densityCullMid fraction hidden beyond fullDetail)")
        .defineInRange("exactFlowerMidDistance", 160, 16, 512);
    public static final ModConfigSpec.IntValue EXACT_FLOWER_FAR_DISTANCE = BUILDER
        .comment("End of the FAR density band in blocks (densityCullFar fraction hidden beyond mid)")
        .defineInRange("exactFlowerFarDistance", 224, 16, 512);
    public static final ModConfigSpec.IntValue EXACT_FLOWER_MAX_DISTANCE = BUILDER
        .comment("Hard cull distance in blocks for catalogued OBJ plants (jittered per plant)")
        .defineInRange("exactFlowerMaxDistance", 256, 16, 1024);
    /**
     * Off by default and written by no preset.
     */
    public static final ModConfigSpec.BooleanValue EXACT_SOLID_PASS_ENABLED = BUILDER
        .comment("Instanced SOLID pass for opaque OBJ rocks/boulders/amethyst: one shared mesh + 28 bytes per placement instead of full geometry baked into every chunk section. Read at model bake; toggle takes effect after a resource reload (F3+T) or relaunch. false = rocks render exactly like before.")
        .define("exactSolidPassEnabled", false);
    public static final ModConfigSpec.BooleanValue EXACT_SOLID_BACKFACE_CULL = BUILDER
        .comment("Backface culling for the SOLID pass. Disable only if an OBJ rock export with inconsistent winding shows holes.")
        .define("exactSolidBackfaceCull", true);
    /**
     * On by default and written by no preset.
     */
    public static final ModConfigSpec.BooleanValue EXACT_PERSISTENT_INSTANCES = BUILDER
        .comment("Persistent per-section instance regions drawn via multi-draw-indirect: instance data uploads once per section change instead of the whole visible stream on every camera move (megabytes per frame at RD32). Requires GL 4.3 multi-draw-indirect; any GL failure reverts to the proven stream path for the session. false = previous behavior.")
        .define("exactPersistentInstances", true);

    // ====================== Impostors ======================
    static { BUILDER.push("impostors"); }

    /**
     * The impostors section is pushed without popping vrrw_instancing first, so this key and the
     * following ones sit one level deeper, inside vrrw_instancing.impostors.
     */
    @Deprecated
    public static final ModConfigSpec.BooleanValue ENABLE_TREE_IMPOSTORS = BUILDER
        .comment("Deprecated compatibility key; ignored. Set treeImposterDistance to 0 to disable distant tree billboards.")
        .define("enableTreeImpostors", true);
    @Deprecated
    public static final ModConfigSpec.BooleanValue ENABLE_IMPOSTOR_ATLAS = BUILDER
        .comment("Deprecated compatibility key; ignored. The active billboard renderer always uses its batched atlas.")
        .define("enableImpostorAtlas", true);
    /**
     * Still defined with its own range of 8 to 128, so an existing entry in the file keeps loading
     * and validating.
     */
    @Deprecated
    public static final ModConfigSpec.IntValue IMPOSTOR_START_DISTANCE = BUILDER
        .comment("Deprecated compatibility key; ignored. treeGeometryDistance controls the mesh-to-billboard transition.")
        .defineInRange("impostorStartDistance", 32, 8, 128);
    /** Compatibility-only legacy key; ignored. */
    @Deprecated
    public static final ModConfigSpec.IntValue IMPOSTOR_ATLAS_SIZE = BUILDER
        .comment("Compatibility-only legacy key; ignored (the packed impostor atlas sizes itself)")
        .defineInRange("impostorAtlasSize", 512, 256, 1024);
    /** Compatibility-only legacy key; ignored. */
    @Deprecated
    public static final ModConfigSpec.DoubleValue IMPOSTOR_SCALE = BUILDER
        .comment("Compatibility-only legacy key; ignored (mesh bounds determine billboard size)")
        .defineInRange("impostorScale", 1.0, 0.5, 2.0);
    /** Distance in blocks where full geometry is put and impostors start */
    public static final ModConfigSpec.IntValue TREE_GEOMETRY_DISTANCE = BUILDER
        .comment("Distance in blocks where full tree geometry is rendered (beyond this = impostors). Lower = better FPS.")
        .defineInRange("treeGeometryDistance", 24, 8, 128);

    /** Per-texture cap of the baked tree atlas (leaves/bark). */
    public static final ModConfigSpec.IntValue TREE_TEXTURE_RESOLUTION = BUILDER
        .comment("Per-texture cap in the baked tree atlas (leaves/bark). Resource-pack textures are box-filtered down to at most this size; the atlas is built once, so higher values cost only VRAM, not FPS. Previous behavior was 64.")
        .defineInRange("treeTextureResolution", 256, 64, 1024);

    /** Flips the vertical texture coordinate of tree OBJ materials; off by default. */
    public static final ModConfigSpec.BooleanValue TREE_TEXTURE_FLIP_V = BUILDER
        .comment("Flip the vertical texture coordinate of tree OBJ materials (standard OBJ convention: v=0 at the image bottom). The bundled tree OBJs are authored with v=0 at the image top, so false renders their leaves upright. Applies to the near-tree atlas and the baked impostors together.")
        .define("treeTextureFlipV", false);

    /**
     * Worked through the band formula given in the key description, using each preset's geometry
     * distance: Low 0.08 × 16 = 1.28, raised to the 2-block floor; Medium 0.12 × 32 = 3.84; High
     * 0.15 × 64 = 9.6, under the 32-block half-distance ceiling.
     */
    public static final ModConfigSpec.DoubleValue LOD_HYSTERESIS_FACTOR = BUILDER
        .comment("Hysteresis band as fraction of geometry distance. Band = clamp(factor * geoDist, 2, geoDist * 0.5) blocks. Higher = wider overlap = fewer LOD pops when flying.")
        .defineInRange("lodHysteresisFactor", 0.12, 0.05, 0.30);

    /** Number of pre-baked variants per tree type for visual variety */
    public static final ModConfigSpec.IntValue TREE_VARIANTS_PER_TYPE = BUILDER
        .comment("Number of pre-baked variants per tree type (8 = default, higher = more variety)")
        .defineInRange("treeVariantsPerType", 8, 4, 16);

    // ====================== Tree Render Mode ======================
    /**
     * Tree rendering mode
     * 0 = OBJ whole trees
     * 1 = Procedural Bezier trees
     */
    public static final ModConfigSpec.IntValue TREE_RENDER_MODE = BUILDER
        .comment("Tree render mode: 0=OBJ whole trees, 1=Procedural Bezier trees. Both use same TreeImpostorRenderer for distant trees.")
        .defineInRange("treeRenderMode", 0, 0, 1);

    /** Compatibility-only legacy key; ignored. */
    @Deprecated
    public static final ModConfigSpec.IntValue TREE_RENDER_DISTANCE = BUILDER
        .comment("Compatibility-only legacy key; ignored (unified tree LOD distances control visibility)")
        .defineInRange("treeRenderDistance", 64, 16, 256);

    /**
     * Tree impostor distance - how far billboard tree impostors are visible.
     * Set to 0 to disable tree impostors entirely.
     */
    public static final ModConfigSpec.IntValue TREE_IMPOSTOR_DISTANCE = BUILDER
        .comment("Maximum render distance for tree imposters (billboards). 0 = disabled. Imposters appear beyond tree render distance.")
        .defineInRange("treeImposterDistance", 192, 0, 512);

    /** Per-view tree impostor resolution. Restart required. */
    public static final ModConfigSpec.IntValue TREE_IMPOSTOR_RESOLUTION = BUILDER
        .comment("Per-view resolution of generated OBJ/Bezier tree impostors. Supported runtime sizes are 64, 128 and 256 pixels; other manually entered values are normalized to the nearest size. Restart required. 128 balances branch detail, generation time and VRAM.")
        .defineInRange("treeImpostorResolution", DEFAULT_TREE_IMPOSTOR_RESOLUTION,
            MIN_TREE_IMPOSTOR_RESOLUTION, MAX_TREE_IMPOSTOR_RESOLUTION);

    /** Opt-in season tinting for standing OBJ/Bezier tree leaves. */
    public static final ModConfigSpec.BooleanValue ENABLE_TREE_SEASONS = BUILDER
        .comment("Tint standing OBJ and Bezier leaves from the optional AI Reborn SeasonApi v1. Singleplayer falls back to one stateless 365-day level clock when the API is absent; off keeps the original shaders and allocates no season runtime state.")
        .define("enableTreeSeasons", false);

    // ====================== Octahedral Atlas Settings ======================
    // Legacy keys retained for config compatibility; they are ignored.

    @Deprecated
    public static final ModConfigSpec.BooleanValue ENABLE_OCTAHEDRAL_IMPOSTORS = BUILDER
        .comment("Compatibility-only legacy octahedral key; ignored by ghost-chunk impostors")
        .define("enableOctahedralImpostors", true);

    /**
     * The legacy octahedral keys remain defined with their ranges, so their entries in an existing
     * file are still loaded and validated. No preset writes any of them.
     */
    @Deprecated
    public static final ModConfigSpec.IntValue OCTAHEDRAL_ATLAS_RESOLUTION = BUILDER
        .comment("Compatibility-only legacy octahedral key; ignored")
        .defineInRange("octahedralAtlasResolution", 128, 64, 256);

    @Deprecated
    public static final ModConfigSpec.BooleanValue OCTAHEDRAL_ATLAS_CACHE = BUILDER
        .comment("Compatibility-only legacy octahedral key; ignored")
        .define("octahedralAtlasCache", true);

    @Deprecated
    public static final ModConfigSpec.IntValue OCTAHEDRAL_MAX_RENDER_DISTANCE = BUILDER
        .comment("Compatibility-only legacy octahedral key; ignored")
        .defineInRange("octahedralMaxRenderDistance", 512, 64, 1024);

    @Deprecated
    public static final ModConfigSpec.IntValue OCTAHEDRAL_LOD_CHUNK_DISTANCE = BUILDER
        .comment("Compatibility-only legacy octahedral key; ignored")
        .defineInRange("octahedralLodChunkDistance", 16, 4, 64);

    @Deprecated
    public static final ModConfigSpec.BooleanValue OCTAHEDRAL_CACHE_PERSISTENCE = BUILDER
        .comment("Compatibility-only legacy octahedral key; ignored")
        .define("octahedralCachePersistence", true);

    // ====================== Debug ======================
    static { BUILDER.pop(); BUILDER.push("debug"); }

    /** Debug visualization mode for PBR shader - used for troubleshooting
     * 0 = Off (normal rendering)
     * 1 = PBR Alpha
     * 2 = Luminance
     * 3 = Glitter Mode
     * 4 = PBR Values
     * 5 = RED
     * 6 = UV
     * 7 = VertexColor
     * 8 = Lightmap
     * 9 = RawTexture
     */
    public static final ModConfigSpec.IntValue DEBUG_MODE = BUILDER
        .comment("Debug visualization mode: 0=off, 1=PBR Alpha, 2=Luminance, 3=Glitter Mode, 4=PBR Values, 5=RED, 6=UV, 7=VertexColor, 8=Lightmap, 9=RawTexture")
        .defineInRange("debugMode", 0, 0, 9);

    /**
     * Lives in the debug section, which pops impostors and pushes debug, so its full path is
     * vrrw_instancing.debug. It is off by default and not touched by presets.
     */
    public static final ModConfigSpec.BooleanValue ENABLE_RENDER_PROFILER = BUILDER
        .comment("Enable per-renderer CPU timing plus delayed, non-blocking GPU stage timestamps in F3 (50-sample average). Off = no GL profiler work.")
        .define("enableRenderProfiler", false);

    //  PROCEDURAL SUN
    static { BUILDER.pop(); BUILDER.push("sun"); }

    /** Enable custom procedural sun rendering */
    public static final ModConfigSpec.BooleanValue ENABLE_PROCEDURAL_SUN = BUILDER
        .comment("Enable custom procedural sun rendering")
        .define("enableProceduralSun", true);

    /** Sun size (10-100) */
    public static final ModConfigSpec.DoubleValue SUN_SIZE = BUILDER
        .comment("Sun size (10-100)")
        .defineInRange("sunSize", 10.0, 10.0, 100.0);

    /** Sun brightness (0.5-2.0) */
    public static final ModConfigSpec.DoubleValue SUN_INTENSITY = BUILDER
        .comment("Sun brightness (0.5-2.0)")
        .defineInRange("sunIntensity", 1.0, 0.5, 2.0);

    /** Enable god rays / sun shafts */
    public static final ModConfigSpec.BooleanValue ENABLE_SUN_RAYS = BUILDER
        .comment("Enable sun rays/god rays effect")
        .define("enableSunRays", true);

    /** Sun rays intensity (0.0-1.0) */
    public static final ModConfigSpec.DoubleValue SUN_RAYS_INTENSITY = BUILDER
        .comment("Sun rays intensity")
        .defineInRange("sunRaysIntensity", 1.0, 0.0, 1.0);

    //  WATER SHADER
    static { BUILDER.pop(); BUILDER.push("water"); }

    /** Enable water wave shader */
    public static final ModConfigSpec.BooleanValue ENABLE_WATER_WAVES = BUILDER
        .comment("Enable water wave shader")
        .define("enableWaterWaves", true);

    /** Wave animation speed (higher = faster waves) */
    public static final ModConfigSpec.DoubleValue WATER_WAVE_SPEED = BUILDER
        .comment("Wave animation speed")
        .defineInRange("waveSpeed", 3.0, 0.0, 3.0);

    /** Wave height/amplitude - lower for calm ocean look */
    public static final ModConfigSpec.DoubleValue WATER_WAVE_HEIGHT = BUILDER
        .comment("Wave height/amplitude")
        .defineInRange("waveHeight", 2.0, 0.0, 2.0);

    /** Enable animated foam at water shore edges */
    public static final ModConfigSpec.BooleanValue ENABLE_WATER_FOAM = BUILDER
        .comment("Enable foam at shore edges")
        .define("enableFoam", true);

    /** Foam type: 0=Blobs, 1=Waves */
    public static final ModConfigSpec.IntValue WATER_FOAM_TYPE = BUILDER
        .comment("Foam type: 0=Blobs, 1=Waves")
        .defineInRange("foamType", 1, 0, 1);

    /** Foam visibility (0=invisible, 1=very visible) */
    public static final ModConfigSpec.DoubleValue WATER_FOAM_INTENSITY = BUILDER
        .comment("Foam visibility (0.0-1.0)")
        .defineInRange("foamIntensity", 0.11, 0.0, 1.0);

    /** Foam blob size (smaller = larger blobs) */
    public static final ModConfigSpec.DoubleValue WATER_FOAM_SCALE = BUILDER
        .comment("Foam blob size (smaller = larger blobs)")
        .defineInRange("foamScale", 2.67, 0.2, 4.0);

    /** Foam frequency/distribution - higher = more frequent foam */
    public static final ModConfigSpec.DoubleValue WATER_FOAM_FREQUENCY = BUILDER
        .comment("How often foam appears (higher = more frequent)")
        .defineInRange("foamFrequency", 2.6, 0.1, 3.0);

    /** Foam density/coverage - how much of the area has foam (normalized 0-1) */
    public static final ModConfigSpec.DoubleValue WATER_FOAM_DENSITY = BUILDER
        .comment("Foam density/coverage (0.0-1.0)")
        .defineInRange("foamDensity", 0.99, 0.0, 1.0);

    /** Number of foam layers (1-4) */
    public static final ModConfigSpec.IntValue WATER_FOAM_LAYERS = BUILDER
        .comment("Number of foam layers (1-4)")
        .defineInRange("foamLayers", 1, 1, 4);

    /** Foam animation speed */
    public static final ModConfigSpec.DoubleValue WATER_FOAM_SPEED = BUILDER
        .comment("Foam animation speed")
        .defineInRange("foamSpeed", 3.0, 0.0, 3.0);

    /** Foam edge sharpness (0=soft/blurry, 1=sharp/defined) */
    public static final ModConfigSpec.DoubleValue WATER_FOAM_EDGE_SHARPNESS = BUILDER
        .comment("Foam edge sharpness (0 = soft, 1 = sharp)")
        .defineInRange("foamEdgeSharpness", 1.0, 0.0, 1.0);

    /** Layer 1 intensity (primary layer) */
    public static final ModConfigSpec.DoubleValue WATER_FOAM_LAYER1_INTENSITY = BUILDER
        .comment("Layer 1 intensity (0=off, 1=full)")
        .defineInRange("foamLayer1Intensity", 0.79, 0.0, 1.0);

    /** Layer 2 intensity */
    public static final ModConfigSpec.DoubleValue WATER_FOAM_LAYER2_INTENSITY = BUILDER
        .comment("Layer 2 intensity")
        .defineInRange("foamLayer2Intensity", 0.71, 0.0, 1.0);
    /**
     * Per-layer values 1 to 4 line up with the foamLayers range of 1 to 4. Presets set foamLayers
     * to 1, 2 and 4 for Low, Medium and High, but never write these per-layer intensities.
     */
    public static final ModConfigSpec.DoubleValue WATER_FOAM_LAYER3_INTENSITY = BUILDER
        .comment("Layer 3 intensity")
        .defineInRange("foamLayer3Intensity", 0.83, 0.0, 1.0);
    public static final ModConfigSpec.DoubleValue WATER_FOAM_LAYER4_INTENSITY = BUILDER
        .comment("Layer 4 intensity")
        .defineInRange("foamLayer4Intensity", 0.71, 0.0, 1.0);

    /** Layer async offset (0-1) */
    public static final ModConfigSpec.DoubleValue WATER_FOAM_LAYER1_ASYNC = BUILDER
        .comment("Layer 1 async offset (0-1)")
        .defineInRange("foamLayer1Async", 0.83, 0.0, 1.0);
    /**
     * Each layer's offset has the same 0 to 1 range. Like the layer intensities, the offsets are
     * not written by any preset.
     */
    public static final ModConfigSpec.DoubleValue WATER_FOAM_LAYER2_ASYNC = BUILDER
        .comment("Layer 2 async offset")
        .defineInRange("foamLayer2Async", 0.88, 0.0, 1.0);
    public static final ModConfigSpec.DoubleValue WATER_FOAM_LAYER3_ASYNC = BUILDER
        .comment("Layer 3 async offset")
        .defineInRange("foamLayer3Async", 0.22, 0.0, 1.0);
    public static final ModConfigSpec.DoubleValue WATER_FOAM_LAYER4_ASYNC = BUILDER
        .comment("Layer 4 async offset")
        .defineInRange("foamLayer4Async", 0.89, 0.0, 1.0);



    /** Water color mode: 0=Vanilla Blue, 1=Clear, 2=Ocean, 3=Natural */
    public static final ModConfigSpec.IntValue WATER_COLOR_MODE = BUILDER
        .comment("Water color: 0=Vanilla Blue, 1=Clear, 2=Ocean, 3=Natural")
        .defineInRange("waterColorMode", 1, 0, 3);

    /** Water clarity (0=murky, 1=crystal clear) */
    public static final ModConfigSpec.DoubleValue WATER_CLARITY = BUILDER
        .comment("Water clarity (0=murky, 1=crystal clear)")
        .defineInRange("waterClarity", 1.0, 0.0, 1.0);

    /** Enable water reflections */
    public static final ModConfigSpec.BooleanValue ENABLE_WATER_REFLECTIONS = BUILDER
        .comment("Enable water reflections")
        .define("enableReflections", true);

    // AAA waterfalls
    public static final ModConfigSpec.BooleanValue ENABLE_AAA_WATERFALLS = BUILDER
        .comment("Enable the additive SurfaceNet AAA waterfall renderer. Off retains normal water and creates no waterfall demand.")
        .define("enableAaaWaterfalls", false);
    /** 0 = FAST, 1 = AAA */
    public static final ModConfigSpec.IntValue WATERFALL_QUALITY = BUILDER
        .comment("Waterfall quality: 0=FAST, 1=AAA")
        .defineInRange("waterfallQuality", 1, 0, 1);
    /**
     * Range 32 to 256 blocks with default 192. Presets write 96, 160 and 256 for Low, Medium and
     * High, so only High reaches the top of the range.
     */
    public static final ModConfigSpec.IntValue WATERFALL_MAX_DISTANCE = BUILDER
        .comment("Maximum waterfall render distance in blocks; runtime is clamped to view distance")
        .defineInRange("waterfallMaxDistance", 192, 32, 256);
    public static final ModConfigSpec.DoubleValue WATERFALL_FLOW_SPEED = BUILDER
        .comment("Downward waterfall flow animation speed")
        .defineInRange("waterfallFlowSpeed", 1.0, 0.1, 3.0);
    public static final ModConfigSpec.DoubleValue WATERFALL_FOAM_STRENGTH = BUILDER
        .comment("Waterfall lip and impact foam strength")
        .defineInRange("waterfallFoamStrength", 0.75, 0.0, 1.0);
    /**
     * Low switches mist off but still writes a strength of 0.25, so the value is in place if mist
     * is turned back on. Medium and High switch it on with 0.38 and 0.60.
     */
    public static final ModConfigSpec.BooleanValue WATERFALL_MIST_ENABLED = BUILDER
        .comment("Enable bounded waterfall spray and mist accents")
        .define("waterfallMistEnabled", true);
    public static final ModConfigSpec.DoubleValue WATERFALL_MIST_STRENGTH = BUILDER
        .comment("Waterfall spray and mist strength")
        .defineInRange("waterfallMistStrength", 0.55, 0.0, 1.0);
    /**
     * Neither the inside-waterfall effect nor the ambience switch below is written by any preset.
     */
    public static final ModConfigSpec.BooleanValue WATERFALL_INSIDE_ENABLED = BUILDER
        .comment("Enable the inexpensive inside-waterfall camera effect")
        .define("waterfallInsideEnabled", true);
    public static final ModConfigSpec.BooleanValue WATERFALL_AUDIO_ENABLED = BUILDER
        .comment("Enable one pooled, distance-faded waterfall ambience voice")
        .define("waterfallAudioEnabled", true);

    //  TEXTURE SHARPENING
    static { BUILDER.pop(); BUILDER.push("taa"); }

    /** Enable texture sharpening for high-res OBJ textures */
    public static final ModConfigSpec.BooleanValue ENABLE_TAA = BUILDER
        .comment("Enable texture sharpening for high-res OBJ textures")
        .define("enableTaa", true);

    /** Sharpening strength (0 = off) */
    public static final ModConfigSpec.DoubleValue TAA_SHARPNESS = BUILDER
        .comment("Sharpening strength: 0=off, 0.1-1.0=sharpen")
        .defineInRange("sharpness", 1.0, 0.0, 1.0);

    //  PBR Metallic
    static { BUILDER.pop(); BUILDER.push("pbrMetallic"); }

    /** Enable procedural metallic blob effect */
    public static final ModConfigSpec.BooleanValue ENABLE_PBR_METALLIC = BUILDER
        .comment("Enable procedural metallic blob effect")
        .define("enablePbrMetallic", true);

    /**
     * The legacy metallic keys keep their ranges, so existing entries still load. No preset writes
     * any of them.
     */
    @Deprecated
    public static final ModConfigSpec.IntValue PBR_METALLIC_COLOR = BUILDER
        .comment("Legacy compatibility key; active color is stored per block")
        .defineInRange("metallicColor", 0, 0, 4);

    @Deprecated
    public static final ModConfigSpec.DoubleValue PBR_METALLIC_INTENSITY = BUILDER
        .comment("Legacy compatibility key; active intensity is stored per block")
        .defineInRange("metallicIntensity", 0.33, 0.0, 1.0);

    @Deprecated
    public static final ModConfigSpec.DoubleValue PBR_METALLIC_BLOB_SCALE = BUILDER
        .comment("Legacy compatibility key; active scale is stored per block")
        .defineInRange("blobScale", 2.0, 0.1, 2.0);

    @Deprecated
    public static final ModConfigSpec.DoubleValue PBR_METALLIC_ANIMATION_SPEED = BUILDER
        .comment("Legacy compatibility key; active speed is stored per block")
        .defineInRange("animSpeed", 3.0, 0.0, 3.0);

    /** Blocks with metallic settings: blockId@serialized-settings */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> PBR_METALLIC_BLOCKS = BUILDER
        .comment("List of block IDs that receive the metallic effect (e.g. minecraft:gold_block)")
        .defineListAllowEmpty("metallicBlocks",
            List.of(
                "minecraft:acacia_planks@2|2|4|0.35051546|1.0|1.4515463|2.0|1.0|1.0|0",
                "minecraft:acacia_fence@2|0|0|2.0|1.0|0.5|1.0|1.0|1.0|0",
                "minecraft:glowstone@2|1|0|0.10309278|2.1494846|1.2164948|1.113402|1.0|1.0|7",
                "minecraft:obsidian@1|0|6|1.7525773|1.0|0.5|0.20618556|1.0|3.0|2",
                "vrrw_trees_and_landscape:portal_1@1|1|0|1.5876288|1.0|0.5|1.0|1.0|1.0|0",
                "minecraft:gold_block@1|2|0|0.15463917|1.0|0.5|1.0|1.0|1.0|0"
            ), () -> "", o -> o instanceof String);

    /**
     * The legacy glitter keys are handled the same way: defined, range-checked, and left untouched
     * by presets.
     */
    @Deprecated
    public static final ModConfigSpec.BooleanValue ENABLE_PBR_GLITTER = BUILDER
        .comment("Legacy compatibility key; glitter mode is stored per block")
        .define("enableGlitter", false);

    @Deprecated
    public static final ModConfigSpec.DoubleValue PBR_GLITTER_INTENSITY = BUILDER
        .comment("Legacy compatibility key; glitter intensity is stored per block")
        .defineInRange("glitterIntensity", 1.17, 0.0, 2.0);

    @Deprecated
    public static final ModConfigSpec.DoubleValue PBR_GLITTER_SCALE = BUILDER
        .comment("Legacy compatibility key; glitter scale is stored per block")
        .defineInRange("glitterScale", 3.0, 0.1, 3.0);

    @Deprecated
    public static final ModConfigSpec.DoubleValue PBR_GLITTER_SPEED = BUILDER
        .comment("Legacy compatibility key; glitter speed is stored per block")
        .defineInRange("glitterSpeed", 2.55, 0.0, 3.0);

    // Global Depth Lite fallbacks. Saved per-material block/OBJ profiles stay independent.
    static { BUILDER.pop(); BUILDER.push("depthLite"); }

    /**
     * The key is named enabled inside the depthLite section. Presets write every other Depth Lite
     * key listed with them, but never this switch, so they shape the fallback values without
     * turning the fallback on.
     */
    public static final ModConfigSpec.BooleanValue ENABLE_DEPTH_LITE = BUILDER
        .comment("Enable global Depth Lite fallbacks; saved block/OBJ profiles stay independent")
        .define("enabled", false);
    /**
     * Range 0 to 0.12. Presets write 0.025, 0.03 and 0.045, so only High goes above the 0.035
     * default.
     */
    public static final ModConfigSpec.DoubleValue DEPTH_LITE_STRENGTH = BUILDER
        .comment("Depth displacement strength in block/tile units")
        .defineInRange("strength", 0.035, 0.0, 0.12);
    public static final ModConfigSpec.DoubleValue DEPTH_LITE_CONTRAST = BUILDER
        .comment("Contrast used to derive height from albedo luminance")
        .defineInRange("contrast", 1.4, 0.25, 4.0);
    /**
     * The start range of 0 to 32 and the end range of 1 to 64 overlap, so the spec alone allows a
     * start beyond the end. Presets keep start below end: 4 to 10, 5 to 14 and 7 to 20 blocks.
     */
    public static final ModConfigSpec.DoubleValue DEPTH_LITE_FADE_START = BUILDER
        .comment("Distance where Depth Lite starts fading (blocks)")
        .defineInRange("fadeStart", 6.0, 0.0, 32.0);
    public static final ModConfigSpec.DoubleValue DEPTH_LITE_FADE_END = BUILDER
        .comment("Distance where Depth Lite is fully disabled (blocks)")
        .defineInRange("fadeEnd", 16.0, 1.0, 64.0);
    /**
     * Neither this compensation value nor the grazing-angle minimum below is written by presets.
     */
    public static final ModConfigSpec.DoubleValue RELIEF_MIP_COMPENSATION = BUILDER
        .comment("Keeps relief height at distance against mip averaging (0 = off, 1 = full)")
        .defineInRange("reliefMipCompensation", 0.5, 0.0, 1.0);
    public static final ModConfigSpec.DoubleValue GRAZING_ANGLE_MIN = BUILDER
        .comment("Where relief starts fading at grazing view angles (lower = visible further across flat ground)")
        .defineInRange("grazingAngleMin", 0.02, 0.005, 0.5);
    public static final ModConfigSpec.BooleanValue DEPTH_LITE_INVERT = BUILDER
        .comment("Invert generated height (use for materials where dark pixels should be raised)")
        .define("invertHeight", false);
    public static final ModConfigSpec.BooleanValue DEPTH_LITE_USE_ALBEDO = BUILDER
        .comment("Use albedo luminance as the global Depth Lite height source")
        .define("useAlbedo", true);
    public static final ModConfigSpec.BooleanValue DEPTH_LITE_APPLY_UNLISTED = BUILDER
        .comment("Apply global Depth Lite to solid blocks without a saved per-material override")
        .define("applyUnlisted", false);
    public static final ModConfigSpec.BooleanValue DEPTH_LITE_SURFACENET = BUILDER
        .comment("Apply global Depth Lite to OBJAnim SurfaceNet terrain")
        .define("surfaceNet", false);
    public static final ModConfigSpec.DoubleValue DEPTH_LITE_SN_STRENGTH = BUILDER
        .comment("SurfaceNet terrain depth strength in block units")
        .defineInRange("surfaceNetStrength", 1.0, 0.0, 8.0);
    public static final ModConfigSpec.DoubleValue DEPTH_LITE_SN_CONTRAST = BUILDER
        .comment("SurfaceNet terrain height contrast")
        .defineInRange("surfaceNetContrast", 1.4, 0.25, 4.0);
    /**
     * Empty by default. A newly added entry starts as the empty string, and only String entries
     * pass validation. Being a string-list key, it fits safeStringList and setStringList.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> OBJ_DEPTH_MODELS = BUILDER
        .comment("Per-OBJ Depth Lite settings: model@serialized-settings")
        .defineListAllowEmpty("objModels", List.of(),
            () -> "", entry -> entry instanceof String);

    //  Pattern effects: independent target groups
    static { BUILDER.pop(); BUILDER.push("patternTargets"); }

    /**
     * Also named enabled, but inside patternTargets, so it is a separate entry from
     * depthLite.enabled. All three presets write false here.
     */
    public static final ModConfigSpec.BooleanValue ENABLE_PATTERN_EFFECTS = BUILDER
        .comment("Enable independent per-material Pattern effects")
        .define("enabled", false);
    /**
     * Shares the key name objModels with the Depth Lite list, but sits in a different section, so
     * the two lists are stored independently.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> OBJ_PATTERN_MODELS = BUILDER
        .comment("Per-OBJ Pattern target settings: model@serialized-settings")
        .defineListAllowEmpty("objModels", List.of(),
            () -> "", entry -> entry instanceof String);
    public static final ModConfigSpec.DoubleValue PATTERN_GLOBAL_RANGE = BUILDER
        .comment("Global multiplier on every pattern fade distance")
        .defineInRange("globalRange", 1.0, 0.05, 4.0);
    public static final ModConfigSpec.BooleanValue PATTERN_FADE_ENABLED = BUILDER
        .comment("Fade patterns out with distance (off = always visible)")
        .define("distanceFade", true);
    public static final ModConfigSpec.DoubleValue PATTERN_GLOBAL_SCALE = BUILDER
        .comment("Global multiplier on pattern repeats per block (smaller = larger tiles, readable further away)")
        .defineInRange("globalScale", 1.0, 0.02, 2.0);
    /**
     * Slot range 0 to 16, with 0 given by the key description as off, which is also the default.
     */
    public static final ModConfigSpec.IntValue PATTERN_SN_SLOT = BUILDER
        .comment("Pattern slot for OBJAnim SurfaceNet terrain (0 = off)")
        .defineInRange("surfaceNetSlot", 0, 0, 16);
    public static final ModConfigSpec.BooleanValue PATTERN_SN_FALLBACK_ALL = BUILDER
        .comment("Also apply the global SurfaceNet pattern to assigned blocks that have Pattern off")
        .define("surfaceNetFallbackAll", false);
    public static final ModConfigSpec.DoubleValue PATTERN_SN_AMOUNT = BUILDER
        .comment("SurfaceNet pattern amount")
        .defineInRange("surfaceNetAmount", 1.0, 0.0, 1.0);
    public static final ModConfigSpec.DoubleValue PATTERN_SN_SCALE = BUILDER
        .comment("SurfaceNet pattern repeats per block (smaller = larger tiles)")
        .defineInRange("surfaceNetScale", 1.0, 0.1, 2.0);
    public static final ModConfigSpec.DoubleValue PATTERN_SN_CONTRAST = BUILDER
        .comment("SurfaceNet pattern contrast")
        .defineInRange("surfaceNetContrast", 1.0, 0.25, 4.0);

    static { BUILDER.pop(); BUILDER.push("materialPatternLegacy"); }

    /**
     * A string key, so runtime changes go through set(ConfigValue<String>, String) and therefore
     * also mark the preset as Custom.
     */
    public static final ModConfigSpec.ConfigValue<String> MATERIAL_PATTERN_TEXTURE = BUILDER
        .comment("Deprecated single-pattern compatibility key; per-material slots now use patternOverlay layer1Texture..layer5Texture")
        .define("texture", "none");

    public static final ModConfigSpec.BooleanValue MATERIAL_PATTERN_PBR_ENABLED = BUILDER
        .comment("Deprecated global mask switch; per-block patternPbrEnabled is used")
        .define("pbrEnabled", false);

    public static final ModConfigSpec.BooleanValue MATERIAL_PATTERN_DEPTH_ENABLED = BUILDER
        .comment("Deprecated global depth switch; per-block/OBJ pattern settings are used")
        .define("depthEnabled", false);

    public static final ModConfigSpec.DoubleValue MATERIAL_PATTERN_PBR_INTENSITY = BUILDER
        .comment("Pattern influence on metallic blobs/waves")
        .defineInRange("pbrIntensity", 1.0, 0.0, 1.0);

    public static final ModConfigSpec.DoubleValue MATERIAL_PATTERN_SCALE = BUILDER
        .comment("World/object-space pattern scale")
        .defineInRange("scale", 1.0, 0.1, 8.0);

    public static final ModConfigSpec.DoubleValue MATERIAL_PATTERN_CONTRAST = BUILDER
        .comment("Pattern contrast when used as height")
        .defineInRange("contrast", 1.4, 0.25, 4.0);

    public static final ModConfigSpec.BooleanValue MATERIAL_PATTERN_INVERT = BUILDER
        .comment("Invert the selected material pattern")
        .define("invert", false);

    static {
        // Closes materialPatternLegacy and opens patternOverlay, then issues a builder comment
        // before this section's first key is defined.
        BUILDER.pop();
        BUILDER.push("patternOverlay");
        BUILDER.comment("Five pattern textures. Per-material PBR/Depth slots use only the texture names; legacy whole-OBJ colour layers are optional.");
    }

    /**
     * All presets write false to this switch and to all five layer switches, so any preset turns
     * every overlay layer off while leaving each layer's intensity, scale, blend and texture
     * alone.
     */
    public static final ModConfigSpec.BooleanValue PATTERN_LEGACY_OVERLAY_ENABLED = BUILDER
        .comment("Enable old whole-OBJ colour overlay layers (extra samples; not recommended for RD32)")
        .define("legacyOverlayEnabled", false);

    public static final ModConfigSpec.BooleanValue PATTERN_L1_ENABLED = BUILDER
        .comment("Enable pattern layer 1")
        .define("layer1Enabled", false);
    public static final ModConfigSpec.DoubleValue PATTERN_L1_INTENSITY = BUILDER
        .comment("Layer 1 intensity (0.0-1.0)")
        .defineInRange("layer1Intensity", 0.47, 0.0, 1.0);
    /**
     * Default 3.96, close to the range maximum of 4.0. Every layer scale uses the same 0.1 to 4.0
     * range.
     */
    public static final ModConfigSpec.DoubleValue PATTERN_L1_SCALE = BUILDER
        .comment("Layer 1 scale")
        .defineInRange("layer1Scale", 3.96, 0.1, 4.0);
    // Blend mode: 0=Multiply (darken), 1=Overlay, 2=Add, 3=Screen (lighten)
    public static final ModConfigSpec.IntValue PATTERN_L1_BLEND = BUILDER
        .comment("Layer 1 blend mode: 0=Multiply, 1=Overlay, 2=Add, 3=Screen")
        .defineInRange("layer1Blend", 0, 0, 3);
    /**
     * Texture names are plain strings with no validator on their content; the five layer defaults
     * reuse some names, such as sparkle_fine for layers 1 and 3.
     */
    public static final ModConfigSpec.ConfigValue<String> PATTERN_L1_TEXTURE = BUILDER
        .comment("Layer 1 texture name")
        .define("layer1Texture", "sparkle_fine");

    public static final ModConfigSpec.BooleanValue PATTERN_L2_ENABLED = BUILDER
        .comment("Enable pattern layer 2")
        .define("layer2Enabled", false);
    public static final ModConfigSpec.DoubleValue PATTERN_L2_INTENSITY = BUILDER
        .comment("Layer 2 intensity")
        .defineInRange("layer2Intensity", 1.0, 0.0, 1.0);
    public static final ModConfigSpec.DoubleValue PATTERN_L2_SCALE = BUILDER
        .comment("Layer 2 scale")
        .defineInRange("layer2Scale", 3.93, 0.1, 4.0);
    // Blend mode: 0=Multiply, 1=Overlay, 2=Add, 3=Screen
    public static final ModConfigSpec.IntValue PATTERN_L2_BLEND = BUILDER
        .comment("Layer 2 blend mode")
        .defineInRange("layer2Blend", 1, 0, 3);
    public static final ModConfigSpec.ConfigValue<String> PATTERN_L2_TEXTURE = BUILDER
        .comment("Layer 2 texture name")
        .define("layer2Texture", "sparkle_rainbow");

    public static final ModConfigSpec.BooleanValue PATTERN_L3_ENABLED = BUILDER
        .comment("Enable pattern layer 3")
        .define("layer3Enabled", false);
    public static final ModConfigSpec.DoubleValue PATTERN_L3_INTENSITY = BUILDER
        .comment("Layer 3 intensity")
        .defineInRange("layer3Intensity", 0.99, 0.0, 1.0);
    public static final ModConfigSpec.DoubleValue PATTERN_L3_SCALE = BUILDER
        .comment("Layer 3 scale")
        .defineInRange("layer3Scale", 4.0, 0.1, 4.0);
    public static final ModConfigSpec.IntValue PATTERN_L3_BLEND = BUILDER
        .comment("Layer 3 blend mode")
        .defineInRange("layer3Blend", 1, 0, 3);
    public static final ModConfigSpec.ConfigValue<String> PATTERN_L3_TEXTURE = BUILDER
        .comment("Layer 3 texture name")
        .define("layer3Texture", "sparkle_fine");

    public static final ModConfigSpec.BooleanValue PATTERN_L4_ENABLED = BUILDER
        .comment("Enable pattern layer 4")
        .define("layer4Enabled", false);
    public static final ModConfigSpec.DoubleValue PATTERN_L4_INTENSITY = BUILDER
        .comment("Layer 4 intensity")
        .defineInRange("layer4Intensity", 0.88, 0.0, 1.0);
    public static final ModConfigSpec.DoubleValue PATTERN_L4_SCALE = BUILDER
        .comment("Layer 4 scale")
        .defineInRange("layer4Scale", 3.63, 0.1, 4.0);
    public static final ModConfigSpec.IntValue PATTERN_L4_BLEND = BUILDER
        .comment("Layer 4 blend mode")
        .defineInRange("layer4Blend", 0, 0, 3);
    public static final ModConfigSpec.ConfigValue<String> PATTERN_L4_TEXTURE = BUILDER
        .comment("Layer 4 texture name")
        .define("layer4Texture", "sparkle_glitter");

    public static final ModConfigSpec.BooleanValue PATTERN_L5_ENABLED = BUILDER
        .comment("Enable pattern layer 5")
        .define("layer5Enabled", false);
    public static final ModConfigSpec.DoubleValue PATTERN_L5_INTENSITY = BUILDER
        .comment("Layer 5 intensity")
        .defineInRange("layer5Intensity", 0.73, 0.0, 1.0);
    public static final ModConfigSpec.DoubleValue PATTERN_L5_SCALE = BUILDER
        .comment("Layer 5 scale")
        .defineInRange("layer5Scale", 2.76, 0.1, 4.0);
    public static final ModConfigSpec.IntValue PATTERN_L5_BLEND = BUILDER
        .comment("Layer 5 blend mode")
        .defineInRange("layer5Blend", 1, 0, 3);
    public static final ModConfigSpec.ConfigValue<String> PATTERN_L5_TEXTURE = BUILDER
        .comment("Layer 5 texture name")
        .define("layer5Texture", "sparkle_stars");

    // ==================== CUSTOM CROSSHAIR ====================
    static { BUILDER.pop(); BUILDER.push("crosshair"); }

    /** Enable custom crosshair (disables vanilla crosshair) */
    public static final ModConfigSpec.BooleanValue ENABLE_CUSTOM_CROSSHAIR = BUILDER
        .comment("Enable custom crosshair (disables vanilla crosshair)")
        .define("enableCustomCrosshair", true);

    /** Crosshair type: 0=Cross, 1=X, 2=Dot, 3=Circle, 4=Circle with X */
    public static final ModConfigSpec.IntValue CROSSHAIR_TYPE = BUILDER
        .comment("Crosshair type: 0=Cross(+), 1=X, 2=Dot, 3=Circle, 4=Circle with X")
        .defineInRange("crosshairType", 2, 0, 4);

    /** Crosshair size in pixels */
    public static final ModConfigSpec.DoubleValue CROSSHAIR_SIZE = BUILDER
        .comment("Crosshair size in pixels (4-32)")
        .defineInRange("crosshairSize", 7.79, 4.0, 32.0);

    /** Crosshair line thickness */
    public static final ModConfigSpec.DoubleValue CROSSHAIR_THICKNESS = BUILDER
        .comment("Line thickness in pixels (1-4)")
        .defineInRange("crosshairThickness", 1.03, 1.0, 4.0);

    /** Gap in center of cross (0 = no gap) */
    public static final ModConfigSpec.DoubleValue CROSSHAIR_GAP = BUILDER
        .comment("Gap in center (0-8)")
        .defineInRange("crosshairGap", 8.0, 0.0, 8.0);

    /** Crosshair color: 0=White, 1=Green, 2=Red, 3=Cyan, 4=Yellow, 5=Magenta */
    public static final ModConfigSpec.IntValue CROSSHAIR_COLOR = BUILDER
        .comment("Crosshair color: 0=White, 1=Green, 2=Red, 3=Cyan, 4=Yellow, 5=Magenta")
        .defineInRange("crosshairColor", 1, 0, 5);

    /** Outline color for visibility on any background */
    public static final ModConfigSpec.IntValue CROSSHAIR_OUTLINE_COLOR = BUILDER
        .comment("Outline color (black by default)")
        .defineInRange("outlineColor", 0, 0, 5);

    /** Enable outline for visibility on bright backgrounds */
    public static final ModConfigSpec.BooleanValue CROSSHAIR_OUTLINE = BUILDER
        .comment("Enable outline for better visibility")
        .define("enableOutline", true);

    // ==================== SHADOW SYSTEM ====================
    static { BUILDER.pop(); BUILDER.push("shadows"); }

    /** Master switch for VRRW's fast projected shadows */
    public static final ModConfigSpec.BooleanValue ENABLE_BLOB_SHADOWS = BUILDER
        .comment("Master switch for VRRW's fast projected shadows")
        .define("enableBlobShadows", true);
    public static final ModConfigSpec.BooleanValue ENABLE_TREE_SHADOWS = BUILDER
        .comment("Enable the dedicated instanced tree-silhouette shadows")
        .define("enableTreeShadows", true);
    /**
     * applyShadowPreset switches this on for every preset, together with blob and tree shadows.
     */
    public static final ModConfigSpec.BooleanValue ENABLE_TERRAIN_HORIZON_SHADOWS = BUILDER
        .comment("Enable chunk-cached terrain and mountain horizon shadows in VRRW's solid terrain shader; Iris shader packs own terrain shadows instead")
        .define("enableTerrainHorizonShadows", true);
    /**
     * applyShadowPreset writes false here and to the entity switch below for every preset,
     * matching their defaults.
     */
    @Deprecated
    public static final ModConfigSpec.BooleanValue ENABLE_BLOCK_SHADOWS = BUILDER
        .comment("Retired compatibility option; per-leaf blob shadows are no longer rendered")
        .define("enableBlockShadows", false);
    @Deprecated
    public static final ModConfigSpec.BooleanValue ENABLE_ENTITY_SHADOWS = BUILDER
        .comment("Retired compatibility option; ignored so old configs cannot silently enable duplicate entity blobs")
        .define("enableEntityShadows", false);
    /**
     * Also written false by every preset, so choosing any preset switches these extra shadows off.
     */
    public static final ModConfigSpec.BooleanValue ENABLE_EXTRA_ENTITY_CONTACT_SHADOWS = BUILDER
        .comment("Enable optional extra contact shadows under players and mobs; vanilla already renders entity shadows")
        .define("enableExtraEntityContactShadows", false);

    /** Global shadow intensity (0 = invisible, 1 = full black) */
    public static final ModConfigSpec.DoubleValue SHADOW_INTENSITY = BUILDER
        .comment("Shadow darkness (0.0 = invisible, 1.0 = full black)")
        .defineInRange("shadowIntensity", 1.0, 0.0, 1.0);

    /**
     * Every preset writes 1.02, the same as the default, so presets never change the silhouette
     * width.
     */
    public static final ModConfigSpec.DoubleValue TREE_SHADOW_SIZE = BUILDER
        .comment("Width multiplier for projected tree silhouettes")
        .defineInRange("treeShadowSize", 1.02, 0.5, 3.0);

    /** Retired compatibility value. */
    @Deprecated
    public static final ModConfigSpec.DoubleValue BLOCK_SHADOW_SIZE = BUILDER
        .comment("Retired legacy leaf-shadow size compatibility value")
        .defineInRange("blockShadowSize", 1.68, 0.5, 3.0);

    @Deprecated
    public static final ModConfigSpec.DoubleValue SHADOW_OFFSET_SCALE = BUILDER
        .comment("Retired compatibility value; tree projection always follows the physical sun direction")
        .defineInRange("shadowOffsetScale", 0.82, 0.0, 3.0);

    /** Retired compatibility option; tree silhouettes always follow the sun. */
    @Deprecated
    public static final ModConfigSpec.BooleanValue ENABLE_SHADOW_SUN_MOVEMENT = BUILDER
        .comment("Retired compatibility option; tree silhouettes always follow the sun")
        .define("enableSunMovement", true);

    // == OBJECT DARKENING ==
    /** Darken the side of objects facing away from sun */
    public static final ModConfigSpec.BooleanValue ENABLE_OBJECT_DARKENING = BUILDER
        .comment("Darken shaded side of objects (opposite to sun)")
        .define("enableObjectDarkening", true);

    /** Object darkening strength (0 = none, 1 = full effect) */
    public static final ModConfigSpec.DoubleValue OBJECT_DARKENING_STRENGTH = BUILDER
        .comment("How much to darken shaded side (0.0-1.0)")
        .defineInRange("objectDarkeningStrength", 0.07, 0.0, 1.0);

    /** Max blob/entity shadow distance, additionally capped by view distance. */
    public static final ModConfigSpec.IntValue SHADOW_MAX_DISTANCE = BUILDER
        .comment("Max blob/entity shadow distance in blocks, additionally capped by client view distance")
        .defineInRange("shadowMaxDistance", 64, 16, 256);

    // == TERRAIN & MOUNTAIN SHADOWS (sun blocking) ==
    public static final ModConfigSpec.IntValue HORIZON_SHADOW_DISTANCE = BUILDER
        .comment("Range of terrain/mountain horizon shadows in blocks; costs the same texture at any range")
        .defineInRange("horizonShadowDistance", 256, 32, 512);

    /**
     * The range caps at 0.72. Presets write 0.32, 0.44 and 0.55, all below the 0.55 default except
     * High, which equals it.
     */
    public static final ModConfigSpec.DoubleValue HORIZON_SHADOW_INTENSITY = BUILDER
        .comment("Darkening of terrain/mountain horizon shadows (0.0 = off, 0.72 = maximum)")
        .defineInRange("horizonShadowIntensity", 0.55, 0.0, 0.72);

    /** Strength of the terrain's own directional shading (faces toward/away from the sun). */
    public static final ModConfigSpec.DoubleValue TERRAIN_SHADE_STRENGTH = BUILDER
        .comment("Strength of the terrain's own directional shading (0.0 = flat, 1.0 = full)")
        .defineInRange("terrainShadeStrength", 1.0, 0.0, 1.0);

    // ==================== LAVA SETTINGS ====================
    static { BUILDER.pop(); BUILDER.push("lava"); }

    /** Lava flow animation speed multiplier */
    public static final ModConfigSpec.DoubleValue LAVA_FLOW_SPEED = BUILDER
        .comment("Lava flow animation speed (0.1 = slow, 1.0 = default, 2.0 = fast)")
        .defineInRange("flowSpeed", 0.42, 0.1, 3.0);

    /** Lava glow intensity (how bright the lava emits) */
    public static final ModConfigSpec.DoubleValue LAVA_GLOW_INTENSITY = BUILDER
        .comment("Lava glow/emission intensity")
        .defineInRange("glowIntensity", 2.0, 0.0, 2.0);

    /** Amount of dark crust on lava (0 = all molten, 1 = more crust) */
    public static final ModConfigSpec.DoubleValue LAVA_CRUST_AMOUNT = BUILDER
        .comment("Amount of dark crust on lava surface")
        .defineInRange("crustAmount", 0.39, 0.0, 1.0);

    /** Width of glowing cracks between crust plates */
    public static final ModConfigSpec.DoubleValue LAVA_CRACK_WIDTH = BUILDER
        .comment("Width of glowing cracks between crust plates")
        .defineInRange("crackWidth", 0.37, 0.1, 1.0);

    /** Enable floating sparkle particles on lava */
    public static final ModConfigSpec.BooleanValue LAVA_EMBERS_ENABLED = BUILDER
        .comment("Enable floating ember sparkles on lava")
        .define("embersEnabled", true);

    /** Ember sparkle intensity */
    public static final ModConfigSpec.DoubleValue LAVA_EMBERS_INTENSITY = BUILDER
        .comment("Ember sparkle intensity")
        .defineInRange("embersIntensity", 1.0, 0.0, 1.0);

    /** Enable rising spark particles on lava */
    public static final ModConfigSpec.BooleanValue LAVA_SPARKS_ENABLED = BUILDER
        .comment("Enable rising lava spark particles")
        .define("sparksEnabled", true);

    /** Lava spark intensity */
    public static final ModConfigSpec.DoubleValue LAVA_SPARKS_INTENSITY = BUILDER
        .comment("Lava spark intensity")
        .defineInRange("sparksIntensity", 0.6, 0.0, 1.0);


    // ==================== SUN RAYS (Enhanced) ====================
    static { BUILDER.pop(); BUILDER.push("lighting"); }

    /** Sun rays size/length multiplier */
    public static final ModConfigSpec.DoubleValue SUN_RAYS_SIZE = BUILDER
        .comment("Sun rays length/size")
        .defineInRange("sunRaysSize", 0.36, 0.1, 2.0);

    /** Sun rays density (number of visible rays) */
    public static final ModConfigSpec.DoubleValue SUN_RAYS_DENSITY = BUILDER
        .comment("Sun rays density (more rays)")
        .defineInRange("sunRaysDensity", 1.0, 0.1, 1.0);

    /** Adjust sun rays based on biome */
    public static final ModConfigSpec.BooleanValue SUN_RAYS_BIOME_AWARE = BUILDER
        .comment("Adjust sun rays based on biome (stronger in deserts)")
        .define("sunRaysBiomeAware", true);

    /** Extra sun ray intensity in desert biomes */
    public static final ModConfigSpec.DoubleValue SUN_RAYS_DESERT_BOOST = BUILDER
        .comment("Extra sun ray intensity in desert biomes")
        .defineInRange("sunRaysDesertBoost", 1.0, 0.0, 1.0);

    /** Reduce sun rays in rain/storms */
    public static final ModConfigSpec.BooleanValue SUN_RAYS_WEATHER_AWARE = BUILDER
        .comment("Reduce sun rays in rain/storms")
        .define("sunRaysWeatherAware", true);

    /** Sun glare when looking at sun */
    public static final ModConfigSpec.DoubleValue SUN_GLARE_INTENSITY = BUILDER
        .comment("Sun glare/bloom intensity when looking toward sun")
        .defineInRange("sunGlareIntensity", 1.0, 0.0, 1.0);

    /** Sun glare size */
    public static final ModConfigSpec.DoubleValue SUN_GLARE_SIZE = BUILDER
        .comment("Sun glare size")
        .defineInRange("sunGlareSize", 2.0, 0.1, 2.0);


    // ==================== LIGHT SHAFTS (Through Trees) ====================
    /** Enable light shafts through trees */
    public static final ModConfigSpec.BooleanValue ENABLE_LIGHT_SHAFTS = BUILDER
        .comment("Enable volumetric light shafts through foliage/blocks")
        .define("enableLightShafts", false);

    /** Light shaft intensity */
    public static final ModConfigSpec.DoubleValue LIGHT_SHAFTS_INTENSITY = BUILDER
        .comment("Light shaft intensity")
        .defineInRange("lightShaftsIntensity", 0.0, 0.0, 1.0);

    /** Light shaft density */
    public static final ModConfigSpec.DoubleValue LIGHT_SHAFTS_DENSITY = BUILDER
        .comment("Light shaft density (affects search area)")
        .defineInRange("lightShaftsDensity", 1.0, 0.1, 1.0);

    /** Radius of each light shaft on ground (cone spread) */
    public static final ModConfigSpec.DoubleValue LIGHT_SHAFTS_RADIUS = BUILDER
        .comment("Light shaft cone radius on ground (blocks)")
        .defineInRange("lightShaftsRadius", 3.0, 1.0, 10.0);

    /** Light shaft length (blocks) */
    public static final ModConfigSpec.DoubleValue LIGHT_SHAFTS_LENGTH = BUILDER
        .comment("Light shaft length (blocks)")
        .defineInRange("lightShaftsLength", 32.0, 10.0, 80.0);

    /** Maximum number of visible shafts */
    public static final ModConfigSpec.IntValue LIGHT_SHAFTS_MAX_COUNT = BUILDER
        .comment("Maximum number of light shafts")
        .defineInRange("lightShaftsMaxCount", 12, 4, 32);

    /** Consider terrain/mountains when blocking shafts */
    public static final ModConfigSpec.BooleanValue LIGHT_SHAFTS_TERRAIN_OCCLUSION = BUILDER
        .comment("Block light shafts by terrain (mountains)")
        .define("lightShaftsTerrainOcclusion", true);

    // ==================== CLOUDS ====================
    static { BUILDER.pop(); BUILDER.push("clouds"); }

    /** Custom VRRW cloud rendering switch. Disabling this lets Embeddium/vanilla render clouds. */
    public static final ModConfigSpec.BooleanValue ENABLE_CLOUDS = BUILDER
        .comment("Enable VRRW custom clouds (disable to use Embeddium clouds)")
        .define("enableClouds", true);

    /** Cloud coverage */
    public static final ModConfigSpec.IntValue CLOUD_AMOUNT = BUILDER
        .comment("Cloud coverage (20=sparse, 200=overcast)")
        .defineInRange("cloudAmount", 80, 20, 200);

    /** Cloud speed multiplier */
    public static final ModConfigSpec.DoubleValue CLOUD_SPEED = BUILDER
        .comment("Cloud movement speed multiplier")
        .defineInRange("cloudSpeed", 1.0, 0.1, 5.0);

    /** Absolute cloud-layer altitude. */
    public static final ModConfigSpec.DoubleValue CLOUD_HEIGHT = BUILDER
        .comment("Absolute cloud-layer altitude (blocks)")
        .defineInRange("cloudHeight", 192.0, 100.0, 300.0);

    /** Cloud scale multiplier */
    public static final ModConfigSpec.DoubleValue CLOUD_SCALE = BUILDER
        .comment("Cloud size scale")
        .defineInRange("cloudScale", 1.0, 0.5, 3.0);

    /** Cloud opacity - higher = less transparent, lower = see more sky through clouds */
    public static final ModConfigSpec.DoubleValue CLOUD_OPACITY = BUILDER
        .comment("Cloud opacity")
        .defineInRange("cloudOpacity", 0.72, 0.2, 1.0);

    /** Weather Effect - Clouds react to rain/thunder */
    public static final ModConfigSpec.BooleanValue CLOUD_WEATHER_AWARE = BUILDER
        .comment("Clouds react to weather (faster in storms, darker in rain)")
        .define("cloudWeatherAware", true);

    /** Storm speed multiplier */
    public static final ModConfigSpec.DoubleValue CLOUD_STORM_SPEED_MULT = BUILDER
        .comment("Speed multiplier during storms")
        .defineInRange("cloudStormSpeedMult", 3.0, 1.0, 10.0);

    /** Storm darkness - how much clouds darken during rain/storms */
    public static final ModConfigSpec.DoubleValue CLOUD_STORM_DARKNESS = BUILDER
        .comment("How much darker clouds get in storms (0=none, 1=very dark)")
        .defineInRange("cloudStormDarkness", 0.48, 0.0, 1.0);

    /** Cloud quality: 0=6 steps, 1=8 steps, 2=10 steps, 3=12 steps */
    public static final ModConfigSpec.IntValue CLOUD_QUALITY = BUILDER
        .comment("Cloud trace steps: 0=6, 1=8, 2=10, 3=12")
        .defineInRange("cloudQuality", 1, 0, 3);

    // ==================== EFFECTS (Volumetric Fire, Smoke, Explosions) ====================
    static { BUILDER.pop(); BUILDER.push("effects"); }

    /** Enable procedural clustered flame cards with embers */
    public static final ModConfigSpec.BooleanValue ENABLE_VOLUMETRIC_FIRE = BUILDER
        .comment("Enable procedural clustered flame cards with embers")
        .define("enableVolumetricFire", true);

    /** Fire quality: 0=Minimal, 1=Low, 2=Medium, 3=High, 4=Very high, 5=Ultra */
    public static final ModConfigSpec.IntValue FIRE_QUALITY = BUILDER
        .comment("Fire quality: 0=Minimal, 1=Low, 2=Medium, 3=High, 4=Very high, 5=Ultra")
        .defineInRange("fireQuality", 3, 0, 5);

    /** Fire cluster bridging: 0=Off, 1=1 block gap, 2=2 block gap */
    public static final ModConfigSpec.IntValue FIRE_CLUSTER_BRIDGING = BUILDER
        .comment("Connect fires across air gaps: 0=Off, 1=1 block gap, 2=2 block gap")
        .defineInRange("fireClusterBridging", 2, 0, 2);

    /** Fire intensity/brightness */
    public static final ModConfigSpec.DoubleValue FIRE_INTENSITY = BUILDER
        .comment("Fire brightness/glow intensity")
        .defineInRange("fireIntensity", 0.57, 0.3, 2.0);

    /** Fire height multiplier */
    public static final ModConfigSpec.DoubleValue FIRE_HEIGHT = BUILDER
        .comment("Fire flame height multiplier")
        .defineInRange("fireHeight", 1.98, 0.5, 2.0);

    /** Fire thickness */
    public static final ModConfigSpec.DoubleValue FIRE_THICKNESS = BUILDER
        .comment("Flame card and side-tongue width")
        .defineInRange("fireThickness", 1.24, 0.3, 2.0);

    /** Fire emission/glow strength */
    public static final ModConfigSpec.DoubleValue FIRE_EMISSION = BUILDER
        .comment("Fire emission/glow strength")
        .defineInRange("fireEmission", 2.0, 0.5, 2.0);

    /** Alpha blending instead of additive blending for fire */
    public static final ModConfigSpec.BooleanValue FIRE_DITHER_ALPHA = BUILDER
        .comment("Use realistic alpha blending instead of additive blending (recommended for VR)")
        .define("fireDitherAlpha", true);

    /** Fire animation distance - beyond this distance fire is static */
    public static final ModConfigSpec.IntValue FIRE_ANIM_DISTANCE = BUILDER
        .comment("Distance where fire animation stops (static beyond this)")
        .defineInRange("fireAnimDistance", 64, 8, 64);

    /** Fire flicker speed */
    public static final ModConfigSpec.DoubleValue FIRE_FLICKER_SPEED = BUILDER
        .comment("How fast flames flicker and dance")
        .defineInRange("fireFlickerSpeed", 1.8, 0.3, 3.0);

    /** Number of embers per fire cluster */
    public static final ModConfigSpec.IntValue FIRE_EMBER_COUNT = BUILDER
        .comment("Number of embers per fire cluster (0=off)")
        .defineInRange("fireEmberCount", 8, 0, 24);

    /** Enable volumetric 3D smoke effects */
    public static final ModConfigSpec.BooleanValue ENABLE_VOLUMETRIC_SMOKE = BUILDER
        .comment("Enable volumetric 3D smoke rising from fire")
        .define("enableVolumetricSmoke", true);

    /** Smoke intensity/opacity */
    public static final ModConfigSpec.DoubleValue SMOKE_INTENSITY = BUILDER
        .comment("Smoke opacity/visibility")
        .defineInRange("smokeIntensity", 1.0, 0.2, 1.0);

    /** Smoke rise speed */
    public static final ModConfigSpec.DoubleValue SMOKE_RISE_SPEED = BUILDER
        .comment("How fast smoke rises")
        .defineInRange("smokeRiseSpeed", 3.0, 0.3, 3.0);

    /** Smoke spread/size */
    public static final ModConfigSpec.DoubleValue SMOKE_SPREAD = BUILDER
        .comment("How much smoke spreads horizontally")
        .defineInRange("smokeSpread", 2.0, 0.5, 2.0);

    /** Maximum height smoke can rise (in blocks) */
    public static final ModConfigSpec.DoubleValue SMOKE_MAX_HEIGHT = BUILDER
        .comment("Maximum height smoke rises (0-100 blocks)")
        .defineInRange("smokeMaxHeight", 4.0, 0.0, 100.0);

    /** Enable volumetric explosion effects */
    public static final ModConfigSpec.BooleanValue ENABLE_VOLUMETRIC_EXPLOSIONS = BUILDER
        .comment("Enable volumetric 3D explosion effects")
        .define("enableVolumetricExplosions", true);

    /** Explosion intensity */
    public static final ModConfigSpec.DoubleValue EXPLOSION_INTENSITY = BUILDER
        .comment("Explosion brightness")
        .defineInRange("explosionIntensity", 2.0, 0.5, 2.0);

    /** Explosion size multiplier */
    public static final ModConfigSpec.DoubleValue EXPLOSION_SIZE = BUILDER
        .comment("Explosion size multiplier")
        .defineInRange("explosionSize", 1.31, 0.5, 3.0);

    /** Distance at which volumetric effects stop rendering */
    public static final ModConfigSpec.IntValue EFFECTS_MAX_DISTANCE = BUILDER
        .comment("Max distance for volumetric effects (blocks)")
        .defineInRange("effectsMaxDistance", 128, 16, 128);

    // ==================== COBWEBS ====================
    static { BUILDER.pop(); BUILDER.push("cobwebs"); }

    /** Enable cluster-based web rendering with SDF strands */
    public static final ModConfigSpec.BooleanValue ENABLE_CLUSTER_WEBS = BUILDER
        .comment("Enable cluster-based cobweb rendering with SDF strands")
        .define("enableClusterWebs", true);

    /** Web topology quality: 0=Low, 1=Medium, 2=High */
    public static final ModConfigSpec.IntValue WEB_QUALITY = BUILDER
        .comment("Web topology quality: 0=Low, 1=Medium, 2=High")
        .defineInRange("webQuality", 2, 0, 2);

    /** Strand thickness */
    public static final ModConfigSpec.DoubleValue WEB_STRAND_THICKNESS = BUILDER
        .comment("Strand/thread thickness (lower = finer threads)")
        .defineInRange("strandThickness", 0.05, 0.016, 0.1);

    /** Variety - 0 = uniform patterns, 1 = max variety */
    public static final ModConfigSpec.DoubleValue WEB_VARIETY = BUILDER
        .comment("Pattern variety (0=uniform, 1=max variation)")
        .defineInRange("variety", 1.0, 0.0, 1.0);

    /** Volumetric layers - capture/detail depth. */
    public static final ModConfigSpec.IntValue WEB_VOLUMETRIC_LAYERS = BUILDER
        .comment("Capture/depth detail (1-2). Adds retained capture structure; it does not duplicate complete transparent web planes.")
        .defineInRange("volumetricLayers", 1, 1, 2);

    /** Sway/wobble: 0=Off, 1=Low, 2=High */
    public static final ModConfigSpec.IntValue WEB_SWAY = BUILDER
        .comment("Web sway/wobble: 0=Off, 1=Low, 2=High")
        .defineInRange("sway", 2, 0, 2);

    /** Distance where web rendering starts to fade out */
    public static final ModConfigSpec.IntValue WEB_FADE_START = BUILDER
        .comment("Distance where web fade begins (blocks; graphics UI keeps this below fadeEnd)")
        .defineInRange("fadeStart", 64, 8, 64);

    /** Distance where web rendering completely fades out */
    public static final ModConfigSpec.IntValue WEB_FADE_END = BUILDER
        .comment("Distance where web fully fades (blocks; graphics UI keeps this above fadeStart)")
        .defineInRange("fadeEnd", 128, 16, 128);

    /** Use dithered alpha instead of blend */
    public static final ModConfigSpec.BooleanValue WEB_DITHERED_ALPHA = BUILDER
        .comment("Use dithered alpha instead of blend (better for VR, less overdraw)")
        .define("ditheredAlpha", true);

    /** Radial detail input */
    public static final ModConfigSpec.IntValue WEB_RADIAL_COUNT = BUILDER
        .comment("Radial detail input (8-24), mapped by the renderer to roughly 6-12 visible spokes")
        .defineInRange("radialCount", 12, 8, 24);

    /** Spiral density */
    public static final ModConfigSpec.DoubleValue WEB_SPIRAL_DENSITY = BUILDER
        .comment("Spiral/capture thread density")
        .defineInRange("spiralDensity", 1.5, 0.3, 1.5);

    // ==================== GRASS ====================
    static { BUILDER.pop(); BUILDER.push("grass"); }

    /** Enable procedural grass blades on grass blocks */
    public static final ModConfigSpec.BooleanValue ENABLE_PROCEDURAL_GRASS = BUILDER
        .comment("Enable procedural grass blades on grass blocks")
        .define("enableProceduralGrass", true);

    /** Grass card half-width */
    public static final ModConfigSpec.DoubleValue GRASS_WIDTH = BUILDER
        .comment("Half-width of each grass card; 0.8 matches the BillboardGrass reference")
        .defineInRange("grassWidth", 0.8, 0.1, 1.6);

    /** Grass blade height */
    public static final ModConfigSpec.DoubleValue GRASS_HEIGHT = BUILDER
        .comment("Reference height parameter; the shader adds the atlas baseline of 0.5 blocks")
        .defineInRange("grassHeight", 0.6, 0.1, 1.6);

    /** Grass view distance (squared) */
    public static final ModConfigSpec.IntValue GRASS_VIEW_DISTANCE = BUILDER
        .comment("Maximum distance to render grass (squared, 10000 = ~100 blocks; 262144 = 512 blocks = render distance 32). The effective value is always clamped to the player's current render distance.")
        .defineInRange("grassViewDistance", 10000, 100, 262144);

    /** Grass waving distance (squared) - wind stops beyond this */
    public static final ModConfigSpec.IntValue GRASS_WAVING_DISTANCE = BUILDER
        .comment("Distance where grass stops waving (squared)")
        .defineInRange("grassWavingDistance", 2000, 100, 262144);

    /** Grass LOD distance (squared) */
    public static final ModConfigSpec.IntValue GRASS_LOD_DISTANCE = BUILDER
        .comment("Distance where grass LOD changes (squared)")
        .defineInRange("grassLodDistance", 5000, 100, 262144);

    /** Grass density: 0=Sparse, 1=Normal, 2=Dense */
    public static final ModConfigSpec.IntValue GRASS_DENSITY = BUILDER
        .comment("Grass density: 0=Sparse, 1=Normal, 2=Dense")
        .defineInRange("grassDensity", 1, 0, 2);

    /** Global grass-card amount multiplier. */
    public static final ModConfigSpec.DoubleValue GRASS_AMOUNT_MULTIPLIER = BUILDER
        .comment("Global grass-card amount multiplier. The modern shared-quad shader expands up to 5x from the same 16-byte surface record; this does not add chunk records or draw calls. Active legacy resource-pack shaders safely keep their previous 1x topology.")
        .defineInRange("grassAmountMultiplier", 1.0, 0.25, 5.0);

    /** Strength of the world-stable density clumping field. 0 keeps the independent per-cell distribution. */
    public static final ModConfigSpec.DoubleValue GRASS_CLUMPING = BUILDER
        .comment("World-stable biome-density clumping strength. 0 keeps the previous independent per-cell distribution and has no field cost; values above zero redistribute the same expected biome coverage into natural patches during chunk build.")
        .defineInRange("grassClumping", 0.0, 0.0, 1.0);

    /** Approximate size in blocks of those patches. */
    public static final ModConfigSpec.IntValue GRASS_CLUMP_SIZE = BUILDER
        .comment("Approximate world-space size in blocks of grass density patches. Used only while building a chunk/SurfaceNet grass payload, never per frame.")
        .defineInRange("grassClumpSize", 12, 2, 64);

    /** Wind */
    public static final ModConfigSpec.DoubleValue GRASS_WIND_STRENGTH = BUILDER
        .comment("Wind effect strength on grass")
        .defineInRange("grassWindStrength", 1.0, 0.0, 2.0);

    /** Wind speed */
    public static final ModConfigSpec.DoubleValue GRASS_WIND_SPEED = BUILDER
        .comment("Wind animation speed")
        .defineInRange("grassWindSpeed", 1.0, 0.1, 3.0);

    /** Color variation */
    public static final ModConfigSpec.BooleanValue GRASS_COLOR_VARIATION = BUILDER
        .comment("Enable color variation between grass blades")
        .define("grassColorVariation", true);

    /** How far blade hues spread between dry straw and lush green */
    public static final ModConfigSpec.DoubleValue GRASS_COLOR_SPREAD = BUILDER
        .comment("How far blade hues spread between dry straw and lush green")
        .defineInRange("grassColorSpread", 1.0, 0.0, 1.0);

    /** Centre of the blade hue range: 0 = lush, 1 = dry straw */
    public static final ModConfigSpec.DoubleValue GRASS_COLOR_WARMTH = BUILDER
        .comment("Centre of the blade hue range: 0 lush, 1 dry straw")
        .defineInRange("grassColorWarmth", 0.5, 0.0, 1.0);

    /** Warm shift from blade root to tip */
    public static final ModConfigSpec.DoubleValue GRASS_TIP_WARMTH = BUILDER
        .comment("Warm shift from blade root to tip")
        .defineInRange("grassTipWarmth", 1.0, 0.0, 1.0);

    /** Number of grass blades per block face (1-3). */
    public static final ModConfigSpec.IntValue GRASS_BLADES_PER_BLOCK = BUILDER
        .comment("Number of grass blades per block face (1-3)")
        .defineInRange("grassBladesPerBlock", 2, 1, 3);
    /** Smooth LOD transitions via per-cell jittered fade bands. Off = previous binary behavior. */
    public static final ModConfigSpec.BooleanValue GRASS_SMOOTH_LOD = BUILDER
        .comment("Smooth LOD transitions: per-cell jittered fade bands replace the hard 3->1 plane switch, the far-texture ring and the wind cutoff. false = bit-identical previous binary behavior.")
        .define("grassSmoothLod", true);

    /** Width in blocks of the fade band before each LOD edge. */
    public static final ModConfigSpec.IntValue GRASS_LOD_FADE_BAND = BUILDER
        .comment("Width in blocks of the plane/texture fade band before each LOD edge")
        .defineInRange("grassLodFadeBand", 16, 0, 64);
    /**
     * The fade bands are in plain blocks, unlike the squared grass distances above. By that key's
     * own description, Medium's view distance of 10000 is about 100 blocks, Low's 1000 about 31.6
     * and High's 20000 about 141.
     */
    public static final ModConfigSpec.IntValue GRASS_WAVE_FADE_BAND = BUILDER
        .comment("Width in blocks of the wind amplitude ramp before the waving cutoff")
        .defineInRange("grassWaveFadeBand", 24, 0, 96);
    /** Distance (squared) where the far silhouette texture takes over. 0 = follow grassLodDistance. */
    public static final ModConfigSpec.IntValue GRASS_FAR_TEX_DISTANCE = BUILDER
        .comment("Distance where the far silhouette texture takes over (squared). 0 = follow grassLodDistance (previous behavior).")
        .defineInRange("grassFarTexDistance", 0, 0, 262144);
    /**
     * On by default and written by no preset, like every grass key below it.
     */
    public static final ModConfigSpec.BooleanValue GRASS_FOLLOW_SMOOTH_TERRAIN = BUILDER
        .comment("Place grass cards on the objanim smooth-terrain surface instead of vanilla block tops (sampled once per chunk scan via the fail-soft objanim bridge; no effect when objanim is absent or smooth collision is off).")
        .define("grassFollowSmoothTerrain", true);

    /** Tilt of grass card tops along the smooth-terrain downhill slope. 0 means no lean. */
    public static final ModConfigSpec.DoubleValue GRASS_SLOPE_TILT = BUILDER
        .comment("How far grass card tops lean along the smooth-terrain downhill direction. 1.0 leans a full card height per block of slope, so a 45 degree hillside tilts the blades roughly with the surface. 0 = upright like before.")
        .defineInRange("grassSlopeTilt", 0.6, 0.0, 1.0);

    /** Take grass positions from objanim's Surface-Nets cells, falling back to block scanning per chunk. */
    public static final ModConfigSpec.BooleanValue GRASS_SOURCE_SURFACE_NET = BUILDER
        .comment("Take grass positions from the surface cells objanim's Surface-Nets mesher already publishes instead of scanning blocks, light and biome tint on the render thread. Falls back to scanning per chunk whenever objanim has not meshed it (yet), so this is safe to leave on.")
        .define("grassSourceSurfaceNet", true);

    /** Registry/tag biome compiler. Disabled keeps the previous tint/world-position variants. */
    public static final ModConfigSpec.BooleanValue GRASS_BIOME_PROFILES_ENABLED = BUILDER
        .comment("Use registry/tag-compiled biome profiles for grass density, tint and texture variants. Disabled preserves the previous tint/world-position variant mix without biome lookups.")
        .define("grassBiomeProfilesEnabled", true);

    /** Versioned serialized biome selector rules. */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> GRASS_BIOME_PROFILE_OVERRIDES = BUILDER
        .comment("Versioned biome grass rules. Examples: v1|id:minecraft:plains|on|900|-|1=3,2=1 or v1|tag:minecraft:is_ocean|off|0|-|-. Graphics presets preserve this list.")
        .defineListAllowEmpty("grassBiomeProfileOverrides", List.of(),
            () -> "", value -> value instanceof String);

    // ==================== PRESET SYSTEM ====================
    static { BUILDER.pop(); BUILDER.push("presets"); }

    /**
     * Default 3, so a fresh file reports Custom until a preset is applied. markCustomPreset writes
     * 3 whenever another key changes through a setter, and each preset method writes 0, 1 or 2 as
     * its last step. applyPreset(3) is accepted but changes no keys.
     */
    public static final ModConfigSpec.IntValue GRAPHICS_PRESET = BUILDER
        .comment("Graphics preset: 0=Low, 1=Medium, 2=High, 3=Custom")
        .defineInRange("graphicsPreset", 3, 0, 3); // 3 = Custom (manual settings)

    static {
        // Closes the presets section, then the outer vrrw_instancing section, leaving the builder
        // at its root so build() can produce SPEC. Any new section block added above must pop its
        // predecessor, so that exactly these two pops remain.
        BUILDER.pop(); // presets
        BUILDER.pop(); // vrrw_instancing
        SPEC = BUILDER.build();
    }

    /**
     * Declared last, so it is initialized only after SPEC is built. It is used only by the
     * setters, setStringList and saveConfig to log failures.
     */
    private static final Logger LOGGER = LogManager.getLogger("VRRW-Config");
}
