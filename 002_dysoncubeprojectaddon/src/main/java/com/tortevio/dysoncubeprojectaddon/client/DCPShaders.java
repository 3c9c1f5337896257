/*
 * Public static shader slots for renderers; nothing in this class assigns them, so each stays null
 * until other code does.
 */
package com.tortevio.dysoncubeprojectaddon.client;

import net.minecraft.client.renderer.ShaderInstance;

public class DCPShaders {
    public static ShaderInstance HOLOGRAM;
    public static ShaderInstance HOLO_HEX;
    public static ShaderInstance DYSON_SUN;
    public static ShaderInstance RAIL_ELECTRIC;
    public static ShaderInstance RAIL_BEAM;
}
