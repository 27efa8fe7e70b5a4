package com.torrerio.services.rest.util;

/**
 * JSON 数据类型解码器，以 Spring bean 列表（jsonDecoderResolvers）注册到 JSON 解码器中，为特定类型提供解码。
 */
public interface JsonDecoderResolver {
}
