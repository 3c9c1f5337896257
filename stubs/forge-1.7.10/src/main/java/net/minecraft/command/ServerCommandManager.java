// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.ChatComponentTranslation;

/** Commands by name and alias; executeCommand runs a line and reports failures to the sender as vanilla does. */
public class ServerCommandManager {
    private final Map<String, ICommand> commands = new HashMap<>();

    /** registerCommand */
    public ICommand func_71560_a(ICommand command) {
        commands.put(command.func_71517_b(), command);
        if (command.func_71514_a() != null) {
            for (Object alias : command.func_71514_a()) commands.putIfAbsent((String) alias, command);
        }
        return command;
    }

    /** executeCommand: 1 when the command ran, else 0 */
    public int func_71556_a(ICommandSender sender, String line) {
        line = line.trim();
        if (line.startsWith("/")) line = line.substring(1);
        String[] words = line.split(" ");
        String name = words[0];
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        // Vanilla also expands a player selector such as @a among the arguments and runs the
        // command once per matched player, while this stub runs it once with the words as typed.
        ICommand command = commands.get(name);
        if (command == null) {
            sender.func_145747_a(new ChatComponentTranslation("commands.generic.notFound"));
            return 0;
        }
        if (!command.func_71519_b(sender)) {
            sender.func_145747_a(new ChatComponentTranslation("commands.generic.permission"));
            return 0;
        }
        try {
            command.func_71515_b(sender, args);
            return 1;
        } catch (WrongUsageException e) {
            sender.func_145747_a(new ChatComponentTranslation("commands.generic.usage",
                    new ChatComponentTranslation(e.getMessage(), e.func_74844_a())));
        } catch (CommandException e) {
            sender.func_145747_a(new ChatComponentTranslation(e.getMessage(), e.func_74844_a()));
        } catch (RuntimeException e) {
            sender.func_145747_a(new ChatComponentTranslation("commands.generic.exception"));
            cpw.mods.fml.common.FMLLog.log(org.apache.logging.log4j.Level.ERROR, e, "Couldn't process command: '%s'", line);
        }
        return 0;
    }
}
