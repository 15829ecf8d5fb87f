/*
 * Builds a client-side index of OBJ-backed models by reading every JSON model under models/block
 * and models/item. A model counts when its loader id ends in ":obj", either at the top level or as
 * a child of a neoforge:composite model. For each such model the index records its texture map,
 * its render type hint and the object, group and material names found in the .obj file. Entries
 * that point at the same .obj are merged. Block-folder models are also sorted into two id
 * collections: those that resolve to an OBJ and plain JSON ones. reload() clears and rebuilds all
 * three, and readers use getInfo or the copying snapshot methods.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class ObjModelIndex {
    /**
     * Per-.obj data, filled in by processModelObject and merged in place when several JSON models
     * name the same .obj.
     */
    public static final class ModelInfo {
        public final Map<String, ResourceLocation> texturesByMaterial = new HashMap<>();
        public final Set<String> parts = new HashSet<>();
        public RenderTypeHint renderHint;

        /**
         * Textures from other overwrite equal material keys and parts are unioned, but the first
         * non-null render hint is kept. INDEX.merge passes the existing entry as this, so a later
         * file wins textures while the earliest hint stays.
         */
        public ModelInfo merge(ModelInfo other) {
            if (other == null) return this;
            texturesByMaterial.putAll(other.texturesByMaterial);
            parts.addAll(other.parts);
            if (this.renderHint == null) this.renderHint = other.renderHint;
            return this;
        }
    }

    public enum RenderTypeHint {SOLID, CUTOUT, CUTOUT_MIPPED, TRANSLUCENT}

    private static final Gson GSON = new Gson();
    private static final Map<ResourceLocation, ResourceLocation> OBJ_BLOCK_IDS = new ConcurrentHashMap<>(); // block id -> the OBJ its model names
    /**
     * Block ids whose models/block JSON has no OBJ loader at the top level or in any composite
     * child.
     */
    private static final Set<ResourceLocation> JSON_BLOCK_IDS = ConcurrentHashMap.newKeySet();

    public static Map<ResourceLocation, ResourceLocation> snapshotObjBlocks() { return new HashMap<>(OBJ_BLOCK_IDS); }
    public static Set<ResourceLocation> snapshotJsonBlocks() { return new HashSet<>(JSON_BLOCK_IDS); }

    /**
     * Keyed by the parsed .obj location, for example modid:models/block/tree.obj, not by the JSON
     * model id.
     */
    private static final Map<ResourceLocation, ModelInfo> INDEX = new ConcurrentHashMap<>();

    private ObjModelIndex() {
    }

    public static ModelInfo getInfo(ResourceLocation objRL) {
        return INDEX.get(objRL);
    }

    public static Map<ResourceLocation, ModelInfo> snapshot() {
        return new HashMap<>(INDEX);
    }

    /**
     * Synchronized so two rebuilds cannot interleave. The maps are cleared first, so a reader
     * running at the same time may see them empty or partly filled. The block folder is scanned
     * before the item folder.
     */
    public static synchronized void reload() {
        INDEX.clear();
        OBJ_BLOCK_IDS.clear();
        JSON_BLOCK_IDS.clear();
        ResourceManager rm = Minecraft.getInstance().getResourceManager();
        scanFolder(rm, "models/block"); // models/block *.json
        scanFolder(rm, "models/item"); // items
    }

    private static void scanFolder(ResourceManager rm, String folder) {
        // The filter keeps only .json files, and the keys are full paths such as
        // modid:models/block/oak.json.
        Map<ResourceLocation, Resource> found = rm.listResources(folder, rl -> rl.getPath().endsWith(".json"));
        for (Map.Entry<ResourceLocation, Resource> entry : found.entrySet()) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(entry.getValue().open()))) {
                JsonObject root = GSON.fromJson(br, JsonObject.class);
                // Gson yields null for an empty file, which is skipped here.
                if (root == null) continue;

                if ("models/block".equals(folder)) {
                    // top-level loader, or an obj loader among composite children
                    boolean isObj = false;
                    String objModel = null;
                    String loader0 = asString(root.get("loader"));
                    // Any namespace is accepted as long as the loader id ends in ":obj".
                    if (loader0 != null && loader0.endsWith(":obj")) {
                        isObj = true;
                        objModel = asString(root.get("model"));
                    } else if ("neoforge:composite".equals(loader0) && root.has("children") && root.get("children").isJsonObject()) {
                        JsonObject children = root.getAsJsonObject("children");
                        for (Map.Entry<String, JsonElement> ce : children.entrySet()) {
                            if (!ce.getValue().isJsonObject()) continue;
                            String cl = asString(ce.getValue().getAsJsonObject().get("loader"));
                            if (cl != null && cl.endsWith(":obj")) {
                                isObj = true;
                                objModel = asString(ce.getValue().getAsJsonObject().get("model"));
                                break;
                            }
                        }
                    }
                    // namespace:...json -> namespace:...
                    String path = entry.getKey().getPath();
                    if (path.startsWith("models/block/") && path.endsWith(".json")) {
                        // Strips the folder prefix and the extension, for example
                        // models/block/trees/oak.json becomes trees/oak in the same namespace.
                        String sub = path.substring("models/block/".length(), path.length() - ".json".length());
                        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(entry.getKey().getNamespace(), sub);
                        if (isObj) OBJ_BLOCK_IDS.put(id, ResourceLocation.parse(objModel));
                        else JSON_BLOCK_IDS.add(id);
                    }
                }

                // index by loader
                String loader = asString(root.get("loader"));
                // Each composite child is indexed with the root passed as parent, so it can fall
                // back to the root's textures and render_type. Any other model is checked as a
                // whole.
                if ("neoforge:composite".equals(loader) && root.has("children") && root.get("children").isJsonObject()) {
                    JsonObject children = root.getAsJsonObject("children");
                    for (Map.Entry<String, JsonElement> childE : children.entrySet()) {
                        if (childE.getValue().isJsonObject()) {
                            processModelObject(childE.getValue().getAsJsonObject(), root);
                        }
                    }
                } else {
                    processModelObject(root, null);
                }
            } catch (Exception ignored) {
                // skip broken entries
            }
        }
    }

    private static void processModelObject(JsonObject obj, JsonObject parent) {
        String loader = asString(obj.get("loader"));
        // Non-OBJ models and children end here, so only OBJ loaders reach the index.
        if (loader == null || !loader.endsWith(":obj")) return;

        // model path (supports modid:path.obj)
        String modelStr = asString(obj.get("model"));
        // The model string must end in .obj and parse as a resource location, or the entry is
        // dropped.
        if (modelStr == null || !modelStr.endsWith(".obj")) return;
        ResourceLocation modelRL = ResourceLocation.tryParse(modelStr);
        if (modelRL == null) return;

        // texture mapping
        Map<String, ResourceLocation> textures = new HashMap<>();
        if (obj.has("textures") && obj.get("textures").isJsonObject()) {
            readTexturesObject(obj.getAsJsonObject("textures"), textures);
        }
        // The child's textures are read first and readTexturesObject uses putIfAbsent, so a child
        // key beats the same key on the parent.
        if (parent != null && parent.has("textures") && parent.get("textures").isJsonObject()) {
            readTexturesObject(parent.getAsJsonObject("textures"), textures);
        }

        // render hint
        RenderTypeHint hint = parseRenderType(asString(obj.get("render_type")));
        // The parent's render_type is used only when the child gives none.
        if (hint == null && parent != null) hint = parseRenderType(asString(parent.get("render_type")));

        ModelInfo info = new ModelInfo();
        info.texturesByMaterial.putAll(textures);
        info.renderHint = hint;
        info.parts.addAll(scanObjParts(modelRL));
        // Merges into the existing entry for the same .obj, combining textures, parts and hint as
        // ModelInfo.merge describes.
        INDEX.merge(modelRL, info, (a, b) -> a.merge(b));
    }

    private static void readTexturesObject(JsonObject texObj, Map<String, ResourceLocation> out) {
        for (Map.Entry<String, JsonElement> e : texObj.entrySet()) {
            String key = e.getKey();
            String val = asString(e.getValue());
            if (val == null) continue;
            // A leading # is dropped, so "#bark" and "bark" share one key. Whichever is read first
            // is kept.
            if (key.startsWith("#")) key = key.substring(1);
            ResourceLocation rl = ResourceLocation.tryParse(val);
            // Values that do not parse as a resource location are skipped silently.
            if (rl != null) out.putIfAbsent(key, rl);
        }
    }

    /**
     * Reads the .obj text line by line and collects the names after o, g and usemtl into one set.
     * A missing resource gives an empty set.
     */
    private static Set<String> scanObjParts(ResourceLocation objRL) {
        Set<String> names = new HashSet<>();
        try {
            ResourceManager rm = Minecraft.getInstance().getResourceManager();
            Optional<Resource> opt = rm.getResource(objRL);
            if (opt.isEmpty()) return names;
            try (BufferedReader br = new BufferedReader(new InputStreamReader(opt.get().open()))) {
                String line;
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    if (line.startsWith("o ")) {
                        // Splitting into at most two pieces keeps names with spaces whole, for
                        // example "o Trunk Base" adds "Trunk Base".
                        String[] s = line.split("\\s+", 2);
                        if (s.length >= 2) names.add(s[1].trim());
                    } else if (line.startsWith("g ")) {
                        String[] s = line.split("\\s+", 2);
                        if (s.length >= 2) names.add(s[1].trim());
                    } else if (line.startsWith("usemtl ")) {
                        String[] s = line.split("\\s+", 2);
                        if (s.length >= 2) names.add(s[1].trim());
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return names;
    }

    private static RenderTypeHint parseRenderType(String s) {
        if (s == null) return null;
        // Only the part after the first colon is compared, so "minecraft:cutout" and "cutout" both
        // give CUTOUT. With no colon, indexOf gives -1 and the whole string is used.
        return switch (s.substring(s.indexOf(':') + 1)) {
            case "cutout" -> RenderTypeHint.CUTOUT;
            case "cutout_mipped" -> RenderTypeHint.CUTOUT_MIPPED;
            case "translucent" -> RenderTypeHint.TRANSLUCENT;
            // Any unrecognised value, including "solid", falls back to SOLID.
            default -> RenderTypeHint.SOLID;
        };
    }

    private static String asString(JsonElement e) {
        if (e == null) return null;
        // Numbers, booleans, arrays and objects count as absent.
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) return e.getAsString();
        return null;
    }
}
