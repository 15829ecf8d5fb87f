#version 150

// One grass card per instance of a cell record. The shared quad's Position is (x in -1..1, y in 0..1). A record
// (divisor 15) is InstanceCell = (x with the variant in its top nibble, y with the slope bytes above bit 16, z)
// and InstanceColor = (block light << 18 | r << 12 | g << 6 | b, 6-bit tint already lit by the sky; the top byte
// is the quarter-block top offset). The instance's place among the record's 15 is its plane.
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

out vec2 vTileUv;
out float vVariant;
out vec3 vShadedColor;
out float vFade;
out float vDitherThreshold;
out float vFarTex;
out float vFogAmount;
out vec3 vRelative;

float hash(int a, int b, int c) {
    return fract(sin(float(a) * 12.9898 + float(b) * 78.233 + float(c) * 37.719) * 43758.5453);
}

void main() {
    int packedX = InstanceCell.x;
    int worldX = (packedX << 4) >> 4;
    int variant = (packedX >> 28) & 15;
    int worldY = InstanceCell.y & 0xFFFF;
    int worldZ = InstanceCell.z;
    int plane = gl_InstanceID % 15;

    // Planes past the record's count, and records past the configured amount, are not drawn.
    int planes = clamp(uPhysicalPlanes, 1, 15);
    float amount = float(clamp(uBladesPerBlock, 1, 3) + (uDensity >= 2 ? 1 : 0)) * clamp(uAmountMultiplier, 0.25, 5.0);
    if (plane >= planes || float(plane) >= ceil(amount) || uPlaneBandContract < 0) {
        gl_Position = vec4(0.0, 0.0, 2.0, 1.0);
        return;
    }

    float seedA = hash(worldX, worldZ, plane);
    float seedB = hash(worldZ, plane, worldX);
    float topOffset = float((InstanceColor >> 24u) & 255u) * 0.25;
    float slopeX = float((InstanceCell.y >> 16) & 255) / 127.5 - 1.0;
    float slopeZ = float((InstanceCell.y >> 24) & 255) / 127.5 - 1.0;
    vec3 base = vec3(float(worldX - uCameraBlockX) + seedA, float(worldY) + 1.0 + topOffset,
            float(worldZ - uCameraBlockZ) + seedB) - uCameraPos;
    base.y += (slopeX * (seedA - 0.5) + slopeZ * (seedB - 0.5)) * uSlopeTilt;
    float distanceSq = dot(base.xz, base.xz);

    // Whole cards leave with distance, by a stable per-card threshold (never by fading the texture's alpha).
    float lodStart = uSmoothLod == 1 ? uLodFadeStartSq : uLodDistanceSq;
    float viewStart = uSmoothLod == 1 ? uViewFadeStartSq : uViewDistanceSq;
    float fade = (1.0 - smoothstep(viewStart, max(uViewDistanceSq, viewStart + 1.0), distanceSq))
            * (1.0 - 0.5 * smoothstep(lodStart, max(uLodDistanceSq, lodStart + 1.0), distanceSq) * float(plane > 0));
    vDitherThreshold = hash(worldX, plane, worldZ);
    if (fade < vDitherThreshold) {
        gl_Position = vec4(0.0, 0.0, 2.0, 1.0);
        return;
    }
    vFade = fade;

    float angle = (float(plane) + seedA) * 2.39996;
    vec3 across = vec3(cos(angle), 0.0, sin(angle));
    float cardX = mix(-1.0, 1.0, Position.x * 0.5 + 0.5) * uWidth * 0.5;
    float cardY = Position.y;
    float height = uHeight * (0.75 + 0.5 * seedB);
    float wave = 1.0 - smoothstep(uWaveFadeStartSq, max(uWaveDistanceSq, uWaveFadeStartSq + 1.0), distanceSq);
    float sway = sin(uTime * uWindSpeed + float(worldX) * 0.35 + float(worldZ) * 0.27) * uWindStrength * wave * cardY * cardY;

    vec4 viewPosition = ModelViewMat * vec4(base + across * cardX + vec3(sway, 0.0, sway * 0.5), 1.0);
    vec3 worldUpView = mat3(ModelViewMat) * vec3(0.0, 1.0, 0.0);
    vec3 cardUpView = worldUpView * (cardY * height);
    viewPosition.xyz += cardUpView;
    gl_Position = ProjMat * viewPosition;

    vec3 tint = vec3(float((InstanceColor >> 12u) & 63u), float((InstanceColor >> 6u) & 63u), float(InstanceColor & 63u)) / 63.0;
    float blockLight = float((InstanceColor >> 18u) & 15u) / 15.0;
    float variation = uColorVariation == 1 ? (seedB - 0.5) * uColorSpread : 0.0;
    vec3 warm = vec3(1.0 + uColorWarmth * 0.1, 1.0, 1.0 - uColorWarmth * 0.1);
    vec3 tip = mix(vec3(1.0), vec3(1.0 + uTipWarmth * 0.15, 1.0 + uTipWarmth * 0.05, 1.0), cardY);
    vShadedColor = clamp(tint * (1.0 + variation) * warm * tip + vec3(blockLight * 0.2), 0.0, 1.0);

    vTileUv = vec2(Position.x * 0.5 + 0.5, 1.0 - cardY);
    vVariant = float(uGrassVariantCount > 0 ? min(variant, uGrassVariantCount - 1) : 0);
    vFarTex = smoothstep(uFarTexFadeStartSq, max(uFarTexDistanceSq, uFarTexFadeStartSq + 1.0), distanceSq);
    vFogAmount = smoothstep(FogStart, FogEnd, length(viewPosition.xyz));
    vRelative = base;
}
