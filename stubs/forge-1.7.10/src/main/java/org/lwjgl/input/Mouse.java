// Stand-in for LWJGL 2 (device binding; does nothing): only the members this mod calls.
package org.lwjgl.input;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The mouse. No device is read: events come only from {@link #queueEvent}; next() makes the oldest queued event
 * the current one, whose fields the getEvent* methods return (positions in display pixels, y from the bottom).
 */
public final class Mouse {
    private static final Deque<int[]> QUEUE = new ArrayDeque<>();
    private static int[] current = {0, 0, -1, 0, 0};

    private Mouse() {}

    /** Queues an event: button -1 for a move or wheel turn, pressed for a button going down. */
    public static void queueEvent(int x, int y, int button, boolean pressed, int wheel) {
        QUEUE.add(new int[] {x, y, button, pressed ? 1 : 0, wheel});
    }

    public static boolean next() {
        if (QUEUE.isEmpty()) return false;
        current = QUEUE.poll();
        return true;
    }

    public static int getEventX() { return current[0]; }
    public static int getEventY() { return current[1]; }
    public static int getEventButton() { return current[2]; }
    public static boolean getEventButtonState() { return current[3] != 0; }
    public static int getEventDWheel() { return current[4]; }
}
