package com.torrerio.services.rest.resources;

import java.util.Map;

/**
 * 算法执行者，可在其他线程（如异步任务）中执行算法。
 */
public interface ArithmeticExecuter {

    /**
     * 以给定参数执行算法。
     *
     * @param arithParams 算法参数。
     * @return 算法结果。
     */
    Object runArithmetic(Map arithParams);
}
