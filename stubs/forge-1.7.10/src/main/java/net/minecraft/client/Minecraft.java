// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.client;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.gameevent.TickEvent;
import net.minecraft.client.audio.SoundHandler;
import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.multiplayer.PlayerControllerMP;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.resources.SimpleReloadableResourceManager;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.server.integrated.IntegratedServer;
import net.minecraft.world.World;

/**
 * The in-JVM client: one instance holding the player, world, open screen and font, filled by a launcher or a test.
 * displayGuiScreen opens a screen at the scaled size of the display (854x480 by default).
 */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** thePlayer */
    public EntityClientPlayerMP field_71439_g;
    /** theWorld */
    public World field_71441_e;
    /** currentScreen */
    public GuiScreen field_71462_r;
    /** fontRenderer: records the text drawn */
    public FontRenderer field_71466_p = new FontRenderer();
    /** displayWidth */
    public int field_71443_c = 854;
    /** displayHeight */
    public int field_71440_d = 480;
    /** playerController */
    public PlayerControllerMP field_71442_b = new PlayerControllerMP(this);
    /** gameSettings */
    public GameSettings field_71474_y = new GameSettings();
    /** The integrated server when playing single player, else null. */
    public IntegratedServer integratedServer;
    private final TextureManager textures = new TextureManager();
    private final IResourceManager resources = new SimpleReloadableResourceManager();
    private final SoundHandler sounds = new SoundHandler();

    /** getMinecraft */
    public static Minecraft func_71410_x() { return INSTANCE; }

    /** displayGuiScreen: closes the open screen, then sizes and initialises the new one */
    public void func_147108_a(GuiScreen screen) {
        if (field_71462_r != null) field_71462_r.func_146281_b();
        field_71462_r = screen;
        if (screen != null) {
            ScaledResolution resolution = new ScaledResolution(this, field_71443_c, field_71440_d);
            screen.func_146280_a(this, resolution.func_78326_a(), resolution.func_78328_b());
        }
    }

    /** runTick: the client tick event (START), the open screen takes the pending input and ticks (updateScreen), then END */
    public void func_71407_l() {
        FMLCommonHandler.instance().bus().post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (field_71462_r != null) field_71462_r.func_146269_k();
        if (field_71462_r != null) field_71462_r.func_73876_c();
        FMLCommonHandler.instance().bus().post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** getTextureManager */
    public TextureManager func_110434_K() { return textures; }

    /** getResourceManager */
    public IResourceManager func_110442_L() { return resources; }

    /** getSoundHandler */
    public SoundHandler func_147118_V() { return sounds; }

    /** addScheduledTask: everything runs on one thread here, so the task runs at once */
    public void func_152344_a(Runnable task) { task.run(); }

    /** isSingleplayer */
    public boolean func_71387_A() { return integratedServer != null; }

    /** getIntegratedServer */
    public IntegratedServer func_71401_C() { return integratedServer; }
}
