// Stand-in host launcher for Minecraft 1.20.1 / Forge: loads one mod as the loader would, then runs console commands.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.FileSystems;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import appeng.core.definitions.AEItems;
import appeng.core.definitions.AEParts;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.data.DataGenerator;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.tags.TagManager;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.data.event.GatherDataEvent;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLModContainer;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.GameData;

/**
 * The loader's part of a single-player game: the mods the host stands in for are marked loaded, the given
 * {@code @Mod} class is constructed with its mod bus, the registry events fire, the common configs load from
 * {@code <run>/config}, common and client setup run (with the client's model baking), and the server (its overworld
 * saved under {@code <run>/world}) loads its data packs (tags, loot tables, recipes, then the mods' reload listeners;
 * again on {@code /reload}), registers its commands and starts. {@link #main} then runs each console line as a server
 * command with op level 4 and prints the replies. As Forge's config file watcher, it reloads an edited config.
 */
public final class Server {
    /** Mod ids of what this host stands in for. */
    static final String[] HOSTED = {"minecraft", "forge", "titanium", "dysoncubeproject", "fluxnetworks",
            "fluxnetworks_ultimate_addon", "ae2", "jei", "botania", "appliedenhancements", "auroral", "railways",
            "watut"};

    private static final BooleanSupplier ALWAYS = () -> true;
    private static final Map<Path, Path> JARS = new HashMap<>();

    public final FMLModContainer mod;
    public final MinecraftServer server;
    public final ServerLevel overworld;
    /** Each loaded config file's text as last read or written, so that the watcher sees an edit. */
    private final Map<ModConfig, String> configTexts = new HashMap<>();

    private Server(FMLModContainer mod, MinecraftServer server) {
        this.mod = mod;
        this.server = server;
        this.overworld = server.m_129783_();
    }

