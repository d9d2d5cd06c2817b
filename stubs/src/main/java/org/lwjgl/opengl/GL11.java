/*
 * Stand-in for LWJGL's GL11 (a GL context is not available): records every call in CALLS so a run
 * can print what was drawn. Between glNewList and glEndList calls go into the display list
 * instead; glCallList records itself and then replays the list's calls, as GL would run them.
 */
package org.lwjgl.opengl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GL11 {
    public static final int GL_QUADS = 7;
    public static final int GL_COMPILE = 4864;

    /** one recorded call: its name and numeric arguments */
    public record Call(String name, double... args) {
        @Override
        public String toString() {
            return name + " " + Arrays.toString(args);
        }
    }

    /** what ran, in order */
    public static final List<Call> CALLS = new ArrayList<>();
    private static final Map<Integer, List<Call>> LISTS = new HashMap<>();
    private static int nextList = 1;
    private static List<Call> compiling;

    private GL11() {
    }

    private static void record(String name, double... args) {
        (compiling != null ? compiling : CALLS).add(new Call(name, args));
    }

    /** a named marker in the record (as a GL debug marker), so a run can tell which part drew what */
    public static void mark(String name) {
        record("mark:" + name);
    }

    public static int glGenLists(int range) {
        int first = nextList;
        for (int i = 0; i < range; i++) {
            LISTS.put(nextList++, new ArrayList<>());
        }
        return first;
    }

    public static void glDeleteLists(int list, int range) {
        for (int i = list; i < list + range; i++) {
            LISTS.remove(i);
        }
        record("glDeleteLists", list, range);
    }

    public static void glNewList(int list, int mode) {
        List<Call> calls = LISTS.computeIfAbsent(list, l -> new ArrayList<>());
        calls.clear();
        compiling = calls;
    }

    public static void glEndList() {
        compiling = null;
    }

    public static void glCallList(int list) {
        record("glCallList", list);
        if (compiling == null) {
            CALLS.addAll(LISTS.getOrDefault(list, List.of()));
        }
    }

    public static void glDrawArrays(int mode, int first, int count) {
        record("glDrawArrays", mode, first, count);
    }

    public static void glPushMatrix() {
        record("glPushMatrix");
    }

    public static void glPopMatrix() {
        record("glPopMatrix");
    }

    public static void glTranslatef(float x, float y, float z) {
        record("glTranslatef", x, y, z);
    }

    public static void glRotatef(float angle, float x, float y, float z) {
        record("glRotatef", angle, x, y, z);
    }

    public static void glScalef(float x, float y, float z) {
        record("glScalef", x, y, z);
    }

    // crosshair: colour, blending and textures
    public static final int GL_BLEND = 3042;
    public static final int GL_TEXTURE_2D = 3553;

    public static void glColor4f(float r, float g, float b, float a) {
        record("glColor4f", r, g, b, a);
    }

    public static void glEnable(int cap) {
        record("glEnable", cap);
    }

    public static void glBindTexture(int target, int texture) {
        record("glBindTexture", target, texture);
    }

    public static void glDeleteTextures(int texture) {
        record("glDeleteTextures", texture);
    }
}
