/*
 * Boxes an enum constant together with its class so it can be stored and rebuilt later by constant
 * name.
 */
package com.torrerio.services.rest.repository;

public class EnumBox {
    public Class componentType;
    public Object enumValue;

    public EnumBox(){}

    public EnumBox(Class componentType, Object enumValue){
        this.componentType = componentType;
        this.enumValue = enumValue;
    }

    /**
     * enumValue must hold the constant's name as a String, e.g. "RED" for a RED constant; from()
     * stores the constant object itself.
     */
    public Object to(){
        return Enum.valueOf(componentType,(String)enumValue);
    }

    /**
     * Only non-null enum constants match; anything else gives false.
     */
    public static boolean suitable(Object o){
        if(o == null){
            return false;
        }else{
            if(o.getClass().isEnum()){
                return true;
            }else if(o instanceof Enum){
                return true;
            }
        }

        return false;
    }

    public static EnumBox from(Object o){
        if(o == null){
            throw new NullPointerException("only enum is supported");
        }else{
            return new EnumBox(o.getClass(),o);
        }
    }
}
