package net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree;

/**
 * Pure selection policy. Absent API is always fallback; a remote client never
 * opens a ServerLevel-bound provider.
 */
final class TreeSeasonSourcePolicy {
    private TreeSeasonSourcePolicy() {}

    static TreeSeasonSnapshot.Source select(boolean aiApiBound,
                                            boolean integratedServerAvailable) {
        // With the API installed, a remote multiplayer client still gets the fallback because
        // there is no integrated server.
        return aiApiBound && integratedServerAvailable
                ? TreeSeasonSnapshot.Source.AI_REBORN
                : TreeSeasonSnapshot.Source.DAY_TIME_FALLBACK;
    }
}
