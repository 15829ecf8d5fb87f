/*
 * Builds a short SHA-256 key from everything that shapes one impostor: a schema tag, the family,
 * cache version, resolution, the active pack order, and then whatever values and resources the
 * caller appends. Callers start with begin, chain add calls in a fixed order, and call finish
 * once. Each string is length-prefixed and each resource step is tagged, so neighbouring fields
 * cannot run together. Resources contribute their provider stack, winning pack, byte length and
 * content hash. OBJ graphs also pull in their MTL file and diffuse textures. Lookup and read
 * failures are logged and folded into the hash as markers instead of being thrown.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance owns a mutable MessageDigest and a set of seen locations. It must not be shared
 * between threads, and it is spent once finish resets the digest.
 */
final class ImpostorSourceFingerprint {
    private static final Logger LOGGER = LoggerFactory.getLogger("ImpostorSourceFingerprint");
    /**
     * Hashed first, so changing this tag changes every key and invalidates all earlier
     * fingerprints.
     */
    private static final String SCHEMA = "impostor-effective-inputs-v1";

    private final ResourceManager resources;
    private final MessageDigest digest;
    /**
     * Locations already fully hashed by this instance. A repeat adds only a marker, so a texture
     * reached through several paths is read once.
     */
    private final Set<ResourceLocation> hashedResources = new HashSet<>();

    private ImpostorSourceFingerprint(Minecraft minecraft, String family, int cacheVersion, int resolution) {
        this.resources = minecraft.getResourceManager();
        this.digest = newDigest();
        this.addString(SCHEMA);
        this.addString(family);
        this.addInt(cacheVersion);
        this.addInt(resolution);
        // Runs inside the constructor, so enabling, disabling or reordering packs changes the key
        // even when no listed resource changes.
        this.addActivePackOrder();
    }

    static ImpostorSourceFingerprint begin(Minecraft minecraft, String family, int cacheVersion, int resolution) {
        return new ImpostorSourceFingerprint(minecraft, family, cacheVersion, resolution);
    }

    ImpostorSourceFingerprint addBoolean(boolean value) {
        this.addInt(value ? 1 : 0);
        return this;
    }

    /**
     * Big-endian, four bytes. For example, 0x01020304 feeds 01 02 03 04.
     */
    ImpostorSourceFingerprint addInt(int value) {
        this.digest.update((byte)(value >>> 24));
        this.digest.update((byte)(value >>> 16));
        this.digest.update((byte)(value >>> 8));
        this.digest.update((byte)value);
        return this;
    }

    /**
     * The high word goes before the low word, giving eight bytes.
     */
    ImpostorSourceFingerprint addLong(long value) {
        this.addInt((int)(value >>> 32));
        this.addInt((int)value);
        return this;
    }

    ImpostorSourceFingerprint addFloat(float value) {
        // Raw bits keep 0.0f and -0.0f distinct and preserve NaN bit patterns.
        return this.addInt(Float.floatToRawIntBits(value));
    }

