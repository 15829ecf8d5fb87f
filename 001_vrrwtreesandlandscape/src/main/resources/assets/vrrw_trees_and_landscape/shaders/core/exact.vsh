#version 150

// An exact OBJ block mesh, drawn once per block: the block's position and model offset come per instance, the
// colour and light of each vertex from the instance's run in AppearanceSampler (RGB and the light nibbles).
in vec3 Position;
in vec2 UV0;
in ivec3 InstanceBlock;
in vec3 InstanceOffset;
in uint AppearanceBase;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform ivec3 CameraBlock;
uniform vec3 CameraFraction;
uniform usamplerBuffer AppearanceSampler;
uniform sampler2D Sampler2;
uniform float ExactFullDetailSq;
uniform float ExactMidSq;
uniform float ExactFarSq;
uniform float ExactMaxSq;
uniform vec3 ExactCullFractions;

out vec2 texCoord0;
out vec4 vertexColor;
out float vertexDistance;

void main() {
    vec3 block = vec3(InstanceBlock - CameraBlock) - CameraFraction;
    vec3 pos = block + InstanceOffset + Position;

    // Past the full-detail distance a share of the blocks (mid, far, ultra bands) is left out; none past the maximum.
    float distSq = dot(block, block);
    float cull = distSq <= ExactFullDetailSq ? 0.0
            : distSq <= ExactMidSq ? ExactCullFractions.x
            : distSq <= ExactFarSq ? ExactCullFractions.y : ExactCullFractions.z;
    float keep = fract(sin(dot(vec3(InstanceBlock), vec3(12.9898, 78.233, 37.719))) * 43758.5453);
    if ((ExactMaxSq > 0.0 && distSq > ExactMaxSq) || keep < cull) {
        gl_Position = vec4(0.0, 0.0, 2.0, 1.0);
        return;
    }

    uint appearance = texelFetch(AppearanceSampler, int(AppearanceBase) + gl_VertexID).r;
    vec3 color = vec3(float(appearance & 255u), float((appearance >> 8u) & 255u), float((appearance >> 16u) & 255u)) / 255.0;
    vec2 light = vec2(float((appearance >> 24u) & 15u), float((appearance >> 28u) & 15u));
    vertexColor = vec4(color, 1.0) * texture(Sampler2, (light + 0.5) / 16.0);
    texCoord0 = UV0;
    vec4 viewPos = ModelViewMat * vec4(pos, 1.0);
    vertexDistance = length(viewPos.xyz);
    gl_Position = ProjMat * viewPos;
}
