/*
 * Turns a ScNotModifiedException into a JAX-RS response that carries the exception's HTTP status
 * and a Content-Type chosen by HttpUtil from the injected request; a null exception yields null.
 */
package com.torrerio.services.rest;

import com.torrerio.services.rest.util.HttpUtil;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

/**
 * 未修改异常映射器，按异常中的状态码返回响应
 */
public class ScNotModifiedExceptionMapper implements ExceptionMapper<ScNotModifiedException> {

	private HttpServletRequest request;

	public ScNotModifiedExceptionMapper(@Context HttpServletRequest request) {
		this.request = request;
	}

	@Override
	public Response toResponse(ScNotModifiedException exception) {
		if (exception == null) {
			return null;
		} else {
			// OK is only the starting point, and the status is overwritten below; no entity is
			// set.
			Response.ResponseBuilder builder = Response.ok();
			builder.header("Content-Type", HttpUtil.getAcceptMediaType(request));
			builder.status(exception.getHttpStatus());
			return builder.build();
		}
	}

}
