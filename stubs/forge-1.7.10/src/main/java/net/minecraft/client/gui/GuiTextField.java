// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.client.gui;

import org.lwjgl.input.Keyboard;

/**
 * A one-line text box that really edits its text: typing (when focused and enabled) inserts at the cursor through
 * writeText, up to the maximum length; Backspace/Delete remove a character; Left/Right/Home/End move the cursor
 * (with Shift held they select); Ctrl+A selects all. A click inside focuses it, outside unfocuses it. Drawing draws
 * the visible part of the text (recorded by the font).
 */
public class GuiTextField extends Gui {
    private final FontRenderer font;
    /** xPosition */
    public int field_146209_f;
    /** yPosition */
    public int field_146210_g;
    /** width */
    public final int field_146218_h;
    /** height */
    public final int field_146219_i;
    private String text = "";
    private int maxLength = 32;
    private int cursor;
    private int selectionEnd;
    private int scroll;
    private boolean focused;
    private boolean enabled = true;
    private boolean background = true;
    private int color = 0xE0E0E0;
    private int cursorCounter;

    public GuiTextField(FontRenderer font, int x, int y, int width, int height) {
        this.font = font;
        field_146209_f = x;
        field_146210_g = y;
        field_146218_h = width;
        field_146219_i = height;
    }

    /** updateCursorCounter: once a tick, for the blinking cursor */
    public void func_146178_a() { cursorCounter++; }

    /** setText: cut to the maximum length; the cursor goes to the end */
    public void func_146180_a(String value) {
        text = value.length() > maxLength ? value.substring(0, maxLength) : value;
        cursor = selectionEnd = text.length();
    }

    /** getText */
    public String func_146179_b() { return text; }

    /** writeText: replaces the selection with the allowed characters of the value, as far as the length allows */
    public void func_146191_b(String value) {
        StringBuilder allowed = new StringBuilder();
        for (char c : value.toCharArray()) if (isAllowed(c)) allowed.append(c);
        int start = Math.min(cursor, selectionEnd);
        int end = Math.max(cursor, selectionEnd);
        int room = maxLength - text.length() + (end - start);
        String inserted = allowed.length() > room ? allowed.substring(0, Math.max(0, room)) : allowed.toString();
        text = text.substring(0, start) + inserted + text.substring(end);
        cursor = selectionEnd = start + inserted.length();
    }

    private static boolean isAllowed(char c) { return c != '\u00a7' && c >= ' ' && c != 127; }

    /** Removes the selection, or count characters after (positive) or before the cursor. */
    private void delete(int count) {
        if (text.isEmpty()) return;
        if (selectionEnd != cursor) {
            func_146191_b("");
            return;
        }
        int from = Math.max(0, Math.min(cursor, cursor + count));
        int to = Math.min(text.length(), Math.max(cursor, cursor + count));
        text = text.substring(0, from) + text.substring(to);
        cursor = selectionEnd = from;
    }

    /** textboxKeyTyped: true when the box used the key */
    public boolean func_146201_a(char character, int key) {
        if (!focused) return false;
        boolean shift = GuiScreen.func_146272_n();
        switch (key) {
            case 14 -> { if (enabled) delete(-1); return true; }   // Backspace
            case 211 -> { if (enabled) delete(1); return true; }   // Delete
            case 199 -> { moveCursor(0, shift); return true; }            // Home
            case 207 -> { moveCursor(text.length(), shift); return true; } // End
            case Keyboard.KEY_LEFT -> { moveCursor(shift ? selectionEnd - 1 : cursor - 1, shift); return true; }
            case Keyboard.KEY_RIGHT -> { moveCursor(shift ? selectionEnd + 1 : cursor + 1, shift); return true; }
            default -> { }
        }
        if (character == 1) { // Ctrl+A
            cursor = text.length();
            selectionEnd = 0;
            return true;
        }
        if (!isAllowed(character)) return false;
        if (enabled) func_146191_b(Character.toString(character));
        return true;
    }

    /** Moves the cursor, or with select the selection end only. */
    private void moveCursor(int position, boolean select) {
        position = Math.max(0, Math.min(text.length(), position));
        selectionEnd = position;
        if (!select) cursor = position;
    }

    /** mouseClicked: focuses the box when the point is inside (unfocuses it otherwise) and places the cursor */
    public void func_146192_a(int x, int y, int button) {
        boolean inside = x >= field_146209_f && x < field_146209_f + field_146218_h
            && y >= field_146210_g && y < field_146210_g + field_146219_i;
        func_146195_b(inside);
        if (focused && button == 0) {
            int offset = x - field_146209_f - (background ? 4 : 0);
            String shown = font.func_78269_a(text.substring(scroll), innerWidth());
            cursor = selectionEnd = scroll + font.func_78269_a(shown, Math.max(0, offset)).length();
        }
    }

    /** drawTextBox: draws the part of the text that fits, kept scrolled so the cursor shows */
    public void func_146194_f() {
        scroll = Math.min(scroll, Math.min(cursor, text.length()));
        while (scroll < cursor && font.func_78256_a(text.substring(scroll, cursor)) > innerWidth()) scroll++;
        String shown = font.func_78269_a(text.substring(scroll), innerWidth());
        int x = background ? field_146209_f + 4 : field_146209_f;
        int y = background ? field_146210_g + (field_146219_i - 8) / 2 : field_146210_g;
        if (!shown.isEmpty()) font.func_78261_a(shown, x, y, color);
    }

    private int innerWidth() { return background ? field_146218_h - 8 : field_146218_h; }

    /** setMaxStringLength: cuts the text when it is longer */
    public void func_146203_f(int length) {
        maxLength = length;
        if (text.length() > length) func_146180_a(text);
    }

    /** setFocused */
    public void func_146195_b(boolean focused) {
        if (focused && !this.focused) cursorCounter = 0;
        this.focused = focused;
    }

    /** isFocused */
    public boolean func_146206_l() { return focused; }

    /** setEnabled */
    public void func_146184_c(boolean enabled) { this.enabled = enabled; }

    /** setEnableBackgroundDrawing */
    public void func_146185_a(boolean background) { this.background = background; }

    /** setTextColor */
    public void func_146193_g(int color) { this.color = color; }
}
