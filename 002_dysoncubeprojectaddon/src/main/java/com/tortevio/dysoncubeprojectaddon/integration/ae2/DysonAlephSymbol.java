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
}
