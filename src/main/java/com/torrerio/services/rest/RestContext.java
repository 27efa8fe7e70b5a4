/*
 * Holds the shared state of a REST service: an attribute map, a bean map built from Spring XML
 * contexts, and the resource finders, encoders, decoders and verifier derived from those beans.
 * Most constructors store the given components under "components", load a Spring context from the
 * classpath or a file, and hand it to registerSpringBeans. That method stores the bean map under
 * "appBeanMap", reads the "restConfig" bean, loads plugins, builds the resource finder chain, and
 * finally loads encoders and decoders. get looks in the attribute map first and then in the bean
 * map, so beans are reachable by name.
 */
package com.torrerio.services.rest;

import com.torrerio.services.InterfaceContext;
import com.torrerio.services.rest.commontypes.ExtendPluginInfo;
import com.torrerio.services.rest.decoders.Decoder;
import com.torrerio.services.rest.encoders.Encoder;
import com.torrerio.services.rest.util.DefaultResourceFinder;
import com.torrerio.services.rest.util.DomainResourceFinder;
import com.torrerio.services.rest.util.ExtendedPluginLoader;
import com.torrerio.services.rest.util.ResourceFinder;
import com.torrerio.services.util.LogUtil;
import com.torrerio.services.util.Tool;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.restlet.security.Verifier;
import org.slf4j.cal10n.LocLogger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class RestContext {

	/**
	 * Message bundle under "resource/rest" that supplies the localized text for every exception
	 * and log message in this class; the logger below is bound to it.
	 */
	private static final com.torrerio.services.util.ResourceManager resources = new com.torrerio.services.util.ResourceManager(
			"resource/rest");
	private static final LocLogger logger = LogUtil
			.getLocLogger(RestContext.class, resources);

	// rest默认的springbean配置文件
	public static final String DEFAULT_CONTEXT_FILENAME = "applications/default/services/rest/AppContext.xml";
	/**
	 * Classpath location loaded by the no-argument and component-list constructors; RestServlet
	 * also falls back to it when no web-app file is found.
	 */
	public static final String DEFAULT_CONTEXT_JARPATH = "config/rest/AppContext.xml";
	/**
	 * Loaded on every registerSpringBeans call besides the application context; its beans are put
	 * into the bean map after the application's, so a core bean with the same name replaces the
	 * application bean.
	 */
	public static final String CORE_BEAN_FILENAME = "config/rest/RestCoreBeans.xml";
	// 默认的Resources配置文件
	public static final String EXTENDS_RESOURCE_FILENAME = "applications/default/services/rest/Resources.xml";
	/**
	 * Attribute key of the bean map; get falls back to this map, and registerExtension adds plugin
	 * encoders and decoders to it.
	 */
	public static final String APPBEANMAP = "appBeanMap";
	public static final String ERROR = "ERROR";

	// 存储上下文信息
	private Map<Object, Object> attributes = new ConcurrentHashMap<Object, Object>();

	/**
	 * These fields stay null if registerSpringBeans returns early because the core bean file
	 * failed to load; the four-argument constructor sets only the first four.
	 */
	private ResourceManager resourceManager;
	private RestConfig restConfig;
	private TempObjRepository tempObjRepository;
	private ResourceStatusManager resourceStatusManager;
	private List<Encoder> encoders;
	private List<Decoder> decoders;
	private InterfaceContext interfaceContext;
	/**
	 * Set by plugin loading, where the last verifier class listed across all plugins wins.
	 */
	private Verifier verifier;

	/**
	 * Delegates with an empty list, so "components" is present but empty rather than absent.
	 */
	public RestContext() {
		this(new ArrayList<Object>());
	}

	/**
	 * No "components" attribute is stored here, so plugin loading and component-to-resource
	 * mapping receive null.
	 */
	public RestContext(String appContextFileName) {
		initFromAppContextFile(appContextFileName);
	}

	/**
	 * 给当前的context添加组件
	 */
	public RestContext(List<Object> components) {
		// Components must be stored before registerSpringBeans runs, because it reads them back
		// through get("components").
		if (components != null) {
			this.attributes.put("components", components);
		}

		ClassPathXmlApplicationContext appContext = null;
		try {
			// The context is closed in finally once its beans have been copied, and the copied
			// instances stay referenced by the bean map.
			appContext = new ClassPathXmlApplicationContext(DEFAULT_CONTEXT_JARPATH);
			registerSpringBeans(appContext);
		} catch (Exception e) {
			// Any failure, including one thrown from registerSpringBeans such as a missing
			// "restConfig" bean, is wrapped here.
			throw new IllegalStateException(
					resources.getMessage("RestContext.create.initSpringBean.failed"), e);
		} finally {
			IOUtils.closeQuietly(appContext);
		}
	}

	/**
	 * 给当前的context添加组件
	 */
	public RestContext(File appConfigFile, List<Object> components) {
		// A null or missing file is rejected before any attribute is stored.
		if (appConfigFile == null) {
			throw new IllegalArgumentException(
					resources.getMessage("argument.file.null"));
		}
		if (!appConfigFile.exists()) {
			throw new IllegalArgumentException(
					resources.getMessage("argument.file.notExist",
							appConfigFile.getName()));
		}
		
		if (components != null) {
			this.attributes.put("components", components);
		}

		try {
			String filePath = appConfigFile.getAbsolutePath().replace("\\", "/");
			FileSystemXmlApplicationContext appContext = new FileSystemXmlApplicationContext(
					"file:///" + filePath);
			registerSpringBeans(appContext);
		} catch (Exception e) {
			throw new IllegalStateException(
					resources.getMessage("RestContext.create.initSpringBeanFactory.failed"), e);
		}
	}

	/**
	 * Same as the String constructor, except that components are stored first so
	 * registerSpringBeans can see them.
	 */
	public RestContext(String appConfigFile, List<Object> components) {
		if (components != null) {
			this.attributes.put("components", components);
		}
		initFromAppContextFile(appConfigFile);
	}

	/**
	 * Builds a context from ready-made parts without Spring, so encoders, decoders, verifier and
	 * bean map stay unset and get only sees the attribute map.
	 */
	public RestContext(ResourceManager resourceManager,
			RestConfig restConfig, TempObjRepository tempObjRepository,
			ResourceStatusManager resourceStatusManager) {
		this.resourceManager = resourceManager;
		this.restConfig = restConfig;
		this.tempObjRepository = tempObjRepository;
		this.resourceStatusManager = resourceStatusManager;
	}

	/**
	 * The file is first resolved through the thread context class loader, so an absent file yields
	 * an IllegalArgumentException naming it rather than a wrapped Spring failure.
	 */
	private void initFromAppContextFile(String appConfigFile) {
		if (appConfigFile == null) {
			throw new IllegalArgumentException(
					resources.getMessage("RestContext.create.argument.illegal"));
		}
		ClassLoader classLoader = Thread.currentThread()
				.getContextClassLoader();
		URL url = classLoader.getResource(appConfigFile);
		if (url != null) {
			try {
				ClassPathXmlApplicationContext appContext = new ClassPathXmlApplicationContext(
						appConfigFile);
				registerSpringBeans(appContext);
			} catch (Exception e) {
				throw new IllegalStateException(
						resources.getMessage("RestContext.create.initSpringBeanFactory.failed"), e);
			}
		} else {
			throw new IllegalArgumentException(
					resources.getMessage("RestContext.create.findAppContextFile.fromClassPath.failed", appConfigFile));
		}
	}

	private void registerSpringBeans(ApplicationContext appContext) {
		// 将springmvc的appContext注册进去
		Map<String, Object> appBeanMap = new ConcurrentHashMap<String, Object>();
		// A failure while reading beans is only logged, which leaves the map partly filled and
		// lets the core beans still load.
		try {
			String[] beanDefinationNames = appContext.getBeanDefinitionNames();
			if (beanDefinationNames != null && beanDefinationNames.length != 0) {
				for (String beanName : beanDefinationNames) {
					appBeanMap.put(beanName, appContext.getBean(beanName));
				}
			}
		} catch (Exception e) {
			logger.warn(Tool.getExceptionMsg(resources.getMessage(ERROR), e));
		}

		// 将springmvc的core相关的注册进去
		ClassPathXmlApplicationContext coreBeansConfig = null;
		try {
			coreBeansConfig = new ClassPathXmlApplicationContext(CORE_BEAN_FILENAME);
			String[] beanDefinationNames = coreBeansConfig.getBeanDefinitionNames();
			if (beanDefinationNames != null && beanDefinationNames.length != 0) {
				for (String beanName : beanDefinationNames) {
					appBeanMap.put(beanName, coreBeansConfig.getBean(beanName));
				}
			}
		} catch (Exception e) {
			logger.warn(Tool.getExceptionMsg(resources.getMessage(ERROR), e));

		} finally {
			IOUtils.closeQuietly(coreBeansConfig);
		}

		// The bean map is stored before the remaining setup because registerExtension, called
		// during plugin loading, reads it back from the attributes.
		put(APPBEANMAP, appBeanMap);

		if (appContext == null) {
			logger.warn(resources.getMessage("RestContext.init.initAppBean.failed"));
			return;
		} 
		
		// coreBeansConfig is null only if its constructor threw; the context then keeps just the
		// bean map, and restConfig, finders, encoders and decoders remain null.
		if (coreBeansConfig == null) {
			logger.warn(resources.getMessage("RestContext.init.initcooreBean.failed"));
			return;
		}
		
		// The "restConfig" bean must be a Map, and a missing bean throws out of this method to the
		// constructor. The next steps then run in order: plugins are loaded before the finders are
		// built, because a plugin can add entries to the component-to-resource mapping read
		// further down.
		restConfig = RestConfig.parse(((Map) appContext.getBean("restConfig")));
		tempObjRepository = TempObjRepository.getInstance();
		resourceStatusManager = new ResourceStatusManager();
		List components = (List) get("components");

		// 加载扩展插件
		loadExpandPlugin(components);

		// The finder list is built in this order: custom finders named in the config, one finder
		// per component resource file, a domain finder for unmapped components, finders for the
		// main resource files, and then the SDK defaults.
		List<ResourceFinder> resourceFinders = new ArrayList<ResourceFinder>();
		List<String> resourceFinderIds = restConfig.getExtensionResourceFinderBeanNames(); // 获得自定义ResourceFinder
		if (resourceFinderIds != null) {
			// An id that has no bean, or whose bean is not a ResourceFinder, is logged and
			// skipped.
			for (String finderId : resourceFinderIds) {
				Object tempFinder = appBeanMap.get(finderId);
				if (tempFinder == null) {
					logger.warn(resources.getMessage("RestContext.init.find.resourceFinder.failed", finderId));
				} else {
					if (tempFinder instanceof ResourceFinder) {
						resourceFinders.add((ResourceFinder) tempFinder);
					} else {
						logger.warn(resources.getMessage("RestContext.init.tempFinder.notResourceFinder", finderId));
					}
				}
			}
		}

		String resourceFileNames = restConfig.getResourceFileNames();
		if (resourceFileNames == null) {
			resourceFileNames = EXTENDS_RESOURCE_FILENAME;
		}

		// The SDK default finders are created here but are added only at the end, and only when
		// loadSDKResources allows it.
		DomainResourceFinder defaultDomainFinder = new DomainResourceFinder(
				"config/rest/Resources.xml", appBeanMap); // sdk默认的DomainResourceFinder
		DefaultResourceFinder defaultFinder = new DefaultResourceFinder(); // sdk默认的DefaultResourceFinder

		Map<String, Object> domain2Objs = new HashMap<String, Object>();
		Map componentResourceMapping = getRestConfig().getComponentResourceMapping(); // 组件与Resource文件的映射关系
		if (components != null) {
			List<String> resourceNames = new ArrayList<String>();
			for (Object component : components) {
				if (component == null) {
					continue;
				}
				List<String> names = findResourceFileNames(component, componentResourceMapping);
				// A component with no matching mapping is exposed as a domain under its simple
				// class name; for example, an instance of a class named MapImpl becomes "MapImpl",
				// and a later component with the same simple name replaces it.
				if (componentResourceMapping == null || names == null) {
					// 未定义映射关系，则此组件的名字直接当作“domain”
					domain2Objs.put(component.getClass().getSimpleName(),
							component);
				} else {
					// 否则当作Resource文件名，并new一个接口资源的查找class
					for (String resourceFileName : names) {
						// 排除长度不大于1的名字，且不与之前的名字重复
						if (resourceFileName.length() > 1
								&& !resourceNames.contains(resourceFileName)) {
							// Names of length 1 or less are skipped, and a file mapped by several
							// components gets one finder because resourceNames records the names
							// already added.
							ResourceFinder finder = new DefaultResourceFinder(
									resourceFileName, false);
							resourceFinders.add(finder);
							resourceNames.add(resourceFileName);
						}
					}
				}
			}
		}
		// This domain finder is added even when no component went unmapped.
		resourceFinders.add(new DomainResourceFinder(domain2Objs));

		// Main resource names are separated by semicolons, so "a.xml;b.xml" gives two entries; the
		// indexOf check avoids the split when there is only one name.
		String[] mainResourceNames = resourceFileNames.indexOf(';') == -1 ? new String[]{resourceFileNames} : resourceFileNames.split(";");
		for (String resourceNameStr : mainResourceNames) {
			// 先当成文件名添加到ResourceFinder中
			File file = new File(resourceNameStr);
			// Each name is tried first as a filesystem path and then on the classpath, and each
			// found name gets a plain finder and a domain finder. A name found in neither place is
			// skipped without a log message.
			if (file.exists()) {
				logger.debug(resources.getMessage("RestContext.init.loadResource.fromFile", file.getPath()));
				ResourceFinder finder = new DefaultResourceFinder(file);
				DomainResourceFinder domainFinder = new DomainResourceFinder(
						file.getAbsolutePath(), appBeanMap);
				resourceFinders.add(finder);
				resourceFinders.add(domainFinder);

			} else {
				ClassLoader classLoader = Thread.currentThread()
						.getContextClassLoader();
				URL url = classLoader.getResource(resourceNameStr);
				if (url != null) {
					ResourceFinder finder = new DefaultResourceFinder(
							resourceNameStr, false);
					DomainResourceFinder domainFinder = new DomainResourceFinder(
							resourceNameStr, appBeanMap);
					resourceFinders.add(finder);
					resourceFinders.add(domainFinder);
				}
			}
		}
		// Only the string "false", in any case, disables the SDK finders; an absent value or any
		// other value keeps them.
		String loadSDKResourcesStr = (String) getRestConfig().getRestConfigMap().get("loadSDKResources");
		boolean loadSDKResources = true;
		if (loadSDKResourcesStr != null) {
			loadSDKResources = loadSDKResourcesStr.equalsIgnoreCase("false") ? false : true;
		}
		if (loadSDKResources) {
			resourceFinders.add(defaultFinder);
			resourceFinders.add(defaultDomainFinder);
		}
		// Encoders and decoders are loaded last, from the bean map that now also holds plugin
		// extensions; the decoder loader also receives this context.
		resourceManager = new ResourceManager(resourceFinders);
		encoders = new EncoderLoader(appBeanMap, restConfig).loadEncoders();
		decoders = new DecoderLoader(appBeanMap, restConfig).loadDecoders(this);
	}

	/**
	 * 加载扩展插件
	 * @param components 产品按照约定提供的组件对象
	 */
	protected void loadExpandPlugin(List components) {
		// Each plugin found among the components can contribute verifier classes, resource files,
		// encoder classes and decoder classes.
		@SuppressWarnings({"unchecked" })
		List<ExtendPluginInfo> extendPlugins = ExtendedPluginLoader.loadPlugins(components);
		if (extendPlugins == null || extendPlugins.isEmpty()) {
			return;
		}
		for (ExtendPluginInfo pluginInfo : extendPlugins) {
			List<String> verifierClasss = pluginInfo.verifierClasss;
			if (verifierClasss != null) {
				// Every verifier class listed overwrites this.verifier in turn. A class that fails
				// to instantiate is logged and assigns null.
				for (String className : verifierClasss) {
					Verifier verifier = null;
					try {
						verifier = (Verifier) loadClass(className).newInstance();
					} catch (Exception e) {
						logger.warn(e.getMessage());
					}
					// A ContextAware verifier receives this context before it is stored.
					if (verifier instanceof ContextAware) {
						((ContextAware) verifier).setContext(this);
					}
					this.verifier = verifier;
				}
			}
			
			// 设置扩展插件中的资源文件
			List<String> resourcesConfigFileNames = pluginInfo.resourcesConfigFileNames;
			if (resourcesConfigFileNames != null) {
				// If the mapping is absent, it is created and stored in the config so that
				// findResourceFileNames later sees the plugin's entries.
				Map<String, String> componentResourceMap = getRestConfig().getComponentResourceMapping();
				if (componentResourceMap == null) {
					componentResourceMap = new HashMap<String, String>();
					getRestConfig().setComponentResourceMapping(componentResourceMap);
				}
				String componentNames = null;
				// 先加上原来资源文件
				String compareName = null;
				// The component's existing value is the starting point, and a plugin file is
				// skipped only when it equals that whole value, ignoring case. For example, an
				// existing value "a.xml" with plugin files ["A.xml","b.xml"] gives "a.xml;b.xml",
				// and no existing value with ["x.xml","y.xml"] gives "x.xml;y.xml".
				if (componentResourceMap.containsKey(pluginInfo.componentName)) {
					componentNames = componentResourceMap.get(pluginInfo.componentName);
					compareName = componentNames;
				}
				// 加上扩展插件中的资源文件
				for (String resourceFileName : resourcesConfigFileNames) {
					if (componentNames == null || componentNames.isEmpty()) {
						componentNames = resourceFileName;
						continue;
					}
					if (!resourceFileName.equalsIgnoreCase(compareName)) {
						componentNames += ";" + resourceFileName;
					}
				}
				if (componentNames != null) {
					componentResourceMap.put(pluginInfo.componentName, componentNames);
				}
			}
			
			// 拓展encoder
			if (pluginInfo.encodingClasses != null) {
				for (String className : pluginInfo.encodingClasses) {
					registerExtension(className, true);
				}
			}
			
			// 拓展decoder
			if (pluginInfo.decoderClasses != null) {
				for (String className : pluginInfo.decoderClasses) {
					registerExtension(className, false);
				}
			}
		}
	}
	
	/**
	 * 注册扩展拓展encoder/decoder
	 * @param className 全名
	 * @param isEncoder true 表示encoder，false 表示decoder
	 */
	private void registerExtension(String className, boolean isEncoder) {
		// The class is instantiated through its no-argument constructor and, if its type matches,
		// is stored under both its canonical and its simple class name, so get finds it by either
		// name. A type mismatch or any exception is only logged.
		try {
			Class clazz = loadClass(className);
			Object encoderOrDecoder = clazz.newInstance();
			if ((isEncoder && encoderOrDecoder instanceof Encoder) 
					|| (!isEncoder && encoderOrDecoder instanceof Decoder)) {
				String registerClassName = clazz.getCanonicalName();
				Map<String, Object> appBeanMap = (Map<String, Object>) attributes
						.get(APPBEANMAP);
				appBeanMap.put(registerClassName, encoderOrDecoder);
				appBeanMap.put(clazz.getSimpleName(), encoderOrDecoder);
			} else {
				if (isEncoder) {
					logger.warn(resources.getMessage("RestContext.extendEncoderOrDecoder.className.NotEncoder", className));
				} else {
					logger.warn(resources.getMessage("RestContext.extendEncoderOrDecoder.className.NotDecoder", className));
				}
			}
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
	}
	
	/**
	 * 用线程上下文类加载器加载指定全名的类
	 */
	private Class loadClass(String className) throws ClassNotFoundException {
		ClassLoader classLoader = Thread.currentThread()
				.getContextClassLoader();
		return classLoader.loadClass(className);
	}

	/**
	 * 根据对象与配置资源文件的映射关系，找到对应的资源文件名列表
	 * @param obj              组件对象
	 * @param definitions      映射关系
	 * @return 有效的资源文件名列表，文件名可能是null或空字串等无效的，在调用处校验过滤
	 */
	@SuppressWarnings("unchecked")
	private List<String> findResourceFileNames(Object obj, Map<String, String> definitions){
		if (obj == null) {
			return null;
		}
		if (definitions == null) {
			return null;
		}
		// Each key is a class name resolved with Class.forName. The first entry, in the map's
		// iteration order, whose class is the component's class or a supertype and whose value is
		// not blank wins, and its value is split on ";". For example, the key "java.util.List"
		// with the value "a.xml;b.xml" gives ["a.xml","b.xml"] for an ArrayList component. A key
		// whose class cannot be loaded is logged at info level and skipped.
		Set<Map.Entry<String, String>> entrySet = definitions.entrySet();
		for (Map.Entry<String, String> entry : entrySet) {
			String key = entry.getKey();
			Class<Object> keyClass = null;
			try {
				keyClass = (Class<Object>) (key == null ? null : Class.forName(key));
				if (keyClass != null && keyClass.isAssignableFrom(obj.getClass())) {
					String resourceFileNames = entry.getValue();
					if (StringUtils.isNotBlank(resourceFileNames)) {
						return Arrays.asList(resourceFileNames.split(";"));
					} else {// 排除resourceFileNames为null或空串等
						continue;
					}
				} else { // keyClass不存在或不能与obj的类型匹配
					continue;
				}
			} catch (ClassNotFoundException e) {
				logger.info(resources.getMessage("RestContext.getResourceFileNameForComponent.componentInterface.notFound", key));
			} catch (NoClassDefFoundError e) {
				logger.info(resources.getMessage("RestContext.getResourceFileNameForComponent.componentInterface.notDefined", key));
			}
		}
		return null;
	}

	public Object get(String key) {
		Object value = null;
		// attributes can be null only after setAttributes(null); a fresh empty map is then created
		// and null returned.
		if (attributes == null) {
			attributes = new ConcurrentHashMap<Object, Object>();
		} else if ((value = attributes.get(key)) == null) {
			Map<String, Object> appBeanMap = (Map<String, Object>) attributes.get(APPBEANMAP);
			if (appBeanMap != null) {
				value = appBeanMap.get(key);
			}
		}
		return value;
	}

	/**
	 * While attributes is the default ConcurrentHashMap, a null key or value makes this call throw
	 * NullPointerException.
	 */
	public Object put(String key, Object value) {
		return this.attributes.put(key, value);
	}

	public ResourceManager getResourceManager() {
		return resourceManager;
	}

	public void setResourceManager(ResourceManager resourceManager) {
		this.resourceManager = resourceManager;
	}

	public void setRestConfig(RestConfig restConfig) {
		this.restConfig = restConfig;
	}

	public RestConfig getRestConfig() {
		return restConfig;
	}
	
	/**
	 * Returns the live map itself, so changes made through it are seen by get and put.
	 */
	public Map getAttributes() {
		return attributes;
	}

	public TempObjRepository getTempObjRepository() {
		return tempObjRepository;
	}

	public void setTempObjRepository(TempObjRepository tempObjRepository) {
		this.tempObjRepository = tempObjRepository;
	}

	/**
	 * Replacing the map also replaces the bean map entry, so get falls back to beans only if the
	 * new map holds "appBeanMap".
	 */
	public void setAttributes(Map attributes) {
		this.attributes = attributes;
	}

	public ResourceStatusManager getResourceStatusManager() {
		return this.resourceStatusManager;
	}

	public void setResourceStatusManager(
			ResourceStatusManager resourceStatusManager) {
		this.resourceStatusManager = resourceStatusManager;
	}

	/**
	 * Null when the context was built by the four-argument constructor or when the core beans
	 * failed to load.
	 */
	public List<Encoder> getSystemEncoders() {
		return encoders;
	}
	
	public List<Decoder> getSystemDecoders() {
		return decoders;
	}

	public InterfaceContext getInterfaceContext() {
		return interfaceContext;
	}

	public void setInterfaceContext(InterfaceContext interfaceContext) {
		this.interfaceContext = interfaceContext;
	}

	public Verifier getVerifier() {
		return verifier;
	}

	public void setVerifier(Verifier verifier) {
		this.verifier = verifier;
	}
	
}
