#version 150

uniform sampler2D Sampler0;
uniform float AlphaCutoff;
uniform float FogStart;
uniform float FogEnd;
uniform vec4 FogColor;

in vec2 texCoord0;
in vec4 vertexColor;
in float vertexDistance;

out vec4 fragColor;

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor;
    if (color.a < AlphaCutoff) discard;
    fragColor = vec4(mix(color.rgb, FogColor.rgb, smoothstep(FogStart, FogEnd, vertexDistance) * FogColor.a), color.a);
}
