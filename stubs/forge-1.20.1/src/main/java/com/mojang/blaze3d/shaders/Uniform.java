// Stand-in for blaze3d (Minecraft 1.20.1, SRG names): only the members this mod calls.
package com.mojang.blaze3d.shaders;

/** A float shader parameter: it keeps the value last set. */
public class Uniform {
    private float value;

    public void m_5985_(float value) {
        this.value = value;
    }

    public void set(float value) {
        m_5985_(value);
    }

    public float value() {
        return value;
    }
}
