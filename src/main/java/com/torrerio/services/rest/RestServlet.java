/*
 * Servlet that forwards each request to a Restlet ServletAdapter, built lazily on the first
 * request. Its state (RestConfig, InterfaceContext, the adapter proxy and the application) lives
 * in servlet-context attributes whose keys start with the id field. init stores an AdapterProxy
 * and a placeholder RestConfig. The first service call makes the proxy run createServletAdapter,
 * which builds a RestContext and a RestApplication and replaces the stored RestConfig. Each
 * request sets the root path for the current thread on the RestConfig before dispatch, and service
 * clears it in a finally block.
 */
package com.torrerio.services.rest;

import com.torrerio.services.InterfaceContext;
import com.torrerio.services.InterfaceContextAware;
import com.torrerio.services.interfaces.Protocol;
import com.torrerio.services.rest.util.BracketFilter;
import com.torrerio.services.util.LogUtil;
import com.torrerio.services.util.Tool;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.restlet.Context;
import org.restlet.data.Status;
import org.restlet.ext.servlet.ServletAdapter;
import org.slf4j.cal10n.LocLogger;

/**
 * REST 入口Servlet
 */
@Protocol(names = { "Rest" })
public class RestServlet extends HttpServlet implements InterfaceContextAware {

    private static final String RESTAPPLICATION = "RestApplication";
    // The web-app file is preferred: if this path resolves to an existing file, it replaces the
    // classpath default and is loaded as a file.
    private static final String DEFAULTAPPCONTEXTPATH = "/WEB-INF/iserver-rest-appContext.xml";
    private static final long serialVersionUID = 1L;
    private static final com.torrerio.services.util.ResourceManager message = new com.torrerio.services.util.ResourceManager("resource/rest");
    private static final LocLogger locLogger = LogUtil.getLocLogger(RestServlet.class);

