#version 330 core

// One OBJ mesh drawn per instanced block: the mesh vertex (attributes 0-2) turned about Y, scaled and moved to the
// instance's position (attributes 3-5: position; cos, sin, scale, light; sprite id).
layout(location = 0) in vec3 Position;
layout(location = 1) in vec2 UV0;
layout(location = 2) in vec3 Normal;
layout(location = 3) in vec3 InstancePosition;
layout(location = 4) in vec4 InstanceTransform;
layout(location = 5) in float InstanceSprite;

uniform mat4 uViewProj;
uniform vec3 uCameraPos;
uniform vec3 uSunDir;
uniform float uLambertScale;
uniform float uSpecularScale;

out vec2 texCoord0;
out vec3 shade;
out float specular;
out float vertexDistance;

void main() {
    float c = InstanceTransform.x;
    float s = InstanceTransform.y;
    mat3 turn = mat3(c, 0.0, -s, 0.0, 1.0, 0.0, s, 0.0, c);
    vec3 relative = InstancePosition + turn * (Position * InstanceTransform.z) - uCameraPos;
    vec3 normal = normalize(turn * Normal);
    vec3 sun = normalize(uSunDir);
    float lambert = mix(1.0, 0.4 + 0.6 * max(dot(normal, sun), 0.0), uLambertScale);
    shade = vec3(lambert * InstanceTransform.w);
    specular = uSpecularScale * 0.2 * pow(max(dot(reflect(-sun, normal), normalize(-relative)), 0.0), 16.0);
    texCoord0 = UV0;
    vertexDistance = length(relative);
    gl_Position = uViewProj * vec4(relative, 1.0);
}
