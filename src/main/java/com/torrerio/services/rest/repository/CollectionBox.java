/*
 * Wraps an array, List or Set in a box with public fields so it can be stored and later rebuilt.
 * from picks the box type, and to() rebuilds the value from the box. ArrayBox keeps the component
 * class name and the elements as a List. Its collection may arrive as a fastjson JSONArray, which
 * to() re-parses into the component class. getClass maps a box's canonical class name back to its
 * Class.
 */
package com.torrerio.services.rest.repository;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class CollectionBox {
    /**
     * Set only by the typed constructors; the no-argument constructors leave it null.
     */
    public CollectionType collectionType;

    public CollectionBox() {
    }

    public CollectionBox(CollectionType collectionType) {
        this.collectionType = collectionType;
    }

    public static enum CollectionType {
        Array, List, Set
    }

    /**
     * Accepts exactly the inputs that from() can box: arrays, Lists and Sets; null and anything
     * else give false.
     */
    public static boolean suitable(Object src){
        if(src == null){
            return false;
        }else{
            if(src.getClass().isArray()){
                return true;
            }else if(src instanceof List){
                return true;
            }else if(src instanceof Set){
                return true;
            }
        }

        return false;
    }

    /**
     * Arrays are checked first, then List, then Set; a null input throws NullPointerException and
     * any other type throws IllegalArgumentException.
     */
    public static CollectionBox from(Object src){
        if(src == null) throw new NullPointerException("only array ,list or set is supported");
        if(src.getClass().isArray()){
            return new ArrayBox(src.getClass().getComponentType(),src);
        }else if(src instanceof List){
            return new ListBox((List<?>) src);
        }else if(src instanceof Set){
            return new SetBox((Set<?>) src);
        }else{
            throw new IllegalArgumentException("only array ,list or set is supported");
        }
    }

    /**
     * Compares against canonical names such as the nested ArrayBox name; null or any other string
     * gives null.
     */
    public static Class<? extends CollectionBox> getClass(String src){
        if(StringUtils.equals(src,ArrayBox.class.getCanonicalName())){
            return ArrayBox.class;
        }else if(StringUtils.equals(src,SetBox.class.getCanonicalName())){
            return SetBox.class;
        }else if(StringUtils.equals(src,ListBox.class.getCanonicalName())){
            return ListBox.class;
        }else {
            return null;
        }
    }

    public abstract Object to();

    public static class ArrayBox extends CollectionBox{
        public List<?> collection;
        public String componentType;

        public ArrayBox(){}

        public ArrayBox(Class<?> componentType,Object o){
            super(CollectionType.Array);
            // Stores the component class name rather than the Class, so to() has to resolve it
            // again through ClassUtils.
            this.componentType = componentType == null?null:componentType.getName();
            this.collection = toList(o);
        }

        private List<?> toList(Object array){
            List list = new ArrayList();
            // Array.get boxes primitive elements, so int[]{1,2} becomes a List holding Integer 1
            // and Integer 2.
            int length = Array.getLength(array);
            for(int i=0;i< length;i++){
                list.add(Array.get(array,i));
            }

            return list;
        }

        @Override
        public Object to() {
            Class<?> componentClass;
            try {
                componentClass =  ClassUtils.getClass(this.componentType);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            // JSONArray is also a List, so it must be tested before the plain List branch.
            if(collection instanceof JSONArray){
                return JSON.parseArray(((JSONArray)collection).toJSONString(),componentClass);
            }else if(collection instanceof List){
                List list = collection;
                int length = collection.size();
                // Array.set unboxes into primitive arrays, so the list [1,2] with component "int"
                // becomes int[]{1,2} again. A null collection fails both instanceof tests and
                // returns null.
                Object target = Array.newInstance(componentClass,length);
                for(int i = 0; i < length; i++){
                    Array.set(target,i,list.get(i));
                }
                return target;
            }else{
                return null;
            }
        }
    }

    public static class ListBox extends CollectionBox{
        public List<?> collection;

        public ListBox(){}

        public ListBox(List<?> collection){
            super(CollectionType.List);
            this.collection = collection;
        }

        @Override
        public Object to() {
            // Returns the stored list instance itself, without copying it.
            return collection;
        }
    }

    public static class SetBox extends CollectionBox{
        public Set<?> collection;

        public SetBox(){}

        public SetBox(Set<?> collection){
            super(CollectionType.Set);
            this.collection = collection;
        }

        @Override
        public Object to() {
            return collection;
        }
    }


}
