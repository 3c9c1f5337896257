// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.command;

import java.util.ArrayList;
import java.util.List;

public abstract class CommandBase implements ICommand {
    /** getRequiredPermissionLevel */
    public int func_82362_a() { return 4; }

    @Override public List func_71514_a() { return null; }

    @Override public boolean func_71519_b(ICommandSender sender) { return sender.func_70003_b(func_82362_a(), func_71517_b()); }

    @Override public List func_71516_a(ICommandSender sender, String[] args) { return null; }

    /** getListOfStringsMatchingLastWord: the options that start with the last argument (ignoring case) */
    public static List func_71530_a(String[] args, String... options) {
        String last = args.length == 0 ? "" : args[args.length - 1];
        List<String> matches = new ArrayList<>();
        for (String option : options) {
            if (option.regionMatches(true, 0, last, 0, last.length())) matches.add(option);
        }
        return matches;
    }

    @Override public int compareTo(Object other) { return func_71517_b().compareTo(((ICommand) other).func_71517_b()); }
}
