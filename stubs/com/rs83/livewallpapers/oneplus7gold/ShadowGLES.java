/*
 * Stand-in for the GPU's GL ES driver (the GLES20 calls, which GLES30 inherits), under Robolectric.
 * Robolectric's ShadowGLES20 names shaders and programs and reports them compiled and linked; this
 * adds fresh names for buffers and textures, reads the uniforms and inputs that a program's shader
 * sources declare, keeps the last value set for each uniform, counts the draws and keeps the set of
 * GL objects not yet deleted, so that a run can read what a frame drew.
 */
package com.rs83.livewallpapers.oneplus7gold;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(GLES20.class)
public class ShadowGLES extends ShadowGLES20 {
    private static final Pattern DECLARATION = Pattern.compile("\\b(uniform|in)\\s+(?:\\w+\\s+)+(\\w+)\\s*;");

    /** The last value set for each uniform, by its name: an Integer, a Float or a float[16]. */
    public static final Map<String, Object> uniforms = new HashMap<>();
    /** GL objects made and not deleted yet, such as "buffer 3" or "program 1". */
    public static final Set<String> alive = new HashSet<>();
    public static int draws;

    private static int sNextName = 1;
    private static final Map<Integer, Integer> sShaderTypes = new HashMap<>();
    private static final Map<Integer, String> sShaderSources = new HashMap<>();
    private static final Map<Integer, List<Integer>> sAttachedShaders = new HashMap<>();
    /** Per linked program, its declarations as "uniform name" and, from the vertex shader, "in name". */
    private static final Map<Integer, Set<String>> sProgramDeclarations = new HashMap<>();
    /** A location is the index of its name here. */
    private static final List<String> sLocations = new ArrayList<>();

    public static void reset() {
        uniforms.clear();
        alive.clear();
        draws = 0;
        sNextName = 1;
        sShaderTypes.clear();
        sShaderSources.clear();
        sAttachedShaders.clear();
        sProgramDeclarations.clear();
        sLocations.clear();
    }

    static void generate(String kind, int n, int[] names, int offset) {
        for (int i = 0; i < n; i++) {
            names[offset + i] = sNextName++;
            alive.add(kind + " " + names[offset + i]);
        }
    }

    static void delete(String kind, int n, int[] names, int offset) {
        for (int i = 0; i < n; i++) {
            alive.remove(kind + " " + names[offset + i]);
        }
    }

    @Implementation
    protected static void glGenBuffers(int n, int[] buffers, int offset) {
        generate("buffer", n, buffers, offset);
    }

    @Implementation
    protected static void glDeleteBuffers(int n, int[] buffers, int offset) {
        delete("buffer", n, buffers, offset);
    }

    @Implementation
    protected static void glGenTextures(int n, int[] textures, int offset) {
        generate("texture", n, textures, offset);
    }

    @Implementation
    protected static void glDeleteTextures(int n, int[] textures, int offset) {
        delete("texture", n, textures, offset);
    }

    @Implementation
    protected static int glCreateProgram() {
        int program = ShadowGLES20.glCreateProgram();
        alive.add("program " + program);
        return program;
    }

    @Implementation
    protected static void glDeleteProgram(int program) {
        alive.remove("program " + program);
    }

    @Implementation
    protected static int glCreateShader(int type) {
        int shader = ShadowGLES20.glCreateShader(type);
        sShaderTypes.put(shader, type);
        return shader;
    }

    @Implementation
    protected static void glShaderSource(int shader, String source) {
        sShaderSources.put(shader, source);
    }

    @Implementation
    protected static void glAttachShader(int program, int shader) {
        sAttachedShaders.computeIfAbsent(program, p -> new ArrayList<>()).add(shader);
    }

    /** The linked program keeps what its shaders declared, whatever happens to the shaders later. */
    @Implementation
    protected static void glLinkProgram(int program) {
        Set<String> declarations = new HashSet<>();
        for (int shader : sAttachedShaders.getOrDefault(program, new ArrayList<>())) {
            Matcher matcher = DECLARATION.matcher(sShaderSources.getOrDefault(shader, ""));
            while (matcher.find()) {
                // An "in" of the fragment shader is a varying, not an attribute.
                if (matcher.group(1).equals("uniform") || sShaderTypes.get(shader) == GLES20.GL_VERTEX_SHADER) {
                    declarations.add(matcher.group(1) + " " + matcher.group(2));
                }
            }
        }
        sProgramDeclarations.put(program, declarations);
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        return location(program, "uniform", name);
    }

    @Implementation
    protected static int glGetAttribLocation(int program, String name) {
        return location(program, "in", name);
    }

    private static int location(int program, String kind, String name) {
        if (!sProgramDeclarations.getOrDefault(program, new HashSet<>()).contains(kind + " " + name)) {
            return -1;
        }
        if (!sLocations.contains(name)) {
            sLocations.add(name);
        }
        return sLocations.indexOf(name);
    }

    @Implementation
    protected static void glUniform1i(int location, int x) {
        setUniform(location, x);
    }

    @Implementation
    protected static void glUniform1f(int location, float x) {
        setUniform(location, x);
    }

    @Implementation
    protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
        setUniform(location, Arrays.copyOfRange(value, offset, offset + 16));
    }

    /** GL ignores location -1. */
    private static void setUniform(int location, Object value) {
        if (location >= 0) {
            uniforms.put(sLocations.get(location), value);
        }
    }

    @Implementation
    protected static void glDrawElements(int mode, int count, int type, int offset) {
        draws++;
    }
}
