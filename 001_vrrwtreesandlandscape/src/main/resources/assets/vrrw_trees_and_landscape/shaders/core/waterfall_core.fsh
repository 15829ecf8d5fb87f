#version 150

// The falling sheet in its plainest working form: the water's tint (or the colour mode's), streaks of foam
// running down the flow (finer at the AAA quality), sun shading, and a fade out at the maximum distance.

uniform float uMaxDistance;
uniform float uFoamStrength;
uniform int uQuality;
uniform int uWaterColorMode;
uniform float uWaterClarity;
uniform vec3 uSunDirection;
uniform int uUseA2C;

in vec2 sheetUv;
in vec3 tint;
in vec3 sheetNormal;
in vec3 worldPos;
in float light;
in float viewDistance;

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

// Water colour modes: 0 vanilla blue, 1 clear, 2 ocean, 3 natural.
vec3 waterTint(vec3 base, int mode) {
    if (mode == 1) return mix(base, vec3(0.55, 0.80, 0.90), 0.4);
    if (mode == 2) return mix(base, vec3(0.05, 0.25, 0.50), 0.5);
    if (mode == 3) return mix(base, vec3(0.25, 0.40, 0.30), 0.5);
    return base;
}

void main() {
    float streaks = noise(vec2(sheetUv.x * 4.0, sheetUv.y * 0.8));
    if (uQuality == 1) {
        streaks = mix(streaks, noise(vec2(sheetUv.x * 11.0, sheetUv.y * 2.0)), 0.35);
    }
    float foam = uFoamStrength * smoothstep(0.55, 0.9, streaks);
    float shade = 0.6 + 0.4 * abs(dot(sheetNormal, normalize(uSunDirection)));
    vec3 color = mix(waterTint(tint, uWaterColorMode) * shade, vec3(1.0), foam) * (0.35 + 0.65 * light);
    float alpha = mix(0.9, 0.6, clamp(uWaterClarity, 0.0, 1.0)) * (1.0 - smoothstep(0.8 * uMaxDistance, uMaxDistance, viewDistance));
    // Without alpha to coverage the thinnest water is cut away rather than blended.
    if (uUseA2C == 0 && alpha < 0.05) {
        discard;
    }
    fragColor = vec4(color, max(alpha, foam));
}
