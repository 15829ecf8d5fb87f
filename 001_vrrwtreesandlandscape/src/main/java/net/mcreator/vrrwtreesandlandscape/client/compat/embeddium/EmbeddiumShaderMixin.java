/*
 * Makes Embeddium's shader source lookup return opaque block-layer shaders that carry the VRRW
 * uniforms, varyings and effects. At the head of getShaderSource, a matching .vsh or .fsh is
 * served from a static cache if one is set. Otherwise it is read from the mod's own file path
 * under assets/embeddium/shaders, and failing that it is searched for through three classloaders.
 * A source is accepted only if it contains u_VrrwTime or v_VrrwEncodedAlpha. At return, any
 * block_layer source that still lacks those markers is patched by string replacement: the vertex
 * patch adds wave displacement and material flags, and the fragment patch adds sharpening plus
 * water, lava and metallic shading. The fragment patch declares the inputs v_VrrwIsWater,
 * v_VrrwIsLava, v_VrrwIsMetallic and v_VrrwWorldPos, and only the vertex patch writes them.
 */
package net.mcreator.vrrwtreesandlandscape.client.compat.embeddium;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModFileInfo;

import org.embeddedt.embeddium.impl.gl.shader.ShaderLoader;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * remap = false stops Mixin from remapping the ShaderLoader member names, which are not Minecraft
 * names; both injectors are static because getShaderSource is.
 */
@Mixin(value = ShaderLoader.class, remap = false)
public class EmbeddiumShaderMixin {

    /**
     * Both load paths share this flag, so the success message prints at most once per run, however
     * many sources are later accepted.
     */
    @Unique
    private static boolean vrrw_loggedShaderLoad = false;
    /**
     * Holds the first accepted vertex source. It is keyed only by extension, so once set it is
     * returned for every later opaque .vsh request, whatever the rest of the path is; nothing in
     * this class clears it.
     */
    @Unique
    private static String vrrw_cachedVertexShader = null;
    /**
     * Fragment counterpart of the vertex cache, filled and read under the same rules.
     */
    @Unique
    private static String vrrw_cachedFragmentShader = null;

