#version 150

uniform sampler2D Sampler0;
uniform sampler2D TerrainHorizonSampler;
uniform vec4 FogColor;
uniform float AlphaCutoff;
uniform int uCoverageMode;
uniform float uDayFactor;
uniform float uTerrainHorizonEnabled;
uniform vec4 uTerrainHorizonGrid;
uniform vec4 uTerrainHorizonInfo;

in vec2 vUv;
in vec3 vColor;
in vec2 vHorizonXZ;
in float vFade;
in float vDitherThreshold;
in float vFarBlend;
in float vBlockLight;
in float vFogAmount;

out vec4 fragColor;

void main() {
    if (vFade < vDitherThreshold) discard;
    // Far cards sample a coarser mip.
    float blur = 1.0 + vFarBlend;
    vec4 texel = textureGrad(Sampler0, vUv, dFdx(vUv) * blur, dFdy(vUv) * blur);
    float coverage = texel.a;
    if (coverage < AlphaCutoff) discard;
    float edgeCoverage = clamp((coverage - AlphaCutoff) / max(fwidth(coverage), 1.0e-4) + 0.5, 0.0, 1.0);

    // The terrain horizon map shades grass the sun cannot reach (red: shadow amount).
    vec2 horizonUv = (vHorizonXZ - uTerrainHorizonGrid.xy) * uTerrainHorizonGrid.z / max(uTerrainHorizonInfo.xy, vec2(1.0));
    float horizonShade = 1.0 - uTerrainHorizonEnabled * uTerrainHorizonInfo.w * texture(TerrainHorizonSampler, horizonUv).r;
    vec3 shadedColor = vColor * max(uDayFactor * horizonShade, vBlockLight);
    vec3 litGrass = shadedColor * texel.rgb;
    float outputAlpha = uCoverageMode == 2 ? edgeCoverage : 1.0;
    fragColor = vec4(mix(litGrass, FogColor.rgb, vFogAmount), outputAlpha);
}
