/*
 * Discovers extension plugins and FreeMarker template variables from classpath resources once, in
 * the static initializer, and holds them in static state. Each properties file under the plugins
 * directory becomes an ExtendPluginInfo named after that file. Verifier, encoder and decoder names
 * are kept only if the class loads, and resource files only if the context class loader finds
 * them. The component name comes from the Component annotation on a resource implementation listed
 * in those files. Infos sharing a file name are merged, loadPlugins picks plugins whose component
 * type fits each given object, and loadFreeMarkerVariables hands out a copy of the instantiated
 * models.
 */
package com.torrerio.services.rest.util;

import com.torrerio.services.rest.commontypes.Component;
import com.torrerio.services.rest.commontypes.ExtendPluginInfo;
import com.torrerio.services.rest.commontypes.ResourceConfig;
import com.torrerio.services.rest.commontypes.ResourceConfigList;
import com.torrerio.services.util.LogUtil;
import com.torrerio.services.util.ResourceManager;
import com.torrerio.services.util.Tool;

import freemarker.template.TemplateModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.cal10n.LocLogger;

/**
 * 扩展服务的发现机制。<br>
 * 扩展服务的元数据文件放于类路径上的META-INF/extensions/services/rest/下，扩展服务以文件名命名，内容如下：<br>
 * verifiers = xxx<br>
 * resourceFiles = xxx<br>
 * encoders = xxx<br>
 * decoders = xxx<br>
 * 其中verifiers为扩展服务设置的IRESTVerifier的实现类名，多个实现类以;分隔。如verifiers =verifier1;verifier2；resourceFiles为扩展服务设置的资源配置文件名称，多个文档以;分隔。如resourceFiles =resources1.xml; resources2.xml；encoders为扩展服务设置的Encoder的实现类名,多个实现类以;分隔；decoders为扩展服务设置的Decoder的实现类名,多个实现类以;分隔。
 */
public class ExtendedPluginLoader {
	private ExtendedPluginLoader() {
	}

	/**
	 * Reassigned to the merged list at the end of loadPluginInfos; after class initialization it
	 * is only read.
	 */
	private static List<ExtendPluginInfo> plugins = new ArrayList<ExtendPluginInfo>();
	/**
	 * Filled once during class initialization; callers receive copies from
	 * loadFreeMarkerVariables, so this map is never handed out.
	 */
	private static final Map<String, TemplateModel> freeMarkerVariables = new HashMap<String, TemplateModel>();
	/** 扩展配置信息文件的目录名称 */
	private static final String pluginsPath = "META-INF/extensions/services/rest/";
	private static final String freeMarkerVariablesPath = pluginsPath + "freemarker/variables";
	private static final ResourceManager resourceManager = new ResourceManager("resource/rest");
	private final static LocLogger logger = LogUtil.getLocLogger(ExtendedPluginLoader.class, resourceManager);

	static {
		loadPluginInfos();
		loadFreeMarkerVariableModels();
	}

	/**
	 * 根据指定的组件实例，寻找其相关的扩展服务。
	 * 
	 * @param components 组件实例列表
	 * @return 指定扩展服务与指定组件的相关对象。
	 */
	public static List<ExtendPluginInfo> loadPlugins(List<Object> components) {
		// A plugin is added once for every component it matches, so the result can hold the same
		// plugin more than once.
		List<ExtendPluginInfo> result = new ArrayList<ExtendPluginInfo>();
		if (components == null || components.isEmpty()) {
			return result;
		}

		for (Object obj : components) {
			if (obj == null) {
				continue;
			}
			for (ExtendPluginInfo plugin : plugins) {
				if (plugin.componentName == null) {
					continue;
				}
				Class<?> clazz = Tool.safeClassForName(plugin.componentName);
				// Matches when the plugin's component class is the object's class or one of its
				// supertypes or interfaces.
				if (clazz != null && clazz.isAssignableFrom(obj.getClass())) {
					result.add(plugin);
				}
			}
		}

		return result;
	}

	/**
	 * 获取FreeMarker模板变量。
	 * 
	 * @return FreeMarker模板变量
	 */
	public static Map<String, TemplateModel> loadFreeMarkerVariables() {
		Map<String, TemplateModel> map = new HashMap<String, TemplateModel>();
		map.putAll(freeMarkerVariables);
		return map;
	}

	private static void loadPluginInfos() {
		List<URL> urls;
		try {
			urls = Tool.listResource(pluginsPath);
		} catch (IOException e) {
			// A listing failure leaves the plugin list empty, so loadPlugins then returns empty
			// results.
			LogUtil.logException(logger, e);
			logger.warn(e.getMessage());
			return;
		}
		for (URL url : urls) {
			if (url == null) {
				continue;
			}
			// readPluginInfo may return null; such entries are added here and dropped by merge.
			ExtendPluginInfo plugin = readPluginInfo(url, false);
			plugins.add(plugin);
		}
		plugins = merge(plugins);
	}

