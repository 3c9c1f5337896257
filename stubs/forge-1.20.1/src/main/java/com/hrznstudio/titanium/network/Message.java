// Stand-in for Titanium (Minecraft 1.20.1): only the members this mod calls.
package com.hrznstudio.titanium.network;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraftforge.network.NetworkEvent;

/**
 * A packet whose content is its own fields: every non-static, non-transient, non-final field is
 * written and read back in declaration order (String, CompoundTag, and the primitive kinds and
 * their boxes; null allowed for the objects). A message class needs a no-argument constructor.
 */
public abstract class Message {
    protected abstract void handleMessage(NetworkEvent.Context context);

    /** The fields that travel, superclass fields first. */
    static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != Message.class && c != Object.class; c = c.getSuperclass()) {
            List<Field> own = new ArrayList<>();
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || Modifier.isFinal(modifiers)
                        || field.isSynthetic()) {
                    continue;
                }
                if (!isSupported(field.getType())) {
                    throw new IllegalArgumentException("Field type not supported in a message: " + field);
                }
                field.setAccessible(true);
                own.add(field);
            }
            fields.addAll(0, own);
        }
        return fields;
    }

    private static boolean isSupported(Class<?> type) {
        // Only these field types can travel in this stub; Titanium's own message serializer also
        // carries further types, such as item stacks and block positions.
        return type == String.class || type == CompoundTag.class || type == long.class || type == Long.class
                || type == int.class || type == Integer.class || type == boolean.class || type == Boolean.class
                || type == double.class || type == Double.class || type == float.class || type == Float.class;
    }

    final void toBytes(DataOutput out) throws IOException {
        try {
            for (Field field : fields(getClass())) {
                Object value = field.get(this);
                Class<?> type = field.getType();
                if (!type.isPrimitive()) {
                    out.writeBoolean(value != null);
                    if (value == null) {
                        continue;
                    }
                }
                if (value instanceof String text) {
                    out.writeUTF(text);
                } else if (value instanceof CompoundTag tag) {
                    NbtIo.write(tag, out);
                } else if (value instanceof Long number) {
                    out.writeLong(number);
                } else if (value instanceof Integer number) {
                    out.writeInt(number);
                } else if (value instanceof Boolean flag) {
                    out.writeBoolean(flag);
                } else if (value instanceof Double number) {
                    out.writeDouble(number);
                } else if (value instanceof Float number) {
                    out.writeFloat(number);
                }
            }
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(exception);
        }
    }

    final void fromBytes(DataInput in) throws IOException {
        try {
            for (Field field : fields(getClass())) {
                Class<?> type = field.getType();
                if (!type.isPrimitive() && !in.readBoolean()) {
                    field.set(this, null);
                    continue;
                }
                Object value;
                if (type == String.class) {
                    value = in.readUTF();
                } else if (type == CompoundTag.class) {
                    value = NbtIo.read(in);
                } else if (type == long.class || type == Long.class) {
                    value = in.readLong();
                } else if (type == int.class || type == Integer.class) {
                    value = in.readInt();
                } else if (type == boolean.class || type == Boolean.class) {
                    value = in.readBoolean();
                } else if (type == double.class || type == Double.class) {
                    value = in.readDouble();
                } else {
                    value = in.readFloat();
                }
                field.set(this, value);
            }
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(exception);
        }
    }

    final void onMessage(NetworkEvent.Context context) {
        // The handler runs at once on the calling thread here, whereas Titanium's message queues
        // handleMessage through the context's enqueueWork so that it runs on the main game thread.
        handleMessage(context);
        context.setPacketHandled(true);
    }
}
