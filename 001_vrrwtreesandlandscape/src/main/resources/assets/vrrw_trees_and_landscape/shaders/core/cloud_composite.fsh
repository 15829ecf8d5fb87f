#version 150

// The traced clouds (premultiplied alpha, half resolution) on unit 0, laid over the main target.
uniform sampler2D TraceSampler;

in vec2 vScreenUv;

out vec4 fragColor;

void main() {
    fragColor = texture(TraceSampler, vScreenUv);
}
