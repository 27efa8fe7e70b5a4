package com.torrerio.services.rest;

/**
 * 需要按固定顺序列出扩展子资源的目录资源实现此接口。
 */
public interface SortedCatalog {

    /**
     * 返回扩展子资源的名称，按列出的顺序排列。
     */
    String[] getSortedNames();
}
