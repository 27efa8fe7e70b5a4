package com.torrerio.services.repository;

import java.util.List;
import java.util.Map;

/**
 * 临时对象仓库的提供者。对象按组（group）与标识（id）存取。
 */
public interface RepositoryProvider {

    /**
     * 用设置初始化仓库。设置类型不符或后端不可用时返回 false。
     */
    boolean init(RepositorySetting setting);

    /**
     * 保存对象，holdTime 为保留时间（秒）。
     */
    boolean save(String group, String id, Object obj, int holdTime);

    /**
     * 替换已保存的对象。对象不存在或失败时返回 false。
     */
    boolean update(String group, String id, Object obj);

    /**
     * 返回保存的对象，不存在时返回 null。
     */
    Object get(String group, String id);

    /**
     * 是否保存了指定对象。
     */
    boolean contain(String group, String id);

    /**
     * 删除指定对象。
     */
    boolean remove(String group, String id);

    /**
     * 返回一个组中所有对象的标识。
     */
    List<String> getAllStatusKeys(String group);

    /**
     * 返回一个组中所有对象，键为对象的标识。
     */
    Map<String, Object> getAllStatusObject(String group);

    /**
     * 关闭仓库，释放后端资源。
     */
    void destroy();
}
