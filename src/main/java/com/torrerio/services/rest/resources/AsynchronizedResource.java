/*
 * Algorithm resource whose POST always answers asynchronously, whatever the asynchronousReturn URL
 * parameter says. createChild reserves an ID in the repository and returns the child URL at once.
 * It passes the parameters to an AsynchronizedTask, which calls runArithmetic and stores the
 * result under that ID.
 */
package com.torrerio.services.rest.resources;

import com.torrerio.services.rest.HttpException;
import com.torrerio.services.rest.PostResult;
import com.torrerio.services.rest.TempObjRepository;
import com.torrerio.services.rest.util.HttpUtil;
import com.torrerio.services.util.ResourceManager;

import java.util.Map;
import java.util.Timer;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;

/**
 * 算法资源应该继承此类，支持异步返回。
 * 编写方法是，只需要在继承类重载{@link AsynchronizedResource#runArithmetic(Map)}方法。
 * 如果子类中，需要重载{@link ResourceBase#createChild(Object)}方法,则子类的{@link ResourceBase#createChild(Object)}方法中
 * 不需要调用super.createChild(entityObject)；如果需要增加异步功能，只需要在子类中调用
 * {@link ResourceBase#checkRequestEntityObjectValid(Object)}、{@link AlgorithmResultSetResource#getArithParamAndResultDepository()}
 * 方法即可。
 */
public abstract class AsynchronizedResource extends AlgorithmResultSetResource {

    private ResourceManager resourceManager = new ResourceManager("resource/rest");

    public AsynchronizedResource(Context context,
                                 Request request, Response response) {
        super(context, request, response);
    }

    /**
     * Unlike the parent, exceptions from validation or the repository are not wrapped into a 500
     * here. A non-Map entity returns an empty PostResult.
     */
    @Override
    public PostResult createChild(Object entityObject) throws HttpException {
        PostResult postResult = new PostResult();
        if (entityObject == null) {
            throw new HttpException(Status.CLIENT_ERROR_BAD_REQUEST, resourceManager.getMessage("requestEntity.null"));
        }
        if (entityObject instanceof Map) {
            Map arithParams = (Map)entityObject; // 算法参数
            checkRequestEntityObjectValid(arithParams);

            TempObjRepository depository = getArithParamAndResultDepository();
            // The ID is reserved before the task is scheduled, so the returned URL already names
            // the slot the task will fill.
            String resultID = depository.getAsynchronizedID(getArithName());
            String childResourceUrl = getRemainingURL() + "/" + resultID;
            postResult.childUrl = childResourceUrl;
            postResult.isAsynchronizedReturn = true;
            Map urlParams = getURLParameter();
            double holdTime = HttpUtil.getTempObjHoldTime(
                    getRestContext().getRestConfig().getDefaultHoldTime(), urlParams);
            AsynchronizedTask task = new AsynchronizedTask(depository, getArithName(), arithParams,
                    resultID, holdTime, this);
            // Runs the task once, about 100 ms later, on a new Timer thread.
            Timer timer = new Timer();
            timer.schedule(task, 100);
        }

        return postResult;
    }

    @Override
    public abstract Object runArithmetic(Map arithParams);

}
