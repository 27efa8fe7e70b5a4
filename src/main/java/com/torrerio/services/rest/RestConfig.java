/*
 * Holds the REST layer's settings: mappings from media type to encoder or decoder bean name, the
 * system encoder, decoder and resource finder bean names, and defaults for debug, security, root
 * path, media type, hold time and the access-control origin. Instances come from either parse
 * method. The File variant loads a Spring XML context, reads the Map bean named restConfig and
 * closes the context. Both variants pass a Map to initialize, which fills fields from its entries
 * and logs problems instead of throwing them. One shared default instance is built from
 * RestContext when the class loads, and the root path can be overridden per thread without being
 * serialized.
 */
package com.torrerio.services.rest;

import com.torrerio.services.rest.commontypes.MediaTypeMappingInfo;
import com.torrerio.services.rest.util.RestConstants;
import com.torrerio.services.rest.util.UrlpostfixMapping;
import com.torrerio.services.util.ICNConstants;
import com.torrerio.services.util.LogUtil;
import com.torrerio.services.util.ResourceManager;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.restlet.data.MediaType;
import org.restlet.data.Reference;
import org.slf4j.cal10n.LocLogger;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/*
 * Rest配置
 * 指定系统需要的一些参数,包括以下部分：
 * <p>扩展配置</p>
 * <p>系统默认</p>
 * <p>编码器和解码器</p>
 *
 * */

