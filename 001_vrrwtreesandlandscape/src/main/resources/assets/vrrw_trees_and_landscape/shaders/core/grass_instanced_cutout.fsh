#version 150

// The card's tile of the grass atlas (the variants side by side on Sampler0), cut out by its alpha. Light,
// day and the terrain's horizon shadow shade its RGB only; alpha only decides coverage.
uniform sampler2D Sampler0;
uniform sampler2D TerrainHorizonSampler;
uniform vec4 FogColor;
uniform float AlphaCutoff;
uniform float uDayFactor;
uniform int uCoverageMode;
uniform int uGrassVariantCount;
uniform float uTerrainHorizonEnabled;
uniform vec4 uTerrainHorizonGrid;
uniform vec4 uTerrainHorizonInfo;

in vec2 vTileUv;
in float vVariant;
in vec3 vShadedColor;
in float vFade;
in float vDitherThreshold;
in float vFarTex;
in float vFogAmount;
in vec3 vRelative;

out vec4 fragColor;

void main() {
    if (vFade < vDitherThreshold) discard;
    float tiles = float(max(uGrassVariantCount, 1));
    vec2 atlasUv = vec2((vVariant + vTileUv.x) / tiles, vTileUv.y);
    vec2 gradX = dFdx(vTileUv) / vec2(tiles, 1.0) * (1.0 + vFarTex);
    vec2 gradY = dFdy(vTileUv) / vec2(tiles, 1.0) * (1.0 + vFarTex);
    vec4 texel = textureGrad(Sampler0, atlasUv, gradX, gradY);
    float coverage = texel.a;
    if (coverage < AlphaCutoff) discard;
    float edgeCoverage = clamp((coverage - AlphaCutoff) / max(fwidth(coverage), 0.0001), 0.0, 1.0);

    float horizonShade = 1.0;
    if (uTerrainHorizonEnabled > 0.5) {
        vec2 cell = (vRelative.xz - uTerrainHorizonGrid.xy) * uTerrainHorizonGrid.z / uTerrainHorizonInfo.xy;
        float horizon = texture(TerrainHorizonSampler, cell).r * 255.0 + uTerrainHorizonGrid.w;
        horizonShade = vRelative.y + uTerrainHorizonInfo.z > horizon ? 1.0 : 1.0 - uTerrainHorizonInfo.w;
    }
    vec3 shadedColor = vShadedColor * horizonShade * (0.35 + 0.65 * uDayFactor);
    vec3 litGrass = shadedColor * texel.rgb;
    float outputAlpha = uCoverageMode == 2 ? edgeCoverage : 1.0;
    fragColor = vec4(mix(litGrass, FogColor.rgb, vFogAmount * FogColor.a), outputAlpha);
}
