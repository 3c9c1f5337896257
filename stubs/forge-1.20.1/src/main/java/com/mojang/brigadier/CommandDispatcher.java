// Stand-in for Mojang brigadier: only the members this mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The command tree. Parsing walks it word by word, trying the children the source may use in order,
 * and takes the first path that reads the whole line; that path's last node must have a command.
 */
public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN = new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command"));
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR = new SimpleCommandExceptionType(new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        @SuppressWarnings("unchecked")
        LiteralCommandNode<S> registered = (LiteralCommandNode<S>) root.getChild(built.getName());
        return registered;
    }

    public ParseResults<S> parse(String command, S source) {
        StringReader reader = new StringReader(command);
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandSyntaxException[] error = new CommandSyntaxException[1];
        CommandNode<S> end = walk(root, reader, source, arguments, error);
        // Brigadier's parse records no error for a line that is read fully but ends on a node
        // without a command; its execute throws in that case.
        if (end == null || end.getCommand() == null) {
            CommandSyntaxException failure = error[0] != null && end == null ? error[0] : UNKNOWN.createWithContext(reader);
            return new ParseResults<>(command, new CommandContext<>(source, command, arguments), null, failure);
        }
        return new ParseResults<>(command, new CommandContext<>(source, command, arguments), end.getCommand(), null);
    }

    private CommandNode<S> walk(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments,
                                CommandSyntaxException[] error) {
        if (!reader.canRead()) return node;
        int start = reader.getCursor();
        if (node != root) {
            if (reader.peek() != ' ') {
                error[0] = EXPECTED_SEPARATOR.createWithContext(reader);
                return null;
            }
            reader.skip();
            start = reader.getCursor();
        }
        // Children are tried in getChildren order and the first full parse wins; Brigadier tries
        // only the literal that matches the next word when one does, and sorts the candidate
        // parses, preferring those that read the whole line.
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Object value;
            try {
                value = child.parse(reader);
            } catch (CommandSyntaxException e) {
                if (error[0] == null || e.getCursor() >= error[0].getCursor()) error[0] = e;
                continue;
            }
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            if (!(child instanceof LiteralCommandNode)) childArguments.put(child.getName(), value);
            CommandNode<S> end = walk(child, reader, source, childArguments, error);
            if (end != null) {
                arguments.clear();
                arguments.putAll(childArguments);
                return end;
            }
        }
        reader.setCursor(start);
        if (error[0] == null) error[0] = UNKNOWN.createWithContext(reader);
        return null;
    }

    /** Runs a parsed command; a parse error is thrown. */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getError() != null) throw parse.getError();
        return parse.getCommand().run(parse.getContext());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }
}