public class RestConfig implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final ResourceManager message = new ResourceManager("resource/rest");
	private static final LocLogger locLogger = LogUtil.getLocLogger(RestConfig.class, message);
	/**
	 * Static fields initialize in textual order, so message and locLogger are already set when
	 * this initializer runs.
	 */
	private static RestConfig defaultRestConfig = getDefaultConfigFromContext();
	public static final String defaultConfigFileName = "config/rest/AppContext.xml";
	/**
	 * The raw map last given to initialize, kept as passed in.
	 */
	private Map restConfigMap;

	/**
	 * <h2>扩展配置</h2>
	 * <p><strong>功能说明:</strong> 记录编码器、解码器的介质类型映射，系统编码器、解码器以及扩展资源查找器的 beanName</p>
	 */

	// 编码器和解码的介质类型和对应的bean name
	private List<MediaTypeMappingInfo> relationInfos = new ArrayList<MediaTypeMappingInfo>();
	// 系统编码器beanName
	private List<String> systemEncoderBeanNames = new ArrayList<String>();
	// 系统解码器beanName
	private List<String> systemDecoderBeanNames = new ArrayList<String>();
	// 扩展资源Finder Bean Name
	private List<String> extensionResourceFinderBeanNames = new ArrayList<String>();


	/**
	 * <h2>系统默认配置</h2>
	 * <p><strong>功能说明:</strong> 调试、安全控制、根路径等默认设置。
	 * </p>
	 */
	private Map<String, String> componentResourceMapping;    // 组件资源映射
	private boolean isDebug;    // 是否开启调试，默认false
	private boolean securityControlEnable;    // 是否启动了安全系统，默认false
	private String defaultHttpActionHandlerBeanName;    // 默认HttpActionHandler的beanName
	private MediaType defaultMediaType;    // 默认介质类型
	private String rootPath;
	private String resourceFileNames;
	private String accessControlAllowOrigin = "*";

	/**
	 * 默认数据保持时长
	 */
	private double defaultHoldTime = RestConstants.DEFAULT_HOLDTIME;

	/**
	 * Per-thread override of rootPath. It is transient, so it is not serialized and readObject
	 * must recreate it.
	 */
	private transient ThreadLocal<String> threadRootPath = new ThreadLocal<String>();

	public String getRootPath() {
		String result = threadRootPath != null ? threadRootPath.get() : null;
		// A thread override wins and is returned undecoded; otherwise the stored rootPath is
		// URL-decoded on every call, e.g. "my%20app" becomes "my app". The result is null when
		// neither is set.
		return result != null ? result : (rootPath != null ? Reference.decode(rootPath) : null);
	}

	public void setCurrentThreadRootPath(String rootPath) {
		// The value stays bound to the calling thread until removeCurrentThreadRootPath is called,
		// so a pooled thread carries it into later tasks.
		threadRootPath.set(rootPath);
	}

	// 反序列化后重新创建不参与序列化的线程根路径
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Deserialization does not run this class's field initializers, so without this line the
		// ThreadLocal would be null and setCurrentThreadRootPath would throw NullPointerException.
		threadRootPath = new ThreadLocal<String>();
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}

		if (!(o instanceof RestConfig)) {
			return false;
		}

		RestConfig target = (RestConfig) o;
		// Compares thirteen settings fields but leaves out restConfigMap and the thread root path,
		// so configs parsed from different raw maps are equal when the derived fields match.
		return new EqualsBuilder().append(this.accessControlAllowOrigin, target.accessControlAllowOrigin)
				.append(this.resourceFileNames, target.resourceFileNames)
				.append(this.rootPath, target.rootPath)
				.append(this.defaultMediaType, target.defaultMediaType)
				.append(this.defaultHoldTime, target.defaultHoldTime)
				.append(this.defaultHttpActionHandlerBeanName, target.defaultHttpActionHandlerBeanName)
				.append(this.securityControlEnable, target.securityControlEnable)
				.append(this.isDebug, target.isDebug)
				.append(this.componentResourceMapping, target.componentResourceMapping)
				.append(this.extensionResourceFinderBeanNames, target.extensionResourceFinderBeanNames)
				.append(this.systemDecoderBeanNames, target.systemDecoderBeanNames)
				.append(this.systemEncoderBeanNames, target.systemEncoderBeanNames)
				.append(this.relationInfos, target.relationInfos)
				.isEquals();
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals so equal configs hash alike. HashCodeBuilder requires odd
		// seeds, which 101 and 103 are.
		return new HashCodeBuilder(101, 103)
				.append(this.accessControlAllowOrigin)
				.append(this.resourceFileNames)
				.append(this.rootPath)
				.append(this.defaultMediaType)
				.append(this.defaultHoldTime)
				.append(this.defaultHttpActionHandlerBeanName)
				.append(this.securityControlEnable)
				.append(this.isDebug)
				.append(this.componentResourceMapping)
				.append(this.extensionResourceFinderBeanNames)
				.append(this.systemDecoderBeanNames)
				.append(this.systemEncoderBeanNames)
				.append(this.relationInfos)
				.toHashCode();
	}

	public Map getRestConfigMap() {
		// Null unless the instance was filled by a parse method.
		return restConfigMap;
	}

	public void setDebug(boolean isDebug) {
		this.isDebug = isDebug;
	}

	public void setSecurityControlEnable(boolean securityControlEnable) {
		this.securityControlEnable = securityControlEnable;
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	public List<String> getExtensionResourceFinderBeanNames() {
		return extensionResourceFinderBeanNames;
	}

	public void setExtensionResourceFinderBeanNames(List<String> extensionResourceFinderBeanNames) {
		this.extensionResourceFinderBeanNames = extensionResourceFinderBeanNames;
	}

	public String getResourceFileNames() {
		return resourceFileNames;
	}

	public void setResourceFileNames(String resourceFileNames) {
		this.resourceFileNames = resourceFileNames;
	}

	public MediaType getDefaultMediaType() {
		return defaultMediaType;
	}

	public void setDefaultMediaType(MediaType defaultMediaType) {
		this.defaultMediaType = defaultMediaType;
	}

	public void setRelationInfos(List<MediaTypeMappingInfo> relationInfos) {
		this.relationInfos = relationInfos;
	}

	public void setSystemEncoderBeanNames(List<String> systemEncoderBeanNames) {
		this.systemEncoderBeanNames = systemEncoderBeanNames;
	}

	public List<String> getSystemEncoderBeanNames() {
		return this.systemEncoderBeanNames;
	}

	public List<MediaTypeMappingInfo> getRelationInfos() {
		return this.relationInfos;
	}

	public List<String> getSystemDecoderBeanNames() {
		return this.systemDecoderBeanNames;
	}

	public void setSystemDecoderBeanNames(List<String> systemDecoderBeanNames) {
		this.systemDecoderBeanNames = systemDecoderBeanNames;
	}

	public boolean isDebug() {
		return isDebug;
	}

	public boolean isSecurityControlEnable() {
		return securityControlEnable;
	}

	public Map<String, String> getComponentResourceMapping() {
		return componentResourceMapping;
	}

	public void setComponentResourceMapping(Map<String, String> componentResourceMapping) {
		this.componentResourceMapping = componentResourceMapping;
	}

	public String getDefaultHttpActionHandlerBeanName() {
		return this.defaultHttpActionHandlerBeanName;
	}

	public void setDefaultHttpActionHandlerBeanName(String defaultHttpActionHandlerBeanName) {
		this.defaultHttpActionHandlerBeanName = defaultHttpActionHandlerBeanName;
	}


	/**
	 * 根据给定的配置Map初始化RestConfig的成员变量，出现异常时只记录警告。
	 * @param configMap 配置Map，eg:{"debug": "false", "rootPath": "...", ...}
	 */

	private void initialize(Map configMap) {
		// Runs only from the parse methods, on a fresh instance. Any exception, such as
		// NullPointerException for a null map or ClassCastException for a non-String mapping key,
		// is logged as a warning and skips the remaining steps, so fields set so far keep their
		// values and the rest keep their defaults.
		try{
			// Stored before the empty check so getRestConfigMap returns the map even when nothing
			// else is read.
			restConfigMap = configMap;

			// An empty map leaves every field at its default and even skips the UrlpostfixMapping
			// entries.
			if (configMap.size() == 0) {
				return;
			}

			// 存放编码器和解码器的映射关系
			Object relations = configMap.get("MediaTypeMappingInfo");
			Map mediaMap = null;
			// If the entry is absent, only UrlpostfixMapping entries are used. If it is a Map,
			// those entries are merged into that same map and replace configured entries with the
			// same key. If it is any other type, mediaMap stays null and relationInfos stays
			// empty.
			if (relations == null) {
				mediaMap = UrlpostfixMapping.returnMapping();
			} else if (relations instanceof Map) {
				mediaMap = (Map) relations;
				Map uriMap = UrlpostfixMapping.returnMapping();
				if (uriMap != null) {
					mediaMap.putAll(uriMap);
				}
			}
			this.initMediaTypeMappingInfo(mediaMap);  // 初始化编码解码映射关系

			Object encoders = configMap.get("systemEncoders");  // 获取系统编码器
			if (encoders instanceof String) {
				this.initSystemEncoders(((String) encoders).trim());    // 初始化系统编码器
			}

			Object decoders = configMap.get("systemDecoders"); // 获取系统解码器
			if (decoders instanceof String) {
				this.initSystemDecoders(((String) decoders).trim());   // 初始化系统解码器
			}

			Object extensionResourceFinders = configMap.get("extensionResourceFinders");
			if (extensionResourceFinders instanceof String) {
				this.initResourceFinderBeanNames(((String) extensionResourceFinders).trim());
			}

			Object defaultHttpActionHandlerName = configMap.get("defaultHttpActionHandler");    // 默认处理器beanName
			if (defaultHttpActionHandlerName instanceof String) {
				String temp = (String) defaultHttpActionHandlerName;
				// The empty check runs on the untrimmed text, so a value made only of spaces is
				// stored as an empty name.
				if (!temp.equals("")) {
					this.defaultHttpActionHandlerBeanName = temp.trim();
				}
			}

			Object defaultMediaType = configMap.get("defaultMediaType");
			if (defaultMediaType instanceof String) {
				String temp = (String) defaultMediaType;
				if (!temp.equals("")) {
					String type = temp.trim();
					// MediaType is built from the trimmed text, e.g. "application/json".
					this.defaultMediaType = new MediaType(type);
				}
			}

			Object securityControlEnable = configMap.get("securityControlEnable");
			if (securityControlEnable instanceof String) {
				String temp = (String) securityControlEnable;
				if (!temp.equals("")) {
					// Matching is exact and case-sensitive after trim: "true" enables security,
					// while "TRUE" or "yes" sets it to false instead of keeping the default.
					this.securityControlEnable = temp.trim().equals("true");
				}
			}

			Object isdebug = configMap.get("debug");
			if (isdebug instanceof String) {
				String debug = (String) isdebug;
				if (!debug.equals("")) {
					// Follows the same rule as securityControlEnable: only the trimmed text "true"
					// turns debug on.
					this.isDebug = debug.trim().equals("true");
				}
			}

			Object root = configMap.get("rootPath");
			if (root instanceof String) {
				String strPath = (String) root;
				if (!strPath.equals("")) {
					// Stored trimmed but still encoded; getRootPath decodes it.
					this.rootPath = strPath.trim();
				}
			}

			Object resourceFileName = configMap.get("resourceFileName");
			if (resourceFileName instanceof String) {
				String fileName = (String) resourceFileName;
				if (!fileName.equals("")) {
					this.resourceFileNames = fileName.trim();
				}
			}

			Object source = configMap.get("componentResourceMapping");    // 获取组件资源映射
			if (source instanceof Map) {
				// Copied into a new HashMap so later changes to the config map do not reach this
				// field. Keys and values are not type-checked here.
				Map ret = new HashMap();
				ret.putAll((Map) source);
				this.setComponentResourceMapping(ret);
			}
		}catch (Exception e){
			locLogger.warn(e.getMessage(), e);
		}
	}




	/**
	 * 初始化后缀名与编码器/解码器beanName的对应关系
	 * @param urlPostfixRegistersMap
	 */
	private void initMediaTypeMappingInfo(Map urlPostfixRegistersMap) {
		// This is null when the MediaTypeMappingInfo entry was not a Map or when UrlpostfixMapping
		// returned null. In that case relationInfos keeps its previous value.
		if (urlPostfixRegistersMap == null) {
			return;
		}

		List<MediaTypeMappingInfo> relations = new ArrayList<MediaTypeMappingInfo>();
		Set keyset = urlPostfixRegistersMap.entrySet();
		for (Iterator iterator = keyset.iterator(); iterator.hasNext(); ) {
			Map.Entry entry = (Map.Entry) iterator.next();
			// Keys and values must be Strings. Anything else throws ClassCastException, which
			// initialize catches, and relationInfos is left unchanged because it is assigned only
			// after the loop.
			String uri = (String) entry.getKey();
			String beanName = (String) entry.getValue();
			relations.add(new MediaTypeMappingInfo(uri, beanName));
		}
		this.relationInfos = relations;
	}

	/**
	 * 初始化系统编码器
	 * @param systemEncodersParameter
	 */
	private void initSystemEncoders(String systemEncodersParameter) {
		if (systemEncodersParameter == null) {
			return;
		}

		// split drops trailing empty pieces and keeps inner ones, so "enc1, enc2,," gives
		// ["enc1"," enc2"], stored as ["enc1","enc2"]. In "a,,b" the inner empty piece is skipped
		// by the check below.
		String[] encoders = systemEncodersParameter.split(",");
		List<String> systemEncoders = new ArrayList<String>();

		for (int i = 0; i < encoders.length; i++) {
			if (encoders[i] != null) {
				if (!encoders[i].equals("")) {
					systemEncoders.add(encoders[i].trim());
				}
			}
		}
		// Replaces the whole list instead of adding to the earlier one.
		this.systemEncoderBeanNames = systemEncoders;
	}

	/**
	 * 初始化系统解码器
	 * @param systemDecodersParameter
	 */
	private void initSystemDecoders(String systemDecodersParameter) {
		if (systemDecodersParameter == null) {
			return;
		}

		// Uses the same splitting and trimming as initSystemEncoders, e.g. "d1, d2" is stored as
		// ["d1","d2"].
		String[] decoders = systemDecodersParameter.split(",");
		List<String> systemDecoders = new ArrayList<String>();

		for (int i = 0; i < decoders.length; i++) {
			if (decoders[i] != null) {
				if (!decoders[i].equals("")) {
					systemDecoders.add(decoders[i].trim());
				}
			}
		}
		this.systemDecoderBeanNames = systemDecoders;
	}

	/**
	 * 初始化扩展资源查找器beanName
	 * @param resourceFinderBeanNamesParameter
	 */
	private void initResourceFinderBeanNames(String resourceFinderBeanNamesParameter) {
		if (resourceFinderBeanNamesParameter == null) {
			return;
		}

		// Uses the same splitting and trimming as initSystemEncoders, so "f1,,f2" is stored as
		// ["f1","f2"].
		String[] resourceFinderBeanNames = resourceFinderBeanNamesParameter.split(",");
		List<String> finderBeanNames = new ArrayList<String>();

		for (int i = 0; i < resourceFinderBeanNames.length; i++) {
			if (resourceFinderBeanNames[i] != null) {
				if (!resourceFinderBeanNames[i].equals("")) {
					finderBeanNames.add(resourceFinderBeanNames[i].trim());
				}
			}
		}
		this.extensionResourceFinderBeanNames = finderBeanNames;
	}


	/**
	 * RestConfig 解析指定的 RestConfig XML 文件
	 */

	public static RestConfig parse(File restConfigFile) {
		// A null file gives null while a missing file throws; the Map overload throws for null
		// instead.
		if (restConfigFile == null) {
			return null;
		}

		if (!restConfigFile.exists()) {
			throw new IllegalArgumentException("the file does not exist ");
		}

		String configURI = restConfigFile.getAbsolutePath();
		FileSystemXmlApplicationContext context = null;
		RestConfig restConfig = null;
		try {
			// Errors from loading the XML, or from Spring when no restConfig bean exists,
			// propagate to the caller, because this block only has a finally clause.
			context = new FileSystemXmlApplicationContext(configURI);
			restConfig = new RestConfig();
			// The bean must be a Map; any other type throws ClassCastException here.
			Map restConfigValue = (Map) context.getBean("restConfig");
			if (restConfigValue == null) {
				locLogger.warn(message.getMessage("RestConfig.parse.context.getBean.failed", configURI));
				return null;
			}
			restConfig.initialize(restConfigValue);
		} finally {
			// The context is closed even when getBean or initialize fails. The returned config
			// still refers to the bean map through restConfigMap.
			if (context != null) {
				context.close();
				context.destroy();
			}
		}
		return restConfig;
	}


	 /**
	  * RestConfig 通过Restconfig Map 解析
	  * @param restConfigValue: Restconfig Map
	  */

	public static RestConfig parse(Map restConfigValue) {
		// Unlike the File overload, a null argument here is an error and not a null result.
		if (restConfigValue == null) {
			throw new IllegalArgumentException(message.getMessage("RestConfig.parse.argument.illegal"));
		}
		RestConfig restConfig = new RestConfig();
		restConfig.initialize(restConfigValue);
		return restConfig;
	}

	public static RestConfig getDefaultConfig() {
		// Built once when the class loads; later parse calls do not change it.
		return defaultRestConfig;
	}

    /**
     * RestConfig 通过RestContext 获取RestConfig
     */
	private static RestConfig getDefaultConfigFromContext() {
		// Runs during class loading, so an exception here makes the class fail to initialize.
		return new RestContext().getRestConfig();
	}

	public String getAccessControlAllowOrigin() {
		// A global switch overrides the stored value, so callers get null instead of the default
		// "*" when it is set.
		if (ICNConstants.isDisableAccessControlAllowOrigin()) {
			return null;
		}
		return this.accessControlAllowOrigin;
	}

	public void setAccessControlAllowOrigin(String accessControlAllowOrigin) {
		this.accessControlAllowOrigin = accessControlAllowOrigin;
	}

	public double getDefaultHoldTime() {
		return defaultHoldTime;
	}

	public void setDefaultHoldTime(double defaultHoldTime) {
		this.defaultHoldTime = defaultHoldTime;
	}

	public void removeCurrentThreadRootPath() {
		// Call this after each request on pooled threads, so a later request on the same thread
		// falls back to the configured rootPath.
		threadRootPath.remove();
	}

}
