package com.htc.imagematch.serializer;

import com.carrotsearch.hppc.LongArrayList;
import com.carrotsearch.hppc.LongContainer;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.lang.reflect.InvocationTargetException;

/**
 * <code>LongContainer</code> serializer for Kryo framework. Member of
 * LongContainer contains long type.
 *
 * @param <T> The type of object to be serialized.
 */
public class LongContainerSerializer<T extends LongContainer>
        extends Serializer<T> {

    @Override
    public void write(Kryo kryo, Output output, T o) {
        // Reflection errors are printed and rethrown as KryoException; if toArray fails, the count
        // has already been written with no elements after it.
        try {
            int count =
                    (Integer) o.getClass().getMethod("size").invoke(o);
            output.writeInt(count, true);

            long[] elements =
                    (long[]) o.getClass().getMethod("toArray").invoke(o);
            for (int i = 0; i < count; i++) {
                // Each element is boxed to Long and written with its class, which is why read
                // casts back to Long.
                kryo.writeClassAndObject(output, elements[i]);
                output.flush();
            }

        } catch (IllegalAccessException |
                InvocationTargetException |
                NoSuchMethodException e) {
            e.printStackTrace();
            throw new KryoException(e);
        }
    }

    @Override
    public T read(Kryo kryo, Input input, Class<T> type) {
        // The varint count comes first, then exactly that many elements, matching the order in
        // write.
        int count = input.readInt(true);
        long[] elements = new long[count];
        for (int i = 0; i < count; i++) {
            elements[i] = (Long) kryo.readClassAndObject(input);
        }

        LongArrayList list = new LongArrayList(count);
        list.add(elements, 0, count);
        T ret = null;
        try {
            // The target type needs a public constructor taking LongContainer; otherwise the error is printed
            // and a KryoException is thrown.
            ret = type.getConstructor(LongContainer.class).newInstance(list);
        } catch (IllegalAccessException |
                InstantiationException |
                InvocationTargetException |
                NoSuchMethodException e) {
            e.printStackTrace();
            throw new KryoException(e);
        }

        return ret;
    }
}
