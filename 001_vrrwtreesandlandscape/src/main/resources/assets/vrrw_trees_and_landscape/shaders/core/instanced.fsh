#version 330 core

uniform sampler2D Sampler0;
uniform float uAlphaCutoff;
uniform float uTaaSharpness;

in vec2 texCoord0;
in vec3 shade;
in float specular;
in float vertexDistance;

out vec4 fragColor;

void main() {
    // With TAA on, a sharper (lower) mip offsets its blur.
    vec4 texel = texture(Sampler0, texCoord0, -uTaaSharpness);
    if (texel.a < uAlphaCutoff) discard;
    fragColor = vec4(texel.rgb * shade + vec3(specular), texel.a);
}
