#version 150

// Static tree geometry on the tree texture atlas, lit by the light map.
in vec3 Position;
in vec2 UV0;
in ivec2 UV2;

uniform sampler2D Sampler2;
uniform mat4 ModelViewMat;
uniform mat4 ProjMat;

out vec4 lightColor;
out vec2 texCoord0;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    lightColor = texelFetch(Sampler2, UV2 / 16, 0);
    texCoord0 = UV0;
}