    ImpostorSourceFingerprint addString(String value) {
        if (value == null) {
            // A null string hashes as length -1, which is distinct from the empty string's length
            // 0.
            return this.addInt(-1);
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The length prefix separates "ab","c" (2 a b 1 c) from "a","bc" (1 a 2 b c).
        this.addInt(bytes.length);
        this.digest.update(bytes);
        return this;
    }

    // Hashes the provider stack, the winning pack and the content of the effective resource.
    ImpostorSourceFingerprint addResource(ResourceLocation location) {
        this.addString("resource");
        this.addString(location != null ? location.toString() : null);
        if (location == null) {
            return this;
        }
        // Set.add returns false for a location hashed earlier in this build.
        if (!this.hashedResources.add(location)) {
            this.addString("already-hashed");
            return this;
        }
        try {
            // The count and every provider's pack id are hashed in stack order. A pack that adds
            // or removes an overridden copy changes the key even if the winner stays the same.
            List<Resource> stack = this.resources.getResourceStack(location);
            this.addInt(stack.size());
            for (Resource resource : stack) {
                this.addString(resource.sourcePackId());
            }
        } catch (RuntimeException stackFailure) {
            // A -1 count plus the exception class records the failure, and hashing continues with
            // the effective lookup.
            this.addInt(-1);
            this.addString(stackFailure.getClass().getName());
            LOGGER.warn("[ImpostorFingerprint] Could not inspect provider stack for {}", location, stackFailure);
        }
        Optional<Resource> effective;
        try {
            effective = this.resources.getResource(location);
        } catch (RuntimeException lookupFailure) {
            this.addString("lookup-failed");
            this.addString(lookupFailure.getClass().getName());
            LOGGER.warn("[ImpostorFingerprint] Could not resolve {}", location, lookupFailure);
            return this;
        }
        if (effective.isEmpty()) {
            this.addString("missing");
            return this;
        }
        Resource resource = effective.get();
        this.addString("effective");
        this.addString(resource.sourcePackId());
        MessageDigest contentDigest = ImpostorSourceFingerprint.newDigest();
        long length = 0L;
        // Content is streamed through a separate digest in 32 KiB chunks, so large files are never
        // held whole.
        byte[] buffer = new byte[32768];
        try (InputStream input = resource.open();){
            int read;
            while ((read = input.read(buffer)) >= 0) {
                // Zero-length reads are skipped. Only -1 ends the loop.
                if (read == 0) continue;
                contentDigest.update(buffer, 0, read);
                length += (long)read;
            }
            // The total byte length and the nested hash, prefixed by its size, are folded in
            // rather than the raw bytes.
            this.addLong(length);
            byte[] contentHash = contentDigest.digest();
            this.addInt(contentHash.length);
            this.digest.update(contentHash);
        } catch (IOException | RuntimeException readFailure) {
            // Length -1 marks a failed read. Bytes read before the failure stay in the discarded
            // content digest and do not affect the key.
            this.addLong(-1L);
            this.addString(readFailure.getClass().getName());
            LOGGER.warn("[ImpostorFingerprint] Could not hash {}", location, readFailure);
        }
        return this;
    }

    // Hashes an OBJ model together with its referenced MTL file and diffuse textures.
    ImpostorSourceFingerprint addObjGraph(ResourceLocation objLocation) {
        this.addString("obj-graph");
        this.addResource(objLocation);
        // The last mtllib line in the OBJ wins. The raw reference is hashed as well, including
        // null when there is none.
        String mtlReference = this.findLastDirective(objLocation, "mtllib ");
        this.addString(mtlReference);
        if (mtlReference == null || mtlReference.isBlank()) {
            return this;
        }
        // The reference is resolved against the OBJ's own location in the same namespace, with no
        // normalisation of the reference text.
        ResourceLocation mtlLocation = ImpostorSourceFingerprint.resolveRelative(objLocation, mtlReference);
        this.addResource(mtlLocation);
        if (mtlLocation == null) {
            return this;
        }
        // Maps material name to texture in file order, so iteration, and therefore the hash, is
        // stable.
        Map<String, ResourceLocation> textures = this.parseEffectiveMtlTextures(mtlLocation);
        this.addInt(textures.size());
        // Two materials sharing one texture hash its file only once. LinkedHashSet keeps
        // first-seen order.
        Set<ResourceLocation> uniqueTextures = new LinkedHashSet<>();
        for (Map.Entry<String, ResourceLocation> entry : textures.entrySet()) {
            this.addString(entry.getKey());
            ResourceLocation texture = entry.getValue();
            this.addString(texture != null ? texture.toString() : null);
            if (texture == null) continue;
            uniqueTextures.add(texture);
        }
        this.addInt(uniqueTextures.size());
        for (ResourceLocation texture : uniqueTextures) {
            this.addResource(texture);
        }
        return this;
    }

    // First 8 bytes of the digest as lowercase hex.
    String finish() {
        // digest() completes the hash and resets the digest, so any adds after this start from an
        // empty state without the header.
        byte[] hash = this.digest.digest();
        StringBuilder result = new StringBuilder(16);
        // Only 8 of the 32 bytes are used, giving 16 hex characters (64 bits).
        for (int i = 0; i < 8; ++i) {
            // For byte 0xAB (-85), >>> 4 acts on the sign-extended int, and the mask leaves 0xA.
            // The next line yields 0xB, giving "ab".
            result.append(Character.forDigit(hash[i] >>> 4 & 0xF, 16));
            result.append(Character.forDigit(hash[i] & 0xF, 16));
        }
        return result.toString();
    }

    private void addActivePackOrder() {
        List<String> packIds = new ArrayList<>();
        try (Stream<PackResources> packs = this.resources.listPacks();){
            // forEachOrdered keeps the manager's pack order, which is the order that decides
            // overrides.
            packs.forEachOrdered(pack -> packIds.add(pack.packId()));
        } catch (RuntimeException failure) {
            LOGGER.warn("[ImpostorFingerprint] Could not enumerate active packs", failure);
            // On failure, a placeholder entry naming the exception stands in for the list, so the
            // key still differs from a successful enumeration.
            packIds.add("<pack-enumeration-failed:" + failure.getClass().getName() + ">");
        }
        this.addString("active-pack-order");
        this.addInt(packIds.size());
        for (String packId : packIds) {
            this.addString(packId);
        }
    }

    /**
     * Scans every line and keeps the trimmed remainder of the last line that starts with the
     * directive. It returns null when the file is missing, has no match, or cannot be read; a read
     * failure keeps any value found before it.
     */
    private String findLastDirective(ResourceLocation location, String directive) {
        if (location == null) {
            return null;
        }
        Optional<Resource> resource = this.resources.getResource(location);
        if (resource.isEmpty()) {
            return null;
        }
        String value = null;
        try (BufferedReader reader = resource.get().openAsReader();){
            String line;
            while ((line = reader.readLine()) != null) {
                if (!(line = line.trim()).startsWith(directive)) continue;
                value = line.substring(directive.length()).trim();
            }
        } catch (IOException | RuntimeException failure) {
            LOGGER.warn("[ImpostorFingerprint] Could not inspect {}", location, failure);
        }
        return value;
    }

    private Map<String, ResourceLocation> parseEffectiveMtlTextures(ResourceLocation mtlLocation) {
        Map<String, ResourceLocation> textures = new LinkedHashMap<>();
        Optional<Resource> resource = this.resources.getResource(mtlLocation);
        if (resource.isEmpty()) {
            return textures;
        }
        String currentMaterial = null;
        try (BufferedReader reader = resource.get().openAsReader();){
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines and # comments are ignored.
                if ((line = line.trim()).isEmpty() || line.startsWith("#")) continue;
                if (line.startsWith("newmtl ")) {
                    currentMaterial = line.substring(7).trim();
                    continue;
                }
                // A map_Kd before any newmtl is ignored. A later map_Kd for the same material
                // overwrites the earlier one.
                if (!line.startsWith("map_Kd ") || currentMaterial == null) continue;
                ResourceLocation texture = ImpostorSourceFingerprint.parseTextureReference(line.substring(7).trim());
                if (texture == null) continue;
                textures.put(currentMaterial, texture);
            }
        } catch (IOException | RuntimeException failure) {
            LOGGER.warn("[ImpostorFingerprint] Could not inspect MTL {}", mtlLocation, failure);
        }
        return textures;
    }

