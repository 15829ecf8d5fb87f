#version 150

// The mod's solid terrain shader in its plainest working form: vanilla's solid look (texture, vertex colour,
// light map, fog) with a simple use of each material parameter: sun shading, metallic sheen, depth from the
// albedo or the relief atlas, world-space pattern layers, the terrain horizon shadow and glowing lava.

uniform sampler2D Sampler0;
uniform sampler2D PbrDataSampler;
uniform sampler2D SurfaceNetTypeLut;
uniform sampler2D SurfaceNetReliefAtlas;
uniform sampler2D VrrwMaterialPattern;
uniform sampler2D TerrainHorizonSampler;

uniform vec4 ColorModulator;
uniform float FogStart;
uniform float FogEnd;
uniform vec4 FogColor;

uniform vec4 uSunDir;                    // direction, Lambert weight
uniform float uTerrainShadeStrength;
uniform float uReliefMipCompensation;
uniform float uGrazingAngleMin;
uniform float uPbrMetallicEnabled;       // material table uploaded
uniform float uPbrEffectsEnabled;
uniform float uPatternEffectsEnabled;
uniform float uVrrwAnimTicks;
uniform vec4 uDepthLiteParams;           // mode (0 off, 1 ordinary, 2 with SurfaceNet), strength, contrast, invert
uniform vec2 uDepthLiteFade;             // fade start, end
uniform vec2 uSurfaceDepthParams;        // SurfaceNet strength, contrast
uniform vec4 uDepthLiteGlobal;           // ordinary, use albedo, SurfaceNet, fallbacks
uniform vec4 uMaterialPatternParams;     // atlas bound, range, scale, flags
uniform vec4 uSurfaceNetPatternParams;   // slot, amount, scale, contrast
uniform vec4 uSurfaceNetReliefAtlasInfo; // columns, rows, max LOD, tiles
uniform vec4 uPatternStyle0;             // layer 1-4 intensities
uniform vec4 uPatternStyle1;             // layer 1-4 scales
uniform vec4 uPatternStyle2;             // layer 1-4 blend modes
uniform vec3 uPatternStyle5;             // layer 5 intensity, scale, blend mode
uniform float uTerrainHorizonEnabled;
uniform vec4 uTerrainHorizonGrid;        // grid origin x/z from the camera, cells per block, minimum build height
uniform vec4 uTerrainHorizonInfo;        // width, height, camera y, opacity
uniform float uLavaFlowSpeed;
uniform float uLavaGlowIntensity;
uniform float uLavaCrustAmount;
uniform float uLavaCrackWidth;
uniform float uLavaEmbersEnabled;
uniform float uLavaEmbersIntensity;
uniform float uLavaSparksEnabled;
uniform float uLavaSparksIntensity;

in float vertexDistance;
in vec4 vertexColor;
in vec2 texCoord0;
in vec3 viewPos;
in vec3 worldPos;
in vec3 normal;
in float lavaMarker;

out vec4 fragColor;

float hash(vec2 p) {
    return fract(sin(dot(p, vec2(127.1, 311.7))) * 43758.5453);
}

float noise(vec2 p) {
    vec2 i = floor(p);
    vec2 f = fract(p);
    f = f * f * (3.0 - 2.0 * f);
    return mix(mix(hash(i), hash(i + vec2(1.0, 0.0)), f.x), mix(hash(i + vec2(0.0, 1.0)), hash(i + vec2(1.0, 1.0)), f.x), f.y);
}

// Each horizon cell keeps the height (quarter blocks above the minimum build height, plus one) below which
// the sun is hidden, and its softness.
float horizonShadow() {
    vec2 cell = (viewPos.xz - uTerrainHorizonGrid.xy) * uTerrainHorizonGrid.z;
    if (uTerrainHorizonEnabled < 0.5 || any(lessThan(cell, vec2(0.0))) || any(greaterThanEqual(cell, uTerrainHorizonInfo.xy))) {
        return 0.0;
    }
    vec3 texel = texelFetch(TerrainHorizonSampler, ivec2(cell), 0).rgb * 255.0;
    float threshold = (texel.r + texel.g * 256.0 - 1.0) * 0.25 + uTerrainHorizonGrid.w;
    float softness = texel.b / 159.375 + 0.15;
    float y = uTerrainHorizonInfo.z + viewPos.y;
    return uTerrainHorizonInfo.w * (1.0 - smoothstep(threshold - softness, threshold + softness, y));
}

// Height in 0..1: the relief atlas's first tile (of the type material 0 maps to) where SurfaceNet depth is on,
// else the albedo's brightness.
float surfaceHeight(vec3 albedo) {
    float height = dot(albedo, vec3(0.299, 0.587, 0.114));
    if (uDepthLiteParams.x > 1.5 && uSurfaceNetReliefAtlasInfo.w > 0.0) {
        float tile = texelFetch(SurfaceNetTypeLut, ivec2(0, 0), 0).g * 255.0;
        vec2 grid = max(uSurfaceNetReliefAtlasInfo.xy, vec2(1.0));
        vec2 origin = vec2(mod(tile, grid.x), floor(tile / grid.x));
        float lod = uSurfaceNetReliefAtlasInfo.z * (1.0 - uReliefMipCompensation) * clamp(vertexDistance / 32.0, 0.0, 1.0);
        float relief = textureLod(SurfaceNetReliefAtlas, (origin + fract(worldPos.xz)) / grid, lod).r;
        height = mix(height, pow(relief, uSurfaceDepthParams.y), clamp(uSurfaceDepthParams.x, 0.0, 1.0));
    }
    return uDepthLiteParams.w > 0.5 ? 1.0 - height : height;
}

