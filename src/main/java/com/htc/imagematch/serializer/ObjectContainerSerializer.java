/*
 * Writes and reads HPPC object containers with Kryo. write finds the container's size and elements
 * by reflective calls to size and toArray, writes the count as a variable-length int, then writes
 * each element together with its class. read follows the same layout: the count, then that many
 * class-tagged objects. It copies them into an ObjectArrayList and passes that list to the target
 * type's constructor, so elements need no fixed type on either side.
 */
package com.htc.imagematch.serializer;

import com.carrotsearch.hppc.ObjectArrayList;
import com.carrotsearch.hppc.ObjectContainer;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.lang.reflect.InvocationTargetException;

/**
 * <code>ObjectContainer</code> serializer for Kryo framework. Member of
 * ObjectContainer contains <code>Object</code> class.
 *
 * @param <T> The type of object to be serialized.
 */
public class ObjectContainerSerializer<T extends ObjectContainer<Object>>
        extends Serializer<T> {

    @Override
    public void write(Kryo kryo, Output output, T o) {
        try {
            int count =
                    (Integer) o.getClass().getMethod("size").invoke(o);
            // The count is written with optimizePositive set to true, so small counts take one
            // byte; read must use the same flag to decode it.
            output.writeInt(count, true);

            Object[] objects = (Object[]) o.getClass()
                    .getMethod("toArray").invoke(o);
            // Only the first count entries are written; an empty container produces just the count
            // and no elements.
            for (int i = 0; i < count; i++) {
                // Each element carries its class, which lets read rebuild mixed element types
                // without knowing them in advance.
                kryo.writeClassAndObject(output, objects[i]);
                output.flush();
            }
        } catch (IllegalAccessException |
                InvocationTargetException |
                NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    @Override
    public T read(Kryo kryo, Input input, Class<T> type) {
        int count = input.readInt(true);
        Object[] elements = new Object[count];
        // Elements must be read in the same order and number as written; a count of zero leaves
        // the list empty.
        for (int i = 0; i < count; i++) {
            elements[i] = kryo.readClassAndObject(input);
        }

        ObjectArrayList list = new ObjectArrayList();
        list.add(elements, 0, count);
        T ret = null;
        try {
            // The target type needs a public constructor taking ObjectContainer; otherwise the error is printed
            // and a KryoException is thrown.
            ret = type.getConstructor(ObjectContainer.class).newInstance(list);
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
