package com.torrerio.services.rest.resources.impl;

import com.alibaba.fastjson.util.TypeUtils;
import com.torrerio.services.rest.HttpException;
import com.torrerio.services.rest.RestContext;
import com.torrerio.services.rest.commontypes.DomainResourceConfig;
import com.torrerio.services.rest.commontypes.ResourceConfig;
import com.torrerio.services.rest.commontypes.ResourceConfigList;
import com.torrerio.services.rest.resources.AlgorithmResultSetResource;
import com.torrerio.services.rest.resources.ResourceBase;
import com.torrerio.services.rest.util.JsonConverter;
import com.torrerio.services.util.ResourceManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ClassUtils;
import org.json.JSONException;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Reference;
import org.restlet.data.Status;

/**
 * Resource of one public method of a domain component, at /domainComponents/{componentPath}/{domianResourceID}.
 * A getter or a method with simple parameters answers GET with the method's value (arguments arg0, arg1, ... in
 * the URL); any method can be run by POST with a JSON object of its arguments, its result being stored as a child
 * resource (see {@link DomainArithResultResource}).
 */
public class DomainArithmeticResource extends AlgorithmResultSetResource {
    static final String domainComponentsPath = "/domainComponents/";
    private static final String argumentPrefix = "arg";
    private static final ResourceManager resourceManager = new ResourceManager("resource/rest");

    /** Config of the requested method, null if there is none. */
    private DomainResourceConfig domainConfig;

    /** The component whose method is requested, null if there is none. */
    private Object component;

    public DomainArithmeticResource(Context context, Request request, Response response) {
        super(context, request, response);
        domainConfig = findDomainResourceConfig();
        if (domainConfig != null) {
            component = findComponent(getRestContext(), domainConfig);
        }
        if (domainConfig == null || domainConfig.isSimapleMethod()) {
            List<String> supportedOperations = new ArrayList<String>();
            supportedOperations.add("GET");
            supportedOperations.add("HEAD");
            addSupportedOperations(supportedOperations);
        }
    }

    /**
     * The config of the requested component method; the resource configs of all domain methods share this class
     * and one URL template.
     */
    @Override
    protected ResourceConfig getResourceConfig() {
        DomainResourceConfig config = findDomainResourceConfig();
        return config != null ? config : super.getResourceConfig();
    }

    @Override
    public boolean isResourceExist() {
        return component != null;
    }

