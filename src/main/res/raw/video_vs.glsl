#version 300 es

in vec3 inPosition;
in vec2 inUV;

uniform mat4 uTransform;
uniform mat4 uUvTransform;

out vec2 vUV;

void main() {
    vUV = (uUvTransform * vec4(inUV, 0.0, 1.0)).xy;
    gl_Position = uTransform * vec4(inPosition, 1.0);
}
