// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.world.storage;

/** The file writer; chunk saves here are written at once, so there is never anything left to wait for. */
public class ThreadedFileIOBase {
    /** threadedIOInstance */
    public static final ThreadedFileIOBase field_75741_a = new ThreadedFileIOBase();

    /** waitForFinish */
    public void func_75734_a() throws InterruptedException {}
}
