/*
 * Rewrites the GLSL text that Embeddium's ShaderParser.parseShader returns, so that block shaders
 * pass a per-vertex alpha byte to the fragment stage and tint matching fragments with a metallic
 * shimmer. The injector runs on the returned string and tells vertex source from fragment source
 * by substring markers. It then hands the text to one of two helpers, which splice in declarations
 * and code using the static regex patterns. The vertex helper declares and fills
 * v_VrrwEncodedAlpha. The fragment helper declares it as an input, adds two uniforms, inserts the
 * GLSL functions before main and appends an apply block after the final fragColor write. The last
 * step of each helper runs only when the text its earlier steps insert is present.
 */
package net.mcreator.vrrwtreesandlandscape.client.compat.embeddium;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.embeddedt.embeddium.impl.gl.shader.ShaderConstants;
import org.embeddedt.embeddium.impl.gl.shader.ShaderParser;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixins into Embeddium's ShaderParser to inject PBR shader code into modified shaders.
 * 
 * This handles both vertex and fragment shaders:
 * 
 * Vertex shader:
 * - Adds vertex shader support: "out float v_VrrwEncodedAlpha"
 * - Captures the encoded alpha from _vert_color.a
 * 
 * Fragment shader:
 * - Adds fragment shader support: "in float v_VrrwEncodedAlpha"
 * - Adds PBR uniforms and functions
 * - Applies the PBR effect
 * 
 * The alpha channel carries the encoding; mid-level values (128-254)
 * are used for block-specific PBR effects.
 */
@Mixin(value = ShaderParser.class, remap = false)
public class EmbeddiumShaderParserMixin {

    // PBR functions - only included in fragment shaders
    @Unique
    private static final String PBR_FUNCTIONS = """

float vrrw_pbrHash(vec3 p) {
    return fract(sin(dot(p, vec3(127.1, 311.7, 74.7))) * 43758.5453);
}

vec3 vrrw_getPbrMetallicColor(int colorIdx) {
    if (colorIdx == 0) return vec3(1.0, 0.84, 0.0);
    if (colorIdx == 1) return vec3(0.75, 0.75, 0.8);
    if (colorIdx == 2) return vec3(0.72, 0.45, 0.2);
    if (colorIdx == 3) return vec3(0.8, 0.5, 0.2);
    return vec3(0.6, 0.6, 0.65);
}

vec3 vrrw_applyPbrMetallic(vec3 baseColor, float encodedAlpha, float time, vec3 worldPos) {
    int encoded = int(encodedAlpha * 255.0 + 0.5);
    if (encoded >= 255 || encoded < 128) return baseColor;

    int colorIdx = (encoded >> 4) & 0x07;
    int intensityBits = (encoded >> 1) & 0x07;
    bool hasGlitter = (encoded & 0x01) != 0;

    float intensity = float(intensityBits) / 7.0;
    vec3 metallicColor = vrrw_getPbrMetallicColor(colorIdx);

    vec3 cellPos = floor(worldPos * 2.0);
    float h = vrrw_pbrHash(cellPos);
    float shimmer = sin(time * 2.0 + h * 6.28) * 0.5 + 0.5;

    vec3 highlight = metallicColor * (0.3 + shimmer * 0.7);
    vec3 result = mix(baseColor, highlight, intensity * 0.6);

    if (hasGlitter) {
        float sparkle = vrrw_pbrHash(cellPos + floor(time * 3.0));
        if (sparkle > 0.92) {
            result += vec3(0.8) * intensity;
        }
    }

    return result;
}
""";

