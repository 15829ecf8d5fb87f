#version 150

// The mod's solid terrain shader (in place of the game's solid one): vanilla's vertex work, with the
// camera-centred world position and the lava marker (vertex alpha 249) handed on.

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV2;
in vec3 Normal;

uniform sampler2D Sampler2;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform vec3 ChunkOffset;
uniform int FogShape;
uniform vec3 uVrrwCameraPos;

out float vertexDistance;
out vec4 vertexColor;
out vec2 texCoord0;
out vec3 viewPos;
out vec3 worldPos;
out vec3 normal;
out float lavaMarker;

void main() {
    vec3 pos = Position + ChunkOffset;
    gl_Position = ProjMat * ModelViewMat * vec4(pos, 1.0);
    vertexDistance = FogShape == 0 ? length(pos) : max(length(pos.xz), abs(pos.y));
    lavaMarker = abs(Color.a * 255.0 - 249.0) < 0.5 ? 1.0 : 0.0;
    vec4 light = texture(Sampler2, clamp(vec2(UV2) / 256.0, vec2(0.5 / 16.0), vec2(15.5 / 16.0)));
    vertexColor = vec4(Color.rgb, 1.0) * light;
    texCoord0 = UV0;
    viewPos = pos;
    worldPos = pos + uVrrwCameraPos;
    normal = Normal;
}
