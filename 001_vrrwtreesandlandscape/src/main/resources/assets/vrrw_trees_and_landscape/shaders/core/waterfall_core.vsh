#version 150

// A falling water panel, one instance each: the unit quad's x runs across the panel's top edge and y down its
// fall; the far corner bends by the panel's warp. Positions are relative to the page origin.

in vec3 Position;
in vec4 InstanceOrigin;     // top corner, seed
in vec4 InstanceSpan;       // edge across the top, packed RGB tint
in vec4 InstanceFall;       // edge down the fall, light | flow << 8 | turbulence << 12
in vec4 InstanceNormalData; // far-corner warp, flags

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform vec3 uCameraPos;    // the camera, from the page origin
uniform vec3 uWorldOrigin;  // the page origin in the world
uniform float uTime;
uniform float uFlowSpeed;

out vec2 sheetUv;
out vec3 tint;
out vec3 sheetNormal;
out vec3 worldPos;
out float light;
out float viewDistance;

void main() {
    vec3 local = InstanceOrigin.xyz + InstanceSpan.xyz * Position.x + InstanceFall.xyz * Position.y
            + InstanceNormalData.xyz * (Position.x * Position.y);
    vec3 relative = local - uCameraPos;
    gl_Position = ProjMat * ModelViewMat * vec4(relative, 1.0);
    int rgb = int(InstanceSpan.w + 0.5);
    tint = vec3((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255) / 255.0;
    int data = int(InstanceFall.w + 0.5);
    light = float(data & 255) / 255.0;
    float flow = float((data >> 8) & 15) / 15.0;
    sheetUv = vec2(Position.x * length(InstanceSpan.xyz),
            Position.y * length(InstanceFall.xyz) - uTime * uFlowSpeed * (1.0 + flow)) + InstanceOrigin.w * 0.37;
    sheetNormal = normalize(cross(InstanceSpan.xyz, InstanceFall.xyz) + vec3(0.0, 1e-4, 0.0));
    worldPos = local + uWorldOrigin;
    viewDistance = length(relative);
}
