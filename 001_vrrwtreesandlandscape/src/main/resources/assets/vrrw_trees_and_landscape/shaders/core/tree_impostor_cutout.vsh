#version 150

// A far tree as one camera-facing quad (TreeImpostorRenderer), cut from the impostor atlas view its side faces.
in vec3 Position;       // quad corner: x from -1 to 1, y from 0 (foot) to 1 (top)
in vec2 UV0;
in vec4 InstanceBase;   // centre relative to the page origin (x, y world, z); world height per atlas V
in vec4 InstanceView0;  // atlas region (u0, v0, width, height) of the view from local +Z
in vec4 InstanceView2;  // the same for the view from local -X
in vec4 InstanceShape;  // half widths of views 0 and 2; yaw * 256 + wind; page chunk slot + 64 * block light

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform float TreeTime;
uniform vec3 PageTranslation;   // page origin relative to the camera
uniform ivec4 ChunkMask;        // the page's drawn chunk slots, 16 a lane

out vec2 texCoord0;
out float blockLight;

void main() {
    float packedYawWind = InstanceShape.z;
    int slot = int(mod(InstanceShape.w, 64.0));
    if (((ChunkMask[slot >> 4] >> (slot & 15)) & 1) == 0) {
        gl_Position = vec4(0.0, 0.0, 2.0, 1.0);
        texCoord0 = vec2(0.0);
        blockLight = 0.0;
        return;
    }
    float yaw = floor(packedYawWind / 256.0) * (6.28318531 / 65536.0);
    float wind = mod(packedYawWind, 256.0);
    vec3 center = InstanceBase.xyz + PageTranslation;
    vec2 localToCamera = vec2(cos(yaw) * -center.x + sin(yaw) * -center.z, -sin(yaw) * -center.x + cos(yaw) * -center.z);
    bool side = abs(localToCamera.x) > abs(localToCamera.y);
    vec4 atlasRegion = side ? InstanceView2 : InstanceView0;
    float halfWidth = side ? InstanceShape.y : InstanceShape.x;
    float height = InstanceBase.w * atlasRegion.w;
    vec2 right = normalize(vec2(-center.z, center.x) + vec2(1.0e-6, 0.0));
    float sway = sin(TreeTime * 1.7 + wind * 0.0246) * 0.015 * height * Position.y * Position.y;
    float across = Position.x * halfWidth + sway;
    vec3 world = center + vec3(right.x * across, (Position.y - 0.5) * height, right.y * across);
    gl_Position = ProjMat * ModelViewMat * vec4(world, 1.0);
    texCoord0 = atlasRegion.xy + UV0 * atlasRegion.zw;
    blockLight = floor(InstanceShape.w / 64.0) / 15.0;
}
