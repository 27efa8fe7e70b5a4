/*
 * Builds a ResourceConfigList that maps public methods of domain bean objects to REST resource
 * configurations. With no component config path, every entry of the bean map becomes a component
 * whose path equals its bean name. Otherwise an XML file lists components; it is read from the
 * context class loader first and then from the file system, and each component's bean name is
 * looked up in the map along with optional encoder, decoder and action handler names.
 * addDomainResourceConfigs turns each non-Object, non-void method into one config and draws config
 * IDs from a counter shared across calls.
 */
package com.torrerio.services.rest.util;

import ch.qos.cal10n.IMessageConveyor;
import ch.qos.cal10n.MessageConveyor;

import com.torrerio.services.rest.commontypes.DomainResourceConfig;
import com.torrerio.services.rest.commontypes.ResourceConfig;
import com.torrerio.services.rest.commontypes.ResourceConfigList;
import com.torrerio.services.rest.commontypes.ResourceType;
import com.torrerio.services.util.ResourceManager;
import com.torrerio.services.util.XMLTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DomainResourceFinder implements ResourceFinder {

	// Layout of the component configuration file:
	// <root>
	// <components>
	// <component>
	// <componentPath>path</componentPath>
	// <componentBeanName>beanName</componentBeanName>
	// <extensionDecoderBeanNames>name1,name2</extensionDecoderBeanNames>
	// <extensionEncoderBeanNames>name1,name2</extensionEncoderBeanNames>
	// <extensionHttpActionHandlerBeanName>name</extensionHttpActionHandlerBeanName>
	// </component>
	// <component>
	// </component>
	// </components>
	// </root>

	private static IMessageConveyor messageConveyor = new MessageConveyor(Locale.getDefault());
	private static LocLoggerFactory loggerFactory = new LocLoggerFactory(messageConveyor);
	private static LocLogger logger = loggerFactory.getLocLogger(DomainResourceFinder.class);

	/**
	 * Message bundle used only to build localized log messages; it plays no part in the configs
	 * produced.
	 */
	private ResourceManager resourceManager = new ResourceManager("resource/rest");

	/**
	 * Prefix for generated config IDs, followed by the counter value, for example "domainConfig0",
	 * then "domainConfig1".
	 */
	private static final String domainConfigIdPrefix = "domainConfig";
	private static final String domainArithmeticResourceImpl = "com.torrerio.services.rest.resources.impl.DomainArithmeticResource";
	/**
	 * Leading segment of every URL template built here, so mapped methods are served below
	 * "/domainComponents/{componentPath}/...".
	 */
	private static final String domainComponentsPath = "/domainComponents/";

	/**
	 * Incremented once per mapped method and never reset, so a second loadResource call on the
	 * same instance continues numbering instead of starting at 0.
	 */
	private int domainConfigCount = 0;

	/**
	 * 获取domainConfigCount属性值
	 *
	 * @return the domainConfigCount
	 */
	public int getDomainConfigCount() {
		return domainConfigCount;
	}

	/**
	 * 设置domainBeanMap属性值
	 *
	 * @param domainBeanMap the domainBeanMap to set
	 */
	public void setDomainBeanMap(Map domainBeanMap) {
		this.domainBeanMap = domainBeanMap;
	}

	/**
	 * 获取domainComponentConfigPath属性值
	 *
	 * @return the domainComponentConfigPath
	 */
	public String getDomainComponentConfigPath() {
		return domainComponentConfigPath;
	}

	/**
	 * 设置domainComponentConfigPath属性值
	 *
	 * @param domainComponentConfigPath the domainComponentConfigPath to set
	 */
	public void setDomainComponentConfigPath(String domainComponentConfigPath) {
		this.domainComponentConfigPath = domainComponentConfigPath;
	}

	private String domainComponentConfigPath;
	private Map domainBeanMap;

	public DomainResourceFinder(String domainComponentConfigPath, Map domainBeanMap) {
		this.domainComponentConfigPath = domainComponentConfigPath;
		this.domainBeanMap = domainBeanMap;
	}

	/**
	 * Leaves the config path null, which makes loadResource map every entry of the bean map
	 * instead of reading an XML file.
	 */
	public DomainResourceFinder(Map domainBeanMap) {
		this.domainBeanMap = domainBeanMap;
	}

	@Override
	public ResourceConfigList loadResource() {
		Set<Map.Entry> entrys;
		ResourceConfigList resourceConfigs = new ResourceConfigList();
		// Bean-map mode: no XML is read, and every bean is mapped without encoder, decoder or
		// action handler names.
		if (domainComponentConfigPath == null) {
			if (domainBeanMap == null) {
				// Returns null rather than an empty list, so callers must handle both.
				return null;
			}
			entrys = domainBeanMap.entrySet();
			for (Map.Entry entry : entrys) {
				String beanName = (String) entry.getKey();
				// With no XML to name a path, the bean name doubles as the URL component path.
				String componentPath = beanName;
				addDomainResourceConfigs(entry.getValue(), beanName, null, null, null, componentPath,
						resourceConfigs);
			}
		} else {
			Document doc = null;
			try {
				// The classpath is tried first; a plain file path is used only when the class
				// loader cannot find the resource.
				InputStream in =
						Thread.currentThread().getContextClassLoader().getResourceAsStream(domainComponentConfigPath);
				if (in == null) {
					File file = new File(domainComponentConfigPath);
					if (!file.exists()) {
						logger.warn(resourceManager.getMessage("resourseFile.fromClassPath.notFound",
								domainComponentConfigPath));
						// A missing file yields null, not a list, so the trailing result config is
						// not added either.
						return null;
					} else {
						try {
							in = new FileInputStream(file);
						} catch (FileNotFoundException e) {
							return null;
						}
						doc = XMLTool.parse(in);
					}

				} else {
					doc = XMLTool.parse(in);
				}
			} catch (Exception e) {
				// Parse or I/O failures are only logged; doc stays null, and the method falls
				// through and returns a list holding just the result config.
				logger.warn(resourceManager.getMessage(
						"DomainResourceFinder.loadResource.parseDocument.failed", e.getMessage()));
			}
			if (doc != null && doc.hasChildNodes()) {
				Element root = doc.getDocumentElement();
				Node node = null;
				if (root != null && root.hasChildNodes()) {
					node = XMLTool.getChildNode(root, "components");
				}
				// With no components element, the list is returned as it stands, which here means
				// empty and without the result config added at the end.
				if (node == null) {
					return resourceConfigs;
				}
				Node[] childs = XMLTool.getChildNodes(node, "component");
				if (childs != null && childs.length > 0) {
					for (int i = 0; i < childs.length; i++) {
						Node componentNode = childs[i];
						if (componentNode == null) {
							continue;
						}
						if (!componentNode.hasChildNodes()) {
							continue;
						}
						Node componentPathNode = XMLTool.getChildNode(componentNode, "componentPath");
						Node componentBeanNameNode = XMLTool.getChildNode(componentNode, "componentBeanName");
						String extensionEncoderBeanNames = getChildText(componentNode, "extensionEncoderBeanNames");
						String extensionDecoderBeanNames = getChildText(componentNode, "extensionDecoderBeanNames");
						String extensionHttpActionHandlerBeanName;
						extensionHttpActionHandlerBeanName = getChildText(componentNode, "extensionHttpActionHandlerBeanName");
						String[] extensionEncoderBeanNamesArray = null;
						String[] extensionDecoderBeanNamesArray = null;
						String componentPath = null, componentBeanName = null;
						if (componentPathNode != null && componentPathNode.hasChildNodes()) {
							// Text content is taken untrimmed, so whitespace inside componentPath
							// or componentBeanName stays part of the path and of the map lookup
							// key.
							componentPath = componentPathNode.getTextContent();
						}
						if (componentBeanNameNode != null && componentBeanNameNode.hasChildNodes()) {
							componentBeanName = componentBeanNameNode.getTextContent();
						}
						// Both the null check and the empty-string check are needed; getChildText
						// returns null only when the node or its text is missing.
						if (extensionEncoderBeanNames != null && !extensionEncoderBeanNames.equals("")) {
							extensionEncoderBeanNamesArray = splitNames(extensionEncoderBeanNames);
						}
						if (extensionDecoderBeanNames != null && !extensionDecoderBeanNames.equals("")) {
							extensionDecoderBeanNamesArray = splitNames(extensionDecoderBeanNames);
						}
						if (extensionHttpActionHandlerBeanName != null && !extensionHttpActionHandlerBeanName.equals("")) {
							extensionHttpActionHandlerBeanName = extensionHttpActionHandlerBeanName.trim();
						}
						try {
							// A bean name absent from the map gives null and the component is
							// skipped silently; any exception while mapping one component is
							// logged and the loop moves on.
							Object domainObject = domainBeanMap.get(componentBeanName);

							if (domainObject != null) {
								addDomainResourceConfigs(domainObject, componentBeanName, extensionDecoderBeanNamesArray,
										extensionEncoderBeanNamesArray, extensionHttpActionHandlerBeanName, componentPath,
										resourceConfigs);
							}

						} catch (Exception e) {
							logger.warn(resourceManager
									.getMessage("DomainResourceFinder.loadResource.loadDomainResource.failed",
											e.getMessage()));
						}
					}
				}
			}
		}

		// Every returned list that gets this far ends with this shared result resource, which adds
		// a third URL variable, {domainArithResultID}, to the method resource path.
		ResourceConfig domainResourceConfig = new ResourceConfig();
		domainResourceConfig.setConfigID("domainResourceResult");
		domainResourceConfig
				.setResourceImpl("com.torrerio.services.rest.resources.impl.DomainArithResultResource");
		String template = domainComponentsPath + "{componentPath}/{domianResourceID}/{domainArithResultID}";
		List urlTemplates = new ArrayList();
		template = template.trim();
		urlTemplates.add(template);
		// postfix 参数
		if (!template.endsWith("}")) {
			template += ".{postfix}";
			urlTemplates.add(template);
		}
		domainResourceConfig.setUrlTemplates(urlTemplates);
		resourceConfigs.add(domainResourceConfig);

		return resourceConfigs;

	}

	/**
	 * Splits a comma separated list of names and trims each entry.
	 */
	private String[] splitNames(String namesStr) {
		String tmpNamesStr = namesStr.trim();
		String[] result = tmpNamesStr.split(",");
		for (int j = 0; j < result.length; j++) {
			result[j] = result[j].trim();
		}
		return result;
	}

	/**
	 * Returns the text of the named child node, or null if it is absent or empty.
	 */
	private String getChildText(Node componentNode, String childNodeName) {
		String result = null;
		Node child;
		if (componentNode != null && childNodeName != null) {
			child = XMLTool.getChildNode(componentNode, childNodeName);
			if (child != null && child.hasChildNodes()) {
				// getTextContent concatenates all descendant text without trimming; callers trim
				// only where they need to.
				result = child.getTextContent();
			}
		}
		return result;
	}

	/**
	 * Matches on name plus parameter types against Object's public methods, so an override such as
	 * toString() or equals(Object) counts as an Object method. An overload such as equals(String)
	 * does not.
	 */
	private boolean isObjectMethod(Method method) {
		boolean result = false;
		if (method == null) {
			return false;
		}
		Method[] objectMethods = Object.class.getMethods();
		for (int i = 0; i < objectMethods.length; i++) {
			Method objectMethod = objectMethods[i];
			if (objectMethod.getName().equals(method.getName())
					&& Arrays.equals(objectMethod.getParameterTypes(), method.getParameterTypes())) {
				result = true;
				break;
			}

		}
		return result;
	}

	/**
	 * Checks whether all parameters of the method are primitives or strings.
	 */
	private boolean hasSimpleParameters(Method method) {
		boolean result = true;
		Class[] parameters = method.getParameterTypes();
		if (parameters == null) {
			return true;
		}
		for (int i = 0; i < parameters.length; i++) {
			Class tmpParam = parameters[i];
			if (tmpParam.isPrimitive() || tmpParam.equals(String.class)) {
				continue;
			} else {
				return false;
			}
		}
		return result;
	}

	/**
	 * Needs a name longer than the prefix: "get" alone fails, "getX" with no parameters passes,
	 * and a setter needs exactly one parameter. Void methods are skipped before this is called, so
	 * only setters that return a value reach the set branch.
	 */
	private boolean isAccessorMethod(Method method) {
		boolean result = false;

		String methodName = method.getName();
		if (methodName.startsWith("get") && methodName.length() > 3) {
			Class[] parameters = method.getParameterTypes();

			if (parameters == null || parameters.length == 0/* 没有参数 */) {
				result = true;
			}
		} else if (methodName.startsWith("set") && methodName.length() > 3) {

			Class[] parameters = method.getParameterTypes();
			if (parameters != null && parameters.length == 1/* 只有一个参数 */) {
				result = true;
			}
		}

		return result;

	}

	/**
	 * Checks whether the class declares at least two non-Object methods with the given name.
	 *
	 * @param methodName
	 * @param classz
	 * @return
	 */
	public boolean isPolymorphiomMethod(String methodName, Class classz) {
		// getMethods includes inherited public methods, so an overload declared in a superclass
		// also counts toward the two needed.
		boolean result = false;
		int i;
		int counts = 0;
		Method[] methods = classz.getMethods();
		for (i = 0; i < methods.length; i++) {
			if (isObjectMethod(methods[i])) {
				continue;
			}
			if (methodName.equals(methods[i].getName())) {
				counts++;
			}
		}
		if (counts >= 2) {
			return true;
		}
		return result;
	}

	private void addDomainResourceConfigs(Object domainObject, String domainBeanName,
			String[] decoderBeanNames, String[] encoderBeanNames, String actionHandlerBeanName,
			String componentPath, ResourceConfigList resourceConfigs) {
		// Only public methods, inherited ones included, are considered; each qualifying method
		// adds one config to the shared list.
		Class classz = domainObject.getClass();
		Method[] methods = classz.getMethods();
		for (Method method : methods) {
			if (isObjectMethod(method)) {
				continue;
			}

			DomainResourceConfig domainResource = new DomainResourceConfig();

			domainResource.setExtensionDecoderBeanNames(decoderBeanNames);
			domainResource.setExtensionEncoderBeanNames(encoderBeanNames);
			domainResource.setExtensionHttpActionHandlerBeanName(actionHandlerBeanName);
			// Void methods are skipped here, before any config ID is drawn, so they do not advance
			// domainConfigCount.
			if (method.getReturnType().equals(Void.TYPE)) {
				continue;
			}
			// Simple methods, meaning those with only primitive or String parameters, get an ID
			// chosen in three ways: accessor naming, overload-aware naming, or the plain name.
			if (this.hasSimpleParameters(method)) {
				domainResource.setSimapleMethod(true);

				domainResource.setConfigID(
						new StringBuilder().append(domainConfigIdPrefix).append(domainConfigCount++).toString());
				domainResource.setDomainInstanceBeanName(domainBeanName);
				domainResource.setDomianPath(componentPath);
				domainResource.setDomainMethod(method);
				domainResource.setResourceType(ResourceType.DomainArithmeticResource);
				domainResource.setResourceImpl(domainArithmeticResourceImpl);
				String template = new StringBuilder().append(domainComponentsPath)
						.append("{componentPath}/{domianResourceID}").toString();
				List urlTemplates = new ArrayList();
				urlTemplates.add(template.trim());
				domainResource.setUrlTemplates(urlTemplates);

				String methodName = method.getName();
				// Accessors drop the three-letter prefix and lower-case the next letter:
				// "getTotalCount" becomes "totalCount" and "setRate" becomes "rate".
				if (isAccessorMethod(method)) {
					char firstChar = methodName.charAt(3);
					String postFix = methodName.substring(4);
					firstChar = Character.toLowerCase(firstChar);
					domainResource.setDomainResourceID(firstChar + postFix);
				} else if (isPolymorphiomMethod(methodName, domainObject.getClass())) {
					domainResource.setPolymorphiomMethod(true);

					String tmpID = new StringBuilder().append(method.getName()).append("Result").toString();
					int parameterCount = method.getParameterTypes().length;
					domainResource.setDomainResourceID(new StringBuilder().append(tmpID).append("_").append(parameterCount).toString());
				} else {
					domainResource.setPolymorphiomMethod(false);
					// A plain method "compute" becomes "computeResult".
					domainResource.setDomainResourceID(new StringBuilder().append(method.getName()).append("Result").toString());
				}

				Object[] objs = { domainResource.getDomainInstanceBeanName(), domainResource.getDomainMethod().getName(),
						domainResource.getDomainResourceID() };
				logger.debug(
						resourceManager.getMessage("DomainResourceFinder.addResourceConfigs.mappedDomainComponentMethod",
								objs));
			} else {
				// Methods with any non-primitive, non-String parameter get a "Results" suffix, for
				// example "process" becomes "processResults", whether or not they are overloaded.
				// The polymorphic flag is still recorded below.
				String methodName = method.getName();
				String domainResourceID = new StringBuilder().append(methodName).append("Results").toString();
				domainResource.setSimapleMethod(false);

				domainResource.setConfigID(
						new StringBuilder().append(domainConfigIdPrefix).append(domainConfigCount++).toString());
				domainResource.setDomainInstanceBeanName(domainBeanName);
				domainResource.setDomianPath(componentPath);
				domainResource.setDomainMethod(method);
				domainResource.setDomainResourceID(domainResourceID);
				domainResource.setResourceType(ResourceType.DomainArithmeticResource);
				domainResource.setResourceImpl(domainArithmeticResourceImpl);
				String template = new StringBuilder().append(domainComponentsPath)
						.append("{componentPath}/{domianResourceID}").toString();
				List urlTemplates = new ArrayList();
				urlTemplates.add(template.trim());
				domainResource.setUrlTemplates(urlTemplates);
				if (isPolymorphiomMethod(method.getName(), domainObject.getClass())) {
					domainResource.setPolymorphiomMethod(true);
				} else {
					domainResource.setPolymorphiomMethod(false);
				}

				Object[] objs = { domainResource.getDomainInstanceBeanName(), domainResource.getDomainMethod().getName(),
						domainResource.getDomainResourceID() };
				logger.debug(
						resourceManager.getMessage("DomainResourceFinder.addResourceConfigs.mappedDomainComponentMethod",
								objs));

			}

			resourceConfigs.add(domainResource);

		}

	}
}
