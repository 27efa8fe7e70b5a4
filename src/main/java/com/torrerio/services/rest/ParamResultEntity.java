package com.torrerio.services.rest;

/**
 * 保存在仓库中的算法参数与算法结果。
 */
public class ParamResultEntity {

    public Object arithParamObj;

    public Object arithResultObj;

    public ParamResultEntity() {
    }
}
