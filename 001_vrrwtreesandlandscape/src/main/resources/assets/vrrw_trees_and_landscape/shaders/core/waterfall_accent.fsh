#version 150

// The accents in their plainest working form: soft foam for the lip, splash, ring and bead, a fainter cloud for
// the mist (at the mist strength), shaded by the sun and faded out at the maximum distance.

uniform float uMaxDistance;
uniform float uFoamStrength;
uniform int uQuality;
uniform int uWaterColorMode;
uniform float uWaterClarity;
uniform vec3 uSunDirection;
uniform float uMistStrength;

in vec2 quadUv;
in vec2 noiseUv;
in vec3 tint;
in float light;
in float kind;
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
    vec2 centred = quadUv * 2.0 - 1.0;
    float soft = 1.0 - smoothstep(0.4, 1.0, length(centred));
    float detail = uQuality == 1 ? noise(noiseUv * 9.0) : 0.5;
    float amount = kind > 2.5 && kind < 3.5 ? uMistStrength * 0.5 : uFoamStrength;
    float sun = 0.75 + 0.25 * max(normalize(uSunDirection).y, 0.0);
    vec3 color = mix(waterTint(tint, uWaterColorMode), vec3(1.0), 0.8) * sun * (0.35 + 0.65 * light);
    float fade = 1.0 - smoothstep(0.8 * uMaxDistance, uMaxDistance, viewDistance);
    float alpha = soft * amount * (0.6 + 0.4 * detail) * fade * mix(1.0, 0.8, clamp(uWaterClarity, 0.0, 1.0));
    if (alpha < 0.004) {
        discard;
    }
    fragColor = vec4(color, alpha);
}
