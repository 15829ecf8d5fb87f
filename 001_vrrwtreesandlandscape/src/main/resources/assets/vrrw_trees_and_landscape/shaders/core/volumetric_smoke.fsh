#version 150

uniform vec2 uLightDir;
uniform float uDaylight;

in vec2 vCorner;
in float vAlpha;

out vec4 fragColor;

void main() {
    float radius = length(vCorner);
    if (radius > 1.0) discard;
    // A round puff lit from the sun's side on screen.
    float lit = 0.75 + 0.25 * dot(normalize(vCorner + vec2(0.0001)), uLightDir);
    float alpha = (1.0 - radius * radius) * clamp(vAlpha, 0.0, 1.0) * 0.6;
    fragColor = vec4(vec3(0.42) * lit * uDaylight, alpha);
}
