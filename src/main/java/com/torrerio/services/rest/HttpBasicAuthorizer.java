/*
 * Checks HTTP Basic credentials by handing the request to the SecretVerifier registered in the
 * current RestApplication's InterfaceContext. The lookup runs on every call, so a sign-in service
 * configured later is picked up without rebuilding this verifier.
 */
package com.torrerio.services.rest;

import com.torrerio.services.InterfaceContext;

import org.restlet.Application;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.security.SecretVerifier;
import org.restlet.security.Verifier;

/**
 * 默认的 HTTP Basic 验证器。<br>
 * 读取请求中的 HTTP Basic 用户名和密码，交给宿主产品的登录服务（宿主以配置
 * {@link SecretVerifier} 提供给 {@link InterfaceContext}）判断是否正确；没有登录服务时一律验证失败。
 */
public class HttpBasicAuthorizer implements Verifier {

    public HttpBasicAuthorizer() {
    }

    @Override
    public int verify(Request request, Response response) {
        ChallengeResponse challengeResponse = request.getChallengeResponse();
        // Each early return maps to a Verifier result: no credentials, another scheme, or no
        // sign-in service. Only the delegate can return RESULT_VALID.
        if (challengeResponse == null) {
            return RESULT_MISSING;
        }
        if (!ChallengeScheme.HTTP_BASIC.equals(challengeResponse.getScheme())) {
            return RESULT_UNSUPPORTED;
        }
        SecretVerifier signInService = getSignInService();
        if (signInService == null) {
            return RESULT_INVALID;
        }
        return signInService.verify(request, response);
    }

    /**
     * 从当前 RestApplication 的 RestContext 取得宿主产品的登录服务。
     */
    private SecretVerifier getSignInService() {
        // Application.getCurrent is the application handling the current request thread. Outside a
        // RestApplication, or with no context, there is no sign-in service.
        Application application = Application.getCurrent();
        if (!(application instanceof RestApplication)) {
            return null;
        }
        RestContext restContext = ((RestApplication) application).getRestContext();
        InterfaceContext interfaceContext = restContext == null ? null : restContext.getInterfaceContext();
        if (interfaceContext == null) {
            return null;
        }
        return interfaceContext.getConfig(SecretVerifier.class);
    }
}
