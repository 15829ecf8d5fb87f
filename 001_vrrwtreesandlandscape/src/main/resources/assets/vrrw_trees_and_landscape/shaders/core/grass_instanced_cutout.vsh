#version 150

// One grass card: Position is its corner (x -1..1, y 0..1); each instance record is one block cell drawn with
// uPhysicalPlanes crossed cards. InstanceCell: world X (signed 28 bits) with the atlas variant in the top nibble,
// Y (smooth records: 16 bits, then the slope bytes), Z. InstanceColor: the tint with its light.
in vec3 Position;
in ivec3 InstanceCell;
in uint InstanceColor;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform float FogStart;
uniform float FogEnd;
uniform vec3 uCameraPos;
uniform int uCameraBlockX;
uniform int uCameraBlockZ;
uniform float uTime;
uniform float uViewDistanceSq;
uniform float uWaveDistanceSq;
uniform float uLodDistanceSq;
uniform float uWidth;
uniform float uHeight;
uniform float uWindStrength;
uniform float uWindSpeed;
uniform int uPhysicalPlanes;
uniform int uPlaneBandContract;
uniform int uBladesPerBlock;
uniform int uDensity;
uniform float uAmountMultiplier;
uniform int uColorVariation;
uniform int uSmoothLod;
uniform float uLodFadeStartSq;
uniform float uWaveFadeStartSq;
uniform float uViewFadeStartSq;
uniform float uFarTexDistanceSq;
uniform float uFarTexFadeStartSq;
uniform float uSlopeTilt;
uniform float uColorSpread;
uniform float uColorWarmth;
uniform float uTipWarmth;
uniform int uGrassVariantCount;

out vec2 vUv;
out vec3 vColor;
out vec2 vHorizonXZ;
out float vFade;
out float vDitherThreshold;
out float vFarBlend;
out float vBlockLight;
out float vFogAmount;

void main() {
    int packedX = InstanceCell.x;
    int worldX = (packedX << 4) >> 4;
    int variant = (packedX >> 28) & 15;
    int worldY = uSmoothLod != 0 ? (InstanceCell.y << 16) >> 16 : InstanceCell.y;
    int planes = clamp(uPhysicalPlanes, 1, 15);
    int plane = gl_InstanceID % planes;

    vec3 rel = vec3(float(worldX - uCameraBlockX) + 0.5, float(worldY) + 1.0, float(InstanceCell.z - uCameraBlockZ) + 0.5) - uCameraPos;
    float distSq = dot(rel.xz, rel.xz);
    float hash = fract(sin(float(worldX) * 12.9898 + float(InstanceCell.z) * 78.233 + float(plane) * 37.719) * 43758.5453);

    // Whole cards leave with distance and with a smaller amount; their PNG alpha is never faded.
    float amount = float(max(uBladesPerBlock, 1) * (uDensity + 1)) / 3.0 * clamp(uAmountMultiplier, 0.25, 5.0);
    float fade = (1.0 - smoothstep(uViewFadeStartSq, uViewDistanceSq, distSq)) * clamp(amount / float(planes), 0.0, 1.0);
    if (uSmoothLod != 0 && plane > 0) fade = min(fade, 1.0 - smoothstep(uLodFadeStartSq, uLodDistanceSq, distSq));
    vFade = fade;
    vDitherThreshold = hash;
    if (fade < vDitherThreshold) {
        gl_Position = vec4(0.0, 0.0, 2.0, 1.0);
        return;
    }

    float spread = uPlaneBandContract != 0 ? 3.14159265 / float(planes) : 3.14159265 / 15.0;
    float angle = float(plane) * spread + hash * 6.2831853;
    float cardX = mix(-1.0, 1.0, Position.x * 0.5 + 0.5);
    float cardY = Position.y;
    float height = uHeight * (0.75 + 0.5 * hash);
    float wave = 1.0 - smoothstep(uWaveFadeStartSq, uWaveDistanceSq, distSq);
    float sway = uWindStrength * wave * sin(uTime * uWindSpeed + float(worldX) * 0.37 + float(InstanceCell.z) * 0.21);
    vec2 slope = uSmoothLod != 0
            ? vec2(float((InstanceCell.y >> 16) & 255), float((InstanceCell.y >> 24) & 255)) / 127.5 - 1.0
            : vec2(0.0);
    vec3 base = rel + vec3(cos(angle), 0.0, sin(angle)) * (cardX * uWidth * 0.5);
    base.xz += (slope * uSlopeTilt + vec2(sway)) * (cardY * height);

    vec4 viewPosition = ModelViewMat * vec4(base, 1.0);
    vec3 worldUpView = mat3(ModelViewMat) * vec3(0.0, 1.0, 0.0);
    vec3 cardUpView = worldUpView * (cardY * height);
    viewPosition.xyz += cardUpView;
    gl_Position = ProjMat * viewPosition;

    int rows = (max(uGrassVariantCount, 1) + 3) / 4;
    vUv = (vec2(float(variant % 4), float(variant / 4)) + vec2(cardX * 0.5 + 0.5, 1.0 - cardY)) / vec2(4.0, float(rows));

    uint color = InstanceColor;
    vec3 tint = uSmoothLod != 0
            ? vec3(float((color >> 12u) & 63u), float((color >> 6u) & 63u), float(color & 63u)) / 63.0
            : vec3(float((color >> 16u) & 255u), float((color >> 8u) & 255u), float(color & 255u)) / 255.0;
    vBlockLight = uSmoothLod != 0 ? float((color >> 18u) & 15u) / 15.0 : 0.0;
    float variation = uColorVariation != 0 ? (hash - 0.5) * uColorSpread : 0.0;
    vec3 warmth = vec3(1.0 + 0.1 * uColorWarmth + 0.2 * uTipWarmth * cardY, 1.0, 1.0 - 0.1 * uColorWarmth - 0.2 * uTipWarmth * cardY);
    vColor = tint * warmth * (1.0 + variation);
    vHorizonXZ = rel.xz;
    vFarBlend = smoothstep(uFarTexFadeStartSq, uFarTexDistanceSq, distSq);
    vFogAmount = smoothstep(FogStart, FogEnd, length(viewPosition.xyz));
}
