#version 150

uniform float uEmission;
uniform int uUseDither;

in vec2 vCardUv;
in float vSoul;
in float vAlpha;

out vec4 fragColor;

void main() {
    // Brightest at the card's centre and base, fading to its edges and tip.
    float body = (1.0 - abs(vCardUv.x - 0.5) * 2.0) * (1.0 - vCardUv.y * 0.8);
    float alpha = clamp(body * vAlpha, 0.0, 1.0);
    if (uUseDither == 1) {
        float threshold = fract(dot(floor(gl_FragCoord.xy), vec2(0.7548776662, 0.5698402910)));
        if (alpha <= threshold) discard;
        alpha = 1.0;
    }
    vec3 flame = mix(vec3(1.0, 0.55, 0.12), vec3(0.30, 0.75, 1.0), vSoul);
    fragColor = vec4(flame * uEmission, alpha);
}
