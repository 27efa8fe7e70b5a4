/*
 * Authenticator that tries its verifiers in the order they were added and lets the request through
 * on the first RESULT_VALID. When none passes, including when no verifier was added, a request
 * with a client address gets status 401 and an HTTP Basic challenge whose realm comes from the
 * message bundle.
 */
package com.torrerio.services.rest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeRequest;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Status;
import org.restlet.security.Authenticator;
import org.restlet.security.Verifier;

/**
 * REST 安全控制过滤器。<br>
 * 依次询问添加的验证器，有一个验证通过则放行请求；否则返回 401，并带上 HTTP Basic 质询。
 * 应用自身发出的请求（如检索资源构建资源树的请求）没有客户端地址，直接放行。
 */
public class SecurityControl extends Authenticator {

    private static final com.torrerio.services.util.ResourceManager resourceManager = new com.torrerio.services.util.ResourceManager("resource/rest");

    /**
     * Copy-on-write, so addVerifier can run while requests iterate the list.
     */
    private final List<Verifier> verifiers = new CopyOnWriteArrayList<Verifier>();

    public SecurityControl(Context context) {
        super(context);
    }

    /**
     * 添加验证器。
     */
    public void addVerifier(Verifier verifier) {
        if (verifier != null) {
            verifiers.add(verifier);
        }
    }

    @Override
    protected boolean authenticate(Request request, Response response) {
        if (request.getClientInfo().getAddress() == null) {
            return true;
        }
        for (Verifier verifier : verifiers) {
            // Any other result, such as missing or invalid credentials, moves on to the next
            // verifier.
            if (verifier.verify(request, response) == Verifier.RESULT_VALID) {
                return true;
            }
        }
        response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
        response.getChallengeRequests().add(new ChallengeRequest(ChallengeScheme.HTTP_BASIC,
                resourceManager.getMessage("SecurityControl.challenge.realm")));
        return false;
    }
}
