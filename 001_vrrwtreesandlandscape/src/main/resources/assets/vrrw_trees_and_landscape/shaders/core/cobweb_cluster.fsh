#version 150

// uDithered is the coverage mode: 0 blends the alpha, 1 dithers it into opaque pixels, 2 hands it to
// alpha-to-coverage.
uniform float uDithered;

in vec2 vUv;
in float vAlpha;

out vec4 fragColor;

void main() {
    float alpha = vAlpha * (1.0 - abs(vUv.y - 0.5) * 1.2);
    if (uDithered > 0.5 && uDithered < 1.5) {
        float threshold = fract(dot(floor(gl_FragCoord.xy), vec2(0.7548776662, 0.5698402910)));
        if (alpha <= threshold) discard;
        alpha = 1.0;
    }
    if (alpha <= 0.004) discard;
    fragColor = vec4(vec3(0.86, 0.87, 0.88), alpha);
}
