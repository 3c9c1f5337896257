// Stand-in for LWJGL 2 (device binding; does nothing): only the members this mod calls.
package org.lwjgl.input;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * The keyboard. No device is read: events come only from {@link #queueEvent}; next() makes the oldest queued event
 * current and updates which keys are down (isKeyDown).
 */
public final class Keyboard {
    public static final int KEY_ESCAPE = 1;
    public static final int KEY_SPACE = 57;
    public static final int KEY_LEFT = 203;
    public static final int KEY_RIGHT = 205;

    private static final Deque<Object[]> QUEUE = new ArrayDeque<>();
    private static final Set<Integer> DOWN = new HashSet<>();
    private static Object[] current = {0, '\0', false};

    private Keyboard() {}

    /** Queues a key going down (pressed) or up, with the character it types. */
    public static void queueEvent(int key, char character, boolean pressed) {
        QUEUE.add(new Object[] {key, character, pressed});
    }

    public static boolean next() {
        if (QUEUE.isEmpty()) return false;
        current = QUEUE.poll();
        if ((Boolean) current[2]) DOWN.add((Integer) current[0]);
        else DOWN.remove(current[0]);
        return true;
    }

    public static int getEventKey() { return (Integer) current[0]; }
    public static char getEventCharacter() { return (Character) current[1]; }
    public static boolean getEventKeyState() { return (Boolean) current[2]; }
    public static boolean isKeyDown(int key) { return DOWN.contains(key); }
    public static void enableRepeatEvents(boolean enable) {}
}
