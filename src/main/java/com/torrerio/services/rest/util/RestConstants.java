/*
 * String keys, parameter names, HTTP header names and hold-time values used across the REST layer,
 * all as compile-time constants; the class itself cannot be instantiated.
 */
package com.torrerio.services.rest.util;

/**
 * Rest相关的常量
 */
public class RestConstants {

    /**
     * The constructor is private, so the constants are reached only through the class name.
     */
    private RestConstants() {
    }

    /**
     * Rest服务的地图key
     */
    public final static String MAPCOMPONENT_KEY = "restMapComponent";

    /**
     * Rest服务的数据服务key
     */
    public final static String DATACOMPONENT_KEY = "restDataComponent";

    /**
     * Name under which JSON decoder resolvers are stored and looked up; only the string itself is
     * defined here.
     */
    public final static String JSONDECODERRESOLVERS = "jsonDecoderResolvers";

    /**
     * 默认保持时间
     */
    public final static double DEFAULT_HOLDTIME = 10080D;

    /**
     * The upper limit is exactly twice DEFAULT_HOLDTIME (20160 = 2 × 10080), and both are doubles
     * so they compare directly with parsed hold-time values.
     */
    public final static double MAX_HOLD_TIME = 20160D;

    /**
     * 日志的名称
     */
    public final static String LOG_NAME = "RestService";

    /**
     * components 参数
     */
    public final static String COMPONENTS_KEY = "components";

    /**
     * 模拟方法的字段名
     */
    public final static String MOCKMETHOD = "_method";

    /**
     * 请求实体的请求参数名
     */
    public final static String REQUESTENTITYPARAM = "requestEntity";

    /**
     * 异步返回参数的属性名
     */
    public final static String ASYNCHRONOUSRETURNPARAM = "asynchronousReturn";

    /**
     * post模拟get的get对象的属性名
     **/
    public final static String POSTMOCKGET = "getMockPost";

    /**
     * 自定义响应结果属性名
     */
    public final static String RETURNCUSTOMRESULT = "returnCustomResult";

    /**
     * session中的jsessionid参数名
     **/
    public final static String JSESSIONIDPARAMNAME = "jsessionIDjava6r";

    /**
     * js跨域请求中的callback参数名
     **/
    public final static String CALLBACKPARAMNAME = "callback";

    /**
     * flexAgent参数名
     **/
    public final static String FLEXAGENTPARAMNAME = "flexAgent";

    /**
     * 返回内容参数名
     **/
    public final static String RETURNCONTENTPARAMNAME = "returnContent";

    /**
     * debug参数名
     **/
    public final static String DEBUGPARAMNAME = "debug";

    /**
     * 保持时间参数名
     **/
    public final static String HOLDTIMEPARAMNAME = "holdTime";

    /**
     * 允许跨域访问的响应头名称
     */
    public final static String ACCESSCONTROLALLOWORIGINHEADNAME = "Access-Control-Allow-Origin";

    /**
     * Standard CORS response header name, spelled exactly as it must appear on the wire.
     */
    public final static String ACCESSCONTROLALLOWCREDENTIALSHEADNAME = "Access-Control-Allow-Credentials";

    /**
     * Standard CORS header that lists the HTTP methods allowed for cross-origin requests.
     */
    public final static String ACCESSCONTROLALLOWMETHODSHEADNAME = "Access-Control-Allow-Methods";

    /** 请求内容类型的名称 */
    public final static String ACCEPT_HEAD_NAME = "Accept";

    // component中引用的模版文件中 $parentTemplate 的值
    public final static String PARENTTEMPLATE = "$parentTemplate";

    /**
     * 当前请求资源的用户名
     */
    public final static String CURRENT_USERNAME_ATTRIBUTE_NAME = "currentUserName";

    /**
     * Attribute key under which Restlet keeps the raw HTTP header series on requests and
     * responses.
     */
    public final static String RESTLET_HEADS_ATTRIBUTENAME = "org.restlet.http.headers";
}
