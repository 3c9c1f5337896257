// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.command;

/** A command failure; the message is a translation key with its arguments. */
public class CommandException extends RuntimeException {
    private final Object[] args;

    public CommandException(String message, Object... args) {
        super(message);
        this.args = args;
    }

    /** getErrorOjbects */
    public Object[] func_74844_a() { return args; }
}
