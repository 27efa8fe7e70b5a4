/*
 * Converts Java objects to org.json values and decodes JSON text back into typed Java objects by
 * reflection. Encoding runs through toJsonValue, which passes JSON and simple values through,
 * turns characters, URLs, URIs, classes and enums into strings, maps into JSONObject, collections
 * and arrays into JSONArray, and any other object into a JSONObject via beanToJson. Decoding
 * parses text with JSONTokener and hands the value to convert, which dispatches on the target
 * class and recurses through toArray, fillCollection and jsonToBean. The generic Type travels
 * alongside the class so element and value types of parameterized members are kept. Per-instance
 * typeRestricts, filled by addTypeRestrict before decoding, override how individual bean members
 * are decoded, and failures surface as JSONException with messages from the "resource/rest"
 * bundle.
 */
package com.torrerio.services.rest.util;

import com.torrerio.services.util.ResourceManager;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 基于 org.json 的 Java 对象与 JSON 之间的转换器。<br>
 * Java Bean 按公共字段加 Bean 属性（getter/setter）双向转换；Map、集合、数组、枚举（按名称）及其嵌套同样支持。
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class JsonConverter {

    // Supplies the type-mismatch and instantiation-failure messages; a key absent from the bundle
    // comes back as the key text itself.
    private static ResourceManager resourceManager = new ResourceManager("resource/rest");

    // Static and copy-on-write, so resolvers registered from any thread are shared by every
    // converter instance.
    private static List<JsonDecoderResolver> decoderResolvers = new CopyOnWriteArrayList<JsonDecoderResolver>();

    /** 类型 -> (字段名 -> 字段解码配置) */
    private Map<Class, Map<String, FieldInfo>> typeRestricts = new ConcurrentHashMap<Class, Map<String, FieldInfo>>();

    /**
     * 字段的解码配置：字段按 type 解码（为 null 时按字段声明的类型），集合或数组字段的元素按 elementType 解码。
     */
    public static class FieldInfo {
        /**
         * Replacement class for the member; null keeps the declared field type or setter parameter
         * type.
         */
        public Class type;
        /**
         * Element class used when the member type is an array or collection; for a collection,
         * null falls back to the member's generic type argument in convertMember.
         */
        public Class elementType;
    }

    /**
     * 注册一个全局的类型解码器。
     */
    public static void addDecoderResolver(JsonDecoderResolver resolver) {
        if (resolver != null) {
            decoderResolvers.add(resolver);
        }
    }

    /**
     * 指定某类型的某字段如何解码。
     */
    public void addTypeRestrict(Class type, String fieldName, FieldInfo restrict) {
        // Restricts are keyed by the exact class, and jsonToBean looks them up with the exact
        // target class, so a restrict registered on a superclass does not apply to its subclasses.
        Map<String, FieldInfo> fields = typeRestricts.get(type);
        if (fields == null) {
            fields = new ConcurrentHashMap<String, FieldInfo>();
            typeRestricts.put(type, fields);
        }
        // A second restrict for the same type and field name replaces the first.
        fields.put(fieldName, restrict);
    }

    /**
     * 是否为简单封装类型：基本类型、其包装类型和 String。
     */
    public static boolean isEncapsulation(Class clazz) {
        if (clazz == null) {
            return false;
        }
        // Covers char and Character too; types such as BigDecimal are not included and are decoded
        // through their String constructor in convert instead.
        return clazz.isPrimitive() || clazz == String.class || clazz == Integer.class || clazz == Long.class
                || clazz == Short.class || clazz == Byte.class || clazz == Double.class || clazz == Float.class
                || clazz == Boolean.class || clazz == Character.class;
    }

    /**
     * 将文本解析为简单封装类型的值；类型不是简单封装类型时返回 null。
     */
    public static Object getEncapsulation(String text, Class clazz) {
        // Returns null rather than throwing for null text or an unsupported class, but malformed
        // text for a supported class still throws JSONException from toSimpleValue.
        if (text == null || !isEncapsulation(clazz)) {
            return null;
        }
        return toSimpleValue(text, clazz);
    }

    /**
     * 将对象转为 JSON 形式（通常是 JSONObject）。
     */
    public static Object toJson(Object obj) {
        // A fresh instance suffices because encoding reads no instance state such as
        // typeRestricts.
        return new JsonConverter().toFormatedObject(obj);
    }

    /**
     * 将任意对象转为 JSONObject、JSONArray 或简单值；不是 JSON 的字符串原样返回。
     */
    public Object toFormatedObject(Object obj) {
        // Only a top-level null becomes Java null; nested nulls become JSONObject.NULL in
        // toJsonValue so they remain JSON null members.
        if (obj == null) {
            return null;
        }
        return toJsonValue(obj);
    }

    /**
     * 同 {@link #toObject(String, Class)}。
     */
    public Object to(String json, Class clazz) {
        return toObject(json, clazz);
    }

    /**
     * 将 JSON 文本解码为指定类型的对象。
     *
     * @throws JSONException JSON 格式错误或与类型不符时
     */
    public <T> T toObject(String json, Class<T> clazz) {
        if (json == null) {
            return null;
        }
        // For a String target, unquoted text is returned raw without parsing (hello stays hello),
        // while quoted text is tokenized so "\"hi\"" yields hi.
        if (clazz == String.class && !json.trim().startsWith("\"")) {
            return (T) json;
        }
        // nextValue reads a single value and yields a JSONObject, JSONArray, String, Boolean,
        // Number or JSONObject.NULL.
        Object value = new JSONTokener(json).nextValue();
        // The class doubles as the generic type, so type arguments are unknown here and collection
        // elements decode as plain Maps, Lists and scalars.
        return (T) convert(value, clazz, clazz);
    }

    /**
     * 将 JSON 数组解码为元素类型为 elementClass 的 Java 数组。
     */
    public Object toArray(JSONArray jsonArray, Class elementClass) {
        return toArray(jsonArray, elementClass, elementClass);
    }

    /**
     * 将 JSON 数组文本解码为 List。
     */
    public <T> List<T> toList(String json, Class<T> elementClass) {
        // new JSONArray throws JSONException when the text is not an array; each element is
        // decoded with elementClass only, so its own type arguments are not known.
        return (List<T>) fillCollection(new ArrayList(), new JSONArray(json), elementClass, elementClass);
    }

    /**
     * 将 JSON 数组文本解码为 Set。
     */
    public Set toSet(String json, Class elementClass) {
        return (Set) fillCollection(new LinkedHashSet(), new JSONArray(json), elementClass, elementClass);
    }

    /**
     * 将 JSON 对象文本解码为 Map，nameClassMapping 中的每个成员按给定的类型解码。
     */
    public Map<String, Object> toMap(String json, Map<String, Class> nameClassMapping) {
        JSONObject jsonObject = new JSONObject(json);
        Map<String, Object> result = new HashMap<String, Object>();
        // Only names listed in the mapping are decoded and other JSON members are dropped; a
        // listed name holding JSON null yields an entry with a null value.
        for (Map.Entry<String, Class> entry : nameClassMapping.entrySet()) {
            if (jsonObject.has(entry.getKey())) {
                // A null class in the mapping decodes the member as plain Maps, Lists and scalars
                // through toPlainValue.
                Class clazz = entry.getValue() == null ? Object.class : entry.getValue();
                result.put(entry.getKey(), convert(jsonObject.get(entry.getKey()), clazz, clazz));
            }
        }
        return result;
    }

    private Object toJsonValue(Object obj) {
        if (obj == null) {
            return JSONObject.NULL;
        }
        // JSON containers, strings, numbers and booleans are already valid org.json values and are
        // returned unchanged.
        if (obj instanceof JSONObject || obj instanceof JSONArray || obj instanceof String
                || obj instanceof Number || obj instanceof Boolean) {
            return obj;
        }
        if (obj instanceof Character || obj instanceof URL || obj instanceof URI) {
            return obj.toString();
        }
        if (obj instanceof Class) {
            return ((Class) obj).getName();
        }
        if (obj instanceof Enum) {
            return ((Enum) obj).name();
        }
        if (obj instanceof Map) {
            JSONObject jsonObject = new JSONObject();
            for (Map.Entry entry : ((Map<?, ?>) obj).entrySet()) {
                // Keys are stringified with String.valueOf, so keys 1 and "1" land on the same
                // JSON name and the one iterated later replaces the other.
                jsonObject.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
            }
            return jsonObject;
        }
        if (obj instanceof Collection) {
            JSONArray jsonArray = new JSONArray();
            for (Object element : (Collection) obj) {
                jsonArray.put(toJsonValue(element));
            }
            return jsonArray;
        }
        if (obj.getClass().isArray()) {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0, length = Array.getLength(obj); i < length; i++) {
                jsonArray.put(toJsonValue(Array.get(obj, i)));
            }
            return jsonArray;
        }
        // Every type not matched above is treated as a bean.
        return beanToJson(obj);
    }

    private JSONObject beanToJson(Object bean) {
        JSONObject jsonObject = new JSONObject();
        // getFields returns public fields including inherited ones; static fields are skipped so
        // constants do not leak into the output.
        for (Field field : bean.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                jsonObject.put(field.getName(), toJsonValue(field.get(bean)));
            } catch (IllegalAccessException e) {
                throw new JSONException(e);
            }
        }
        for (PropertyDescriptor descriptor : getPropertyDescriptors(bean.getClass())) {
            Method getter = descriptor.getReadMethod();
            // Public fields win over same-named properties, and the "class" property from getClass
            // is excluded.
            if (getter == null || "class".equals(descriptor.getName()) || jsonObject.has(descriptor.getName())) {
                continue;
            }
            try {
                Object value = getter.invoke(bean);
                // A getter returning the bean itself is skipped so that property does not recurse
                // into the same object forever.
                if (value != bean) {
                    jsonObject.put(descriptor.getName(), toJsonValue(value));
                }
            } catch (Exception e) {
                throw new JSONException(e);
            }
        }
        return jsonObject;
    }

    // clazz drives the dispatch and genericType carries type arguments for arrays, collections and
    // maps; each branch below claims one family of targets, in order.
    private Object convert(Object value, Class clazz, Type genericType) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        // An Object or unknown target yields plain Maps, Lists and scalars.
        if (clazz == null || clazz == Object.class) {
            return toPlainValue(value);
        }
        // A value already of the target type is returned as is, e.g. a String for String; JSON
        // containers are excluded so they are always rebuilt instead of handed back raw.
        if (clazz.isInstance(value) && !(value instanceof JSONObject || value instanceof JSONArray)) {
            return value;
        }
        // A JSONObject or JSONArray target must receive exactly that kind, otherwise a type
        // mismatch is thrown.
        if (clazz == JSONObject.class || clazz == JSONArray.class) {
            return checkType(value, clazz);
        }
        if (isEncapsulation(clazz)) {
            // Only String accepts a JSON container, as its JSON text; any other simple type
            // rejects it.
            if (value instanceof JSONObject || value instanceof JSONArray) {
                if (clazz == String.class) {
                    return value.toString();
                }
                throw typeMismatch(value, clazz);
            }
            // Goes through text, so 12 for an int target becomes Integer 12, while 12.5 for int
            // fails parsing and throws a type mismatch.
            return toSimpleValue(value.toString(), clazz);
        }
        if (clazz.isEnum()) {
            // Matches the exact constant name after trimming; an unknown name throws
            // IllegalArgumentException from Enum.valueOf rather than JSONException.
            return Enum.valueOf(clazz, value.toString().trim());
        }
        if (clazz.isArray()) {
            // For a declared type such as List<String>[], the generic component List<String> is
            // kept so elements decode with their type argument.
            Type componentType = genericType instanceof GenericArrayType
                    ? ((GenericArrayType) genericType).getGenericComponentType() : clazz.getComponentType();
            return toArray((JSONArray) checkType(value, JSONArray.class), clazz.getComponentType(), componentType);
        }
        if (Collection.class.isAssignableFrom(clazz)) {
            Collection collection;
            // Interfaces and abstract classes get a LinkedHashSet for Set types and an ArrayList
            // otherwise; a concrete class needs a public no-argument constructor.
            if (clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers())) {
                collection = Set.class.isAssignableFrom(clazz) ? new LinkedHashSet() : new ArrayList();
            } else {
                collection = (Collection) newInstance(clazz);
            }
            // A raw collection type yields Object.class here, so its elements decode as plain
            // values.
            Type elementType = getTypeArgument(genericType, 0);
            return fillCollection(collection, (JSONArray) checkType(value, JSONArray.class), toClass(elementType), elementType);
        }
        if (Map.class.isAssignableFrom(clazz)) {
            // Keys always stay the JSON member names as Strings; only the value type argument
            // (index 1) is used for decoding.
            Map map = clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers()) ? new LinkedHashMap() : (Map) newInstance(clazz);
            Type valueType = getTypeArgument(genericType, 1);
            JSONObject jsonObject = (JSONObject) checkType(value, JSONObject.class);
            for (String key : jsonObject.keySet()) {
                map.put(key, convert(jsonObject.get(key), toClass(valueType), valueType));
            }
            return map;
        }
        // Other classes are built from a string or number through a public String constructor,
        // e.g. 1.5 for BigDecimal becomes new BigDecimal("1.5").
        if (value instanceof String || value instanceof Number) {
            try {
                return clazz.getConstructor(String.class).newInstance(value.toString());
            } catch (Exception e) {
                throw typeMismatch(value, clazz);
            }
        }
        // All remaining targets require a JSONObject and are filled as beans.
        return jsonToBean((JSONObject) checkType(value, JSONObject.class), clazz);
    }

    private Object jsonToBean(JSONObject jsonObject, Class clazz) {
        // Requires a public no-argument constructor; members absent from the JSON keep whatever
        // that constructor set.
        Object bean = newInstance(clazz);
        Map<String, FieldInfo> restricts = typeRestricts.get(clazz);
        Map<String, PropertyDescriptor> properties = new HashMap<String, PropertyDescriptor>();
        for (PropertyDescriptor descriptor : getPropertyDescriptors(clazz)) {
            properties.put(descriptor.getName(), descriptor);
        }
        // Iterates the JSON members, so keys matching neither a field nor a setter are silently
        // ignored.
        for (String key : jsonObject.keySet()) {
            FieldInfo restrict = restricts == null ? null : restricts.get(key);
            try {
                // A public, non-static, non-final field takes precedence over a setter with the
                // same name.
                Field field = getField(clazz, key);
                if (field != null) {
                    Object fieldValue = convertMember(jsonObject.get(key), field.getType(), field.getGenericType(), restrict);
                    // A JSON null for a primitive field leaves its default instead of failing in
                    // Field.set.
                    if (fieldValue != null || !field.getType().isPrimitive()) {
                        field.set(bean, fieldValue);
                    }
                    // Skips the setter lookup so a member is never assigned twice.
                    continue;
                }
                PropertyDescriptor descriptor = properties.get(key);
                Method setter = descriptor == null ? null : descriptor.getWriteMethod();
                if (setter != null) {
                    Class paramType = setter.getParameterTypes()[0];
                    Object paramValue = convertMember(jsonObject.get(key), paramType, setter.getGenericParameterTypes()[0], restrict);
                    if (paramValue != null || !paramType.isPrimitive()) {
                        setter.invoke(bean, paramValue);
                    }
                }
            } catch (JSONException e) {
                // JSONExceptions from nested conversion propagate unchanged; other failures, such
                // as an unknown enum name or reflection errors, are wrapped with the key and class
                // name.
                throw e;
            } catch (Exception e) {
                throw new JSONException(resourceManager.getMessage("JsonConverter.convert.typeMismatch", key, clazz.getName()), e);
            }
        }
        return bean;
    }

    private Object convertMember(Object value, Class clazz, Type genericType, FieldInfo restrict) {
        if (restrict == null) {
            return convert(value, clazz, genericType);
        }
        // Example: a List field with restrict.type null and elementType Foo keeps List as the
        // container and decodes each element as Foo.
        Class type = restrict.type == null ? clazz : restrict.type;
        Class elementClass = restrict.elementType;
        // A collection restrict without an element class falls back to the declared generic
        // argument, e.g. Foo for List<Foo>.
        if (elementClass == null && Collection.class.isAssignableFrom(type)) {
            elementClass = toClass(getTypeArgument(genericType, 0));
        }
        boolean isCollection = Collection.class.isAssignableFrom(type);
        if (elementClass == null || !(type.isArray() || isCollection)) {
            // The declared generic type is passed only when the type is unchanged, since it does
            // not describe a replacement type.
            return convert(value, type, type == clazz ? genericType : type);
        }
        JSONArray jsonArray = (JSONArray) checkType(value, JSONArray.class);
        if (type.isArray()) {
            // The array component is restrict.elementType, not the component of the replacement
            // array type.
            return toArray(jsonArray, elementClass, elementClass);
        }
        Collection collection = type.isInterface() || Modifier.isAbstract(type.getModifiers())
                ? (Set.class.isAssignableFrom(type) ? new LinkedHashSet() : new ArrayList()) : (Collection) newInstance(type);
        return fillCollection(collection, jsonArray, elementClass, elementClass);
    }

    private Object toArray(JSONArray jsonArray, Class elementClass, Type elementType) {
        // The array is sized from the JSON length, so an empty JSON array gives an empty Java
        // array.
        Object array = Array.newInstance(elementClass, jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            Object element = convert(jsonArray.get(i), elementClass, elementType);
            // A JSON null in a primitive array leaves its default, such as 0 or false.
            if (element != null || !elementClass.isPrimitive()) {
                Array.set(array, i, element);
            }
        }
        return array;
    }

    private Collection fillCollection(Collection collection, JSONArray jsonArray, Class elementClass, Type elementType) {
        for (int i = 0; i < jsonArray.length(); i++) {
            // For a Set target, equal decoded elements collapse into one entry.
            collection.add(convert(jsonArray.get(i), elementClass, elementType));
        }
        return collection;
    }

    // Recursively copies JSON containers into LinkedHashMap and ArrayList, maps JSON null to Java
    // null and returns other scalars unchanged.
    private static Object toPlainValue(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (String key : jsonObject.keySet()) {
                map.put(key, toPlainValue(jsonObject.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(toPlainValue(jsonArray.get(i)));
            }
            return list;
        }
        return value;
    }

    private static Object toSimpleValue(String text, Class clazz) {
        if (clazz == String.class) {
            // Strings are returned untrimmed; other types trim first, so " 7 " parses as 7.
            return text;
        }
        String value = text.trim();
        try {
            if (clazz == int.class || clazz == Integer.class) {
                return Integer.valueOf(value);
            } else if (clazz == long.class || clazz == Long.class) {
                return Long.valueOf(value);
            } else if (clazz == double.class || clazz == Double.class) {
                return Double.valueOf(value);
            } else if (clazz == float.class || clazz == Float.class) {
                return Float.valueOf(value);
            } else if (clazz == short.class || clazz == Short.class) {
                return Short.valueOf(value);
            } else if (clazz == byte.class || clazz == Byte.class) {
                return Byte.valueOf(value);
            }
        } catch (NumberFormatException e) {
            throw typeMismatch(text, clazz);
        }
        if (clazz == boolean.class || clazz == Boolean.class) {
            // Only true or false, ignoring case, are accepted; text such as "yes" or "1" throws.
            if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
                throw typeMismatch(text, clazz);
            }
            return Boolean.valueOf(value);
        } else if (clazz == char.class || clazz == Character.class) {
            // Uses the untrimmed text, so exactly one character is required and " a" fails.
            if (text.length() != 1) {
                throw typeMismatch(text, clazz);
            }
            return text.charAt(0);
        }
        // Reached for primitive classes not handled above, such as void.
        throw typeMismatch(text, clazz);
    }

    private static Object checkType(Object value, Class clazz) {
        // JSONObject.NULL and null both fail this check for any container target.
        if (!clazz.isInstance(value)) {
            throw typeMismatch(value, clazz);
        }
        return value;
    }

    private static JSONException typeMismatch(Object value, Class clazz) {
        return new JSONException(resourceManager.getMessage("JsonConverter.convert.typeMismatch", String.valueOf(value), clazz.getName()));
    }

    // Only public no-argument constructors work; any failure is wrapped with the class name.
    private static Object newInstance(Class clazz) {
        try {
            return clazz.getConstructor().newInstance();
        } catch (Exception e) {
            throw new JSONException(resourceManager.getMessage("JsonConverter.newInstance.failed", clazz.getName()), e);
        }
    }

    private static Field getField(Class clazz, String name) {
        try {
            Field field = clazz.getField(name);
            int modifiers = field.getModifiers();
            // Static and final fields are treated as absent so decoding falls back to the setter
            // lookup.
            return Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) ? null : field;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    private static PropertyDescriptor[] getPropertyDescriptors(Class clazz) {
        try {
            // Bean info includes inherited properties and the "class" property.
            return Introspector.getBeanInfo(clazz).getPropertyDescriptors();
        } catch (Exception e) {
            throw new JSONException(e);
        }
    }

    private static Type getTypeArgument(Type genericType, int index) {
        // A raw type or a missing argument yields Object.class, so affected values decode as plain
        // values.
        if (genericType instanceof ParameterizedType) {
            Type[] arguments = ((ParameterizedType) genericType).getActualTypeArguments();
            if (arguments.length > index) {
                return arguments[index];
            }
        }
        return Object.class;
    }

    // Type variables and wildcards resolve to Object.class; a generic array becomes its array
    // class by creating a zero-length array of the resolved component.
    private static Class toClass(Type type) {
        if (type instanceof Class) {
            return (Class) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class) ((ParameterizedType) type).getRawType();
        }
        if (type instanceof GenericArrayType) {
            return Array.newInstance(toClass(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
        }
        return Object.class;
    }
}
