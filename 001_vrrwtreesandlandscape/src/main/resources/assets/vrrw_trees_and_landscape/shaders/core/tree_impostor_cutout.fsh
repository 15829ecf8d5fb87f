#version 150

uniform sampler2D Sampler0;
uniform float AlphaCutoff;
uniform float uDayFactor;

in vec2 texCoord0;
in float blockLight;

out vec4 fragColor;

void main() {
    vec4 color = texture(Sampler0, texCoord0);
    if (color.a < AlphaCutoff) {
        discard;
    }
    fragColor = vec4(color.rgb * max(mix(0.2, 1.0, uDayFactor), blockLight), color.a);
}
