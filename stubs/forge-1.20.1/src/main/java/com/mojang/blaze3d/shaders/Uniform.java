// Stand-in for blaze3d (Minecraft 1.20.1, SRG names): only the members this mod calls.
package com.mojang.blaze3d.shaders;

/** A shader parameter; setting it does nothing here. */
public class Uniform {
    public void m_5985_(float value) {
    }

    public void set(float value) {
        m_5985_(value);
    }
}
