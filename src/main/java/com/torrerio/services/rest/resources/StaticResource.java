/*
 * Base for read-only resources. update, create and doDelete each throw HTTP 405 with a message
 * naming the resource config ID, and isUpdate reports false. A resource exists unless the query
 * carries realtime=true, in which case the subclass's isResourceExistForRealtime decides.
 */
package com.torrerio.services.rest.resources;

import com.torrerio.services.rest.HttpException;
import com.torrerio.services.util.ResourceManager;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Form;
import org.restlet.data.Status;

/**
 * 静态资源（非算法资源）的基类：资源总是存在，不能修改、创建或删除。
 * 请求带 realtime=true 时，资源是否存在由子类的实时状态决定。
 */
public abstract class StaticResource extends ResourceBase {

    private static final ResourceManager resourceManager = new ResourceManager("resource/rest");

    public StaticResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    /**
     * 获取资源的实时状态。
     *
     * @return 实时状态，不支持时返回 null
     */
    protected abstract Object getRealtimeResourceStatus();

    /**
     * 实时请求（realtime=true）时资源是否存在。
     */
    protected abstract boolean isResourceExistForRealtime();

    @Override
    public boolean isResourceExist() {
        // Example: ?realtime=true defers to the subclass, while ?realtime=false or no parameter
        // gives true.
        return isRealtime() ? isResourceExistForRealtime() : true;
    }

    /**
     * 静态资源不能更新。
     */
    @Override
    public boolean isUpdate() {
        return false;
    }

    @Override
    public void update(Object updateContent) throws HttpException {
        throw new HttpException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED,
                resourceManager.getMessage("put.method.notAllowed", getResourceConfigID()));
    }

    @Override
    public void create(Object createContent) throws HttpException {
        throw new HttpException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED,
                resourceManager.getMessage("put.method.notAllowed", getResourceConfigID()));
    }

    @Override
    public void doDelete() {
        throw new HttpException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED,
                resourceManager.getMessage("delete.method.notAllowed", getResourceConfigID()));
    }

    /**
     * @return 请求是否带 realtime=true
     */
    protected boolean isRealtime() {
        // Reads only the query of the resource reference, so a realtime value sent in a form body
        // is not seen.
        Form params = getRequest().getResourceRef().getQueryAsForm();
        String realtime = params.getFirstValue("realtime");
        // Trimmed and case-sensitive: " true " counts, but "TRUE" and "1" do not, and only the
        // first realtime value is read.
        return realtime != null && realtime.trim().equals("true");
    }
}
