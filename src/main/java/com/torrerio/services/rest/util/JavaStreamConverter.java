/*
 * Turns Java-serialized bytes back into an object: toObject reads one object through a stream
 * whose filter admits only the listed packages, turns any read failure into an
 * IllegalArgumentException with a message from the "resource/rest" bundle, then checks the result
 * against the requested class.
 */
package com.torrerio.services.rest.util;

import com.torrerio.services.util.ResourceManager;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;

/**
 * 将 Java 序列化的字节流还原为对象。
 */
public class JavaStreamConverter {

    private static ResourceManager resourceManager = new ResourceManager("resource/rest");

    // 只允许还原本产品的类型及 JDK 的基本值类型和集合类型，其他类型在创建对象前即被拒绝
    private static final ObjectInputFilter allowedTypes = ObjectInputFilter.Config.createFilter(
            "com.torrerio.services.**;java.lang.*;java.util.*;java.math.*;!*");

    /**
     * 从 Java 序列化字节中读出对象，对象须为 clazz 的实例，字节流中只能含有允许的类型。
     *
     * @throws IllegalArgumentException 字节流无法读出对象、含有不允许的类型或对象类型不符时
     */
    public Object toObject(byte[] bytes, Class clazz) {
        Object obj;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            // The filter must be set before readObject, so that classes outside the list are
            // rejected before any instance is made.
            in.setObjectInputFilter(allowedTypes);
            obj = in.readObject();
        } catch (Exception e) {
            throw new IllegalArgumentException(resourceManager.getMessage("JavaStreamConverter.toObject.failed"), e);
        }
        // A null result, a null clazz or a primitive clazz skips the check; for example, int.class
        // accepts an Integer, since isInstance is always false for primitive classes.
        if (obj != null && clazz != null && !clazz.isPrimitive() && !clazz.isInstance(obj)) {
            throw new IllegalArgumentException(resourceManager.getMessage("JavaStreamConverter.toObject.typeMismatch",
                    obj.getClass().getName(), clazz.getName()));
        }
        return obj;
    }
}
