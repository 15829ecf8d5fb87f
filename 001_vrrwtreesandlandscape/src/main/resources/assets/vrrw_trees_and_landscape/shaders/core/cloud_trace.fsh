#version 150

// Marches the view ray through the cloud layer at half resolution. The density texture on unit 0 holds the
// cloud density in red and a per-texel jitter in green; it repeats every uLayer.z blocks.
uniform sampler2D DensitySampler;
uniform mat4 uInvProjection;
uniform vec3 uCameraLook;
uniform vec3 uCameraUp;
uniform vec3 uCameraLeft;
uniform vec2 uCameraXZ;
uniform float uCameraY;
uniform vec4 uLayer;
uniform vec2 uWind;
uniform vec4 uWeather;
uniform vec3 uSunDirection;
uniform vec3 uSkyColor;
uniform int uStepCount;
uniform vec2 uFogRange;
uniform vec3 uFogColor;
uniform int uFogShape;

in vec2 vScreenUv;

out vec4 fragColor;

float density(vec3 position) {
    vec2 uv = (position.xz + uWind) / uLayer.z;
    float height = clamp((position.y - uLayer.x) / max(uLayer.y, 1.0), 0.0, 1.0);
    float shape = 4.0 * height * (1.0 - height);
    return clamp((texture(DensitySampler, uv).r - (1.0 - uLayer.w)) * 2.0, 0.0, 1.0) * shape;
}

void main() {
    vec4 viewRay = uInvProjection * vec4(vScreenUv * 2.0 - 1.0, 1.0, 1.0);
    vec3 view = viewRay.xyz / viewRay.w;
    vec3 ray = normalize(-view.z * uCameraLook + view.y * uCameraUp - view.x * uCameraLeft);
    vec3 camera = vec3(uCameraXZ.x, uCameraY, uCameraXZ.y);

    float bottom = uLayer.x;
    float top = uLayer.x + uLayer.y;
    float enter = abs(ray.y) < 0.0001 ? 0.0 : (bottom - camera.y) / ray.y;
    float leave = abs(ray.y) < 0.0001 ? uFogRange.y : (top - camera.y) / ray.y;
    float start = max(min(enter, leave), 0.0);
    float end = min(max(enter, leave), uFogRange.y);
    if (end <= start) {
        fragColor = vec4(0.0);
        return;
    }

    int steps = max(uStepCount, 1);
    float stepLength = (end - start) / float(steps);
    float jitter = texture(DensitySampler, vScreenUv * 37.0).g;
    float transmittance = 1.0;
    vec3 light = vec3(0.0);
    float sunLight = 0.35 + 0.65 * clamp(uSunDirection.y, 0.0, 1.0);
    vec3 cloudColor = mix(vec3(1.0), uSkyColor, 0.25) * sunLight * uWeather.w * (1.0 - uWeather.x * uWeather.y);
    for (int i = 0; i < steps; i++) {
        vec3 position = camera + ray * (start + (float(i) + jitter) * stepLength);
        float sampleDensity = density(position) * uWeather.z;
        float absorbed = 1.0 - exp(-sampleDensity * stepLength * 0.05);
        light += transmittance * absorbed * cloudColor;
        transmittance *= 1.0 - absorbed;
    }

    // Distance fog: spherical (0) or cylindrical (1), as the game's fog shapes.
    float distance = uFogShape == 0 ? start : start * length(ray.xz);
    float fog = smoothstep(uFogRange.x, uFogRange.y, distance);
    float alpha = (1.0 - transmittance) * (1.0 - fog);
    fragColor = vec4(mix(light, uFogColor * (1.0 - transmittance), fog), alpha);
}
