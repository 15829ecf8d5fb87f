#version 150

// A tree's shadow (TreeSilhouetteShadowRenderer): a ribbon of 3 x 13 vertices laid on the ground along the sun's
// direction, each vertex at the receiver height sampled for it, textured with the tree's silhouette.
in vec3 Position;          // across the ribbon (0 to 1), row, along it (0 to 1)
in vec4 InstanceBase;      // centre x, z relative to the page origin; far-end fade; drawn cells mask
in vec4 InstanceUv;        // atlas region: u0, v0, width, height
in vec4 InstanceShape;     // direction x, z; half width; length (negative: the top-down footprint)
in vec4 InstanceHeights0;  // base height, then 3 heights a float, one byte each (steps of 1/4 above base - 32)
in vec4 InstanceHeights1;
in vec4 InstanceHeights2;
in vec4 InstanceHeights3;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;

out vec2 texCoord0;
out vec2 ribbon;
out float fade;
out float viewDistance;
flat out int cellMask;

float packedHeights(int index) {
    vec4 group = index < 3 ? InstanceHeights0 : index < 7 ? InstanceHeights1 : index < 11 ? InstanceHeights2 : InstanceHeights3;
    int lane = index < 3 ? index + 1 : index < 7 ? index - 3 : index < 11 ? index - 7 : index - 11;
    return group[lane];
}

void main() {
    int vertex = int(Position.y + 0.5) * 3 + int(Position.x * 2.0 + 0.5);
    int packed = int(packedHeights(vertex / 3));
    float height = InstanceHeights0.x + float(((packed >> ((vertex - vertex / 3 * 3) * 8)) & 255) - 128) * 0.25;

    bool topDown = InstanceShape.w < 0.0;
    float ribbonLength = abs(InstanceShape.w);
    float start = topDown ? -0.5 * ribbonLength : -min(InstanceShape.z * 0.65, ribbonLength * 0.28);
    float along = start + ribbonLength * Position.z;
    vec2 direction = InstanceShape.xy;
    vec2 lateral = vec2(-direction.y, direction.x);
    vec2 ground = InstanceBase.xy + direction * along + lateral * (Position.x * 2.0 - 1.0) * InstanceShape.z;
    vec4 viewPos = ModelViewMat * vec4(ground.x, height, ground.y, 1.0);
    gl_Position = ProjMat * viewPos;

    float v = topDown ? Position.z : 1.0 - Position.z;
    texCoord0 = InstanceUv.xy + vec2(Position.x, v) * InstanceUv.zw;
    ribbon = vec2(Position.x, Position.z);
    fade = mix(1.0, InstanceBase.z, Position.z);
    viewDistance = length(viewPos.xyz);
    cellMask = int(InstanceBase.w);
}
