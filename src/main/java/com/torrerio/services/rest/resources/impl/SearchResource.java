/*
 * Answers a lookup for the child entries of a given resource ID, read from a tree of registered
 * resources. The tree is built lazily and once per Restlet context. The constructor shares one
 * initializer through the context attributes under a fixed key, and the first call to
 * runArithMetic makes that initializer build the tree. Later instances adopt the stored
 * initializer and so reuse the same tree. The single string parameter "resourceID" is declared for
 * the base class, which supplies it to runArithMetic.
 */
package com.torrerio.services.rest.resources.impl;

import com.torrerio.services.rest.HttpException;
import com.torrerio.services.rest.resources.SimpleAlgorithmResultResourceBase;
import com.torrerio.services.rest.util.ResourceInstanceTree;
import com.torrerio.services.util.ResourceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.concurrent.AtomicInitializer;
import org.apache.commons.lang3.concurrent.ConcurrentException;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Reference;
import org.restlet.data.Status;

/**
 * 检索
 */
public class SearchResource extends SimpleAlgorithmResultResourceBase {
    private static final String instanceTreeKey = "rinstanceTree";
    private ResourceManager resourceManager = new ResourceManager("resource/rest");
    // 已注册资源树
    private ResourceInstanceTreeInitializer treeInitializer = new ResourceInstanceTreeInitializer();

    public SearchResource(Context context, Request request, Response response){
        super(context, request,response);

        // 将ResourceInstanceTreeInitializer放到context中, 保证只需要初始化一次ResourceInstanceTree
        Object instanceInitializer = context.getAttributes().putIfAbsent(instanceTreeKey, treeInitializer);
        // putIfAbsent returns the value already stored under the key, or null if this instance's
        // initializer was just stored. An existing initializer is adopted so all instances share
        // one tree; otherwise this instance's initializer is written under the key.
        if (instanceInitializer instanceof ResourceInstanceTreeInitializer) {
            treeInitializer = (ResourceInstanceTreeInitializer)instanceInitializer;
        } else {
            context.getAttributes().put(instanceTreeKey, treeInitializer);
        }
    }

    /**
     * 检查参数是否为null
     * @param params
     */
    @Override
    protected void checkUrlParamValid(Map params){
        // A null parameter map is answered with 400 Bad Request and a localized message.
        if (params == null){
            throw new HttpException(Status.CLIENT_ERROR_BAD_REQUEST, resourceManager
                    .getMessage("SearchResource.checkUrlParamValid.argument.params.null"));
        }
    }



    // 创建本算法接口的参数名及对应类型的map
    @Override
    protected Map<String, Class> createArithParamClassMappings() {
        Map<String,Class> params = new HashMap();
        params.put("resourceID", String.class);
        return params;
    }

    @Override
    public boolean isResourceExist(){
        return true;
    }

    // 执行用户调用所需的算法
    @Override
    protected Object runArithMetic(Map<String, Object> paramValues) {
        String resourceID = (String)paramValues.get("resourceID");

        // 根据资源id查询子资源信息
        // 如果resourceID为null, 则返回空集合
        if (resourceID == null){
            return new ArrayList<>();
        }

        // Percent-decodes the ID, so "a%2Fb" becomes "a/b" before the tree lookup.
        resourceID = Reference.decode(resourceID);
        try {
            // The first get() runs initialize(); concurrent first calls may each build a tree, but
            // only one result is kept and returned from then on.
            ResourceInstanceTree instanceTree = treeInitializer.get();
            return instanceTree.getChildResourceInfoByID(resourceID, 1);
        } catch (ConcurrentException e) {
            // Wraps the checked initializer failure in an unchecked exception.
            throw new IllegalStateException("ResourceInstanceTreeInitializer get ConcurrentException",e);
        }
    }

    private ResourceInstanceTree createInstanceTree(){
        ResourceInstanceTree instanceTree;

        Restlet inboundRoot = getApplication().getInboundRoot();

        // 根路径
        String rootPath = getRestContext().getRestConfig().getRootPath();
        String remainingURL = getRemainingURL();
        // 截取到根路径为止的部分作为资源树的父路径
        String parentResourcePath = remainingURL.substring(0, remainingURL.indexOf(rootPath) + rootPath.length());
        instanceTree = new ResourceInstanceTree(parentResourcePath, inboundRoot);
        // 根据父路径加载子资源信息树
        instanceTree.reload();
        instanceTree.setRealtime(false);
        return instanceTree;
    }

    /**
     * 资源内容树初始化器
     */
    class ResourceInstanceTreeInitializer extends AtomicInitializer<ResourceInstanceTree> {

        @Override
        protected ResourceInstanceTree initialize() throws ConcurrentException {

            // Calls the enclosing SearchResource, so the tree is built from the application and
            // request of the instance whose initializer was stored in the context.
            return createInstanceTree();
        }
    }
}
