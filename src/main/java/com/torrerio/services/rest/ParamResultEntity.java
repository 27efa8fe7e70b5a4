/*
 * Serializable pair of untyped public fields, so any parameter and result objects fit.
 */
package com.torrerio.services.rest;

import java.io.Serializable;

/**
 * 保存在仓库中的算法参数与算法结果。
 */
public class ParamResultEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    public Object arithParamObj;

    public Object arithResultObj;

    public ParamResultEntity() {
    }
}
