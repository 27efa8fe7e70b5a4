package com.torrerio.services.sample;

import com.torrerio.services.InterfaceContext;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Stand-in for the host product's InterfaceContext: the product normally creates it and hands it its
 * components and configs. This one loads a Spring XML from the class path: the objects of its
 * {@code components} list bean are the components, every bean of the file is a config.
 */
public class SampleInterfaceContext implements InterfaceContext {

    private final ClassPathXmlApplicationContext beans;

    /**
     * @param configPath class-path name of the Spring XML, e.g. config/sample/InterfaceContext.xml
     * @param baseUrl    address of the first request (not needed by this stand-in)
     */
    public SampleInterfaceContext(String configPath, URL baseUrl) {
        this.beans = new ClassPathXmlApplicationContext(configPath);
    }

    @Override
    public <T> List<T> getComponents(Class<T> type) {
        List<T> result = new ArrayList<T>();
        if (!beans.containsBean("components")) {
            return result;
        }
        for (Object component : beans.getBean("components", List.class)) {
            if (type.isInstance(component)) {
                result.add(type.cast(component));
            }
        }
        return result;
    }

    @Override
    public <T> T getConfig(Class<T> type) {
        Map<String, T> configs = beans.getBeansOfType(type);
        return configs.isEmpty() ? null : configs.values().iterator().next();
    }
}
