// Stand-in for blaze3d (Minecraft 1.20.1, SRG names): only the members this mod calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** A stack of transforms; push copies the top, pop drops it. */
public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void m_85836_() {
        Pose top = poses.peek();
        poses.push(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    public void pushPose() {
        m_85836_();
    }

    public void m_85849_() {
        poses.pop();
    }

    public void popPose() {
        m_85849_();
    }

    public void m_252880_(float x, float y, float z) {
        poses.peek().pose.translate(x, y, z);
    }

    public void translate(float x, float y, float z) {
        m_252880_(x, y, z);
    }

    public void m_85841_(float x, float y, float z) {
        Pose top = poses.peek();
        top.pose.scale(x, y, z);
        // Plain reciprocals, with zero axes kept at 1; Minecraft keeps or negates the normal when
        // all three scales are equal, and otherwise rescales the reciprocals by an inverse cube
        // root.
        top.normal.scale(x == 0 ? 1 : 1 / x, y == 0 ? 1 : 1 / y, z == 0 ? 1 : 1 / z);
    }

    public void scale(float x, float y, float z) {
        m_85841_(x, y, z);
    }

    public Pose m_85850_() {
        return poses.peek();
    }

    public Pose last() {
        return poses.peek();
    }

    /** One entry: the position and normal matrices. */
    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f m_252922_() {
            return pose;
        }

        public Matrix4f pose() {
            return pose;
        }
    }
}