    /**
     * Runs the method with the arguments given in the URL.
     */
    @Override
    public Object getResourceContent() {
        Method method = domainConfig.getDomainMethod();
        Map<String, String> urlParams = getURLParameter();
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            String name = argumentPrefix + i;
            String value = urlParams.get(name);
            if (value == null) {
                throw new HttpException(Status.CLIENT_ERROR_BAD_REQUEST,
                        resourceManager.getMessage("DomainArithmeticResource.argument.missing", name));
            }
            try {
                args[i] = JsonConverter.getEncapsulation(value, types[i]);
            } catch (JSONException e) {
                throw new HttpException(Status.CLIENT_ERROR_BAD_REQUEST, resourceManager.getMessage(
                        "DomainArithmeticResource.argument.illegal", name, types[i].getName()), e);
            }
        }
        return invoke(component, method, args);
    }

    /**
     * A method resource has no content to update: its POST form starts empty.
     */
    @Override
    public Object getUpdatingContent() {
        return null;
    }

    /**
     * Runs the method with the arguments of the request entity; also called on the thread of an asynchronous run.
     */
    @Override
    public Object runArithmetic(Map arithParams) {
        Method method = domainConfig.getDomainMethod();
        return invoke(component, method, toArguments(method, arithParams));
    }

    @Override
    protected String getArithName() {
        return getArithName(domainConfig.getDomianPath(), domainConfig.getDomainResourceID());
    }

    /**
     * Parameter name (arg0, arg1, ...) to parameter type of the method.
     */
    @Override
    public Map<String, Class> createArithParamClassMappings() {
        Map<String, Class> mappings = new HashMap<String, Class>();
        if (domainConfig != null) {
            Class<?>[] types = domainConfig.getDomainMethod().getParameterTypes();
            for (int i = 0; i < types.length; i++) {
                mappings.put(argumentPrefix + i, types[i]);
            }
        }
        return mappings;
    }

    /**
     * The arguments of the request entity; an entity that does not decode to the argument types is a bad request.
     */
    @Override
    public Object getRequestEntityObject() {
        try {
            return super.getRequestEntityObject();
        } catch (HttpException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new HttpException(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage(), e);
        }
    }

    /**
     * The request entity must hold a value of the right type for each argument of the method.
     */
    @Override
    public void checkRequestEntityObjectValid(Object requestEntity) {
        if (!(requestEntity instanceof Map)) {
            throw new HttpException(Status.CLIENT_ERROR_BAD_REQUEST, resourceManager.getMessage("requestEntity.null"));
        }
        toArguments(domainConfig.getDomainMethod(), (Map) requestEntity);
    }

    private DomainResourceConfig findDomainResourceConfig() {
        String[] segments = getDomainPathSegments(this);
        if (segments.length != 2) {
            return null;
        }
        return findDomainResourceConfig(getRestContext(), segments[0], segments[1]);
    }

    /**
     * Name under which the results of a component method are stored.
     */
    static String getArithName(String componentPath, String domainResourceID) {
        return componentPath + "." + domainResourceID;
    }

    /**
     * The path segments of the request after /domainComponents/, the extension of the last one removed.
     */
    static String[] getDomainPathSegments(ResourceBase resource) {
        String path = Reference.decode(resource.getRequest().getResourceRef().getPath());
        String rootPath = resource.getRestContext().getRestConfig().getRootPath();
        if (rootPath != null && path.contains(rootPath)) {
            path = path.substring(path.indexOf(rootPath) + rootPath.length());
        }
        if (!path.startsWith(domainComponentsPath)) {
            return new String[0];
        }
        String[] segments = path.substring(domainComponentsPath.length()).split("/");
        String last = segments[segments.length - 1];
        if (last.indexOf('.') != -1) {
            segments[segments.length - 1] = last.substring(0, last.lastIndexOf('.'));
        }
        return segments;
    }

    /**
     * The config made by DomainResourceFinder for the component path and the resource id, or null.
     */
    static DomainResourceConfig findDomainResourceConfig(RestContext restContext, String componentPath,
            String domainResourceID) {
        ResourceConfigList configs = restContext.getResourceManager().getAllResourceConfigs();
        List<ResourceConfig> candidates = configs.findAllResourceConfigByClass(DomainArithmeticResource.class);
        if (candidates == null) {
            return null;
        }
        for (ResourceConfig candidate : candidates) {
            if (candidate instanceof DomainResourceConfig) {
                DomainResourceConfig config = (DomainResourceConfig) candidate;
                if (componentPath.equals(config.getDomianPath())
                        && domainResourceID.equals(config.getDomainResourceID())) {
                    return config;
                }
            }
        }
        return null;
    }

    /**
     * The component the config names: a bean of the application context or a component handed over by the
     * InterfaceContext (named by its simple class name).
     */
    static Object findComponent(RestContext restContext, DomainResourceConfig config) {
        String beanName = config.getDomainInstanceBeanName();
        Class<?> declaringClass = config.getDomainMethod().getDeclaringClass();
        Map appBeanMap = (Map) restContext.getAttributes().get(RestContext.APPBEANMAP);
        Object bean = appBeanMap == null || beanName == null ? null : appBeanMap.get(beanName);
        if (declaringClass.isInstance(bean)) {
            return bean;
        }
        List components = (List) restContext.get("components");
        if (components != null) {
            for (Object component : components) {
                if (component != null && component.getClass().getSimpleName().equals(beanName)
                        && declaringClass.isInstance(component)) {
                    return component;
                }
            }
        }
        return null;
    }

    /**
     * The arguments of the method taken from arg0, arg1, ... of the decoded request entity, each brought to its
     * parameter type (a fastjson entity is decoded without the types).
     */
    static Object[] toArguments(Method method, Map arithParams) {
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            String name = argumentPrefix + i;
            Object value = arithParams == null ? null : arithParams.get(name);
            if (value == null && types[i].isPrimitive()) {
                throw new HttpException(Status.CLIENT_ERROR_BAD_REQUEST,
                        resourceManager.getMessage("DomainArithmeticResource.argument.missing", name));
            }
            try {
                args[i] = value == null || ClassUtils.primitiveToWrapper(types[i]).isInstance(value) ? value
                        : TypeUtils.castToJavaBean(value, types[i]);
            } catch (RuntimeException e) {
                throw new HttpException(Status.CLIENT_ERROR_BAD_REQUEST, resourceManager.getMessage(
                        "DomainArithmeticResource.argument.illegal", name, types[i].getName()), e);
            }
        }
        return args;
    }

    /**
     * Runs the method on the component.
     */
    static Object invoke(Object component, Method method, Object[] args) {
        try {
            return method.invoke(component, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw new HttpException(Status.SERVER_ERROR_INTERNAL, resourceManager.getMessage(
                    "DomainArithmeticResource.invoke.failed", method.getName(), cause.getMessage()), cause);
        } catch (Exception e) {
            throw new HttpException(Status.SERVER_ERROR_INTERNAL, resourceManager.getMessage(
                    "DomainArithmeticResource.invoke.failed", method.getName(), e.getMessage()), e);
        }
    }
}
