// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.nbt;

import java.io.*;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Compounds as a plain binary format of this stand-in (gzip-wrapped for the compressed forms). */
public class CompressedStreamTools {
    /** read (uncompressed) */
    public static NBTTagCompound func_74794_a(DataInput in) throws IOException {
        return NBTTagCompound.readCompound(in);
    }

    /** write (uncompressed) */
    public static void func_74800_a(NBTTagCompound tag, DataOutput out) throws IOException {
        tag.write(out);
    }

    /** readCompressed */
    public static NBTTagCompound func_74796_a(InputStream in) throws IOException {
        return func_74794_a(new DataInputStream(new BufferedInputStream(new GZIPInputStream(in))));
    }

    /** writeCompressed */
    public static void func_74799_a(NBTTagCompound tag, OutputStream out) throws IOException {
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)))) {
            tag.write(data);
        }
    }

    /** compress */
    public static byte[] func_74798_a(NBTTagCompound tag) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        func_74799_a(tag, bytes);
        return bytes.toByteArray();
    }

    /** decompress, refusing more than the tracker's limit of decompressed bytes */
    public static NBTTagCompound func_152457_a(byte[] data, NBTSizeTracker tracker) throws IOException {
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            plain.write(buffer, 0, n);
            if (plain.size() > tracker.limit) throw new IOException("Tried to read NBT tag that was too big");
        }
        return func_74794_a(new DataInputStream(new ByteArrayInputStream(plain.toByteArray())));
    }

}
