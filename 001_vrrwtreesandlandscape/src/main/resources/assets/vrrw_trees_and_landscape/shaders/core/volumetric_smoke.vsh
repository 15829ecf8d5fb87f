#version 150

// Smoke puffs over a fire source: mesh vertices are (corner x, corner y, puff index); each puff rises from the
// source over its life, drifts and grows, and is drawn as a camera-facing billboard.
in vec3 Position;
in vec3 InstanceOrigin;
in vec4 InstanceShape;
in vec4 InstanceData;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform vec3 uCameraPos;
uniform float uTime;
uniform float uMaxDistance;
uniform float uAnimDistance;
uniform float uIntensity;
uniform float uSpread;
uniform float uMaxHeight;
uniform float uQuality;

out vec2 vCorner;
out float vAlpha;

void main() {
    float puff = Position.z;
    vec3 toCamera = uCameraPos - InstanceOrigin;
    float distance = length(toCamera);
    float animate = 1.0 - smoothstep(uAnimDistance * 0.75, uAnimDistance, distance);
    float life = fract(uTime * 0.1 * animate + puff * 0.173 + InstanceData.x * 0.0001);
    float angle = InstanceData.x + puff * 2.39996;
    vec3 center = InstanceOrigin + vec3(cos(angle), 0.0, sin(angle)) * life * uSpread * 0.5
            + vec3(0.0, life * uMaxHeight * InstanceShape.y, 0.0);
    float size = (0.25 + life * 0.6) * InstanceShape.x * (0.8 + 0.1 * uQuality);
    vec4 viewPosition = ModelViewMat * vec4(center - uCameraPos, 1.0);
    viewPosition.xy += Position.xy * size;
    gl_Position = ProjMat * viewPosition;

    vCorner = Position.xy;
    vAlpha = (1.0 - life) * life * 4.0 * uIntensity * (1.0 - smoothstep(uMaxDistance * 0.85, uMaxDistance, distance));
}
