#version 150

uniform sampler2D Sampler0;
uniform vec4 ShadowColor;
uniform float ShadowOpacity;
uniform float AlphaCutoff;
uniform float FadeStart;
uniform float FadeEnd;

in vec2 texCoord0;
in vec2 ribbon;
in float fade;
in float viewDistance;
flat in int cellMask;

out vec4 fragColor;

void main() {
    int cell = min(int(ribbon.y * 12.0), 11) * 2 + min(int(ribbon.x * 2.0), 1);
    if (((cellMask >> cell) & 1) == 0) {
        discard;
    }
    float alpha = texture(Sampler0, texCoord0).a;
    if (alpha < AlphaCutoff) {
        discard;
    }
    float distanceFade = 1.0 - clamp((viewDistance - FadeStart) / max(FadeEnd - FadeStart, 0.001), 0.0, 1.0);
    fragColor = vec4(ShadowColor.rgb, ShadowColor.a * ShadowOpacity * alpha * fade * distanceFade);
}
