#version 150

// The inside-a-waterfall overlay: one triangle that covers the screen.

in vec3 Position;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;

out vec2 screenUv;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    screenUv = Position.xy * 0.5 + 0.5;
}