    private static ResourceLocation resolveRelative(ResourceLocation source, String relative) {
        if (source == null || relative == null || relative.isBlank()) {
            return null;
        }
        try {
            String sourcePath = source.getPath();
            int slash = sourcePath.lastIndexOf(47);
            String base = slash >= 0 ? sourcePath.substring(0, slash + 1) : "";
            // An invalid combined path makes fromNamespaceAndPath throw, and the catch below turns
            // that into null.
            return ResourceLocation.fromNamespaceAndPath(source.getNamespace(), base + relative);
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    private static ResourceLocation parseTextureReference(String reference) {
        if (reference == null || reference.isEmpty()) {
            return null;
        }
        try {
            // A namespaced reference gets a textures/ prefix and a .png suffix when missing. For
            // example, "minecraft:block/oak_log" becomes minecraft:textures/block/oak_log.png.
            if (reference.contains(":")) {
                String[] parts = reference.split(":", 2);
                String path = parts[1];
                if (!path.startsWith("textures/")) {
                    path = "textures/" + path;
                }
                if (!path.endsWith(".png")) {
                    path = path + ".png";
                }
                return ResourceLocation.fromNamespaceAndPath(parts[0], path);
            }
            String path = reference;
            if (!path.startsWith("textures/")) {
                // A bare name is taken as a block texture of this mod. For example, "bark" becomes
                // vrrw_trees_and_landscape:textures/block/bark.png.
                path = "textures/block/" + path;
            }
            if (!path.endsWith(".png")) {
                path = path + ".png";
            }
            return ResourceLocation.fromNamespaceAndPath("vrrw_trees_and_landscape", path);
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    private static MessageDigest newDigest() {
        try {
            // Every Java platform is required to provide SHA-256, so the exception path is not
            // expected to run.
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
    }
}
