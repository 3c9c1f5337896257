// Stand-in for Mojang brigadier: only the members this mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** The outcome of parsing a command line: the context (source, arguments) and the command, or the error that stopped parsing. */
public class ParseResults<S> {
    private final String input;
    private final CommandContext<S> context;
    private final Command<S> command;
    private final CommandSyntaxException error;

    public ParseResults(String input, CommandContext<S> context, Command<S> command, CommandSyntaxException error) {
        this.input = input;
        this.context = context;
        this.command = command;
        this.error = error;
    }

    public CommandContext<S> getContext() {
        return context;
    }

    public Command<S> getCommand() {
        return command;
    }

    public CommandSyntaxException getError() {
        return error;
    }
}
