/*
 * JAX-RS counterpart of the algorithm resource: a POST body bound to T is run through
 * runArithmetic and stored in the repository under the algorithm name. The asynchronous branch
 * reserves an ID, answers at once with its location and runs the work on the executor service. The
 * synchronous branch runs inline and returns either the result itself or the stored ID and
 * location.
 */
package com.torrerio.services.rest.resources;

import com.torrerio.services.rest.MethodResult;
import com.torrerio.services.rest.PostResultType;
import com.torrerio.services.rest.TempObjRepository;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * JAX-RS 算法结果集资源的基类，POST 时执行算法并保存结果，支持同步和异步返回。
 */
public abstract class JaxAlgorithResultSetResource<T> extends JaxrsResourceBase {
    @POST
    public Response Post(@Context HttpServletRequest request, final T param) {
        final TempObjRepository repository = getRepository();
        String requestUrl = request.getRequestURL().toString();
        final String algorithmName = getAlgorithmName();
        if (isAsynchronizedReturn(request)) {
            MethodResult methodResult = new MethodResult();
            methodResult.setSucceed(true);
            methodResult.setPostResultType(PostResultType.createAsynchronizedResource);
            final String newResourceID = repository.getAsynchronizedID(algorithmName);
            methodResult.setNewResourceID(newResourceID);
            methodResult.setNewResourceLocation(createChildResourceLocation("POST", requestUrl, newResourceID));
            // The task catches and logs a RuntimeException, then removes the reserved ID whenever
            // the save did not report success, so no reserved ID remains for a failed run.
            getExecutorService().submit(new Runnable() {
                @Override
                public void run() {
                    boolean isOK = false;
                    try {
                        Object arithmeticResult = runArithmetic(param);
                        isOK = repository.saveSynchronizedItem(algorithmName, param, arithmeticResult, 15, newResourceID);
                    } catch (RuntimeException e) {
                        getLocLogger().warn(e.getMessage(), e);
                    }
                    // 执行或保存失败则清除ID
                    if (!isOK) {
                        repository.remove(algorithmName, newResourceID);
                    }
                }
            });

            return getResponseBuilder().newResponse(methodResult);
        } else {
            // 同步调用
            MethodResult methodResult = new MethodResult();
            methodResult.setSucceed(true);
            methodResult.setPostResultType(PostResultType.CreateChild);
            // Runs on the request thread, so a RuntimeException from the algorithm leaves this
            // method without storing anything.
            Object arithmeticResult = runArithmetic(param);
            // 客户端设置了返回算法资源内容，
            if (returnContent(request)) {
                // When the client asks for content, the result is sent with status 201 and nothing
                // is stored.
                return getResponseBuilder().newResponse(arithmeticResult, Response.Status.CREATED.getStatusCode());
            }
            // The saved entry gets a fresh ID, and the returned location is built from the request
            // URL and that ID.
            String newResourceID = repository.saveParamResultEntity(algorithmName, param, arithmeticResult, 15);
            methodResult.setNewResourceID(newResourceID);
            methodResult.setNewResourceLocation(createChildResourceLocation("POST", requestUrl, newResourceID));
            return getResponseBuilder().newResponse(methodResult);
        }
    }

    protected abstract String getAlgorithmName();

    protected abstract Object runArithmetic(T arithParam);
}
