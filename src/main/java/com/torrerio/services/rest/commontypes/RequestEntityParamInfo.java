package com.torrerio.services.rest.commontypes;

import java.util.Map;

/**
 * 资源请求体参数的描述信息，用于生成请求表单和校验参数。
 */
public class RequestEntityParamInfo {

    /**
     * 参数名与参数类型的对应关系。
     */
    public Map<String, Class> fieldMapping;

    /**
     * 请求体是否为不可拆分的单个值（而非由多个字段组成）。
     */
    public boolean indiscerptible;
}
