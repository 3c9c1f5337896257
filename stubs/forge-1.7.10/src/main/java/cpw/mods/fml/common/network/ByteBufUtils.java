// Stand-in for FML 1.7.10: only the members this mod calls.
package cpw.mods.fml.common.network;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;

/** Strings, var-ints, tags and item stacks on a ByteBuf (tags in the stand-in's NBT format). */
public class ByteBufUtils {
    /** Writes 7 bits a byte; fails when more than maxSize bytes would be needed. */
    public static void writeVarInt(ByteBuf to, int value, int maxSize) {
        int bytes = 0;
        while ((value & -128) != 0) {
            to.writeByte(value & 127 | 128);
            value >>>= 7;
            bytes++;
        }
        if (bytes + 1 > maxSize) throw new IllegalArgumentException("Integer is too big for " + maxSize + " bytes");
        to.writeByte(value);
    }

    public static int readVarInt(ByteBuf from, int maxSize) {
        int value = 0;
        int bytes = 0;
        byte part;
        do {
            part = from.readByte();
            value |= (part & 127) << bytes++ * 7;
            if (bytes > maxSize) throw new IllegalArgumentException("Variable length is too long");
        } while ((part & 128) == 128);
        return value;
    }

    public static void writeUTF8String(ByteBuf to, String string) {
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        writeVarInt(to, bytes.length, 2);
        to.writeBytes(bytes);
    }

    public static String readUTF8String(ByteBuf from) {
        int length = readVarInt(from, 2);
        String string = from.toString(from.readerIndex(), length, StandardCharsets.UTF_8);
        from.readerIndex(from.readerIndex() + length);
        return string;
    }

    /** A null tag is written as a false flag. */
    public static void writeTag(ByteBuf to, NBTTagCompound tag) {
        // Minecraft writes tags differently: a short length, -1 for null, followed by compressed
        // tag bytes. So this flag-based layout does not match the real packets.
        to.writeBoolean(tag != null);
        if (tag == null) return;
        try {
            CompressedStreamTools.func_74800_a(tag, new ByteBufOutputStream(to));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static NBTTagCompound readTag(ByteBuf from) {
        if (!from.readBoolean()) return null;
        try {
            return CompressedStreamTools.func_74794_a(new ByteBufInputStream(from));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Item id (-1 for null), size, damage, tag. */
    public static void writeItemStack(ByteBuf to, ItemStack stack) {
        if (stack == null) {
            to.writeShort(-1);
            return;
        }
        to.writeShort(Item.func_150891_b(stack.func_77973_b()));
        to.writeByte(stack.field_77994_a);
        to.writeShort(stack.func_77960_j());
        // The tag is always sent here, while Minecraft sends it only when the item is damageable
        // or shares its tag.
        writeTag(to, stack.func_77978_p());
    }

    public static ItemStack readItemStack(ByteBuf from) {
        short id = from.readShort();
        if (id < 0) return null;
        ItemStack stack = new ItemStack(Item.func_150899_d(id), from.readByte(), from.readShort());
        stack.func_77982_d(readTag(from));
        return stack;
    }
}
