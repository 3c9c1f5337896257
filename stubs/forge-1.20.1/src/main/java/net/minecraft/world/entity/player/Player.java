// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A player: an inventory, its own inventory menu and the menu now open ({@link #f_36096_}, the inventory menu
 * when nothing else is open). Messages sent to the player are kept in {@link #receivedMessages()}.
 */
public abstract class Player extends Entity {
    private final GameProfile profile;
    private final Inventory inventory;
    public final InventoryMenu f_36095_;
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu f_36096_;
    public AbstractContainerMenu containerMenu;
    private final List<Component> messages = new ArrayList<>();
    private final Abilities abilities = new Abilities();

    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.profile = profile;
        m_20084_(profile.getId());
        this.inventory = new Inventory(this);
        this.f_36095_ = this.inventoryMenu = new InventoryMenu(inventory, !level.f_46443_, this);
        this.f_36096_ = this.containerMenu = f_36095_;
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public Inventory getInventory() {
        return m_150109_();
    }

    /** The stack in the hand: the selected hotbar slot, or the offhand slot. */
    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.m_36056_() : inventory.f_35976_.get(0);
    }

    @Override
    public Component m_7755_() {
        return Component.m_237113_(profile.getName());
    }

    public Abilities m_150110_() {
        return abilities;
    }

    public Abilities getAbilities() {
        return m_150110_();
    }

    /** Creative mode: the abilities allow building without using items. */
    public boolean m_7500_() {
        return abilities.f_35937_ || abilities.instabuild;
    }

    public void setCreative(boolean creative) {
        abilities.f_35937_ = creative;
        abilities.instabuild = creative;
    }

    /** Sets the open menu (both names of the field). */
    protected void setContainerMenu(AbstractContainerMenu menu) {
        this.f_36096_ = menu;
        this.containerMenu = menu;
    }

    /** Closes the open menu and falls back to the inventory menu. */
    public void m_6915_() {
        if (f_36096_ != f_36095_) f_36096_.m_6877_(this);
        setContainerMenu(f_36095_);
    }

    /** A chat message or (when {@code actionBar}) an action bar text; kept in order. */
    public void m_5661_(Component message, boolean actionBar) {
        messages.add(message);
    }

    public void m_213846_(Component message) {
        messages.add(message);
    }

    public void sendSystemMessage(Component message) {
        m_213846_(message);
    }

    /** Every message the player received, oldest first. */
    public List<Component> receivedMessages() {
        return Collections.unmodifiableList(messages);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (f_36096_ != f_36095_ && !f_36096_.m_6875_(this)) m_6915_();
    }
}
