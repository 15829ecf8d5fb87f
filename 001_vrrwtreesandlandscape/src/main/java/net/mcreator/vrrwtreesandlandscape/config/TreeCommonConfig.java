/*
 * Builds a common config spec under a "trees" section holding a world geometry mode (AUTO -1, OBJ
 * 0, BEZIER 1) and a branch-shake toggle, and offers static helpers around the mode.
 * configuredMode turns any stored value into one of the three constants and falls back to AUTO
 * when the read throws IllegalStateException. serverDefaultMode turns AUTO into OBJ. Both setters
 * store only OBJ or BEZIER and ignore save failures, and adoptLegacyClientPreference writes only
 * while the mode is still AUTO.
 */
package net.mcreator.vrrwtreesandlandscape.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/** The authoritative tree-geometry preference. */
public final class TreeCommonConfig {
    public static final int AUTO = -1;
    public static final int OBJ = 0;
    public static final int BEZIER = 1;

    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    public static final ModConfigSpec.IntValue TREE_WORLD_MODE;
    public static final ModConfigSpec.BooleanValue BRANCH_SHAKE_ENABLED;
    public static final ModConfigSpec SPEC;

    static {
        BUILDER.push("trees");
        TREE_WORLD_MODE = BUILDER.comment(
                        "Authoritative geometry for newly created worlds: -1=auto/OBJ on dedicated server, 0=OBJ, 1=Bezier. "
                        + "The selected mode is persisted in the world and each tree controller.")
                .defineInRange("worldGeometryMode", AUTO, AUTO, BEZIER);
        BRANCH_SHAKE_ENABLED = BUILDER.comment(
                "Allow hanging on a tree with bare hands to shake a dry branch loose. Disabled costs nothing: the check sits at the top of the player's click path.")
                .define("branchShakeEnabled", true);
        BUILDER.pop();
        // SPEC is built only after every define call and the pop, so both values belong to it.
        SPEC = BUILDER.build();
    }

    private TreeCommonConfig() {
    }

    public static int configuredMode() {
        try {
            int value = TREE_WORLD_MODE.get();
            // Any value other than 1 or 0 reads as AUTO, so callers see only the three constants.
            return value == BEZIER ? BEZIER : value == OBJ ? OBJ : AUTO;
        } catch (IllegalStateException ignored) {
            return AUTO;
        }
    }

    public static int serverDefaultMode() {
        return configuredMode() == BEZIER ? BEZIER : OBJ;
    }

    public static void adoptLegacyClientPreference(int oldClientMode) {
        if (configuredMode() != AUTO) {
            return;
        }
        // Example: an old client value of 1 stores BEZIER, while 0, -1 or anything else stores
        // OBJ.
        TREE_WORLD_MODE.set(oldClientMode == BEZIER ? BEZIER : OBJ);
        try {
            TREE_WORLD_MODE.save();
        } catch (RuntimeException ignored) {
        }
    }

    public static void setPreferredMode(int mode) {
        TREE_WORLD_MODE.set(mode == BEZIER ? BEZIER : OBJ);
        try {
            TREE_WORLD_MODE.save();
        } catch (RuntimeException ignored) {
        }
    }
}
