/*
 * Collects a flat list of every resource below a root path by sending GET requests through a
 * Restlet router. Each request uses "<path>.json?returnChildResourceInfos=true", and each returned
 * child path is then queried in turn. reload rebuilds the cached list, and
 * getChildResourceInfoByID filters it by name by substring or exact match. When realtime is set,
 * every lookup first triggers a reload. Both methods synchronize on the instance, so a lookup
 * never runs during a reload. Until reload is called the cache is empty, and lookups return null.
 */
package com.torrerio.services.rest.util;

import ch.qos.cal10n.IMessageConveyor;
import ch.qos.cal10n.MessageConveyor;

import com.torrerio.services.rest.commontypes.ChildResourceInfo;
import com.torrerio.services.rest.decoders.JsonDecoder;
import com.torrerio.services.util.ResourceManager;
import com.torrerio.services.util.Tool;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;

/**
 * @Classname com.torrerio.services.rest.util: ResourceInstanceTree
 * 
 *            该类的对象通过REST路由加载根资源下所有子资源的信息
 */
public class ResourceInstanceTree {
	private static IMessageConveyor messageConveyor = new MessageConveyor(Locale.getDefault());
	private static LocLoggerFactory locLoggerFactory = new LocLoggerFactory(messageConveyor);
	private static LocLogger logger = locLoggerFactory.getLocLogger((ResourceInstanceTree.class));
	private ResourceManager resourceManager = new ResourceManager("resource/rest");
	/**
	 * realtime, 属性一旦置为true,对getChildResourceInfoByID获取ChildResourceInfo
	 * 的每次获取前，都会实时加载非常新的东西，但是效率会低一些
	 */
	private boolean realtime;

	public boolean isRealtime() {
		return realtime;
	}

	/**
	 * 设置realtime
	 * 
	 * @param realtime
	 */
	public void setRealtime(boolean realtime) {
		this.realtime = realtime;
	}

	private List<ChildResourceInfo> childResourceInfos = new ArrayList<ChildResourceInfo>();
	private Restlet router;
	private String rootResourcePath;
	/**
	 * Match modes for getChildResourceInfoByID; any other value matches nothing and yields an
	 * empty array.
	 */
	public static final int CONTAIN = 1;
	public static final int EQUALS = 2;

	public ResourceInstanceTree(String rootResourcePath, Restlet router) {
		super();
		this.rootResourcePath = rootResourcePath;
		this.router = router;
	}

	/**
	 * 检查rootResourcePath,router是否为null,多线程环境机制提供方法重新载入所有的ChildResourceInfo
	 */

	public synchronized void reload() {
		if (rootResourcePath == null) {
			throw new IllegalStateException(
					resourceManager.getMessage("ResourceInstanceTree.reload.argument.rootResourcePath.null"));
		}

		if (router == null) {
			throw new IllegalStateException(resourceManager.getMessage("ResourceInstanceTree.reload.argument.router.null"));
		}

		// A failed load stores null, so lookups return null until a later reload succeeds.
		childResourceInfos = loadChildResourceInfos(rootResourcePath);
	}

	/**
	 * @param resourceName 资源名称
	 * @param matchMode 匹配方式, CONTAIN 或 EQUALS
	 * @return
	 */
	public synchronized ChildResourceInfo[] getChildResourceInfoByID(String resourceName, int matchMode) {
		// 如果当前类对象的realtime属性为true,每次获取之前都要更新属性childResourceInfos
		if (realtime) {
			reload();
		}

		// Returns null when nothing is cached, but an empty array when the cache has entries and
		// none matches.
		if (childResourceInfos == null || childResourceInfos.size() == 0) {
			return null;
		}

		List<ChildResourceInfo> resList = new ArrayList<ChildResourceInfo>();
		for (ChildResourceInfo childResourceInfo : childResourceInfos) {
			if (childResourceInfo == null || childResourceInfo.name == null) {
				continue;
			}

			if (matchMode == CONTAIN) {
				// Case-sensitive substring test: "map" matches "maps" and "mapping" but not "Map".
				if (childResourceInfo.name.contains(resourceName)) {
					resList.add(childResourceInfo);
				}
			} else if (matchMode == EQUALS) {
				if (childResourceInfo.name.equals(resourceName)) {
					resList.add(childResourceInfo);
				}
			}
		}
		return resList.toArray(new ChildResourceInfo[resList.size()]);
	};

