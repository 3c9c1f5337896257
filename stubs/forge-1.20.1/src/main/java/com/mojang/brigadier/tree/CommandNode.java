// Stand-in for Mojang brigadier: only the members this mod calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/** A node of the command tree: a literal word or an argument, with children, a requirement and maybe a command. */
public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Command<S> command;
    private final Predicate<S> requirement;

    protected CommandNode(Command<S> command, Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement;
    }

    public abstract String getName();

    public Command<S> getCommand() {
        return command;
    }

    public Predicate<S> getRequirement() {
        return requirement;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    public CommandNode<S> getChild(String name) {
        return children.get(name);
    }

    /** Adds {@code node}; a node of the same name gets its children merged (and its command replaced). */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.getName());
        if (existing != null && node.getCommand() == null) {
            for (CommandNode<S> child : node.getChildren()) existing.addChild(child);
        } else {
            if (existing != null) for (CommandNode<S> child : existing.getChildren()) if (node.getChild(child.getName()) == null) node.addChild(child);
            children.put(node.getName(), node);
        }
    }

    /** Reads this node's part of the input; returns the parsed value (literals give their word). */
    public abstract Object parse(StringReader reader) throws CommandSyntaxException;
}
