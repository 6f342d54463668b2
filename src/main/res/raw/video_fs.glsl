#version 300 es
#extension GL_OES_EGL_image_external_essl3 : require
precision mediump float;

// The video on texture unit 1, the backup image on unit 0.
uniform samplerExternalOES uTexture;
uniform sampler2D uBackupTexture;
// 0 shows the video, 1 the backup image.
uniform float uCrossFade;

in vec2 vUV;

out vec4 outColor;

void main() {
    outColor = mix(texture(uTexture, vUV), texture(uBackupTexture, vUV), uCrossFade);
}
