/*
 * Resolves the configured system encoder bean names against the application bean map and returns
 * the matching encoders in configuration order. A name with no bean, or with a bean that is not an
 * Encoder, is logged as a warning and skipped.
 */
package com.torrerio.services.rest;

import com.torrerio.services.rest.encoders.Encoder;
import com.torrerio.services.util.LogUtil;
import com.torrerio.services.util.ResourceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.cal10n.LocLogger;

/**
 * 系统编码器加载器：按 RestConfig 中的系统编码器 bean 名（systemEncoders），从 Spring bean 表中取出编码器。
 */
public class EncoderLoader {

    private static final ResourceManager resourceManager = new ResourceManager("resource/rest");
    private static final LocLogger logger = LogUtil.getLocLogger(EncoderLoader.class, resourceManager);

    private final Map<String, Object> appBeanMap;
    private final RestConfig restConfig;

    public EncoderLoader(Map<String, Object> appBeanMap, RestConfig restConfig) {
        this.appBeanMap = appBeanMap;
        this.restConfig = restConfig;
    }

    /**
     * @return 系统编码器，顺序与配置中的 bean 名一致；找不到或不是编码器的 bean 被略过
     */
    public List<Encoder> loadEncoders() {
        List<Encoder> encoders = new ArrayList<Encoder>();
        // A missing bean map, config or name list gives an empty list, so callers never receive
        // null.
        if (appBeanMap == null || restConfig == null || restConfig.getSystemEncoderBeanNames() == null) {
            return encoders;
        }
        for (String beanName : restConfig.getSystemEncoderBeanNames()) {
            Object bean = appBeanMap.get(beanName);
            // instanceof is false for null, so an absent bean takes the warning branch as well.
            if (bean instanceof Encoder) {
                encoders.add((Encoder) bean);
            } else {
                logger.warn(resourceManager.getMessage("EncoderLoader.loadEncoders.bean.notEncoder", beanName));
            }
        }
        return encoders;
    }
}
