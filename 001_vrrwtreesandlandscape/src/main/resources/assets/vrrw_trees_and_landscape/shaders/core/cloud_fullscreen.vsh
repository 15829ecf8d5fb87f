#version 150

// One triangle that covers the screen: Position is already in clip space.
in vec3 Position;

out vec2 vScreenUv;

void main() {
    gl_Position = vec4(Position.xy, 0.0, 1.0);
    vScreenUv = Position.xy * 0.5 + 0.5;
}
