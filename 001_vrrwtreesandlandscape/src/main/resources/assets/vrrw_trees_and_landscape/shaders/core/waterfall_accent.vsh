#version 150

// The accents of a falling water panel: five quads an instance (Position.z is the quad's slot), each drawn only
// when the panel's flags carry its cluster: 0 the foam lip at the top edge, 1 the splash at the foot, 2 the ring
// on the pool below, 3 the mist cloud, 4 a bead on a free edge. Positions are relative to the page origin.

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

out vec2 quadUv;
out vec2 noiseUv;
out vec3 tint;
out float light;
out float kind;
out float viewDistance;

void main() {
    int flags = int(InstanceNormalData.w + 0.5);
    int slot = int(Position.z + 0.5);
    kind = float(slot);
    if ((flags & (1 << (slot + 8))) == 0) {
        gl_Position = vec4(2.0, 2.0, 2.0, 1.0);
        quadUv = vec2(0.0);
        noiseUv = vec2(0.0);
        tint = vec3(0.0);
        light = 0.0;
        viewDistance = 0.0;
        return;
    }
    vec3 across = InstanceSpan.xyz;
    vec3 down = InstanceFall.xyz;
    vec3 foot = InstanceOrigin.xyz + down;
    vec3 out_ = normalize(cross(across, down) + vec3(0.0, 1e-4, 0.0));
    float rise = 0.5 + 0.5 * sin(uTime * uFlowSpeed * 3.0 + InstanceOrigin.w);
    vec3 local;
    if (slot == 0) {
        local = InstanceOrigin.xyz + across * Position.x + down * (Position.y * 0.15);
    } else if (slot == 1) {
        local = foot + across * Position.x - down * (Position.y * 0.25) * (0.8 + 0.4 * rise);
    } else if (slot == 2) {
        local = foot + across * (Position.x * 1.4 - 0.2) + out_ * (Position.y * 1.5);
    } else if (slot == 3) {
        local = foot + across * (Position.x * 2.0 - 0.5) + vec3(0.0, Position.y * 2.0 * (0.7 + 0.3 * rise), 0.0);
    } else {
        local = InstanceOrigin.xyz + across * (0.4 + Position.x * 0.2) + down * (fract(rise) * 0.8 + Position.y * 0.2);
    }
    vec3 relative = local - uCameraPos;
    gl_Position = ProjMat * ModelViewMat * vec4(relative, 1.0);
    int rgb = int(InstanceSpan.w + 0.5);
    tint = vec3((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255) / 255.0;
    light = float(int(InstanceFall.w + 0.5) & 255) / 255.0;
    quadUv = Position.xy;
    noiseUv = Position.xy + (local.xz + uWorldOrigin.xz) * 0.25;
    viewDistance = length(relative);
}