    /** Loads the mod class and starts the server in {@code runDir}. */
    public static Server start(String modClass, File runDir) throws ReflectiveOperationException {
        Class<?> type = Class.forName(modClass);
        FMLModContainer mod = construct(type, runDir);
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, FMLPaths.CONFIGDIR.get());
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT, FMLPaths.CONFIGDIR.get());
        mod.getEventBus().post(new FMLCommonSetupEvent(mod));
        // The client's resources (lang files, textures) come from the mod's assets.
        Minecraft.m_91087_().setResourceManager(new MultiPackResourceManager("assets", List.of(codeRoot(type))));
        mod.getEventBus().post(new FMLClientSetupEvent(mod));
        bakeModels(mod);

        // The client side plays single player: its server is the integrated one, with the overworld.
        MinecraftServer server = new MinecraftServer(runDir);
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, server.getWorldDirectory().toPath().resolve("serverconfig"));
        loadData(type, server);
        server.m_129892_().m_82094_().register(Commands.m_82127_("reload").requires(source -> source.m_6761_(2))
                .executes(context -> {
                    context.getSource().m_288197_(() -> Component.m_237113_("Reloading!"), true);
                    loadData(type, server);
                    return 1;
                }));
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        for (ServerLevel level : server.m_129785_()) MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        Server host = new Server(mod, server);
        host.watchConfigs();
        return host;
    }

    /**
     * Forge's config file watcher, on the server thread before each tick and console line: a loaded config whose file
     * was edited since it was last read or written is read again, and Reloading is posted.
     */
    private void watchConfigs() {
        for (ModConfig config : ConfigTracker.INSTANCE.configs()) {
            if (!config.getSpec().isLoaded()) continue;
            String seen = configTexts.put(config, text(config.getFullPath()));
            if (seen != null && !seen.equals(configTexts.get(config))) {
                ConfigTracker.INSTANCE.reloadConfig(config);
                configTexts.put(config, text(config.getFullPath()));
            }
        }
    }

    private static String text(Path file) {
        try {
            return Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read config " + file, e);
        }
    }

    /** Constructs the {@code @Mod} class with its mod bus, the hosted mods marked loaded, and fires the registry events. */
    private static FMLModContainer construct(Class<?> type, File runDir) {
        if (type.getAnnotation(Mod.class) == null) throw new IllegalArgumentException(type.getName() + " is not a @Mod class");
        FMLPaths.loadAbsolutePaths(runDir.toPath());
        FMLEnvironment.dist = Dist.CLIENT;
        ModList.get().markLoaded(HOSTED);
        FMLModContainer mod = new FMLModContainer(type, "1.0.0");
        mod.constructMod();
        GameData.postRegisterEvents();
        // The hosted AE2 registers its items and part items.
        AEItems.BLANK_PATTERN.id();
        AEParts.TERMINAL.id();
        return mod;
    }

    /**
     * A data run, as Forge's runData: the mod is constructed and its registries filled, then {@link GatherDataEvent}
     * (server data and client assets) goes to its mod bus with a generator writing under {@code output}, and the
     * providers the mod added run.
     */
    public static void runData(String modClass, File runDir, Path output) throws ReflectiveOperationException {
        FMLModContainer mod = construct(Class.forName(modClass), runDir);
        DataGenerator generator = new DataGenerator(output);
        mod.getEventBus().post(new GatherDataEvent(generator, true, true));
        generator.run();
    }

    /** The client's model loading: the extra models the mod names are baked (into models that draw nothing). */
    private static void bakeModels(FMLModContainer mod) {
        ModelEvent.RegisterAdditional additional = new ModelEvent.RegisterAdditional();
        mod.getEventBus().post(additional);
        Map<ResourceLocation, BakedModel> baked = new LinkedHashMap<>();
        for (ResourceLocation model : additional.models()) baked.put(model, new BakedModel() {});
        mod.getEventBus().post(new ModelEvent.BakingCompleted(baked));
    }

    /**
     * Loads the data packs as the game does at start and on {@code /reload}: tags, loot tables and recipes, then the
     * reload listeners mods add on {@link AddReloadListenerEvent}.
     */
    private static void loadData(Class<?> modType, MinecraftServer server) {
        AddReloadListenerEvent reload = new AddReloadListenerEvent();
        MinecraftForge.EVENT_BUS.post(reload);
        List<PreparableReloadListener> listeners = new ArrayList<>(List.of(new TagManager(), server.m_278653_(),
                server.m_129894_()));
        listeners.addAll(reload.getListeners());
        MultiPackResourceManager data = new MultiPackResourceManager("data", dataPacks(modType, server));
        for (PreparableReloadListener listener : listeners) listener.reload(data).join();
    }

    /**
     * The server's data packs, lowest priority first: the host's own resources (the data of the mods it stands in
     * for, such as Forge's tags), the mod's (its class folder or jar), then each folder under the world's
     * {@code datapacks}.
     */
    private static List<Path> dataPacks(Class<?> modType, MinecraftServer server) {
        List<Path> packs = new ArrayList<>();
        packs.add(codeRoot(Server.class));
        packs.add(codeRoot(modType));
        File[] world = new File(server.getWorldDirectory(), "datapacks").listFiles(File::isDirectory);
        if (world != null) Arrays.stream(world).sorted().map(File::toPath).forEach(packs::add);
        return packs;
    }

    /** The folder a class was loaded from, or the root of its jar (opened once). */
    private static Path codeRoot(Class<?> type) {
        try {
            Path location = Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isDirectory(location)) return location;
            synchronized (JARS) {
                Path root = JARS.get(location);
                if (root == null) JARS.put(location, root = FileSystems.newFileSystem(location).getPath("/"));
                return root;
            }
        } catch (URISyntaxException | IOException e) {
            throw new IllegalStateException("Cannot open the code of " + type, e);
        }
    }

    /** One server tick, wrapped in the tick events. */
    public void tick() {
        watchConfigs();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, ALWAYS, server));
        for (ServerLevel level : server.m_129785_()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level, ALWAYS));
        }
        server.m_5705_(ALWAYS);
        for (ServerLevel level : server.m_129785_()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level, ALWAYS));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, ALWAYS, server));
    }

    /**
     * Runs one console line as a server command (the console has op level 4, in the overworld) and returns the
     * replies, failures included.
     */
    public List<String> command(String line) {
        watchConfigs();
        List<String> replies = new ArrayList<>();
        CommandSourceStack console = new CommandSourceStack(
                (Component message) -> replies.add(message.getString()), overworld, null, 4, "Server");
        server.m_129892_().m_230957_(console, line);
        return replies;
    }

    /** Stops the server: saves the worlds and unloads the server configs. */
    public void stop() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.saveAll();
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ConfigTracker.INSTANCE.unloadConfigs(ModConfig.Type.SERVER);
    }

    /**
     * {@code Server <mod class> [run dir] [--data <output dir>]}: with {@code --data}, a data run writing under the
     * output dir; else ticks the server 20 times a second and runs each console line between two
     * ticks, until {@code stop} or the end of input.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: standin.Server <mod class> [run dir] [--data <output dir>]");
            System.exit(2);
        }
        if (args.length > 3 && args[2].equals("--data")) {
            runData(args[0], new File(args[1]), Path.of(args[3]));
            System.out.println("Data written under " + args[3]);
            return;
        }
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        Server host = start(args[0], new File(args.length > 1 ? args[1] : "run"));
        out.println("Done: " + args[0] + " loaded; type a command, or stop");
        BlockingQueue<String> console = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) console.add(line.trim());
            } catch (IOException ignored) {
                // the end of input stops the server like "stop"
            }
            console.add("stop");
        }, "console");
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.nanoTime();
        while (true) {
            long wait = Math.max(0L, nextTick - System.nanoTime());
            String line = console.poll(wait, TimeUnit.NANOSECONDS);
            if (line == null) {
                host.tick();
                nextTick += 50_000_000L;
            } else if (line.equals("stop") || line.equals("/stop")) {
                break;
            } else if (!line.isEmpty()) {
                host.command(line).forEach(out::println);
            }
        }
        host.stop();
        out.println("Stopped");
    }
}