	private static void loadFreeMarkerVariableModels() {
		List<URL> urls;
		try {
			urls = Tool.listResource(freeMarkerVariablesPath);
		} catch (IOException e) {
			logger.warn(e.getMessage(), e);
			return;
		}

		for (URL url : urls) {
			Properties props = loadPropertiesFromUrl(url);
			if (props == null) {
				continue;
			}
			// Keys are variable names and values are class names. An entry is skipped if either is
			// empty, the class does not load, it is not a TemplateModel, or instantiation fails; a
			// later file with the same key overwrites the earlier one.
			for (Map.Entry<Object, Object> e : props.entrySet()) {
				String k = (String) e.getKey();
				String v = (String) e.getValue();
				if (StringUtils.isEmpty(k) || StringUtils.isEmpty(v)) {
					continue;
				}
				Class<?> clazz = Tool.safeClassForName(v);
				if (clazz == null) {
					continue;
				}
				if (!TemplateModel.class.isAssignableFrom(clazz)) {
					continue;
				}

				TemplateModel tm = (TemplateModel) Tool.safeNewInstance(clazz);

				if (tm != null) {
					freeMarkerVariables.put(k, tm);
				}
			}
		}
	}

	private static ExtendPluginInfo readPluginInfo(URL url, boolean isInternal) {
		ExtendPluginInfo plugin = null;
		InputStream stream = null;
		try {
			stream = url.openStream();
			// The last path segment, such as "myPlugin" from ".../rest/myPlugin", becomes the
			// plugin name and the key merge uses to combine files.
			String fileName = url.getPath();
			if (fileName.indexOf('/') != -1) {
				fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
			}
			plugin = parsePluginInfo(stream, fileName);
			// loadPluginInfos passes false, so component names are always resolved for discovered
			// plugins.
			if (!isInternal) {
				plugin.componentName = resolveComponentName(plugin.resourcesConfigFileNames);
			}
		} catch (IOException ioe) {
			LogUtil.logException(logger, ioe);
			logger.warn(ioe.getMessage());
			// I/O failures return null, while other exceptions are logged and return whatever was
			// built so far, possibly a plugin without a component name.
			return null;
		} catch (Exception e) {
			LogUtil.logException(logger, e);
			logger.warn(resourceManager.getMessage("exception.message", e.getMessage()));
		} finally {
			IOUtils.closeQuietly(stream);
		}

		return plugin;
	}

	private static ExtendPluginInfo parsePluginInfo(InputStream stream, String fileName) {
		if (stream == null) {
			return null;
		}

		// readProperties closes the stream, and the finally block in readPluginInfo closes it
		// again quietly.
		Properties props = readProperties(stream);
		if (props == null) {
			return null;
		}

		ExtendPluginInfo extendPluginInfo = new ExtendPluginInfo();

		// 获得IRESTVerifier的扩展集
		extendPluginInfo.verifierClasss = parseClassNames((String) props.get("verifiers"));
		if (extendPluginInfo.verifierClasss != null && !extendPluginInfo.verifierClasss.isEmpty()) {
			for (String classStr : extendPluginInfo.verifierClasss) {
				logger.debug(resourceManager.getMessage("ExtendedPluginLoader.ExtendPluginInfo.findExtendVerifiers.suceed",
						fileName, classStr));
			}
		}

		// 获得资源配置文件集
		String resourceFilesStr = (String) props.get("resourceFiles");
		if (StringUtils.isNotEmpty(resourceFilesStr)) {
			// Entries are not trimmed here, unlike in parseClassNames, so "a.xml; b.xml" looks up
			// " b.xml" with the leading space.
			String[] resourceFilesArray = resourceFilesStr.split(";");
			List<String> resourceFiles = new ArrayList<String>();
			for (String file : resourceFilesArray) {
				if (StringUtils.isEmpty(file)) {
					continue;
				}
				// 检查文件是否存在，文件不存在，则跳过
				if (Thread.currentThread().getContextClassLoader().getResource(file) == null) {
					continue;
				}
				resourceFiles.add(file);
				logger.debug(resourceManager.getMessage("ExtendedPluginLoader.ExtendPluginInfo.findExtendResourceFiles.suceed",
						fileName, file));
			}
			// If no listed file was found, the field is left unassigned rather than set to an
			// empty list.
			if (!resourceFiles.isEmpty()) {
				extendPluginInfo.resourcesConfigFileNames = resourceFiles;
			}
		}

		// 获得Encoder集
		extendPluginInfo.encodingClasses = parseClassNames((String) props.get("encoders"));
		if (extendPluginInfo.encodingClasses != null && !extendPluginInfo.encodingClasses.isEmpty()) {
			for (String classStr : extendPluginInfo.encodingClasses) {
				logger.debug(resourceManager.getMessage("ExtendedPluginLoader.ExtendPluginInfo.findExtendEncoder.suceed",
						fileName, classStr));
			}
		}

		// 获得Decoder集
		extendPluginInfo.decoderClasses = parseClassNames((String) props.get("decoders"));
		if (extendPluginInfo.decoderClasses != null && !extendPluginInfo.decoderClasses.isEmpty()) {
			for (String classStr : extendPluginInfo.decoderClasses) {
				logger.debug(resourceManager.getMessage("ExtendedPluginLoader.ExtendPluginInfo.findExtendDecoder.suceed",
						fileName, classStr));
			}
		}

		extendPluginInfo.name = fileName;

		return extendPluginInfo;
	}

