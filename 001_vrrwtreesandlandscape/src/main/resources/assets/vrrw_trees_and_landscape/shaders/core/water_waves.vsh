#version 150

// The mod's translucent terrain shader (in place of the game's translucent one): water vertices, marked with
// vertex alpha 248, rise and fall in two crossing waves; every other translucent vertex is drawn as vanilla does.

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
uniform vec3 uCameraPos;
uniform float uVrrwAnimTicks;
uniform float uWaterWaveSpeed;
uniform float uWaterWaveHeight;

out float vertexDistance;
out vec4 vertexColor;
out vec2 texCoord0;
out vec3 viewPos;
out vec3 worldPos;
out float waterMarker;

void main() {
    vec3 pos = Position + ChunkOffset;
    waterMarker = abs(Color.a * 255.0 - 248.0) < 0.5 ? 1.0 : 0.0;
    worldPos = pos + uCameraPos;
    float t = uVrrwAnimTicks / 20.0 * uWaterWaveSpeed;
    pos.y += waterMarker * uWaterWaveHeight * 0.5 * (sin(worldPos.x * 0.7 + t * 1.3) + cos(worldPos.z * 0.5 + t));
    gl_Position = ProjMat * ModelViewMat * vec4(pos, 1.0);
    vertexDistance = FogShape == 0 ? length(pos) : max(length(pos.xz), abs(pos.y));
    vec4 light = texture(Sampler2, clamp(vec2(UV2) / 256.0, vec2(0.5 / 16.0), vec2(15.5 / 16.0)));
    vertexColor = vec4(Color.rgb, mix(Color.a, 1.0, waterMarker)) * light;
    texCoord0 = UV0;
    viewPos = pos;
}
