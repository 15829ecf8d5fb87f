#version 150

// One shared OBJ tree mesh drawn once per tree (ObjTreeRenderer): the mesh is in blocks, centred on its
// controller block with its foot at y 0.
in vec3 Position;
in vec2 UV0;
// x, z: the controller's block relative to the camera anchor in the integer part, the yaw's cosine (x) and
// sine (z) in the fractional part (TreeInstanceTransform); y: the controller's y; w: scale + 64 * block light.
in vec4 InstanceData;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;

out vec2 texCoord0;
out float blockLight;

void main() {
    vec2 yaw = (fract(InstanceData.xz) - 0.5) / 0.499;
    vec3 pivot = vec3(floor(InstanceData.x) + 0.5, InstanceData.y, floor(InstanceData.z) + 0.5);
    vec3 local = Position * mod(InstanceData.w, 64.0);
    vec3 world = pivot + vec3(yaw.x * local.x - yaw.y * local.z, local.y, yaw.y * local.x + yaw.x * local.z);
    gl_Position = ProjMat * ModelViewMat * vec4(world, 1.0);
    texCoord0 = UV0;
    blockLight = floor(InstanceData.w / 64.0) / 15.0;
}