	private static String resolveComponentName(List<String> resourceConfigFileNames) {
		if (resourceConfigFileNames == null) {
			return null;
		}

		ResourceConfigList configs = new ResourceConfigList();
		for (String fileName : resourceConfigFileNames) {
			if (fileName == null) {
				continue;
			}
			DefaultResourceFinder finder = new DefaultResourceFinder(fileName, false);
			configs.add(finder.loadResource());
		}

		int size = configs.size();
		for (int i = 0; i < size; ++i) {
			ResourceConfig config = configs.get(i);
			if (config == null || config.getResourceImpl() == null) {
				continue;
			}
			Class<?> clazz = Tool.safeClassForName(config.getResourceImpl());
			if (clazz == null) {
				continue;
			}
			// The first config whose implementation class carries Component decides the result:
			// the canonical name of that annotation's interfaceClass.
			Component comp = clazz.getAnnotation(Component.class);
			if (comp != null) {
				return comp.interfaceClass().getCanonicalName();
			}
		}

		return null;
	}

	/**
	 * Returns an empty list, never null, for empty input; "a.B; ;x.Y" keeps each trimmed name
	 * whose class loads.
	 */
	private static List<String> parseClassNames(String values) {
		List<String> result = new ArrayList<String>();
		if (StringUtils.isEmpty(values)) {
			return result;
		}
		String[] strs = values.split(";");
		for (String s : strs) {
			if (s == null) {
				continue;
			}
			String str = s.trim();
			if (str.length() < 1) {
				continue;
			}
			Class<?> clazz = Tool.safeClassForName(str);
			if (clazz != null) {
				result.add(str);
			}
		}
		return result;
	}

	private static Properties loadPropertiesFromUrl(URL url) {
		InputStream in = null;
		try {
			in = url.openStream();
		} catch (IOException e) {
			LogUtil.logException(logger, e);
			return null;
		}
		return readProperties(in);
	}

	private static Properties readProperties(InputStream in) {
		Properties props = new Properties();
		InputStreamReader reader = null;
		try {
			// Decodes as UTF-8 through a reader instead of the ISO-8859-1 that Properties.load
			// uses for raw streams; closing the reader also closes the underlying stream.
			reader = new InputStreamReader(in, "utf-8");
			props.load(reader);
		} catch (UnsupportedEncodingException uee) {
			LogUtil.logException(logger, uee);
			return null;
		} catch (IOException ioe) {
			LogUtil.logException(logger, ioe);
			return null;
		} finally {
			IOUtils.closeQuietly(reader);
		}

		return props;
	}

	/**
	 * 合并或归并扩展返回内容列表。
	 * 
	 * @param infos 扩展返回内容列表
	 * @return 合并后的扩展返回内容列表。
	 */
	protected static List<ExtendPluginInfo> merge(List<ExtendPluginInfo> infos) {
		// The first info for each name is kept in the result and later ones are folded into it, so
		// that first object is changed in place; an info without a name throws
		// IllegalStateException.
		List<ExtendPluginInfo> result = new ArrayList<ExtendPluginInfo>();
		if (infos == null) {
			return result;
		}

		for (ExtendPluginInfo info : infos) {
			if (info == null) {
				continue;
			}

			if (info.name == null) {
				throw new IllegalStateException(resourceManager.getMessage("ExtendedPluginLoader.merge.extendPluginInfo.error"));
			}

			ExtendPluginInfo target = null;
			for (ExtendPluginInfo tmp : result) {
				if (tmp == null || tmp.name == null) {
					continue;
				}
				if (tmp.name.equals(info.name)) {
					target = tmp;
					break;
				}
			}

			if (target == null) {
				result.add(info);
			} else {
				target.decoderClasses = mergeClassNames(info.decoderClasses, target.decoderClasses);
				target.encodingClasses = mergeClassNames(info.encodingClasses, target.encodingClasses);
				target.resourcesConfigFileNames = mergeClassNames(info.resourcesConfigFileNames,
						target.resourcesConfigFileNames);
				target.verifierClasss = mergeClassNames(info.verifierClasss, target.verifierClasss);
				// The first non-null component name seen for a plugin name wins.
				target.componentName = target.componentName == null ? info.componentName
						: target.componentName;
			}
		}

		return result;
	}

	/**
	 * If either list is null, the other list itself is returned, not a copy. Otherwise a new list
	 * holds names1 followed by the non-null entries of names2 that are absent from names1:
	 * ["A","B"] and ["B","C"] give ["A","B","C"].
	 */
	private static List<String> mergeClassNames(List<String> names1, List<String> names2) {
		if (names1 == null) {
			return names2;
		}
		if (names2 == null) {
			return names1;
		}
		List<String> names = new ArrayList<String>();
		names.addAll(names1);
		for (String name : names2) {
			if (name == null) {
				continue;
			}
			if (names1.contains(name)) {
				continue;
			}
			names.add(name);
		}

		return names;
	}
}
