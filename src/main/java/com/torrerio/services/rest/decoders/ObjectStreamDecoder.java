/*
 * Restores Java-serialised objects that arrive as strings, by turning each string back into bytes
 * and passing them to JavaStreamConverter. Maps, lists and sets are decoded as HashMap, List and
 * Set, and the mapping and element-class arguments are not used. It carries no JAX-RS provider
 * annotation, so only direct Decoder calls reach it.
 */
package com.torrerio.services.rest.decoders;

import com.torrerio.services.rest.util.JavaStreamConverter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.restlet.data.MediaType;

@SuppressWarnings({"rawtypes", "unchecked"})
public class ObjectStreamDecoder extends Decoder {

    private JavaStreamConverter javaStreamConverter = new JavaStreamConverter();

    /**
     * 将二进制流转换为Object对象
     *
     * @param str 传入的是字符串，在目前的RESTlet中http的请求为String，No！No!No!，这里绝对不能传String类型的。
     *            我们这里的str参数错误的类型，将被当作Object流元素传入，为了不导致讲byte数组强引为字符串发生数据丢失，我们这里将
     *            传入的str获取其bytes的值，还原成最初的byte[]
     * @return Object
     */
    @Override
    public Object toObject(String str, Class cl) {
        // ISO-8859-1 maps each char from 0 to 255 to the single byte of the same value, so a
        // string built from raw bytes with that charset round-trips exactly; characters above 255
        // would be replaced.
        byte[] bytes = str.getBytes(StandardCharsets.ISO_8859_1);
        return javaStreamConverter.toObject(bytes, cl);
    }

    @Override
    public Map<String, Object> toMap(String str, Map<String, Class> nameClassMapping) {
        byte[] bytes = str.getBytes(StandardCharsets.ISO_8859_1);
        return (Map) javaStreamConverter.toObject(bytes, HashMap.class);
    }

    @Override
    public List toList(String text, Class elementClass) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        return (List) javaStreamConverter.toObject(bytes, List.class);
    }

    @Override
    public Set toSet(String text, Class elementClass) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        return (Set) javaStreamConverter.toObject(bytes, Set.class);
    }

    @Override
    protected List<MediaType> createSupportedMediaTypes() {
        List<MediaType> list = new ArrayList<MediaType>();
        list.add(MediaType.APPLICATION_JAVA_OBJECT);
        return list;
    }
}
