/*
 * Resolves the configured system decoder bean names against the application bean map, keeping
 * configuration order and skipping names that do not map to a Decoder. Before a JsonDecoder is
 * added, it receives the JSON decoder resolvers stored in the RestContext. The context therefore
 * has to hold those resolvers before loadDecoders is called.
 */
package com.torrerio.services.rest;

import com.torrerio.services.rest.decoders.Decoder;
import com.torrerio.services.rest.decoders.JsonDecoder;
import com.torrerio.services.rest.util.JsonDecoderResolver;
import com.torrerio.services.rest.util.RestConstants;
import com.torrerio.services.util.LogUtil;
import com.torrerio.services.util.ResourceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.cal10n.LocLogger;

/**
 * 系统解码器加载器：按 RestConfig 中的系统解码器 bean 名（systemDecoders），从 Spring bean 表中取出解码器，
 * 并把上下文中的 JSON 类型解码器列表（jsonDecoderResolvers）注册到 JSON 解码器。
 */
public class DecoderLoader {

    private static final ResourceManager resourceManager = new ResourceManager("resource/rest");
    private static final LocLogger logger = LogUtil.getLocLogger(DecoderLoader.class, resourceManager);

    private final Map<String, Object> appBeanMap;
    private final RestConfig restConfig;

    public DecoderLoader(Map<String, Object> appBeanMap, RestConfig restConfig) {
        this.appBeanMap = appBeanMap;
        this.restConfig = restConfig;
    }

    /**
     * @param context REST 上下文，从中取 jsonDecoderResolvers
     * @return 系统解码器，顺序与配置中的 bean 名一致；找不到或不是解码器的 bean 被略过
     */
    @SuppressWarnings("unchecked")
    public List<Decoder> loadDecoders(RestContext context) {
        List<Decoder> decoders = new ArrayList<Decoder>();
        // A missing bean map, config or name list yields an empty list instead of failing.
        if (appBeanMap == null || restConfig == null || restConfig.getSystemDecoderBeanNames() == null) {
            return decoders;
        }
        // Resolvers are read once per call; a null context or a value that is not a List means
        // JsonDecoders get none.
        Object resolvers = context == null ? null : context.get(RestConstants.JSONDECODERRESOLVERS);
        for (String beanName : restConfig.getSystemDecoderBeanNames()) {
            Object bean = appBeanMap.get(beanName);
            // An unknown name gives a null bean, which also fails this check; both cases are only
            // logged.
            if (!(bean instanceof Decoder)) {
                logger.warn(resourceManager.getMessage("DecoderLoader.loadDecoders.bean.notDecoder", beanName));
                continue;
            }
            if (bean instanceof JsonDecoder && resolvers instanceof List) {
                ((JsonDecoder) bean).addResolvers((List<JsonDecoderResolver>) resolvers);
            }
            // A name listed twice adds the same bean twice.
            decoders.add((Decoder) bean);
        }
        return decoders;
    }
}
