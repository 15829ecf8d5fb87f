#version 150

// One fire card or ember per instance: the mesh vertex is scaled by the instance's shape, turned to face the
// camera about the vertical axis and placed at the instance's origin (relative to the render origin).
in vec3 Position;
in vec3 InstanceOrigin;
in vec4 InstanceShape;
in vec4 InstanceData;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform vec3 uCameraPos;
uniform float uTime;
uniform float uMaxDistance;
uniform float uFallbackDistance;
uniform float uAnimDistance;
uniform float uIntensity;
uniform float uHeightMult;
uniform float uThickness;

out vec2 vCardUv;
out float vSoul;
out float vAlpha;

void main() {
    vec3 toCamera = uCameraPos - InstanceOrigin;
    float distance = length(toCamera.xz);
    vec2 side = normalize(vec2(toCamera.z, -toCamera.x) + vec2(0.0001, 0.0));
    float animate = 1.0 - smoothstep(uAnimDistance * 0.75, uAnimDistance, distance);
    float flicker = 1.0 + 0.15 * animate * sin(uTime * 6.0 + InstanceData.x);
    float width = max(InstanceShape.x, 0.1) * uThickness;
    float height = max(InstanceShape.y, 0.1) * uHeightMult * flicker;
    vec3 offset = vec3(side.x * Position.x * width, Position.y * height, side.y * Position.x * width);
    gl_Position = ProjMat * ModelViewMat * vec4(InstanceOrigin + offset - uCameraPos, 1.0);

    // Far billboards (kind 9) reach the fallback distance; the detailed parts end at the effects distance.
    float limit = InstanceData.z > 8.5 ? uFallbackDistance : uMaxDistance;
    vAlpha = (1.0 - smoothstep(limit * 0.85, limit, distance)) * uIntensity;
    vCardUv = vec2(Position.x * 0.5 + 0.5, clamp(Position.y, 0.0, 1.0));
    vSoul = InstanceData.y;
}
