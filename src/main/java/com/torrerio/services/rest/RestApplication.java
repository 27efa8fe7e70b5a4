/*
 * Restlet application that routes REST requests to the resource classes named in the resource
 * configurations. The constructor stores the RestContext both in a field, for getRestContext, and
 * in the Restlet context attributes, where resources look it up. createInboundRoot builds the
 * router from every loaded configuration, and addFilter then stacks filters in front of the
 * current inbound root. ResourceBaseFinder creates resources per request through their
 * three-argument constructor.
 */
package com.torrerio.services.rest;

import com.torrerio.services.rest.commontypes.ResourceConfig;
import com.torrerio.services.rest.commontypes.ResourceConfigList;
import com.torrerio.services.util.LogUtil;
import com.torrerio.services.util.ResourceManager;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Set;

import org.restlet.Application;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.resource.Finder;
import org.restlet.resource.ServerResource;
import org.restlet.routing.Filter;
import org.restlet.routing.Router;
import org.restlet.routing.Template;
import org.slf4j.cal10n.LocLogger;

/**
 * REST 应用：把每个资源配置的 URL 模板（相对于根路径）路由到其资源实现类，资源通过
 * (Context, Request, Response) 构造函数创建。过滤器（安全控制、括号过滤等）依次加在路由之前。
 */
public class RestApplication extends Application {

    /** RestContext 在 Restlet Context 属性中的名字，ResourceBase.getRestContext() 由此读取 */
    public static final String RESTCONTEXT_ATTRIBUTE = "org.supermap.rest.restContext";

    private static final ResourceManager resourceManager = new ResourceManager("resource/rest");
    private static final LocLogger logger = LogUtil.getLocLogger(RestApplication.class, resourceManager);

    private final RestContext restContext;

    public RestApplication(RestContext restContext) {
        // Inside a running component the application gets a child of the current context;
        // otherwise it starts with a fresh one.
        super(Context.getCurrent() == null ? new Context() : Context.getCurrent().createChildContext());
        this.restContext = restContext;
        getContext().getAttributes().put(RESTCONTEXT_ATTRIBUTE, restContext);
    }

    public RestContext getRestContext() {
        return restContext;
    }

    /**
     * 把过滤器加在当前入口之前，后加的过滤器先处理请求。
     *
     * @param filter 过滤器
     */
    public synchronized void addFilter(Filter filter) {
        // Adding filter A and then B gives the chain B, A, router. synchronized stops two
        // concurrent calls from wrapping the same root and losing one filter.
        filter.setNext(getInboundRoot());
        setInboundRoot(filter);
    }

    /**
     * 创建路由：URL 按前缀匹配，取匹配最长的模板；请求路径与模板是否完全匹配由 ResourceBase 判断（不匹配时为 404）。
     */
    @Override
    public Restlet createInboundRoot() {
        Router router = new Router(getContext());
        // Prefix matching lets paths with extensions or extra segments, such as /maps/world.json,
        // still reach a route.
        router.setDefaultMatchingMode(Template.MODE_STARTS_WITH);
        router.setRoutingMode(Router.MODE_BEST_MATCH);
        ResourceConfigList configs = restContext.getResourceManager() == null ? null
                : restContext.getResourceManager().getAllResourceConfigs();
        // Without configurations the router has no routes at all.
        if (configs == null) {
            return router;
        }
        // Keys join the template and the class name, so one template used with two different
        // classes is attached twice.
        Set<String> attached = new HashSet<String>();
        for (int i = 0; i < configs.size(); i++) {
            ResourceConfig config = configs.get(i);
            Class<? extends ServerResource> resourceClass = loadResourceClass(config);
            if (resourceClass == null) {
                continue;
            }
            for (String urlTemplate : config.getUrlTemplates()) {
                String template = urlTemplate == null ? null : urlTemplate.trim();
                // 多个配置可共用同一实现类和模板，只挂一次
                if (template != null && attached.add(template + " " + resourceClass.getName())) {
                    // Each route gets its own finder instance for its resource class.
                    router.attach(template, new ResourceBaseFinder(getContext(), resourceClass));
                }
            }
        }
        return router;
    }

    @SuppressWarnings("unchecked")
    private Class<? extends ServerResource> loadResourceClass(ResourceConfig config) {
        String impl = config.getResourceImpl();
        if (impl == null || impl.trim().length() == 0) {
            return null;
        }
        try {
            Class<?> clazz = Class.forName(impl.trim(), true, Thread.currentThread().getContextClassLoader());
            if (ServerResource.class.isAssignableFrom(clazz)) {
                return (Class<? extends ServerResource>) clazz;
            }
        } catch (ClassNotFoundException | LinkageError e) {
            logger.debug(e.getMessage(), e);
        }
        logger.warn(resourceManager.getMessage("RestApplication.createInboundRoot.resourceImpl.notLoaded", impl, config.getConfigID()));
        return null;
    }

    /**
     * 以资源类的 (Context, Request, Response) 构造函数创建资源；构造时抛出的异常原样交给状态服务处理。
     */
    static class ResourceBaseFinder extends Finder {

        ResourceBaseFinder(Context context, Class<? extends ServerResource> targetClass) {
            super(context, targetClass);
        }

        @Override
        public ServerResource create(Class<? extends ServerResource> targetClass, Request request, Response response) {
            // getConstructor finds only public constructors; without one, a
            // ReflectiveOperationException leads to an IllegalStateException.
            try {
                return targetClass.getConstructor(Context.class, Request.class, Response.class)
                        .newInstance(getContext(), request, response);
            } catch (InvocationTargetException e) {
                // Unwrapping lets an HttpException thrown by a constructor reach StatusHandler
                // with its own status; checked causes are wrapped in IllegalStateException.
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new IllegalStateException(cause);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(resourceManager.getMessage("RestApplication.createResource.failed",
                        targetClass.getName()), e);
            }
        }
    }
}
