/*
 * Stand-in for the game's vertex buffer builder (a game engine is not rebuilt): collects vertices
 * (position, texture, normal) between begin and the tessellator's draw.
 */
package net.minecraft.client.render;

import java.util.ArrayList;
import java.util.List;

public class BufferBuilder {
    private final List<double[]> vertices = new ArrayList<>();
    private final double[] vertex = new double[8];
    private int mode = -1;

    /** begin */
    public void m_90389466(int mode, VertexFormat format) {
        if (this.mode != -1) {
            throw new IllegalStateException("already building");
        }
        this.mode = mode;
    }

    /** position */
    public BufferBuilder m_07150154(double x, double y, double z) {
        vertex[0] = x;
        vertex[1] = y;
        vertex[2] = z;
        return this;
    }

    /** texture coordinates */
    public BufferBuilder m_37170459(double u, double v) {
        vertex[3] = u;
        vertex[4] = v;
        return this;
    }

    /** normal */
    public BufferBuilder m_53550389(float x, float y, float z) {
        vertex[5] = x;
        vertex[6] = y;
        vertex[7] = z;
        return this;
    }

    /** end vertex */
    public void m_27858740() {
        vertices.add(vertex.clone());
    }

    public int mode() {
        return mode;
    }

    public List<double[]> vertices() {
        return vertices;
    }

    /** ends the batch */
    public void reset() {
        vertices.clear();
        mode = -1;
    }
}