vec3 blendLayer(vec3 color, float value, float amount, float mode) {
    vec3 blended = mode < 0.5 ? color * (0.5 + value) : (mode < 1.5 ? color + value * 0.25 : mix(color, vec3(value), 0.5));
    return mix(color, blended, clamp(amount, 0.0, 1.0));
}

vec3 patterns(vec3 color) {
    if (uPatternEffectsEnabled < 0.5 || uMaterialPatternParams.x < 0.5) {
        return color;
    }
    vec2 p = worldPos.xz / 16.0 * uMaterialPatternParams.z;
    float fade = 1.0 - smoothstep(0.0, 96.0 * uMaterialPatternParams.y, vertexDistance);
    vec4 style = uPatternStyle0 * fade;
    color = blendLayer(color, texture(VrrwMaterialPattern, p * uPatternStyle1.x).r, style.x, uPatternStyle2.x);
    color = blendLayer(color, texture(VrrwMaterialPattern, p * uPatternStyle1.y).g, style.y, uPatternStyle2.y);
    color = blendLayer(color, texture(VrrwMaterialPattern, p * uPatternStyle1.z).b, style.z, uPatternStyle2.z);
    color = blendLayer(color, texture(VrrwMaterialPattern, p * uPatternStyle1.w).a, style.w, uPatternStyle2.w);
    color = blendLayer(color, texture(VrrwMaterialPattern, p * uPatternStyle5.y).r, uPatternStyle5.x * fade, uPatternStyle5.z);
    if (uSurfaceNetPatternParams.x > 0.5 && normal.y > 0.5) {
        float value = pow(texture(VrrwMaterialPattern, p * uSurfaceNetPatternParams.z).r, uSurfaceNetPatternParams.w);
        color = blendLayer(color, value, uSurfaceNetPatternParams.y * fade, 0.0);
    }
    return color;
}

vec3 lava(vec3 color) {
    float t = uVrrwAnimTicks / 20.0 * uLavaFlowSpeed;
    float flow = noise(worldPos.xz * 0.8 + vec2(t * 0.3, t * 0.2));
    float crack = smoothstep(uLavaCrackWidth, 0.0, abs(flow - 0.5));
    float crust = uLavaCrustAmount * (1.0 - crack);
    vec3 glow = color * (1.0 + uLavaGlowIntensity * (0.5 + 0.5 * sin(t * 3.0 + flow * 6.2832)));
    vec3 result = mix(glow, color * 0.35, clamp(crust, 0.0, 1.0));
    float ember = step(0.97, hash(floor(worldPos.xz * 4.0) + floor(t * 2.0)));
    float spark = step(0.995, hash(floor(worldPos.xz * 8.0) + floor(t * 8.0)));
    return result + vec3(1.0, 0.5, 0.1) * (uLavaEmbersEnabled * uLavaEmbersIntensity * ember + uLavaSparksEnabled * uLavaSparksIntensity * spark);
}

void main() {
    vec4 albedo = texture(Sampler0, texCoord0);
    vec4 color = albedo * vertexColor * ColorModulator;
    vec3 n = normalize(normal);
    vec3 sun = normalize(uSunDir.xyz);
    float lambert = max(dot(n, sun), 0.0);
    float shadow = horizonShadow();
    color.rgb *= mix(1.0, (0.55 + 0.45 * lambert) * (1.0 - shadow), uSunDir.w * uTerrainShadeStrength);

    if (uPbrMetallicEnabled * uPbrEffectsEnabled > 0.5) {
        vec4 material = texelFetch(PbrDataSampler, ivec2(0, 1), 0);
        vec3 view = normalize(-viewPos);
        float sheen = pow(max(dot(reflect(-sun, n), view), 0.0), 16.0) * material.g * 2.0;
        color.rgb += albedo.rgb * sheen;
    }

    float depthFade = 1.0 - smoothstep(uDepthLiteFade.x, uDepthLiteFade.y, vertexDistance);
    float depthOn = uDepthLiteParams.x > 0.5 ? max(uDepthLiteGlobal.x * uDepthLiteGlobal.y, max(uDepthLiteGlobal.z, uDepthLiteGlobal.w)) : 0.0;
    if (depthOn * depthFade > 0.0) {
        vec3 view = normalize(-viewPos);
        float grazing = max(abs(dot(n, view)), uGrazingAngleMin);
        float cavity = pow(1.0 - surfaceHeight(albedo.rgb), uDepthLiteParams.z);
        color.rgb *= clamp(1.0 - uDepthLiteParams.y * cavity * depthOn * depthFade / grazing, 0.0, 1.0);
    }

    color.rgb = patterns(color.rgb);
    if (lavaMarker > 0.5) {
        color.rgb = lava(color.rgb);
    }

    float fog = vertexDistance <= FogStart ? 0.0 : smoothstep(FogStart, FogEnd, vertexDistance);
    fragColor = vec4(mix(color.rgb, FogColor.rgb, fog * FogColor.a), color.a);
}
