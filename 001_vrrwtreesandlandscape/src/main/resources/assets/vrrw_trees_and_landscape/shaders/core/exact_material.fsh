#version 150

// The OBJ material effects, plainly: a relief height (from the albedo and/or a pattern slot) darkens the low parts,
// a pattern slot blends over the colour, and a moving field tints it between two palette colours. The albedo target
// limits them to colours near it.
uniform sampler2D Sampler0;
uniform sampler2D VrrwMaterialPattern;
uniform float AlphaCutoff;
uniform float FogStart;
uniform float FogEnd;
uniform vec4 FogColor;
uniform vec4 VrrwObjDepthParams;
uniform vec4 VrrwObjDepthExtra;
uniform vec4 VrrwObjDepthFade;
uniform vec4 VrrwPatternParams;
uniform vec4 VrrwObjPatternParams;
uniform vec4 VrrwObjPatternExtra;
uniform vec2 VrrwObjPatternTarget;
uniform vec4 VrrwObjPatternRelief;
uniform vec4 VrrwObjAlbedoTarget;
uniform vec4 VrrwObjFieldParams;
uniform vec4 VrrwObjFieldShape;
uniform vec4 VrrwObjFieldColor;
uniform float VrrwObjFieldTime;

in vec2 texCoord0;
in vec4 vertexColor;
in float vertexDistance;

out vec4 fragColor;

float pattern(vec2 uv, float slot) {
    return texture(VrrwMaterialPattern, vec2((fract(uv.x) + slot - 1.0) / 16.0, fract(uv.y))).r;
}

vec3 palette(float index) {
    return vec3(0.5) + 0.5 * cos(6.2831853 * (vec3(0.0, 0.33, 0.67) + index / 8.0));
}

void main() {
    vec4 texel = texture(Sampler0, texCoord0);
    if (texel.a < AlphaCutoff) discard;
    vec3 albedo = texel.rgb;
    float time = VrrwObjFieldTime * 0.05;
    float target = VrrwObjAlbedoTarget.a > 0.0 ? 1.0 - smoothstep(0.0, VrrwObjAlbedoTarget.a, distance(albedo, VrrwObjAlbedoTarget.rgb)) : 1.0;

    float height = dot(albedo, vec3(0.299, 0.587, 0.114)) * VrrwObjDepthExtra.x;
    if (VrrwObjDepthExtra.y > 0.5 && VrrwPatternParams.x > 0.5) {
        height = mix(height, pattern(texCoord0 * VrrwObjDepthFade.z, VrrwObjDepthFade.w), VrrwObjDepthExtra.w);
    }
    height = pow(clamp(height + VrrwObjDepthExtra.z, 0.0, 1.0), VrrwObjDepthParams.z);
    height = mix(height, 1.0 - height, VrrwObjDepthParams.w);
    float pulse = mix(VrrwObjPatternRelief.x, VrrwObjPatternRelief.y, 0.5 + 0.5 * sin(time * VrrwObjPatternRelief.z));
    float strength = VrrwObjDepthParams.x * (VrrwObjDepthParams.y + pulse) * (1.0 - smoothstep(VrrwObjDepthFade.x, VrrwObjDepthFade.y, vertexDistance));
    vec3 color = albedo * (1.0 - 4.0 * strength * (1.0 - height) * target);

    if (VrrwObjPatternParams.x > 0.5 && VrrwObjPatternParams.y > 0.0) {
        float p = pattern(texCoord0 * VrrwObjPatternExtra.z, VrrwObjPatternParams.y);
        p = pow(mix(p, 1.0 - p, VrrwObjPatternExtra.x), VrrwObjPatternTarget.x);
        float weight = VrrwObjPatternExtra.y * target * (1.0 - smoothstep(VrrwObjPatternParams.z, VrrwObjPatternParams.w, vertexDistance));
        vec3 blended = VrrwObjPatternExtra.w < 0.5 ? color * p : VrrwObjPatternExtra.w < 1.5 ? color + vec3(p - 0.5) : vec3(p);
        color = mix(color, blended + VrrwObjPatternTarget.y * 0.25 * p, clamp(weight, 0.0, 1.0));
    }

    if (VrrwObjFieldParams.x > 0.0) {
        float field = 0.5 + 0.5 * sin((texCoord0.x + texCoord0.y) * VrrwObjFieldParams.y * 6.2831853 + time * VrrwObjFieldParams.z);
        field = smoothstep(VrrwObjFieldShape.z, VrrwObjFieldShape.w, pow(field, VrrwObjFieldShape.x));
        vec3 tint = mix(palette(VrrwObjFieldColor.x), palette(VrrwObjFieldColor.y), field) * (1.0 + 0.25 * VrrwObjFieldColor.w);
        color = mix(color, color * tint, VrrwObjFieldParams.w * VrrwObjFieldColor.z * target);
    }

    vec4 lit = vec4(color, texel.a) * vertexColor;
    fragColor = vec4(mix(lit.rgb, FogColor.rgb, smoothstep(FogStart, FogEnd, vertexDistance) * FogColor.a), lit.a);
}
