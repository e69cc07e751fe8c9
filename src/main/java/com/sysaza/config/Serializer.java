/*
 * Converts Serializable objects to Base64 strings of Java serialization bytes and back, for
 * storage as preference strings. Both methods throw on null input, and for any other failure they
 * print it and return null.
 */
package com.sysaza.config;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Objects;

public class Serializer {

    public static Object deserializeFromBase64(String base64String) {
        Objects.requireNonNull(base64String, "base64String == null");

        ObjectInputStream ois = null;
        Object o = null;

        try {
            // NO_WRAP matches the encoder, so the strings carry no line breaks.
            byte[] bytes = Base64.decode(base64String.getBytes(), Base64.NO_WRAP);

            ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
            // readObject rebuilds whatever class the bytes name, and callers cast the result.
            o = ois.readObject();

        } catch (Exception e) {
            System.out.println("deserializeFromBase64 failed: " + e.toString());
        } finally {
            IoUtils.closeQuietly(ois);
        }

        return o;
    }

    public static String serializeToBase64(Object obj) {
        Objects.requireNonNull(obj, "obj == null");

        ObjectOutputStream oos = null;
        String out = null;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);

            oos.writeObject(obj);
            // Closing before toByteArray flushes the stream's buffered block data, which would
            // otherwise be missing from the bytes.
            oos.close();

            byte[] bytes = baos.toByteArray();
            out = Base64.encodeToString(bytes, Base64.NO_WRAP);

        } catch (Exception e) {
            System.out.println("serializeToBase64 failed: " + e.toString());
        } finally {
            IoUtils.closeQuietly(oos);
        }

        return out;
    }
}
