/*
 * Checks that RequestWrapper rewrites a servlet request's URL, server name, port, scheme and Host
 * header for a proxy host. The host comes from the constructor argument or from a ProxyHost
 * header, and a request already aimed at its own host is returned as is. Requests are stubbed with
 * a dynamic proxy.
 */
package com.torrerio.services.rest.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class RequestWrapperTest {

    /**
     * Minimal request from java.lang.reflect.Proxy that answers only getRequestURL and getHeader;
     * any other call throws UnsupportedOperationException, so the name, port and scheme asserted
     * below cannot come from the stub.
     */
    private static HttpServletRequest request(String url, Map<String, String> headers) {
        return (HttpServletRequest) Proxy.newProxyInstance(RequestWrapperTest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getRequestURL":
                        return new StringBuffer(url);
                    case "getHeader":
                        // An absent header gives null from Map.get.
                        return headers.get(args[0]);
                    default:
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    @Test
    void rewritesTheRequestForTheProxyHost() {
        // The proxy host and port come from the constructor argument and replace localhost:8090 in
        // the URL, name, port and Host header.
        HttpServletRequest byParam = new RequestWrapper("gis.example.com:8443")
                .wrap(request("http://localhost:8090/rest/maps.json", Map.of("Host", "localhost:8090")));
        assertEquals("http://gis.example.com:8443/rest/maps.json", byParam.getRequestURL().toString());
        assertEquals("gis.example.com", byParam.getServerName());
        assertEquals(8443, byParam.getServerPort());
        assertEquals("gis.example.com:8443", byParam.getHeader("Host"));

        // no port in the URL; ProxyHost header; SSL asked by the proxy
        HttpServletRequest byHeader = new RequestWrapper().wrap(request("http://localhost/rest/maps",
                Map.of("ProxyHost", "gis.example.com", "Host", "localhost", "Proxy_SslEnable", "true")));
        // With no port given and SSL asked, the scheme becomes https and the port 443.
        assertEquals("https://gis.example.com/rest/maps", byHeader.getRequestURL().toString());
        assertEquals("https", byHeader.getScheme());
        assertEquals(443, byHeader.getServerPort());

        // the Host header names the requested host itself: nothing to change
        HttpServletRequest direct = request("http://localhost:8090/rest/maps", Map.of("Host", "localhost:8090"));
        // Nothing to rewrite, so the very same request object comes back.
        assertSame(direct, new RequestWrapper().wrap(direct));
    }
}
