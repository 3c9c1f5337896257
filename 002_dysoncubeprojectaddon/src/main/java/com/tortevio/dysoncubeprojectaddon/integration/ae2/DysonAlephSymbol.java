package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import net.minecraft.network.chat.Component;

public final class DysonAlephSymbol {
    public static final String MARKER = "dysoncubeproject_addon:aleph";

    private DysonAlephSymbol() {
    }

    /**
     * Returns the ℵ₀ symbol as a component whose style carries MARKER.
     */
    public static Component create() {
        return Component.m_237113_("ℵ₀")
                .m_130938_(style -> style.m_178520_(0xFFFFFF)
                        .m_131136_(true)
                        .m_131138_(MARKER));
    }

    /** The symbol alone, as CPU metrics and tooltips show it. */
    public static Component symbol() {
        return create();
    }

    /** " [ℵ₀]", appended to the name of a CPU built with Dyson units. */
    public static Component bracketed() {
        return Component.m_237113_(" [").m_7220_(create()).m_7220_(Component.m_237113_("]"));
    }
}
