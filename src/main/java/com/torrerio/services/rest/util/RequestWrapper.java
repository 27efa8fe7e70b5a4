/*
 * Adjusts an incoming servlet request so that downstream code sees the host, port and scheme that
 * clients used through a reverse proxy. wrap takes the public host from the constructor, then from
 * the "ProxyHost" header, then from the "Host" header, and compares it with the host:port in the
 * request URL. A Proxy_SslEnable header of "true" also forces https or wss. When the URL must
 * change, wrap returns a ModifyRequestURL that overrides the URL, server name, port, scheme and
 * Host header. Otherwise it returns the original request.
 */
package com.torrerio.services.rest.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.lang3.StringUtils;

/**
 * @Classname com.torrerio.services.rest.util RequestWrapper
 * 
 *            兼容利用反向代理软件（如nginx）部署服务的情况
 */
public class RequestWrapper {
	/**
	 * Request header whose value "true", in any case, means the proxy serves clients over SSL.
	 */
	public static final String PROXY_SSLENABLE_REQUEST_ATTR = "Proxy_SslEnable";
	/**
	 * 外部通过构造函数传递，只有初始化时传入值
	 */
	private String proxyHost = null;

	public RequestWrapper() {
		this(null);
	}

	public RequestWrapper(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public HttpServletRequest wrap(HttpServletRequest request) {

		String realHost = null; // 请求代理ip Address,相应的request 要修改成ip Address
		String realRequestUrl = null;

		if (!StringUtils.isEmpty(proxyHost)) {
			realHost = proxyHost;
		} else {
			realHost = request.getHeader("ProxyHost");
			if (StringUtils.isEmpty(realHost)) {
				realHost = request.getHeader("Host");
				if (StringUtils.isEmpty(realHost)) {
					// With no configured or header-supplied host there is nothing to compare
					// against, so the request passes through unchanged.
					return request;
				}
			}
		}

		realRequestUrl = request.getRequestURL().toString();
		try {
			URL originReqUrlObj = new URL(realRequestUrl);
			String originHost = originReqUrlObj.getHost();
			int originPort = originReqUrlObj.getPort();
			String originHostPort = originPort == -1 ? originHost : originHost + ":" + originPort;

			boolean needModifyURL = true;
			boolean proxySslEnable = false;
			if (!originHostPort.equals(realHost)) {
				needModifyURL = true;
			} else {
				needModifyURL = false;
			}

			if ("true".equalsIgnoreCase(request.getHeader(PROXY_SSLENABLE_REQUEST_ATTR))) {
				proxySslEnable = true;
				String originProtocl = originReqUrlObj.getProtocol();
				// 代理要求使用SSL而原请求不是https/wss时也需要修改
				if (!"https".equalsIgnoreCase(originProtocl) && !"wss".equalsIgnoreCase(originProtocl)) {
					needModifyURL = true;
				}
			}

			// 修改request路径
			if (needModifyURL == true) {
				String afterReplace = StringUtils.replaceOnce(realRequestUrl, originHostPort, realHost);
				if (proxySslEnable) {
					// Both upgrades are attempted, but only the prefix that is present changes.
					afterReplace = StringUtils.replaceOnceIgnoreCase(afterReplace, "http://", "https://");
					afterReplace = StringUtils.replaceOnceIgnoreCase(afterReplace, "ws://", "wss://");
				}
				return new ModifyRequestURL(request, afterReplace);
			}

		} catch (MalformedURLException e) {
			return request;
		}
		return request;
	}

	/**
	 * Inner (non-static) wrapper; all parts are derived once in the constructor from the rewritten
	 * URL.
	 */
	class ModifyRequestURL extends HttpServletRequestWrapper {

		private String protocol;
		private String host;
		private int port;
		private String requestUrl;

		/**
		 * Constructs a request object wrapping the given request.
		 * 
		 * @param request
		 * @throws IllegalArgumentException if the request is null
		 */
		public ModifyRequestURL(HttpServletRequest request, String requestUrl) {
			super(request);
			URL url;
			try {
				url = new URL(requestUrl);
			} catch (MalformedURLException e) {
				// 如果requestUrl构造URL产生异常，也不报出来，让程序继续
				this.requestUrl = requestUrl;
				// On this path host and protocol stay null and port stays 0; only getRequestURL
				// reflects the new value.
				return;
			}

			this.host = url.getHost();
			this.protocol = url.getProtocol();
			// 由于url.getPort()在没明确port情况下默认会返回-1,为了符合servlet行为这里做调整
			if (-1 == url.getPort()) {
				if ("https".equalsIgnoreCase(this.protocol)) {
					this.port = 443;
				} else if ("http".equalsIgnoreCase(this.protocol)) {
					this.port = 80;
				}
			} else {
				this.port = url.getPort();
			}
			this.requestUrl = requestUrl;
		}

		@Override
		public StringBuffer getRequestURL() {
			return new StringBuffer(requestUrl);
		}

		@Override
		public String getServerName() {
			return this.host;
		}

		@Override
		public int getServerPort() {
			return this.port;
		}

		/**
		 * Returns the host name taken from the URL, which may be a name rather than an IP address.
		 */
		public String getLocalAddr() {
			return this.host;
		}

		public int getLocalPort() {
			return this.port;
		}

		public String getLocalName() {
			return this.host;
		}

		@Override
		public String getScheme() {
			return this.protocol;
		}

		@Override
		public String getHeader(String name) {
			if ("Host".equalsIgnoreCase(name)) {
				return this.host + ":" + this.port;
			}

			return super.getHeader(name);
		}

		@Override
		public Enumeration<String> getHeaders(String name) {
			if ("Host".equalsIgnoreCase(name)) {
				Vector<String> hosts = new Vector<String>();
				hosts.add(this.host + ":" + this.port);
				return hosts.elements();
			}

			return super.getHeaders(name);
		}
	}
}
