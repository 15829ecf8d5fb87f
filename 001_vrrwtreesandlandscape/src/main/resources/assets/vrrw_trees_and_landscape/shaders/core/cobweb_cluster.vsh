#version 150

// Web strands: positions are in wrapped world coordinates, like uCameraRelative. Colour carries the strand's
// sway phase, its pin (how free it swings), its width and its alpha; Normal is the strand's tangent.
in vec3 Position;
in vec4 Color;
in vec2 UV0;
in vec3 Normal;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform float uWebTime;
uniform vec3 uCameraRelative;
uniform float uSwayAmount;
uniform float uFadeStart;
uniform float uFadeEnd;

out vec2 vUv;
out float vAlpha;

void main() {
    float phase = Color.r * 6.2831853;
    float freedom = Color.g;
    vec3 sway = cross(Normal, vec3(0.0, 1.0, 0.0)) * sin(uWebTime * 1.7 + phase) * uSwayAmount * freedom;
    vec3 relative = Position + sway - uCameraRelative;
    gl_Position = ProjMat * ModelViewMat * vec4(relative, 1.0);

    vUv = UV0;
    vAlpha = Color.a * (1.0 - smoothstep(uFadeStart, uFadeEnd, length(relative)));
}
