#version 330 core

// The OBJ material effects, plainly: a relief height (from the albedo and/or a pattern slot) darkens the low parts,
// a pattern slot blends over the colour, and a moving field brightens and darkens it. The albedo target
// limits them to colours near it.
uniform sampler2D Sampler0;
uniform sampler2D Sampler5;
uniform float uAlphaCutoff;
uniform float uTaaSharpness;
uniform vec4 uObjDepthParams;
uniform vec4 uObjDepthExtra;
uniform vec4 uObjDepthFade;
uniform vec4 uMaterialPatternParams;
uniform vec4 uObjPatternParams;
uniform vec4 uObjPatternExtra;
uniform vec2 uObjPatternTarget;
uniform vec4 uObjPatternRelief;
uniform vec4 uObjAlbedoTarget;
uniform vec4 uObjFieldParams;
uniform vec4 uObjFieldShape;
uniform float uObjFieldTime;

in vec2 texCoord0;
in vec3 shade;
in float specular;
in float vertexDistance;

out vec4 fragColor;

float pattern(vec2 uv, float slot) {
    return texture(Sampler5, vec2((fract(uv.x) + slot - 1.0) / 16.0, fract(uv.y))).r;
}

void main() {
    vec4 texel = texture(Sampler0, texCoord0, -uTaaSharpness);
    if (texel.a < uAlphaCutoff) discard;
    vec3 albedo = texel.rgb;
    float time = uObjFieldTime * 0.05;
    float target = uObjAlbedoTarget.a > 0.0 ? 1.0 - smoothstep(0.0, uObjAlbedoTarget.a, distance(albedo, uObjAlbedoTarget.rgb)) : 1.0;

    float height = dot(albedo, vec3(0.299, 0.587, 0.114)) * uObjDepthExtra.x;
    if (uObjDepthExtra.y > 0.5 && uMaterialPatternParams.x > 0.5) {
        height = mix(height, pattern(texCoord0 * uObjDepthFade.z, uObjDepthFade.w), uObjDepthExtra.w);
    }
    height = pow(clamp(height + uObjDepthExtra.z, 0.0, 1.0), uObjDepthParams.z);
    height = mix(height, 1.0 - height, uObjDepthParams.w);
    float pulse = mix(uObjPatternRelief.x, uObjPatternRelief.y, 0.5 + 0.5 * sin(time * uObjPatternRelief.z));
    float strength = uObjDepthParams.x * (uObjDepthParams.y + pulse) * (1.0 - smoothstep(uObjDepthFade.x, uObjDepthFade.y, vertexDistance));
    vec3 color = albedo * (1.0 - 4.0 * strength * (1.0 - height) * target);

    if (uObjPatternParams.x > 0.5 && uObjPatternParams.y > 0.0) {
        float p = pattern(texCoord0 * uObjPatternExtra.z, uObjPatternParams.y);
        p = pow(mix(p, 1.0 - p, uObjPatternExtra.x), uObjPatternTarget.x);
        float weight = uObjPatternExtra.y * target * (1.0 - smoothstep(uObjPatternParams.z, uObjPatternParams.w, vertexDistance));
        vec3 blended = uObjPatternExtra.w < 0.5 ? color * p : uObjPatternExtra.w < 1.5 ? color + vec3(p - 0.5) : vec3(p);
        color = mix(color, blended + uObjPatternTarget.y * 0.25 * p, clamp(weight, 0.0, 1.0));
    }

    if (uObjFieldParams.x > 0.0) {
        float field = 0.5 + 0.5 * sin((texCoord0.x + texCoord0.y) * uObjFieldParams.y * 6.2831853 + time * uObjFieldParams.z);
        field = smoothstep(uObjFieldShape.z, uObjFieldShape.w, pow(field, uObjFieldShape.x));
        color *= mix(1.0, 0.6 + 0.8 * field, uObjFieldParams.w * target);
    }

    fragColor = vec4(color * shade + vec3(specular), texel.a);
}