    // Prefix for every servlet-context attribute key this instance reads or writes.
    private final String id = "REST_" + Tool.getRandom();

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        setServletAdapter(new AdapterProxy());
        // The placeholder RestConfig lets the finally block in service call
        // removeCurrentThreadRootPath even before the real config exists; createRestApplication
        // later replaces it.
        setRestConfig(new RestConfig());
    }

    @Override
    public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // 记录请求信息
        if (locLogger.isDebugEnabled()) {
            StringBuffer url = req.getRequestURL();
            if (req.getQueryString() != null) {
            	url.append("?").append(req.getQueryString());
            }
            locLogger.debug(message.getMessage("requestEntity", url, req.getMethod()));            
        }
        AdapterProxy proxy = getServletAdapter();
        try {
            proxy.service(req, resp);
        } finally {
            // Cleared in finally so the root path is removed even when dispatch throws; on the
            // first request this is the config stored during initialization.
            getRestConfig().removeCurrentThreadRootPath();
        }
    }

    // When no InterfaceContext has been injected, one is built from the init parameters and the
    // root path comes from the "rootPath" init parameter, which may be null. Otherwise the root
    // path is the context path plus the servlet path of the first request, e.g. "/app" + "/rest"
    // gives "/app/rest".
    protected ServletAdapter createServletAdapter(HttpServletRequest req) throws MalformedURLException {
        String url = req.getRequestURL().toString();
        String rootPath = null;
        String beanFilePath = RestContext.DEFAULT_CONTEXT_JARPATH;
        boolean inClassPath = true;
        String tempBeanFilePath = Tool.getRealPathFromServletContext(
                getServletContext(), DEFAULTAPPCONTEXTPATH);
        
        if (tempBeanFilePath != null && new File(tempBeanFilePath).exists()) {
            beanFilePath = tempBeanFilePath;
            inClassPath = false;
        }
        if (getInterfaceContext() == null) {
            String interfaceContextClass = getInitParameter("interfaceContextClass");
            String configPath = getInitParameter("configPath");
            rootPath = getInitParameter("rootPath");
            URL baseurl = new URL(url);
            Class<?> interfaceContextType = null;
            if (interfaceContextClass != null) {
                try {
                    interfaceContextType = Class.forName(interfaceContextClass);
                } catch (ClassNotFoundException e) {
                    locLogger.warn(message.getMessage("RestServlet.service.interfaceContextImpl.notFound", interfaceContextClass));
                }
                if (interfaceContextType != null) {
                    // The first public constructor is used and must take (String, URL); any
                    // failure is logged and leads to the 500 error below.
                    Constructor<?> constructor = interfaceContextType.getConstructors()[0];
                    try {
                        setInterfaceContext((InterfaceContext) constructor.newInstance(configPath, baseurl));
                    } catch (Exception e) {
                        locLogger.warn(e.getMessage(), e.getCause());
                    }
                }
            }
            
            if (getInterfaceContext() == null) {
                throw new HttpException(Status.SERVER_ERROR_INTERNAL,
                        message.getMessage("RestServlet.service.interfaceContextImpl.initFailed"));
            }
        } else {
            rootPath = getServletContext().getContextPath() + req.getServletPath();
        }
        return createServletAdapter(rootPath, beanFilePath, inClassPath);
    }

    private ServletAdapter createServletAdapter(String basePath,
            String beanFilePath, boolean inClassPath) {
        // Sets Restlet's current context to a new context named "REST" before the adapter and
        // application are created.
        Context.setCurrent(new Context("REST"));
        try {
            ServletAdapter servletAdapter = new ServletAdapter(getServletContext());
            RestApplication restApplication = createRestApplication(basePath, beanFilePath, inClassPath);
            // The application is started before it becomes the adapter's next handler. A failure
            // becomes a 500 HttpException, and because the proxy stores the adapter only on
            // success, the next request tries again.
            restApplication.start();
            servletAdapter.setNext(restApplication);
            setRestApplication(restApplication);
            return servletAdapter;
        } catch (Exception e) {
            throw new HttpException(Status.SERVER_ERROR_INTERNAL, e.getMessage(), e);
        }
    }

    private RestApplication createRestApplication(String basePath,
            String beanFilePath, boolean inClassPath) {
        RestApplication restApplication = null;
        RestContext restContext = null;
        InterfaceContext interfaceContext = getInterfaceContext();
        List<Object> components = interfaceContext.getComponents(Object.class);
        if (beanFilePath == null) {
            restContext = new RestContext(components);
        } else {
            if (inClassPath) {// 在classpath下
                restContext = new RestContext(beanFilePath, interfaceContext.getComponents(Object.class));
            } else {
                File beanConfigFile = new File(beanFilePath);
                restContext = new RestContext(beanConfigFile, interfaceContext.getComponents(Object.class));
            }
        }
        // With a null basePath, the root path from the bean configuration is kept.
        if (basePath != null) {
            restContext.getRestConfig().setRootPath(basePath);
        }
        // The servlet's stored RestConfig now becomes the context's own, replacing the placeholder
        // from init.
        setRestConfig(restContext.getRestConfig());

        RestConfig restConfig = getInterfaceContext() == null ? null : interfaceContext.getConfig(RestConfig.class);
        // From the interface context's RestConfig, only the allowed origin (when non-null) and the
        // hold time (when positive) override the loaded config.
        if (restConfig != null) {
            // 注入跨域相关的本地变量
            if (restConfig.getAccessControlAllowOrigin() != null) {
                restContext.getRestConfig().setAccessControlAllowOrigin(restConfig.getAccessControlAllowOrigin());
            }
            if (restConfig.getDefaultHoldTime() > 0) {
                restContext.getRestConfig().setDefaultHoldTime(restConfig.getDefaultHoldTime());
            }
        }
        restContext.setInterfaceContext(interfaceContext);
        restApplication = new RestApplication(restContext);
        
        if (restApplication.getRestContext().getRestConfig().isSecurityControlEnable()) {
            SecurityControl control = new SecurityControl(restApplication.getContext());
            // A verifier contributed by a plugin takes precedence; otherwise HTTP Basic
            // authorization is used.
            if (restContext.getVerifier() != null) {
                control.addVerifier(restContext.getVerifier()); // 安全控制,添加验证器
            } else {
                control.addVerifier(new HttpBasicAuthorizer());
            }
            restApplication.addFilter(control);
        }
        restApplication.setStatusService(new StatusHandler(restContext));
        // When security is enabled, SecurityControl is added before BracketFilter.
        restApplication.addFilter(new BracketFilter(new Context()));
        return restApplication;
    }

    private void setRestConfig(RestConfig restConfig) {
        this.getServletContext().setAttribute(id + "RestConfig", restConfig);
    }

    private RestConfig getRestConfig() {
        return (RestConfig) this.getServletContext().getAttribute(id + "RestConfig");
    }
    
    public InterfaceContext getInterfaceContext() {
        return (InterfaceContext) this.getServletContext().getAttribute(id + "InterfaceContext");
    }

    public void setInterfaceContext(InterfaceContext interfaceContext) {
        this.getServletContext().setAttribute(id + "InterfaceContext", interfaceContext);
    }

    public AdapterProxy getServletAdapter() {
        return (AdapterProxy) this.getServletContext().getAttribute(id + "ServletAdapter");
    }

    public void setServletAdapter(AdapterProxy servletAdapter) {
        this.getServletContext().setAttribute(id + "ServletAdapter", servletAdapter);
    }

    protected void setRestApplication(RestApplication restApplication) {
        this.getServletContext().setAttribute(id + RESTAPPLICATION, restApplication);
    }
    
    // Double-checked lazy initialization: adapter is volatile and is assigned only inside the
    // synchronized block, so concurrent first requests build it once. req keeps the first request
    // seen, which initialize uses to derive the URL and root path.
    public class AdapterProxy {
        private volatile ServletAdapter adapter;

        private HttpServletRequest req;

        public void service(HttpServletRequest request, HttpServletResponse response) {
            if (req == null) {
                req = request;
            }
            if (adapter == null) {
                synchronized (this) {
                    if (adapter == null) {
                        adapter = initialize();
                    }
                }
            }
            // A cluster context attribute takes precedence, e.g. "/cluster" plus "/rest" gives
            // "/cluster/rest"; otherwise the request's context path plus servlet path is used.
            if (request.getAttribute("_clustercontext") != null) {
            	getRestConfig().setCurrentThreadRootPath(request.getAttribute("_clustercontext").toString() + request.getAttribute("_clusterservletpath"));
            } else {
            	getRestConfig().setCurrentThreadRootPath(request.getContextPath() + request.getServletPath());
            }
            adapter.service(request, response);
        }

        protected ServletAdapter initialize() {
            try {
                return createServletAdapter(req);
            } catch (MalformedURLException e) {
                // Wraps the checked exception from URL parsing so that service can throw it
                // unchecked.
                throw new IllegalStateException(e);
            }
        }
    }
}
