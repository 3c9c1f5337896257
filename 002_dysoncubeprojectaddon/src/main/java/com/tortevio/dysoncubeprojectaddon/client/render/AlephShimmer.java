/*
 * Tints glyph vertices with a hue that drifts over time and across the glyph. `source` wraps each
 * consumer from a buffer source. Each wrapped consumer maps the x, y, z it receives back through
 * the inverted pose. It then colours the vertex from that point, taken relative to an origin, and
 * from the shared frame time. `onRenderTick` refreshes `frameTime` once per frame, so every vertex
 * in a frame shares one phase. All other calls forward unchanged.
 */
package com.tortevio.dysoncubeprojectaddon.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

// Vertex consumer that tints each vertex with a hue that drifts over time and across the glyph.
@Mod.EventBusSubscriber(modid = "dysoncubeproject_addon", value = Dist.CLIENT)
public final class AlephShimmer implements VertexConsumer {
    /**
     * One hue cycle lasts 6 s and one pulse 2 s, in System.nanoTime units.
     */
    private static final long CYCLE_NANOS = 6_000_000_000L;
    private static final long PULSE_NANOS = 2_000_000_000L;
    /**
     * Shared by all instances and by callers of pulse; holds class-load time until the first
     * render tick starts.
     */
    private static long frameTime = System.nanoTime();

    private final VertexConsumer delegate;
    private final Matrix4f inverse;
    /**
     * Reused scratch vector: m_6122_ reads whatever the latest m_5483_ stored, so a vertex's x, y,
     * z call must precede its colour call, or the previous point (zero when fresh) is used.
     */
    private final Vector3f position = new Vector3f();
    private final float originX;
    private final float originY;

    private AlephShimmer(VertexConsumer delegate, Matrix4f inverse, float originX, float originY) {
        this.delegate = delegate;
        this.inverse = inverse;
        this.originX = originX;
        this.originY = originY;
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.START) frameTime = System.nanoTime();
    }

    static long frameTimeNanos() {
        return frameTime;
    }

    /**
     * Cubed raised-cosine wave from 0 up to 1 and back every PULSE_NANOS; floorMod keeps phase in
     * [0,1) for negative times too. Example: phase 0.25 gives wave 0.5 and result 0.125, phase 0.5
     * gives 1.
     */
    static float pulse(long time) {
        double phase = Math.floorMod(time, PULSE_NANOS) / (double) PULSE_NANOS;
        double wave = 0.5D - 0.5D * Math.cos(phase * Math.PI * 2.0D);
        return (float) (wave * wave * wave);
    }

    static MultiBufferSource source(MultiBufferSource source, Matrix4f pose, float originX, float originY) {
        // Inverted once and shared by every consumer the returned source creates, so pose must be
        // the matrix the text is drawn with.
        Matrix4f inverse = new Matrix4f(pose).invert();
        return type -> new AlephShimmer(source.m_6299_(type), inverse, originX, originY);
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        // Keep the untransformed position so the tint follows the glyph, not the screen.
        inverse.transformPosition((float) x, (float) y, (float) z, position);
        delegate.m_5483_(x, y, z);
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        double phase = Math.floorMod(frameTime, CYCLE_NANOS) / (double) CYCLE_NANOS;
        double localX = position.x - originX;
        double localY = position.y - originY;
        // Example: phase 0, localX 10, localY 0 gives hue 0.35; subtracting floor wraps any value
        // into [0,1).
        double hue = phase + localX * 0.035D - localY * 0.027D;
        double crossing = (localX * 0.055D + localY * 0.035D - phase * 2.0D) * Math.PI * 2.0D;
        float ripple = (float) (0.5D + 0.5D * Math.cos(crossing));
        // Saturation stays within 0.24 to 0.50 and brightness within 0.94 to 1.0.
        float saturation = 0.32F + pulse(frameTime) * 0.18F - ripple * 0.08F;
        float brightness = 0.94F + ripple * 0.06F;
        int rgb = Mth.m_14169_((float) (hue - Math.floor(hue)), saturation, brightness);
        // Each byte of rgb scales the incoming channel, e.g. byte 128 with red 255 gives 128;
        // alpha passes through.
        delegate.m_6122_((rgb >> 16 & 0xFF) * red / 255, (rgb >> 8 & 0xFF) * green / 255,
                (rgb & 0xFF) * blue / 255, alpha);
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        delegate.m_7421_(u, v);
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        delegate.m_7122_(u, v);
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        delegate.m_7120_(u, v);
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        delegate.m_5601_(x, y, z);
        return this;
    }

    @Override
    public void m_5752_() {
        delegate.m_5752_();
    }

    @Override
    public void m_7404_(int red, int green, int blue, int alpha) {
        delegate.m_7404_(red, green, blue, alpha);
    }

    @Override
    public void m_141991_() {
        delegate.m_141991_();
    }
}