    /**
     * Runs when parseShader returns and works only on its result string, so the src and constants
     * arguments are not read. A shader that matches both the vertex and the fragment markers is
     * treated as a vertex shader, because the vertex test comes first.
     */
    @Inject(method = "parseShader(Ljava/lang/String;Lorg/embeddedt/embeddium/impl/gl/shader/ShaderConstants;)Ljava/lang/String;", 
            at = @At("RETURN"), 
            cancellable = true)
    private static void vrrw$injectPbrCode(String src, ShaderConstants constants, CallbackInfoReturnable<String> cir) {
        try {
            String result = cir.getReturnValue();
            if (result == null || result.isEmpty()) {
                return;
            }

            // Already processed? Skip.
            if (result.contains("v_VrrwEncodedAlpha")) {
                // The marker name appears in both injected shader kinds, so a string that already
                // holds it is left alone and nothing is injected twice.
                return;
            }

            // Check shader type by looking for vertex or fragment shader markers
            boolean isBlockVertexShader = result.contains("gl_Position") && 
                                         result.contains("_vert_color") &&
                                         result.contains("v_Color");
            
            // Only consulted when the vertex test fails; source that matches neither test passes
            // through unchanged, though setReturnValue is still called with the same text.
            boolean isBlockFragmentShader = result.contains("fragColor") && 
                                           result.contains("v_Color") &&
                                           result.contains("v_WorldPos");

            // =========================================
            // VERTEX SHADER: Add encoded alpha output
            // =========================================
            if (isBlockVertexShader) {
                System.out.println("[VRRW-PBR] Injecting PBR code into VERTEX shader");
                result = vrrw$injectVertexShader(result);
                System.out.println("[VRRW-PBR] Vertex shader now contains v_VrrwEncodedAlpha: " + result.contains("v_VrrwEncodedAlpha"));
            }
            // =========================================
            // FRAGMENT SHADER: Add PBR processing
            // =========================================
            else if (isBlockFragmentShader) {
                System.out.println("[VRRW-PBR] Injecting PBR code into FRAGMENT shader");
                result = vrrw$injectFragmentShader(result);
                System.out.println("[VRRW-PBR] Fragment shader now contains vrrw_applyPbrMetallic: " + result.contains("vrrw_applyPbrMetallic"));
            }

            // Reached only if neither helper threw, so after an exception the caller still
            // receives Embeddium's unmodified output.
            cir.setReturnValue(result);
        } catch (Exception e) {
            // Exceptions are printed and swallowed so that a failed splice never stops shader
            // parsing.
            System.out.println("[VRRW-PBR] ERROR in shader injection: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * With MULTILINE, '^' matches at every line start, so an indented declaration anywhere in the
     * file is found; group 1 keeps the declaration so "$1" can write it back unchanged.
     */
    @Unique
    private static final Pattern OUT_V_COLOR_PATTERN = Pattern.compile(
        "^(\\s*out\\s+vec4\\s+v_Color\\s*;)", Pattern.MULTILINE);

    @Unique
    private static final Pattern IN_V_COLOR_PATTERN = Pattern.compile(
        "^(\\s*in\\s+vec4\\s+v_Color\\s*;)", Pattern.MULTILINE);

    @Unique
    private static final Pattern OUT_FRAG_COLOR_PATTERN = Pattern.compile(
        "^(\\s*out\\s+vec4\\s+fragColor\\s*;)", Pattern.MULTILINE);

    /**
     * This pattern is unanchored and takes the first match, so a "void main()" inside a comment
     * earlier in the file would receive the functions instead.
     */
    @Unique
    private static final Pattern VOID_MAIN_PATTERN = Pattern.compile(
        "(void\\s+main\\s*\\(\\s*\\)\\s*\\{)");

    /**
     * Matches from v_Color up to the first semicolon; the [^;]* part takes in the lightmap call's
     * arguments, whatever they are.
     */
    @Unique
    private static final Pattern V_COLOR_LIGHTMAP_PATTERN = Pattern.compile(
        "(v_Color\\s*=\\s*_vert_color\\s*\\*\\s*_sample_lightmap[^;]*;)");

    /**
     * The declaration is added first, and the assignment only when that declaration made it into
     * the text.
     */
    @Unique
    private static String vrrw$injectVertexShader(String src) {
        String result = src;

        // 1. Add out float v_VrrwEncodedAlpha after out vec4 v_Color declaration
        Matcher outColorMatcher = OUT_V_COLOR_PATTERN.matcher(result);
        if (outColorMatcher.find()) {
            // For example, "out vec4 v_Color;" becomes "out vec4 v_Color;\nout float
            // v_VrrwEncodedAlpha;". replaceFirst rescans from the start, which gives the same
            // first match that find() located.
            result = outColorMatcher.replaceFirst("$1\nout float v_VrrwEncodedAlpha;");
            System.out.println("[VRRW-PBR] Added v_VrrwEncodedAlpha output to vertex shader");
        } else {
            System.out.println("[VRRW-PBR] WARNING: Could not find 'out vec4 v_Color' in vertex shader");
        }

        // 2. Capture the encoded alpha BEFORE it's multiplied into v_Color
        // The pattern is: v_Color = _vert_color * _sample_lightmap(...);
        // We add: v_VrrwEncodedAlpha = _vert_color.a; before it
        Matcher lightmapMatcher = V_COLOR_LIGHTMAP_PATTERN.matcher(result);
        // Requiring the declaration keeps the shader from assigning an undeclared variable. The
        // warning below also prints when only the declaration was missing.
        if (result.contains("out float v_VrrwEncodedAlpha;") && lightmapMatcher.find()) {
            // The assignment goes before the lightmap line, so it copies the raw vertex alpha
            // rather than anything derived from the product.
            result = lightmapMatcher.replaceFirst("v_VrrwEncodedAlpha = _vert_color.a;\n    $1");
            System.out.println("[VRRW-PBR] Added v_VrrwEncodedAlpha assignment before lightmap multiplication");
        } else {
            System.out.println("[VRRW-PBR] WARNING: Could not find lightmap multiplication in vertex shader");
        }

        return result;
    }

    /**
     * Four independent splices; the final apply block is added only if the first three all
     * succeeded.
     */
    @Unique
    private static String vrrw$injectFragmentShader(String src) {
        String result = src;

        // 1. Add in float v_VrrwEncodedAlpha after in vec4 v_Color
        Matcher inColorMatcher = IN_V_COLOR_PATTERN.matcher(result);
        if (inColorMatcher.find()) {
            result = inColorMatcher.replaceFirst("$1\nin float v_VrrwEncodedAlpha;");
            System.out.println("[VRRW-PBR] Added v_VrrwEncodedAlpha input to fragment shader");
        } else {
            System.out.println("[VRRW-PBR] WARNING: Could not find 'in vec4 v_Color' in fragment shader");
        }

        // 2. Add PBR uniforms after fragColor declaration
        Matcher outFragMatcher = OUT_FRAG_COLOR_PATTERN.matcher(result);
        // Both uniforms are placed right after the fragColor output declaration, ahead of main and
        // the functions that use them.
        if (outFragMatcher.find()) {
            String pbrHeader = "\n" +
                "\nuniform float u_VrrwPbrMetallicEnabled;" +
                "\nuniform float u_VrrwTime;";
            result = outFragMatcher.replaceFirst("$1" + pbrHeader);
            System.out.println("[VRRW-PBR] Added PBR uniforms to fragment shader");
        } else {
            System.out.println("[VRRW-PBR] WARNING: Could not find 'out vec4 fragColor' in fragment shader");
        }

        // 3. Add PBR functions before void main
        Matcher mainMatcher = VOID_MAIN_PATTERN.matcher(result);
        if (mainMatcher.find()) {
            // quoteReplacement keeps any '$' or '\' in the GLSL text from being read as a group
            // reference, while the appended "\n$1" puts the main header back after it. The
            // functions read the alpha as a byte: values from 128 to 254 pass, bits 4–6 pick a
            // color, bits 1–3 give intensity/7 and bit 0 enables glitter. For example, 181 gives
            // color 3, intensity 2/7 ≈ 0.29 and glitter on. Color indices 4 to 7 all return the
            // grey default.
            result = mainMatcher.replaceFirst(java.util.regex.Matcher.quoteReplacement(PBR_FUNCTIONS) + "\n$1");
            System.out.println("[VRRW-PBR] Added PBR functions before main()");
        } else {
            System.out.println("[VRRW-PBR] WARNING: Could not find 'void main()' in fragment shader");
        }

        // 4. Apply PBR after the last assignment to fragColor
        String pbrApplyCode = "\n" +
            "    if (u_VrrwPbrMetallicEnabled > 0.5 && v_VrrwEncodedAlpha >= 0.5 && v_VrrwEncodedAlpha < 0.999) {\n" +
            "        // Correct the brightness reduction caused by alpha being used as brightness multiplier\n" +
            "        vec3 correctedColor = fragColor.rgb / max(v_VrrwEncodedAlpha, 0.5);\n" +
            "        fragColor.rgb = vrrw_applyPbrMetallic(correctedColor, v_VrrwEncodedAlpha, u_VrrwTime, v_WorldPos);\n" +
            "    }\n";

        // The insertion must stay before the last closing brace
        int lastBrace = result.lastIndexOf("}");
        // lastBrace is measured before the insertion and bounds the search, so the block lands
        // inside the final closing brace. The three contains checks make sure every name the block
        // uses is declared.
        if (lastBrace > 0 && result.contains("in float v_VrrwEncodedAlpha;")
                && result.contains("uniform float u_VrrwTime;")
                && result.contains("vec3 vrrw_applyPbrMetallic(")) {
            // Find the last fragColor assignment before the closing brace
            int insertPos = result.lastIndexOf("fragColor = _linearFog");
            // The fog assignment is preferred; otherwise the last plain "fragColor =" is used.
            // insertPos > 0 below treats a match at index 0 as not found.
            if (insertPos < 0) {
                // Fall back to any fragColor assignment
                insertPos = result.lastIndexOf("fragColor =");
            }
            if (insertPos > 0) {
                // Find the end of this line (semicolon)
                int lineEnd = result.indexOf(";", insertPos);
                // Requires that the semicolon ending that statement come before the last brace;
                // otherwise nothing is inserted and no warning is printed.
                if (lineEnd > 0 && lineEnd < lastBrace) {
                    // The block acts only on alpha in [0.5, 0.999), the byte range 128 to 254.
                    // Because alpha is at least 0.5 there, dividing by it undoes its use as a
                    // brightness multiplier: for example, rgb 0.3 with alpha 0.6 becomes 0.5
                    // before the metallic mix.
                    result = result.substring(0, lineEnd + 1) + pbrApplyCode + result.substring(lineEnd + 1);
                    System.out.println("[VRRW-PBR] Inserted PBR apply code after fragColor assignment");
                }
            } else {
                System.out.println("[VRRW-PBR] WARNING: Could not find 'fragColor =' in fragment shader");
            }
        }

        return result;
    }
}