    /**
     * INTERCEPT HEAD: Load VRRW custom shaders from the mod file or the classloaders ONLY if they contain VRRW uniforms
     * This ensures we never load Embeddium's default shaders (which lack VRRW uniforms)
     */
    @Inject(method = "getShaderSource", at = @At("HEAD"), cancellable = true)
    private static void vrrw_loadVrrwShader(ResourceLocation name, CallbackInfoReturnable<String> cir) {
        // This is the ResourceLocation path without its namespace. It drives the filter below and
        // is appended to assets/embeddium/shaders/ to build both lookup paths.
        String path = name.getPath();
        
        // Only handle opaque block layer shaders
        if (!path.contains("block_layer_opaque")) return;
        
        // A path that matches neither extension still goes through both loaders; any source they
        // accept is returned but stored in neither cache.
        boolean isVertex = path.endsWith(".vsh");
        boolean isFragment = path.endsWith(".fsh");
        
        // Use cached versions if available (must have VRRW uniforms)
        if (isVertex && vrrw_cachedVertexShader != null) {
            // Setting a return value cancels the original lookup. The cached text already carries
            // a marker, so the RETURN injector would leave it unchanged in any case.
            cir.setReturnValue(vrrw_cachedVertexShader);
            return;
        }
        if (isFragment && vrrw_cachedFragmentShader != null) {
            cir.setReturnValue(vrrw_cachedFragmentShader);
            return;
        }

        // Try to load directly from mod file using ModList
        try {
            // The mod's file is looked up by mod id; a null result skips straight to the
            // classloader search.
            IModFileInfo modFileInfo = ModList.get().getModFileById("vrrw_trees_and_landscape");
            if (modFileInfo != null) {
                // Files.exists can only succeed here when the mod file path is a directory. For a
                // packed archive, the resolved path points inside a regular file, so the check is
                // false and the classloader search takes over.
                Path modPath = modFileInfo.getFile().getFilePath();
                // Embeddium shader path is: assets/embeddium/shaders/...
                Path shaderPath = modPath.resolve("assets/embeddium/shaders/" + path);
                if (Files.exists(shaderPath)) {
                    // A file that exists but contains neither marker is ignored, and the
                    // classloader search runs next.
                    String source = Files.readString(shaderPath, StandardCharsets.UTF_8);
                    // Only use if it has VRRW uniforms
                    if (source.contains("u_VrrwTime") || source.contains("v_VrrwEncodedAlpha")) {
                        if (!vrrw_loggedShaderLoad) {
                            System.out.println("[VRRW] Loading VRRW custom shader from mod path: " + shaderPath);
                            vrrw_loggedShaderLoad = true;
                        }
                        // Cache it
                        if (isVertex) vrrw_cachedVertexShader = source;
                        if (isFragment) vrrw_cachedFragmentShader = source;
                        cir.setReturnValue(source);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including an I/O error from readString, is only logged, and control
            // falls through to the classloader search.
            System.out.println("[VRRW] ModList approach failed: " + e.getMessage());
        }

        // Fallback: try classloaders
        String vrrwPath = "assets/embeddium/shaders/" + path;
        try {
            // The loaders are tried in this order: the thread's context loader, the loader of this
            // mixin class, then the system loader. The first URL whose text contains a marker
            // wins.
            ClassLoader[] loaders = {
                Thread.currentThread().getContextClassLoader(),
                EmbeddiumShaderMixin.class.getClassLoader(),
                ClassLoader.getSystemClassLoader()
            };
            
            for (ClassLoader loader : loaders) {
                // getContextClassLoader can return null, so null entries are skipped.
                if (loader == null) continue;
                // getResources yields every copy of the path visible to the loader, not just the
                // first, so each copy is read and checked in turn.
                Enumeration<URL> resources = loader.getResources(vrrwPath);
                while (resources.hasMoreElements()) {
                    URL url = resources.nextElement();
                    // Try-with-resources closes each stream, including when the return below
                    // leaves both loops.
                    try (InputStream in = url.openStream()) {
                        String source = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                        if (source.contains("u_VrrwTime") || source.contains("v_VrrwEncodedAlpha")) {
                            if (!vrrw_loggedShaderLoad) {
                                System.out.println("[VRRW] Loading VRRW custom shader from: " + url);
                                vrrw_loggedShaderLoad = true;
                            }
                            if (isVertex) vrrw_cachedVertexShader = source;
                            if (isFragment) vrrw_cachedFragmentShader = source;
                            cir.setReturnValue(source);
                            return;
                        }
                    }
                }
            }
            // Reached only when no URL from any loader held a marker. The method returns without
            // setting a value, so getShaderSource runs normally and the RETURN injector patches
            // its output.
            System.out.println("[VRRW] No VRRW shader found in any classloader, using injection fallback");
        } catch (Exception e) {
            // An exception from getResources or a stream ends the whole search, including loaders
            // not yet tried; the original lookup still runs.
            System.out.println("[VRRW] Error loading VRRW shader " + path + ": " + e.getMessage());
        }
    }

    /**
     * INTERCEPT RETURN: Inject VRRW uniforms into shader source as fallback
     * Only runs if the source doesn't already have VRRW uniforms
     */
    @Inject(method = "getShaderSource", at = @At("RETURN"), cancellable = true)
    private static void vrrw_modifyShaderSource(ResourceLocation name, CallbackInfoReturnable<String> cir) {
        // Runs after the original lookup. This filter is wider than the HEAD one: it matches every
        // block_layer shader, not only the opaque ones.
        String path = name.getPath();
        
        if (!path.contains("block_layer")) return;
        
        // The marker check below makes the patch idempotent: text from the HEAD loaders, or text
        // that was already patched, passes through unchanged.
        String source = cir.getReturnValue();
        
        // Skip if already has VRRW uniforms (loaded from HEAD)
        if (source.contains("u_VrrwTime") || source.contains("v_VrrwEncodedAlpha")) return;
        
        // Paths with neither extension get no patch but are still written back unchanged.
        if (path.endsWith(".vsh")) {
            source = injectVertexShader(source);
        } else if (path.endsWith(".fsh")) {
            source = injectFragmentShader(source);
        }
        
        cir.setReturnValue(source);
    }

    /**
     * Patches the vertex source using literal text anchors. String.replace swaps every occurrence
     * and does nothing when an anchor is absent, so any step whose anchor text is missing is
     * skipped without an error.
     */
    private static String injectVertexShader(String source) {
        // Either marker means the source was already patched or came from one of the mod's own
        // shader files.
        if (source.contains("v_VrrwEncodedAlpha")) return source;
        if (source.contains("u_VrrwTime")) return source;

        // Adds four outputs after v_Color; the fragment patch declares inputs with the same names
        // and types.
        source = source.replace(
            "out vec4 v_Color;",
            "out vec4 v_Color;\n" +
            "out float v_VrrwIsWater;\n" +
            "out float v_VrrwIsLava;\n" +
            "out float v_VrrwIsMetallic;\n" +
            "out vec3 v_VrrwWorldPos;"
        );

        // Declares the uniforms that the displacement step reads. Water only moves while
        // u_VrrwWaveHeight is above 0.
        source = source.replace(
            "uniform vec3 u_RegionOffset;",
            "uniform vec3 u_RegionOffset;\n" +
            "uniform float u_VrrwTime;\n" +
            "uniform float u_VrrwWaveHeight;\n" +
            "uniform float u_VrrwWaveSpeed;\n"
        );

        // vrrw_wave adds two sines, each scaled by 0.5, that travel in different directions and at
        // different rates, so the result stays within [-1, 1].
        String waveFunction = "\n" +
            "float vrrw_wave(vec3 worldPos, float time) {\n" +
            "    float phase1 = worldPos.x * 0.8 + worldPos.z * 0.6 + time * 2.0;\n" +
            "    float phase2 = worldPos.x * 0.4 - worldPos.z * 0.9 + time * 1.5;\n" +
            "    return (sin(phase1 * 0.5) * 0.5 + sin(phase2 * 0.7) * 0.5);\n" +
            "}\n\n";

        // The helper is spliced in just before main so it is defined before use. It is inserted
        // only when "void main()" is found past index 0, so a missing anchor (index -1) leaves the
        // text as it is.
        int mainIdx = source.indexOf("void main()");
        if (mainIdx > 0) {
            source = source.substring(0, mainIdx) + waveFunction + source.substring(mainIdx);
        }

        // Classifies each vertex by its color, then displaces it. Example: r=0.4, b=0.6 gives
        // b>0.5 and 0.6>0.48, so the vertex counts as water. With u_VrrwWaveHeight=1 its y offset
        // is at most ±0.04, while lava moves at most ±0.02 on a fixed 0.3 time scale. The offset
        // changes position itself, and the next step copies that displaced position into
        // v_VrrwWorldPos.
        source = source.replace(
            "vec3 position = _vert_position + translation;",
            "vec3 position = _vert_position + translation;\n" +
            "float vrrw_isWater = (_vert_color.b > 0.5 && _vert_color.b > _vert_color.r * 1.2) ? 1.0 : 0.0;\n" +
            "float vrrw_isLava = (_vert_color.r > 0.8 && _vert_color.r > _vert_color.b * 2.0 && _vert_color.g < 0.7) ? 1.0 : 0.0;\n" +
            "float vrrw_isMetallic = (abs(_vert_color.a - 0.502) < 0.02) ? 1.0 : 0.0;\n" +
            "if (u_VrrwWaveHeight > 0.0 && vrrw_isWater > 0.5) {\n" +
            "    position.y += vrrw_wave(position, u_VrrwTime * u_VrrwWaveSpeed) * u_VrrwWaveHeight * 0.04;\n" +
            "}\n" +
            "if (vrrw_isLava > 0.5) {\n" +
            "    position.y += vrrw_wave(position, u_VrrwTime * 0.3) * 0.02;\n" +
            "}\n"
        );

        // These assignments read the vrrw_is* locals declared by the previous step, so they rely
        // on that step's anchor having matched as well.
        source = source.replace(
            "v_TexCoord = _vert_tex_diffuse_coord;",
            "v_TexCoord = _vert_tex_diffuse_coord;\n" +
            "    v_VrrwIsWater = vrrw_isWater;\n" +
            "    v_VrrwIsLava = vrrw_isLava;\n" +
            "    v_VrrwIsMetallic = vrrw_isMetallic;\n" +
            "    v_VrrwWorldPos = position;"
        );

        return source;
    }

    /**
     * Patches the fragment source with the same anchor-based replacements. After the guards, any
     * step whose anchor text is missing is skipped without notice.
     */
    private static String injectFragmentShader(String source) {
        if (source.contains("v_VrrwEncodedAlpha")) return source;
        // v_VrrwIsWater is one of the inputs this method adds, so finding it means the source was
        // already patched.
        if (source.contains("v_VrrwIsWater")) return source;

        source = source.replace(
            "in vec4 v_Color;",
            "in vec4 v_Color;\n" +
            "in float v_VrrwIsWater;\n" +
            "in float v_VrrwIsLava;\n" +
            "in float v_VrrwIsMetallic;\n" +
            "in vec3 v_VrrwWorldPos;"
        );

        // Declares eleven uniforms after u_FogEnd. The on/off switches are floats compared against
        // 0.5, and u_VrrwPbrMetallicColor is an int that picks a palette in
        // vrrw_getMetallicColors, where any value outside 0 to 3 falls to the last one.
        source = source.replace(
            "uniform float u_FogEnd;",
            "uniform float u_FogEnd;\n" +
            "uniform float u_VrrwSharpness;\n" +
            "uniform float u_VrrwTime;\n" +
            "uniform float u_VrrwFoamIntensity;\n" +
            "uniform float u_VrrwReflectionStrength;\n" +
            "uniform vec3 u_VrrwSunDir;\n" +
            "uniform float u_VrrwPbrMetallicEnabled;\n" +
            "uniform int u_VrrwPbrMetallicColor;\n" +
            "uniform float u_VrrwPbrMetallicIntensity;\n" +
            "uniform float u_VrrwPbrMetallicBlobScale;\n" +
            "uniform float u_VrrwPbrMetallicSpeed;\n" +
            "uniform float u_VrrwPbrGlitterEnabled;\n"
        );

        // vrrw_sharpen adds the texel's difference from the mean of its four neighbours, scaled by
        // strength. For example, c=0.5 with neighbours averaging 0.3 at strength 1 gives 0.7
        // before clamping, and a strength below 0.01 reduces it to a plain read. vrrw_fbm divides
        // by 0.875, the sum of its weights 0.5+0.25+0.125, so its range stays within [0, 1].
        // vrrw_blobs sums drifting soft discs from the 3x3 neighbouring cells and clamps the total
        // to 1. vrrw_applyMetallicBlob weights three planar projections by the absolute normal,
        // normalised so the weights sum to about 1.
        String helperFunctions = "\n" +
            "vec4 vrrw_sharpen(sampler2D tex, vec2 uv, float strength, float mipBias) {\n" +
            "    if (strength < 0.01) return texture(tex, uv, mipBias);\n" +
            "    vec2 ts = 1.0 / vec2(textureSize(tex, 0));\n" +
            "    vec4 c = texture(tex, uv, mipBias);\n" +
            "    vec4 n = texture(tex, uv + vec2(0, -ts.y), mipBias)\n" +
            "           + texture(tex, uv + vec2(0,  ts.y), mipBias)\n" +
            "           + texture(tex, uv + vec2(-ts.x, 0), mipBias)\n" +
            "           + texture(tex, uv + vec2( ts.x, 0), mipBias);\n" +
            "    return vec4(clamp(c.rgb + (c.rgb - n.rgb * 0.25) * strength, 0.0, 1.0), c.a);\n" +
            "}\n\n" +
            "float vrrw_hash(vec2 p) {\n" +
            "    return fract(sin(dot(p, vec2(127.1, 311.7))) * 43758.5453);\n" +
            "}\n\n" +
            "float vrrw_smoothNoise(vec2 p) {\n" +
            "    vec2 i = floor(p);\n" +
            "    vec2 f = fract(p);\n" +
            "    f = f * f * (3.0 - 2.0 * f);\n" +
            "    float a = vrrw_hash(i);\n" +
            "    float b = vrrw_hash(i + vec2(1.0, 0.0));\n" +
            "    float c = vrrw_hash(i + vec2(0.0, 1.0));\n" +
            "    float d = vrrw_hash(i + vec2(1.0, 1.0));\n" +
            "    return mix(mix(a, b, f.x), mix(c, d, f.x), f.y);\n" +
            "}\n\n" +
            "float vrrw_fbm(vec2 p, float t) {\n" +
            "    float v = 0.0;\n" +
            "    v += vrrw_smoothNoise(p * 1.0 + t * 0.1) * 0.5;\n" +
            "    v += vrrw_smoothNoise(p * 2.0 - t * 0.15) * 0.25;\n" +
            "    v += vrrw_smoothNoise(p * 4.0 + t * 0.08) * 0.125;\n" +
            "    return v / 0.875;\n" +
            "}\n\n" +
            "float vrrw_blob(vec2 p, float radius) {\n" +
            "    float d = length(p);\n" +
            "    return smoothstep(radius, radius * 0.3, d);\n" +
            "}\n\n" +
            "float vrrw_blobs(vec2 worldUV, float time) {\n" +
            "    float sum = 0.0;\n" +
            "    vec2 cell = floor(worldUV);\n" +
            "    vec2 local = fract(worldUV);\n" +
            "    for (int y = -1; y <= 1; y++) {\n" +
            "        for (int x = -1; x <= 1; x++) {\n" +
            "            vec2 neighbor = vec2(float(x), float(y));\n" +
            "            vec2 cellId = cell + neighbor;\n" +
            "            float h = vrrw_hash(cellId);\n" +
            "            vec2 offset = vec2(\n" +
            "                sin(time * 0.3 + h * 6.28) * 0.3 + 0.5,\n" +
            "                cos(time * 0.25 + h * 6.28 + 2.0) * 0.3 + 0.5\n" +
            "            );\n" +
            "            vec2 diff = neighbor + offset - local;\n" +
            "            float radius = 0.3 + h * 0.2;\n" +
            "            sum += vrrw_blob(diff, radius);\n" +
            "        }\n" +
            "    }\n" +
            "    return clamp(sum, 0.0, 1.0);\n" +
            "}\n\n" +
            "vec2 vrrw_voronoi(vec2 p, float t) {\n" +
            "    vec2 n = floor(p);\n" +
            "    vec2 f = fract(p);\n" +
            "    float md = 8.0;\n" +
            "    float md2 = 8.0;\n" +
            "    vec2 mv;\n" +
            "    for (int j = -1; j <= 1; j++) {\n" +
            "        for (int i = -1; i <= 1; i++) {\n" +
            "            vec2 g = vec2(float(i), float(j));\n" +
            "            vec2 o = vec2(vrrw_hash(n + g), vrrw_hash(n + g + vec2(17.0, 31.0)));\n" +
            "            o = 0.5 + 0.4 * sin(t * 0.3 + 6.28 * o);\n" +
            "            vec2 r = g + o - f;\n" +
            "            float d = dot(r, r);\n" +
            "            if (d < md) {\n" +
            "                md2 = md;\n" +
            "                md = d;\n" +
            "                mv = r;\n" +
            "            } else if (d < md2) {\n" +
            "                md2 = d;\n" +
            "            }\n" +
            "        }\n" +
            "    }\n" +
            "    return vec2(sqrt(md), sqrt(md2) - sqrt(md));\n" +
            "}\n\n" +
            "void vrrw_getMetallicColors(int colorType, out vec3 baseColor, out vec3 darkColor) {\n" +
            "    if (colorType == 0) {\n" +
            "        baseColor = vec3(1.0, 0.9, 0.2);\n" +
            "        darkColor = vec3(0.15, 0.04, 0.01);\n" +
            "    } else if (colorType == 1) {\n" +
            "        baseColor = vec3(0.95, 0.95, 1.0);\n" +
            "        darkColor = vec3(0.2, 0.2, 0.25);\n" +
            "    } else if (colorType == 2) {\n" +
            "        baseColor = vec3(0.95, 0.5, 0.25);\n" +
            "        darkColor = vec3(0.2, 0.08, 0.02);\n" +
            "    } else if (colorType == 3) {\n" +
            "        baseColor = vec3(0.85, 0.6, 0.3);\n" +
            "        darkColor = vec3(0.2, 0.1, 0.02);\n" +
            "    } else {\n" +
            "        baseColor = vec3(0.7, 0.7, 0.75);\n" +
            "        darkColor = vec3(0.15, 0.15, 0.18);\n" +
            "    }\n" +
            "}\n\n" +
            "vec3 vrrw_applyMetallicBlob(vec3 origColor, vec3 worldPos, float time, float scale, float intensity, int colorType) {\n" +
            "    vec3 baseColor, darkColor;\n" +
            "    vrrw_getMetallicColors(colorType, baseColor, darkColor);\n" +
            "\n" +
            "    vec3 dpdx = dFdx(worldPos);\n" +
            "    vec3 dpdy = dFdy(worldPos);\n" +
            "    vec3 normal = normalize(cross(dpdx, dpdy));\n" +
            "    vec3 blend = abs(normal);\n" +
            "    blend = blend / (blend.x + blend.y + blend.z + 0.001);\n" +
            "\n" +
            "    vec2 uvXZ = worldPos.xz * scale;\n" +
            "    vec2 uvXY = worldPos.xy * scale;\n" +
            "    vec2 uvYZ = worldPos.yz * scale;\n" +
            "\n" +
            "    float bXZ1 = vrrw_blobs(uvXZ, time);\n" +
            "    float bXZ2 = vrrw_blobs(uvXZ * 1.7 + vec2(3.7, 2.1), time * 0.8);\n" +
            "    float crustXZ = (bXZ1 + bXZ2) * 0.5;\n" +
            "\n" +
            "    float bXY1 = vrrw_blobs(uvXY, time);\n" +
            "    float bXY2 = vrrw_blobs(uvXY * 1.7 + vec2(3.7, 2.1), time * 0.8);\n" +
            "    float crustXY = (bXY1 + bXY2) * 0.5;\n" +
            "\n" +
            "    float bYZ1 = vrrw_blobs(uvYZ, time);\n" +
            "    float bYZ2 = vrrw_blobs(uvYZ * 1.7 + vec2(3.7, 2.1), time * 0.8);\n" +
            "    float crustYZ = (bYZ1 + bYZ2) * 0.5;\n" +
            "\n" +
            "    float crustMask = crustXZ * blend.y + crustXY * blend.z + crustYZ * blend.x;\n" +
            "\n" +
            "    float glow = sin(time * 0.5 + worldPos.x * 0.2) * 0.1 + 0.9;\n" +
            "    vec3 metallicColor = mix(baseColor, darkColor, crustMask) * glow;\n" +
            "\n" +
            "    return mix(origColor, metallicColor, intensity);\n" +
            "}\n\n";

        // Same splice as in the vertex patch: the helpers go before main only when the anchor is
        // found past index 0.
        int mainIdx = source.indexOf("void main()");
        if (mainIdx > 0) {
            source = source.substring(0, mainIdx) + helperFunctions + source.substring(mainIdx);
        }

        // Replaces the block texture read with the sharpening sampler, passing the same texture,
        // coordinate and mip bias, so a strength below 0.01 gives the original lookup.
        source = source.replace(
            "vec4 diffuseColor = texture(u_BlockTex, v_TexCoord, v_MaterialMipBias);",
            "vec4 diffuseColor = vrrw_sharpen(u_BlockTex, v_TexCoord, u_VrrwSharpness, v_MaterialMipBias);"
        );

        // The effects run in the order water, lava, metallic, and each replaces diffuseColor. For
        // water, a normal pointing straight up gives a fresnel of 0.1, so without foam alpha is
        // mix(0.5, 0.85, 0.1) = 0.535. Lava needs both the vertex flag and a reddish texel (r>0.5,
        // b<0.35). The metallic pass skips anything already treated as water or lava. With glitter
        // on, only warm texels qualify: (0.8, 0.6, 0.2) normalises to (1, 0.75, 0.25), so it
        // passes.
        String fluidCode = "\n" +
            "    if (v_VrrwIsWater > 0.5) {\n" +
            "        vec2 wuv = v_VrrwWorldPos.xz;\n" +
            "        float waveN = vrrw_smoothNoise(wuv * 0.5 + u_VrrwTime * 0.3) * 0.5\n" +
            "                    + vrrw_smoothNoise(wuv * 1.2 - u_VrrwTime * 0.2) * 0.3;\n" +
            "        vec3 waveNormal = normalize(vec3(\n" +
            "            vrrw_smoothNoise(wuv * 0.8 + vec2(0.1, 0.0) + u_VrrwTime * 0.2) - 0.5,\n" +
            "            1.0,\n" +
            "            vrrw_smoothNoise(wuv * 0.8 + vec2(0.0, 0.1) + u_VrrwTime * 0.2) - 0.5\n" +
            "        ));\n" +
            "\n" +
            "        float sunRefl = pow(max(dot(reflect(vec3(0.0, -1.0, 0.0), waveNormal), u_VrrwSunDir), 0.0), 32.0);\n" +
            "        sunRefl *= u_VrrwReflectionStrength;\n" +
            "\n" +
            "        float edgeNoise = vrrw_smoothNoise(wuv * 3.0 + u_VrrwTime * 0.5);\n" +
            "        float foam = smoothstep(0.55, 0.75, edgeNoise) * u_VrrwFoamIntensity;\n" +
            "\n" +
            "        vec3 deepColor = vec3(0.01, 0.04, 0.08);\n" +
            "        vec3 shallowColor = vec3(0.05, 0.18, 0.25);\n" +
            "        vec3 skyColor = vec3(0.4, 0.55, 0.7);\n" +
            "\n" +
            "        float fresnel = pow(1.0 - abs(waveNormal.y), 2.0) * 0.5 + 0.1;\n" +
            "        vec3 waterColor = mix(deepColor, shallowColor, 0.3 + waveN * 0.2);\n" +
            "        waterColor = mix(waterColor, skyColor, fresnel * u_VrrwReflectionStrength * 0.5);\n" +
            "        waterColor += vec3(1.0, 0.95, 0.8) * sunRefl * 0.4;\n" +
            "        waterColor = mix(waterColor, vec3(0.85, 0.9, 0.95), foam);\n" +
            "\n" +
            "        float light = (v_Color.r + v_Color.g + v_Color.b) / 3.0;\n" +
            "        waterColor *= max(light, 0.6);\n" +
            "        diffuseColor.rgb = waterColor;\n" +
            "        diffuseColor.a = mix(0.5, 0.85, fresnel + foam * 0.3);\n" +
            "    }\n" +
            "\n" +
            "    float texIsLava = (v_VrrwIsLava > 0.5 && diffuseColor.r > 0.5 && diffuseColor.b < 0.35) ? 1.0 : 0.0;\n" +
            "    if (texIsLava > 0.5) {\n" +
            "        float time = u_VrrwTime * 2.0;\n" +
            "        vec2 uv = v_VrrwWorldPos.xz * 0.5;\n" +
            "\n" +
            "        float b1 = vrrw_blobs(uv, time);\n" +
            "        float b2 = vrrw_blobs(uv * 1.7 + vec2(3.7, 2.1), time * 0.8);\n" +
            "\n" +
            "        float crustMask = (b1 + b2) * 0.5;\n" +
            "\n" +
            "        float glow = sin(time * 0.5 + v_VrrwWorldPos.x * 0.2) * 0.1 + 0.9;\n" +
            "\n" +
            "        vec3 baseColor = vec3(1.0, 0.9, 0.2);\n" +
            "        vec3 crustColor = vec3(0.15, 0.04, 0.01);\n" +
            "\n" +
            "        vec3 lavaColor = mix(baseColor, crustColor, crustMask);\n" +
            "        lavaColor *= glow;\n" +
            "\n" +
            "        diffuseColor.rgb = lavaColor;\n" +
            "        diffuseColor.a = 1.0;\n" +
            "    }\n" +
            "\n" +
            "    if (u_VrrwPbrMetallicEnabled > 0.5 && v_VrrwIsMetallic > 0.5 && v_VrrwIsWater < 0.5 && texIsLava < 0.5) {\n" +
            "        float metallicTime = u_VrrwTime * u_VrrwPbrMetallicSpeed * 2.0;\n" +
            "\n" +
            "        float applyEffect = 1.0;\n" +
            "        if (u_VrrwPbrGlitterEnabled > 0.5) {\n" +
            "            float maxC = max(diffuseColor.r, max(diffuseColor.g, diffuseColor.b)) + 0.001;\n" +
            "            vec3 normColor = diffuseColor.rgb / maxC;\n" +
            "            applyEffect = (normColor.r > 0.7 && normColor.b < normColor.r * 0.6) ? 1.0 : 0.0;\n" +
            "        }\n" +
            "\n" +
            "        if (applyEffect > 0.5) {\n" +
            "            diffuseColor.rgb = vrrw_applyMetallicBlob(\n" +
            "                diffuseColor.rgb,\n" +
            "                v_VrrwWorldPos,\n" +
            "                metallicTime,\n" +
            "                u_VrrwPbrMetallicBlobScale,\n" +
            "                u_VrrwPbrMetallicIntensity,\n" +
            "                u_VrrwPbrMetallicColor\n" +
            "            );\n" +
            "        }\n" +
            "    }\n";

        // The effect code is inserted before the line that assigns fragColor, so that line runs
        // after diffuseColor has been changed. The replacement text also restores the newline and
        // indent of the fog line.
        source = source.replace(
            "fragColor = _linearFog(",
            fluidCode + "\n    fragColor = _linearFog("
        );

        return source;
    }
}
