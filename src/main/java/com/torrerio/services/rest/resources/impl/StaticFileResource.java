/*
 * Serves files under "<rootPath>/static/" unchanged, for GET only. On construction, initialize
 * maps the request path to a normalized "staticFiles/..." path and rejects any path that leaves
 * that prefix. It then opens a stream, first from the context class loader and then from a
 * "staticFiles" directory relative to the working directory. The opened stream is the content, and
 * whether one exists decides if the resource exists. The media type comes from the file extension.
 * The last-modified time and entity tag are looked up again by path through JaxrsStaticResource.
 */
package com.torrerio.services.rest.resources.impl;

import com.torrerio.services.rest.resources.ResourceBaseAdapter;
import com.torrerio.services.util.LogUtil;
import com.torrerio.services.util.ResourceManager;
import com.torrerio.services.util.Tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Tag;
import org.restlet.representation.Variant;
import org.slf4j.cal10n.LocLogger;

/**
 * 用于管理静态资源的类，该类返回的资源将被按原文件展现给客户(包括文件类型和内容等)的一个资源。
 */
public class StaticFileResource extends ResourceBaseAdapter {
    private static final ResourceManager resourceManager = new ResourceManager("resource/rest");
    private static final LocLogger logger = LogUtil.getLocLogger(StaticFileResource.class, resourceManager);
    /**
     * 请求资源的路径
     */
    private String filePath;

    /**
     * 请求资源的输入流
     */
    private InputStream contentStream;


    public StaticFileResource(Context context, Request request, Response response){
        super(context,request,response);

        // Sets filePath and contentStream, which the other methods read.
        initialize();
    }

    @Override
    protected void initialize() {
        super.initialize();
        String rootPath = getRestContext().getRestConfig().getRootPath();
        // Ensures a single slash before "static/", e.g. "/rest" becomes "/rest/static/".
        if (!rootPath.endsWith("/")) {
            rootPath = rootPath + "/";
        }

        rootPath = rootPath + "static/";

        // The decoded path is used, so percent-encoded characters such as dots are resolved before
        // normalization.
        String url = getRequest().getResourceRef().getPath(true);

        int beginIndex = url.indexOf(rootPath);
        if(beginIndex == -1){
            throw new IllegalStateException(resourceManager.getMessage(
                    "StaticFileResource.initialize.paramInRequestPath.notValid", rootPath));
        }

        // For "/app/rest/static/js/a.js" this keeps "js/a.js", which becomes
        // "staticFiles/js/a.js".
        filePath = url.substring(beginIndex + rootPath.length());
        filePath = FilenameUtils.normalize("staticFiles/" +filePath, true);
        // normalize returns null when ".." climbs above the start, and "staticFiles/../x"
        // normalizes to "x". Both are rejected, so only paths inside the prefix remain.
        if (filePath == null || !filePath.startsWith("staticFiles/")) {
            throw new IllegalStateException(resourceManager.getMessage(
                    "StaticFileResource.initialize.paramInRequestPath.notValid", rootPath));
        }
        List<String> operations = new ArrayList();
        operations.add("GET");
        setSupportedOperations(operations);

        //先从classpath下取，如果取不到再去从文件系统查找
        contentStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(filePath);
        if (contentStream == null){
            File staticFileDir = new File("staticFiles");
            // Strips the prefix and resolves the rest under "staticFiles" in the working
            // directory.
            File file = new File(staticFileDir, filePath.substring("staticFiles/".length()));
            if (file.exists()){
                try {
                    // If opening fails, only a warning is logged and contentStream stays null, so
                    // the resource is reported as missing.
                    contentStream = new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    //在前面逻辑已经保证不会出现文件不存在
                    logger.warn(resourceManager.getMessage("newFileInputStream.failed", file.getName()));
                }
            }
        }
    }

    @Override
    public Variant getPreferredVariant() {
        Variant variant = new Variant();
        MediaType type;
        String url = getRequest().getResourceRef().getPath();
        // Takes the last path segment; the extension check is case-sensitive. "a.min.js" maps to
        // JavaScript, while "A.PNG" or a name with no dot falls back to "application/data".
        String name = url.substring(url.lastIndexOf('/') + 1);

        int extensionIndex = name.lastIndexOf('.');
        if(extensionIndex == -1){
            type = new MediaType("application/data");

        } else {
            String extension = name.substring(extensionIndex + 1);
            if(extension.equals("js")) {
                type = MediaType.TEXT_JAVASCRIPT;

            } else if(extension.equals("css")) {
                type =  MediaType.TEXT_CSS;

            } else if(extension.equals("png")) {
                type =  MediaType.IMAGE_PNG;

            } else if(extension.equals("bmp")) {
                type =  MediaType.IMAGE_BMP;

            } else if(extension.equals("jpg")) {
                type = MediaType.IMAGE_JPEG;

            } else if(extension.equals("jpeg")) {
                type = MediaType.IMAGE_JPEG;

            } else if(extension.equals("gif")) {
                type = MediaType.IMAGE_GIF;

            } else if(extension.equals("svg")) {
                type = MediaType.IMAGE_SVG;

            } else {
                type = new MediaType("application/data");
            }
        }

        variant.setMediaType(type);
        return variant;
    }

    @Override
    public Object getResourceContent() {

        // This is the stream opened in initialize, or null when nothing was found.
        return this.contentStream;
    }

    @Override
    public boolean isResourceExist() {

        if (this.contentStream != null) {
            return true;
        }

        return false;
    }

    @Override
    public long getLastModified() {
        File file = null;
        try {
            file = JaxrsStaticResource.getStaticFile(filePath);
        } catch(Exception ex){
            logger.debug("StaticFileResource.getLastModified() exception",ex);
        }
        // The fallback is relative to the working directory; File.lastModified returns 0 when that
        // file does not exist.
        if(file == null) {
            file = new File(filePath);
        }
        return file.lastModified();
    }

    /**
     * The tag is a digest of the whole content, read into memory. It is null when no stream is
     * found, when the digest is empty, or when reading fails.
     */
    @Override
    public Tag getResourceTag() {
        try {

            byte[] content;
            File file = null;
            try {
                file = JaxrsStaticResource.getStaticFile(filePath);
            } catch(Exception ex){
                logger.debug("StaticFileResource.getLastModified() exception",ex);
            }
            if(file == null) {
                InputStream input = null;
                try {
                    input = JaxrsStaticResource.getStaticFileStream(filePath);
                    if(input == null) {
                        return null;
                    }
                    content = IOUtils.toByteArray(input);
                }  finally {
                    // The stream is closed even when reading throws.
                    IOUtils.closeQuietly(input);
                }
            } else {
                content = FileUtils.readFileToByteArray(file);
            }
            String contentDigest = Tool.computeObjectDigest(content);
            Tag tag = null;
            // isEmpty also treats a null digest as empty, so no tag is built from it.
            if (!StringUtils.isEmpty(contentDigest)) {
                tag = new Tag(contentDigest);
            }
            return tag;

        } catch (IOException e) {
            logger.debug(e.getMessage(), e);
        }
        return null;
    }
}
