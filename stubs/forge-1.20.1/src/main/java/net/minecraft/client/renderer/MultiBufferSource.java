// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

/** Hands out a vertex consumer for each render type. */
public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);
}
