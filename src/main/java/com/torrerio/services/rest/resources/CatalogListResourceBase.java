/*
 * Read-only catalog resource that lists child resources for GET and HEAD. getResourceContent joins
 * the children found by the static base class with extra children named by
 * createExtraChildResourceTypeMapping. Each extra child is resolved through its resource config
 * into a name, path, media types and type. Write operations are stubs returning null or false, and
 * getChildResourceInfos is routed back to the same list.
 */
package com.torrerio.services.rest.resources;

import com.torrerio.services.rest.HttpException;
import com.torrerio.services.rest.PostResult;
import com.torrerio.services.rest.SortedCatalog;
import com.torrerio.services.rest.commontypes.ChildResourceInfo;
import com.torrerio.services.rest.commontypes.RequestEntityParamInfo;
import com.torrerio.services.rest.commontypes.ResourceConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Method;

/**
 * 类集合资源的基类，创建此资源时，会解析资源中的子资源，方便客户端的使用。
 */
abstract public class CatalogListResourceBase extends StaticResource {

    /**
     * Replaces the supported operations so that only GET and HEAD remain.
     */
    public CatalogListResourceBase(Context context, Request request,
                                   Response response) {
        super(context, request, response);
        List<String> supportedOperations = new ArrayList<String>();
        supportedOperations.add(Method.GET.getName());
        supportedOperations.add(Method.HEAD.getName());
        setSupportedOperations(supportedOperations);
    }

    /**
     * {@inheritDoc}
     * <p>返回值中增加了扩展子资源的解析
     * </p>
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object getResourceContent() {
        List<ChildResourceInfo> resourceContentList = new ArrayList<ChildResourceInfo>();

        // The base version is called explicitly because this class overrides getChildResourceInfos
        // to call getResourceContent, so an unqualified call would recurse without end.
        List<ChildResourceInfo> superResourceContent = super.getChildResourceInfos();
        List<ChildResourceInfo> flowResourceContentList = null;
        if (superResourceContent != null && superResourceContent.size() > 0) {
            flowResourceContentList = superResourceContent;
            for (ChildResourceInfo resourceInfo : flowResourceContentList) {
                resourceContentList.add(resourceInfo);
            }
        }
        Map<String, String> extraTypes = createExtraChildResourceTypeMapping();

        if (extraTypes != null && extraTypes.size() > 0) {
            Iterator<Entry<String, String>> iter = null;
            String[] names = null;
            // A SortedCatalog sets the order through getSortedNames, and a sorted name missing
            // from the map gets a null configID and is dropped. Without it the order follows the
            // map's iteration order.
            if (this instanceof SortedCatalog) {
                SortedCatalog sortedCatalog = (SortedCatalog)this;
                names = sortedCatalog.getSortedNames();
                for (String name : names) {
                    String configID = extraTypes.get(name); // 资源类型
                    ChildResourceInfo info = createChildResourceInfo(name, configID);
                    if (info != null) {
                        resourceContentList.add(info);
                    }
                }
            } else {
                iter = extraTypes.entrySet().iterator();
                while (iter.hasNext()) {
                    Entry<String, String> entry = iter.next();
                    String name = entry.getKey(); // 子资源名字

                    String configID = entry.getValue(); // 资源类型
                    ChildResourceInfo info = createChildResourceInfo(name, configID);
                    if (info != null) {
                        resourceContentList.add(info);
                    }
                }
            }
        }

        return resourceContentList;
    }

    /**
     * Returns null for a null or empty configID or for a config that cannot be found, so callers
     * add only children that resolve; the path is the remaining URL, a slash and the name, with no
     * postfix.
     */
    private ChildResourceInfo createChildResourceInfo(String name, String configID) {
        ChildResourceInfo info = new ChildResourceInfo();
        if (configID == null || configID.equals("")) {
            return null;
        }
        ResourceConfig config = getResourceConfig(configID);
        // 此if在判断此资源来自动态的注册。在解析算法资源时，才有效。
        if (config != null) {
            info.name = name;
            info.path = getRemainingURL() + "/" + name;
            info.supportedMediaTypes = getSupportedMediaTypes(getResourceConfig(configID));
            info.resourceType = config.getResourceType();
            info.resourceConfigID = configID;
        }
        return config != null ? info : null;
    }

    /**
     * 继承类需要重载此方法，可以增加扩展的子资源，返回子资源名字到资源配置ID的映射。
     */
    protected abstract Map<String, String> createExtraChildResourceTypeMapping();

    @Override
    public void addResourceContent(Object resourceContent) {

    }

    /**
     * {@inheritDoc}
     * <p>在CatalogListResourceBase类中始终返回false。因为类资源列表只提供get方法，
     * 应该返回false。
     * </p>
     */
    @Override
    public boolean isAddContent() {
        return false;
    }

    @Override
    protected boolean isResourceExistForRealtime() {
        return false;
    }

    /**
     * 因为创建静态类资源是不需要实体的，因此此类直接返回null。
     */
    @Override
    public Object getRequestEntityObject() throws HttpException {
        return null;
    }

    /**
     * 不接受实体内容，因此直接返回null。
     */
    @Override
    public RequestEntityParamInfo getRequestEntityParamInfo(Method method) {
        return null;
    }

    /**
     * 类资源不接受实体内容，因此不做校验。
     */
    @Override
    public void checkRequestEntityObjectValid(Object arithParams)
            throws HttpException {
    }

    /**
     * 此类不允许POST方法，因此直接返回null。
     */
    @Override
    public PostResult createChild(Object entityObject) throws HttpException {
        return null;
    }

    /**
     * 此类不支持POST方法，因此直接返回null。
     */
    @Override
    public Object getChildResourceStatus(String url) {
        return null;
    }
   /**
     * 此类不支持实时资源状态，直接返回null。
     */
    @Override
    protected Object getRealtimeResourceStatus() {
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ChildResourceInfo> getChildResourceInfos() {
        // Returns the content as a typed list, or a new empty list when it is not a list, is empty
        // or does not begin with a ChildResourceInfo.
        Object content = getResourceContent();
        if(!(content instanceof List)) return new ArrayList();
        List list = (List)content;
        if(list.size() == 0) return new ArrayList();
        if(!(list.get(0) instanceof ChildResourceInfo)) return new ArrayList();
        return (List<ChildResourceInfo>)content;
    }


}
