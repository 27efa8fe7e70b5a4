package com.torrerio.services.rest.util;

import com.torrerio.services.util.ResourceManager;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

/**
 * 将 Java 序列化的字节流还原为对象。
 */
public class JavaStreamConverter {

    private static ResourceManager resourceManager = new ResourceManager("resource/rest");

    /**
     * 从 Java 序列化字节中读出对象，对象须为 clazz 的实例。
     *
     * @throws IllegalArgumentException 字节流无法读出对象或对象类型不符时
     */
    public Object toObject(byte[] bytes, Class clazz) {
        Object obj;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            obj = in.readObject();
        } catch (Exception e) {
            throw new IllegalArgumentException(resourceManager.getMessage("JavaStreamConverter.toObject.failed"), e);
        }
        if (obj != null && clazz != null && !clazz.isPrimitive() && !clazz.isInstance(obj)) {
            throw new IllegalArgumentException(resourceManager.getMessage("JavaStreamConverter.toObject.typeMismatch",
                    obj.getClass().getName(), clazz.getName()));
        }
        return obj;
    }
}
