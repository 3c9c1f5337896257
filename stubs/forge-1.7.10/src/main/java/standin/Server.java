// Stand-in host launcher for Minecraft 1.7.10 / FML: loads one mod as the loader would, then runs console commands.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.buuz135.dysoncubeproject.DysonCubeProject;

import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLEvent;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.relauncher.FMLLaunchHandler;
import cpw.mods.fml.relauncher.Side;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.integrated.IntegratedServer;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.WorldServer;

/**
 * The loader's part of a single-player game: the mods the host stands in for are marked loaded, the given mod class
 * is constructed and its {@code @Mod.Instance} field set, its lifecycle runs (pre-init with {@code <run>/config},
 * init and post-init on the client side, server starting), and the overworld is made under {@code <run>/world}.
 * {@link #main} then runs each console line as a server command with op level 4 and prints the replies.
 */
public final class Server {
    /** Mod ids of what this host stands in for. */
    static final String[] HOSTED = {"Forge", "FML", "titanium", "dysoncubeproject", "fluxnetworks",
            "fluxnetworks_ultimate_addon", "appliedenergistics2", "NotEnoughItems", "CoFHCore", "gtnhmixins"};

    public final Object mod;
    public final MinecraftServer server;
    public final WorldServer overworld;

    private Server(Object mod, MinecraftServer server, WorldServer overworld) {
        this.mod = mod;
        this.server = server;
        this.overworld = overworld;
    }

    /** Loads the mod class and starts the server in {@code runDir}. */
    public static Server start(String modClass, File runDir) throws ReflectiveOperationException {
        FMLLaunchHandler.launchSide = Side.CLIENT;
        for (String id : HOSTED) Loader.LOADED_MODS.add(id);
        DysonCubeProject.init();

        Class<?> type = Class.forName(modClass);
        Mod info = type.getAnnotation(Mod.class);
        if (info == null) throw new IllegalArgumentException(modClass + " is not a @Mod class");
        Object mod = type.getDeclaredConstructor().newInstance();
        for (Field field : type.getDeclaredFields()) {
            if (field.isAnnotationPresent(Mod.Instance.class) && Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, mod);
            }
        }
        Loader.LOADED_MODS.add(info.modid());
        String previous = Loader.activeModId;
        Loader.activeModId = info.modid();
        try {
            fire(mod, new FMLPreInitializationEvent(new File(runDir, "config"), info.modid()));
            fire(mod, new FMLInitializationEvent());
            fire(mod, new FMLPostInitializationEvent());
        } finally {
            Loader.activeModId = previous;
        }
        // The client side plays single player: its server is the integrated one.
        IntegratedServer server = new IntegratedServer();
        Minecraft.func_71410_x().integratedServer = server;
        WorldServer overworld = new WorldServer(server, new File(runDir, "world"), 0);
        fire(mod, new FMLServerStartingEvent(server));
        return new Server(mod, server, overworld);
    }

    /** Calls each {@code @Mod.EventHandler} method of the mod that takes this event. */
    private static void fire(Object mod, FMLEvent event) throws ReflectiveOperationException {
        for (Method method : mod.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(Mod.EventHandler.class) && method.getParameterCount() == 1
                    && method.getParameterTypes()[0].isInstance(event)) {
                method.setAccessible(true);
                method.invoke(mod, event);
            }
        }
    }

    /** Runs one console line as a server command (the console has every op level) and returns the replies. */
    public List<String> command(String line) {
        int seen = server.receivedChat.size();
        server.func_71187_D().func_71556_a(server, line);
        List<String> replies = new ArrayList<>();
        for (IChatComponent reply : server.receivedChat.subList(seen, server.receivedChat.size())) {
            replies.add(reply.func_150260_c());
        }
        return replies;
    }

    /** Saves the worlds. */
    public void stop() {
        server.func_71267_a(false);
    }

    /**
     * {@code Server <mod class> [run dir]}: ticks the server 20 times a second and runs each console line between two
     * ticks, until {@code stop} or the end of input.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: standin.Server <mod class> [run dir]");
            System.exit(2);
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
        while (true) {
            String line = console.poll(50, TimeUnit.MILLISECONDS);
            if (line == null) {
                host.server.func_71217_p();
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
