#version 150

// The leaves of the OBJ trees, tinted by the season (TreeSeasonRuntime); same vertex program as the trees.
uniform sampler2D Sampler0;
uniform float AlphaCutoff;
uniform float uDayFactor;
uniform vec3 SeasonLeafTint;

in vec2 texCoord0;
in float blockLight;

out vec4 fragColor;

void main() {
    vec4 color = texture(Sampler0, texCoord0);
    if (color.a < AlphaCutoff) {
        discard;
    }
    vec3 tinted = min(color.rgb * SeasonLeafTint, vec3(1.0));
    fragColor = vec4(tinted * max(mix(0.2, 1.0, uDayFactor), blockLight), color.a);
}
