// Stand-in for Mojang brigadier: only the members this mod calls.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/** A command could not be parsed or run; the message says why, with the input position when known. */
public class CommandSyntaxException extends Exception {
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public int getCursor() {
        return cursor;
    }

    @Override
    public String getMessage() {
        if (input == null || cursor < 0) return message.getString();
        int start = Math.max(0, cursor - 10);
        return message.getString() + " at position " + cursor + ": " + (start > 0 ? "..." : "")
                + input.substring(start, Math.min(input.length(), cursor)) + "<--[HERE]";
    }
}
