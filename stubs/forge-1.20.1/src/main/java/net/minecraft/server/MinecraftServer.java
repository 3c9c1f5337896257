// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.server;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootDataManager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * A server: its levels (the overworld is made at construction), players, recipes, loot tables and commands.
 * Its own console is a command source that prints what it receives to standard output.
 */
public class MinecraftServer implements CommandSource {
    private final File serverDirectory;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final RecipeManager recipeManager = new RecipeManager();
    private final LootDataManager lootData = new LootDataManager();
    private final Commands commands = new Commands();
    private final List<Component> consoleMessages = new ArrayList<>();
    private int tickCount;

    public MinecraftServer(File serverDirectory) {
        this.serverDirectory = serverDirectory;
        createLevel(Level.f_46428_);
    }

    /** Adds a level for {@code dimension} (or returns the existing one). */
    public ServerLevel createLevel(ResourceKey<Level> dimension) {
        return levels.computeIfAbsent(dimension, key -> new ServerLevel(this, key));
    }

    public File m_6237_() {
        return serverDirectory;
    }

    /** The world save folder, {@code <server dir>/world}. */
    public File getWorldDirectory() {
        return new File(serverDirectory, "world");
    }

    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return m_129880_(dimension);
    }

    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    public ServerLevel overworld() {
        return m_129783_();
    }

    public Iterable<ServerLevel> m_129785_() {
        return levels.values();
    }

    public Set<ResourceKey<Level>> m_129784_() {
        return levels.keySet();
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public RecipeManager m_129894_() {
        return recipeManager;
    }

    public RecipeManager getRecipeManager() {
        return m_129894_();
    }

    /** The loot tables of the loaded data packs. */
    public LootDataManager m_278653_() {
        return lootData;
    }

    public LootDataManager getLootData() {
        return m_278653_();
    }

    public Commands m_129892_() {
        return commands;
    }

    /** One server tick: every level ticks once. */
    public void m_5705_(BooleanSupplier hasTimeLeft) {
        tickCount++;
        for (ServerLevel level : levels.values()) level.m_8793_(hasTimeLeft);
    }

    /** Saves the saved data of every level. */
    public void saveAll() {
        for (ServerLevel level : levels.values()) level.m_8895_().m_78151_();
    }

    /** The console prints messages and keeps them. */
    @Override
    public void m_213846_(Component message) {
        consoleMessages.add(message);
        System.out.println(message.getString());
    }

    public List<Component> consoleMessages() {
        return consoleMessages;
    }
}
