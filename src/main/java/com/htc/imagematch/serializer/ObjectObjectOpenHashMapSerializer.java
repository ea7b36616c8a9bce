/*
 * Writes and reads HPPC ObjectObjectHashMap instances with Kryo as a variable-length entry count
 * followed by alternating keys and values. For each side, a serializer bound through setKeyClass
 * or setValueClass wins. Otherwise a final generic type passed to setGenerics supplies one, and
 * failing both, each object is written with its class. Generic types are one-shot: setGenerics
 * stores them, and the next write or read consumes and clears them. Reading therefore succeeds
 * only if the same bindings and generics are in place as when the data was written. Example: with
 * no bindings and generics of String and Object, String is final, so keys go through the String
 * serializer untagged, while Object is not final and values carry class tags. BindMap carries the
 * same four settings as a field annotation.
 */
package com.htc.imagematch.serializer;

import com.carrotsearch.hppc.ObjectObjectHashMap;
import com.carrotsearch.hppc.cursors.ObjectObjectCursor;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <code>ObjectObjectHashMap</code> serializer for Kryo framework.
 * Keys and values are written with their bound serializers, with the
 * serializers of final generic types, or together with their class
 * information otherwise.
 */
public class ObjectObjectOpenHashMapSerializer
        extends Serializer<ObjectObjectHashMap<Object, Object>> {

    /**
     * keyClass and valueClass are used only by read, where they tell readObjectOrNull which type
     * to create when a serializer is bound.
     */
    private Class keyClass;
    private Class valueClass;
    private Serializer keySerializer;
    private Serializer valueSerializer;
    /**
     * Set only for final generic types, so untagged data always maps to exactly one class; cleared
     * again by the next write or read.
     */
    private Class keyGenericType;
    private Class valueGenericType;

    /**
     * Set <code>keyClass</code> and <code>keySerializer</code>.
     */
    public void setKeyClass(Class keyClass, Serializer keySerializer) {
        this.keyClass = keyClass;
        this.keySerializer = keySerializer;
    }

    /**
     * Set <code>valueClass</code> and <code>valueSerializer</code>.
     */
    public void setValueClass(Class valueClass, Serializer valueSerializer) {
        this.valueClass = valueClass;
        this.valueSerializer = valueSerializer;
    }

    @Override
    public void setGenerics(Kryo kryo, Class[] generics) {
        // Both types are reset first, so a call with null or empty generics clears values left
        // over from an earlier call.
        keyGenericType = null;
        valueGenericType = null;
        if (generics != null && generics.length > 0) {
            if (generics[0] != null && kryo.isFinal(generics[0])) {
                keyGenericType = generics[0];
            }
            if (generics.length > 1 &&
                    generics[1] != null &&
                    kryo.isFinal(generics[1])) {
                valueGenericType = generics[1];
            }
        }
    }

    @Override
    public void write(Kryo kryo,
                      Output output,
                      ObjectObjectHashMap<Object, Object> map) {
        final int length = map.size();
        output.writeInt(length, true);

        // Local copies keep the bound serializers unchanged; a generic type fills in a serializer
        // only for this call, and only when none is bound.
        Serializer keySerializer = this.keySerializer;
        if (keyGenericType != null) {
            if (keySerializer == null) {
                keySerializer = kryo.getSerializer(keyGenericType);
            }
            // Clearing here makes the generic apply to this one map only, matching the one-shot
            // use that read expects.
            keyGenericType = null;
        }
        Serializer valueSerializer = this.valueSerializer;
        if (valueGenericType != null) {
            if (valueSerializer == null) {
                valueSerializer = kryo.getSerializer(valueGenericType);
            }
            valueGenericType = null;
        }

        // writeObjectOrNull writes a null marker, so null keys or values survive a round trip when
        // a serializer is used.
        for (ObjectObjectCursor<Object, Object> cursor : map) {
            if (keySerializer != null) {
                kryo.writeObjectOrNull(output, cursor.key, keySerializer);
            } else {
                kryo.writeClassAndObject(output, cursor.key);
            }

            if (valueSerializer != null) {
                kryo.writeObjectOrNull(output, cursor.value, valueSerializer);
            } else {
                kryo.writeClassAndObject(output, cursor.value);
            }
        }
    }

    @Override
    public ObjectObjectHashMap<Object, Object> read(
            Kryo kryo,
            Input input,
            Class<ObjectObjectHashMap<Object, Object>> type) {
        // The map is created before the count is read, and it is filled in the order the entries
        // were written.
        ObjectObjectHashMap<Object, Object> map = kryo.newInstance(type);
        final int length = input.readInt(true);

        Class keyClass = this.keyClass;
        Class valueClass = this.valueClass;
        Serializer keySerializer = this.keySerializer;
        // Unlike write, a generic type here also replaces keyClass, so the class read back matches
        // the final type the serializer was chosen for.
        if (keyGenericType != null) {
            keyClass = keyGenericType;
            if (keySerializer == null) {
                keySerializer = kryo.getSerializer(keyClass);
            }
            keyGenericType = null;
        }
        Serializer valueSerializer = this.valueSerializer;
        if (valueGenericType != null) {
            valueClass = valueGenericType;
            if (valueSerializer == null) {
                valueSerializer = kryo.getSerializer(valueClass);
            }
            valueGenericType = null;
        }

        // Registering the map with Kryo before reading entries lets a reference back to this map
        // inside a key or value resolve to it.
        kryo.reference(map);
        for (int i = 0; i < length; i++) {
            // The choice between untagged and class-tagged reading must match the one write made
            // for the same entry, or the stream goes out of step.
            Object key = keySerializer != null ?
                    kryo.readObjectOrNull(input, keyClass, keySerializer) :
                    kryo.readClassAndObject(input);
            Object value = valueSerializer != null ?
                    kryo.readObjectOrNull(input, valueClass, valueSerializer) :
                    kryo.readClassAndObject(input);
            // If the map already holds a key, put replaces its value, so the last entry written
            // wins.
            map.put(key, value);
        }

        return map;
    }

    /**
     * Java annotation binding key and value classes and serializers to a
     * map field.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(value = {ElementType.FIELD})
    public @interface BindMap {
        Class<? extends Serializer> keySerializer() default Serializer.class;

        Class<? extends Serializer> valueSerializer() default Serializer.class;

        Class<?> keyClass() default Object.class;

        Class<?> valueClass() default Object.class;
    }
}
