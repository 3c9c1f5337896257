// Stand-in for Minecraft 1.20.1 (SRG names, with the Mojang names newer-version callers use): only the members this mod calls.
package net.minecraft.client;

import java.util.function.Function;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * The client in this JVM: one instance holding the player, level, open screen, font, window and
 * resources. A launcher or test fills the player and level; {@link #m_91152_} opens a screen.
 */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Font f_91062_ = new Font();
    public final Font font = f_91062_;
    public Player f_91074_;
    public Level f_91073_;
    public Screen f_91080_;
    private final Window window = new Window(854, 480);
    private final SoundManager soundManager = new SoundManager();
    private Overlay overlay;
    private ResourceManager resourceManager;

    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Closes the open screen and opens the given one (null for none) at the window's scaled size. */
    public void m_91152_(Screen next) {
        Screen old = f_91080_;
        if (old != null && old != next) {
            old.m_7861_();
        }
        f_91080_ = next;
        if (next != null) {
            next.m_6575_(this, window.m_85445_(), window.m_85446_());
        }
    }

    /** The client's tick: the open screen ticks. */
    public void m_91398_() {
        if (f_91080_ != null) f_91080_.m_86600_();
    }

    public Window m_91268_() {
        return window;
    }

    public Overlay m_91265_() {
        return overlay;
    }

    public void m_91150_(Overlay overlay) {
        this.overlay = overlay;
    }

    public ResourceManager m_91098_() {
        return resourceManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /** Sets the resources the client reads (filled by the launcher or a test). */
    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public SoundManager m_91106_() {
        return soundManager;
    }

    /** Looks sprites up by name in the atlas. */
    public Function<ResourceLocation, TextureAtlasSprite> m_91258_(ResourceLocation atlas) {
        return name -> new TextureAtlasSprite(atlas, name);
    }
}
