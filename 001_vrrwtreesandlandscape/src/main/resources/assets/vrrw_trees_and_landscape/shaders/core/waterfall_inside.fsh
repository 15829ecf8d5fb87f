#version 150

// Seen from inside falling water, in its plainest working form: streaks of water running across the screen in
// the fall's direction, thicker when facing the sheet, tinted by the water colour mode and clarity.

uniform float uTime;
uniform float uStrength;
uniform float uFlowSpeed;
uniform vec2 uFlowDirection; // the fall's direction on screen
uniform float uFacing;       // how squarely the camera faces the sheet
uniform float uSeed;
uniform float uAspect;
uniform int uWaterColorMode;
uniform float uWaterClarity;

in vec2 screenUv;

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
    vec2 p = (screenUv * 2.0 - 1.0) * vec2(uAspect, 1.0);
    vec2 along = normalize(uFlowDirection + vec2(0.0, 1e-4));
    vec2 across = vec2(-along.y, along.x);
    float u = dot(p, across) * 12.0 + uSeed;
    float v = dot(p, along) * 2.0 - uTime * uFlowSpeed * 2.0;
    float streaks = noise(vec2(u, v));
    float sheet = mix(0.35, 0.8, clamp(uFacing, 0.0, 1.0));
    vec3 color = mix(waterTint(vec3(0.25, 0.45, 0.80), uWaterColorMode), vec3(1.0), smoothstep(0.6, 0.95, streaks) * 0.6);
    float alpha = clamp(uStrength, 0.0, 1.0) * sheet * (0.6 + 0.4 * streaks) * mix(1.0, 0.6, clamp(uWaterClarity, 0.0, 1.0));
    fragColor = vec4(color, alpha);
}
