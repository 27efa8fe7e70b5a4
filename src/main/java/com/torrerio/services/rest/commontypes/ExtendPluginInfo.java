package com.torrerio.services.rest.commontypes;

import java.util.List;

/**
 * 扩展插件的描述信息，读自类路径上 META-INF/extensions/services/rest/ 下的插件文件。
 */
public class ExtendPluginInfo {

    /**
     * 插件名称（插件文件名），同名的插件会合并。
     */
    public String name;

    /**
     * 插件所扩展的组件接口的类名。
     */
    public String componentName;

    /**
     * 扩展解码器的类名。
     */
    public List<String> decoderClasses;

    /**
     * 扩展编码器的类名。
     */
    public List<String> encodingClasses;

    /**
     * 插件提供的资源配置文件（类路径）。
     */
    public List<String> resourcesConfigFileNames;

    /**
     * 扩展安全验证器（org.restlet.security.Verifier）的类名。
     */
    public List<String> verifierClasss;
}
