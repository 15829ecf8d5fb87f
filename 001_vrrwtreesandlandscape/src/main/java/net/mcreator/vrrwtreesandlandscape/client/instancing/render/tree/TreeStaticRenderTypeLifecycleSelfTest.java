package net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree;

/**
 * Standalone check of TreeStaticRenderTypeLifecycle with String keys and Integer values, run
 * through main; the first failed requirement throws AssertionError with its message.
 */
public final class TreeStaticRenderTypeLifecycleSelfTest {
    private TreeStaticRenderTypeLifecycleSelfTest() {}

    public static void main(String[] args) {
        TreeStaticRenderTypeLifecycle<String, Integer> cache = new TreeStaticRenderTypeLifecycle<>();

        cache.getOrCreate("atlas-1", ignored -> 1);
        cache.publishActive("atlas-1");
        // clearRetired returns how many entries it removed, so zero here means the published
        // generation was left alone.
        require(cache.clearRetired() == 0, "active initial generation was cleared");
        require(cache.containsForTest("atlas-1"), "active initial generation disappeared");

        // A generation that is created but never published is cleared as an orphan.
        cache.getOrCreate("orphan", ignored -> 99);
        require(cache.clearRetired() == 1, "orphan generation was not cleared");
        require(!cache.containsForTest("orphan"), "orphan generation survived cleanup");

        // After a new generation is published, the superseded one can be retired but the active one cannot.
        cache.getOrCreate("atlas-2", ignored -> 2);
        cache.publishActive("atlas-2");
        require(cache.retire("atlas-1"), "superseded generation was not retired");
        require(!cache.retire("atlas-2"), "active generation accepted retirement");
        require(cache.containsForTest("atlas-2"), "active replacement disappeared");

        // A late retirement of an older generation must leave the active one in place.
        cache.getOrCreate("atlas-3", ignored -> 3);
        cache.publishActive("atlas-3");
        require(cache.retire("atlas-2"), "delayed old-generation retirement failed");
        require(!cache.retire("atlas-3"), "delayed callback removed active generation");
        require(cache.clearRetired() == 0, "clean cache reported stale entries");
        // After every retirement the cache should hold exactly the one generation that was
        // published last.
        require(cache.sizeForTest() == 1 && cache.containsForTest("atlas-3"), "cache did not converge to exactly one active generation");

        System.out.println("TreeStaticRenderTypeLifecycleSelfTest: OK");
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