	/**
	 * 根据资源路径构建获取子资源信息的GET请求
	 * 
	 * @param resourceId
	 * @return
	 */
	private Request buildRequest(String resourceId) {

		// Resolved against rootResourcePath as its base: ".../maps/World" becomes
		// ".../maps/World.json?returnChildResourceInfos=true".
		String resourceFullPath = resourceId + ".json?returnChildResourceInfos=true";

		Reference reference = new Reference(resourceFullPath);
		reference.setBaseRef(rootResourcePath);
		return new Request(Method.GET, reference);
	}

	/**
	 * 根据指定的资源resourcePath返回该资源下所有的子资源(对应的子资源,孙资源可能是url)
	 * 
	 * @param resourcePath 路径,
	 * @return
	 */
	private List<ChildResourceInfo> loadChildResourceInfos(String resourcePath) {
		ChildResourceInfo currentChildResourceInfo = null;

		Request request = buildRequest(resourcePath);

		// 构造restlet的响应对象
		Response response = new Response(request);
		try {
			// 获取服务器的响应
			router.handle(request, response);
		} catch (Exception e) {
			String logMsg = Tool.getExceptionMsg(
					resourceManager.getMessage("ResourceInstanceTree.getChildResourceInfos.handleRequest.failed", resourcePath), e);
			logger.warn(logMsg);
			// A router exception drops this subtree; the parent skips a null sub-list.
			return null;
		}

		// 从响应中获取返回状态码
		Status status = response.getStatus();
		// Any status other than 200 returns null, omitting this branch.
		if (status != null && status.equals(Status.SUCCESS_OK)) {

			try {

				// 从响应中获取返回的数据
				if (!response.isEntityAvailable()) {
					// 没有取到数据，返回一个空的列表
					return new ArrayList<ChildResourceInfo>();
				} else {
					String json = null;
					json = response.getEntityAsText();
					if (json == null || json.equals("")) {
						// Empty entity text returns null, while a missing entity returns an empty
						// list.
						return null;
					}

					JsonDecoder jsonDecoder = new JsonDecoder();
					ChildResourceInfo[] childResourceInfos = (ChildResourceInfo[]) jsonDecoder.toArray(json,
							ChildResourceInfo.class);

					List<ChildResourceInfo> resList = new ArrayList<ChildResourceInfo>();

					if (childResourceInfos.length == 0) {
						return resList;
					} else {
						// 目标资源下每个子资源
						for (int i = 0; i < childResourceInfos.length; i++) {
							currentChildResourceInfo = childResourceInfos[i];
							if (currentChildResourceInfo == null || currentChildResourceInfo.name == null
									|| currentChildResourceInfo.path == null) {
								// Entries without a name or path are neither listed nor descended
								// into.
								continue;
							}

							resList.add(currentChildResourceInfo);

							// 拆分子资源路径为父路径和最后一级名称
							int lastSlashIndex = currentChildResourceInfo.path.lastIndexOf('/');
							String pathSuccedWithoutPostfix = currentChildResourceInfo.path.substring(lastSlashIndex + 1);
							String pathFather = currentChildResourceInfo.path.substring(0, lastSlashIndex);
							// 有后缀,则要去后缀
							if (pathSuccedWithoutPostfix.indexOf('.') != -1) {
								pathSuccedWithoutPostfix = pathSuccedWithoutPostfix.substring(0,
										pathSuccedWithoutPostfix.lastIndexOf('.'));
							}
							String pathNextLevelParent = pathFather + '/' + pathSuccedWithoutPostfix;
							// 递归加载该子资源下的资源信息
							List<ChildResourceInfo> subResList = loadChildResourceInfos(pathNextLevelParent);

							if (subResList != null) {
								for (ChildResourceInfo resourceInfo : subResList) {
									if (resourceInfo == null || resourceInfo.name == null || resourceInfo.path == null) {
										continue;
									}
									resList.add(resourceInfo);
								}
							}
						}

					}
					return resList;
				}

			} catch (JSONException e) {
				String logMsg = Tool.getExceptionMsg(
						resourceManager.getMessage("ResourceInstanceTree.getChildResourceInfos.createJsonArray.failed"), e);
				logger.warn(logMsg);
				// Malformed JSON is logged and treated like a failed request.
				return null;
			} catch (Exception e) {
				logger.warn(Tool.getExceptionMsg(
						resourceManager.getMessage("ResourceInstanceTree.getChildResourceInfos.handleRequest.failed", resourcePath), e));
				return null;
			}
		} else {

			return null;
		}
	}
}
