#version 150

// Water in its plainest working form: the water texture tinted by the colour mode and clarity, a sun
// reflection, and foam from up to four drifting noise layers, stirred up along the flow near active waterfalls.

uniform sampler2D Sampler0;

uniform vec4 ColorModulator;
uniform float FogStart;
uniform float FogEnd;
uniform vec4 FogColor;

uniform float uVrrwAnimTicks;
uniform vec3 uSunDir;
uniform float uWaterReflectionStrength;
uniform int uWaterColorMode;
uniform float uWaterClarity;
uniform int uWaterfallActive;
uniform float uWaterfallFlowSpeed;
uniform float uWaterfallMaxDistance;
uniform float uFoamIntensity;
uniform float uFoamScale;
uniform float uFoamSpeed;
uniform float uFoamDensity;
uniform float uFoamFrequency;
uniform int uFoamLayers;
uniform int uFoamType;
uniform float uFoamEdgeSharpness;
uniform float uFoamLayer1Intensity;
uniform float uFoamLayer2Intensity;
uniform float uFoamLayer3Intensity;
uniform float uFoamLayer4Intensity;
uniform float uFoamLayer1Async;
uniform float uFoamLayer2Async;
uniform float uFoamLayer3Async;
uniform float uFoamLayer4Async;

in float vertexDistance;
in vec4 vertexColor;
in vec2 texCoord0;
in vec3 viewPos;
in vec3 worldPos;
in float waterMarker;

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

// Foam layer i drifts at the foam speed, offset by its own async share; type 1 turns the blobs into streaks.
float foam(vec2 p, float t) {
    float intensity[4] = float[4](uFoamLayer1Intensity, uFoamLayer2Intensity, uFoamLayer3Intensity, uFoamLayer4Intensity);
    float async[4] = float[4](uFoamLayer1Async, uFoamLayer2Async, uFoamLayer3Async, uFoamLayer4Async);
    float edge = 1.0 / max(uFoamEdgeSharpness, 1.0);
    float sum = 0.0;
    for (int i = 0; i < 4; i++) {
        if (i >= uFoamLayers) {
            break;
        }
        float scale = uFoamScale * uFoamFrequency * float(i + 1);
        vec2 drift = vec2(1.0 + async[i], async[i]) * t * uFoamSpeed;
        float n = noise(p * scale + drift + float(i) * 17.0);
        if (uFoamType == 1) {
            n = 1.0 - abs(n * 2.0 - 1.0);
        }
        sum += intensity[i] * smoothstep(1.0 - uFoamDensity, 1.0 - uFoamDensity + edge, n);
    }
    return sum * uFoamIntensity;
}

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;
    if (waterMarker > 0.5) {
        float t = uVrrwAnimTicks / 20.0;
        color.rgb = waterTint(color.rgb, uWaterColorMode);
        color.a *= mix(1.0, 0.55, clamp(uWaterClarity, 0.0, 1.0));
        vec3 view = normalize(-viewPos);
        float fresnel = pow(1.0 - max(view.y, 0.0), 3.0);
        float glint = pow(max(normalize(view + normalize(uSunDir)).y, 0.0), 64.0);
        color.rgb += uWaterReflectionStrength * (0.2 * fresnel + glint);
        float froth = foam(worldPos.xz, t);
        if (uWaterfallActive == 1) {
            float near = 1.0 - smoothstep(0.0, max(uWaterfallMaxDistance, 1.0), vertexDistance);
            froth += 0.5 * near * foam(worldPos.xz + vec2(0.0, t * uWaterfallFlowSpeed), t);
        }
        froth = clamp(froth, 0.0, 1.0);
        color = vec4(mix(color.rgb, vec3(1.0), froth), max(color.a, froth));
    }
    float fog = vertexDistance <= FogStart ? 0.0 : smoothstep(FogStart, FogEnd, vertexDistance);
    fragColor = vec4(mix(color.rgb, FogColor.rgb, fog * FogColor.a), color.a);
}
