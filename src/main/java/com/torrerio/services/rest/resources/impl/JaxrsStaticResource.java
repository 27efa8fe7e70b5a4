/*
 * Resolves a static file path first through the thread's context class loader and then relative to
 * the working directory. The result is either a File or an InputStream. The two lookups differ for
 * resources inside a jar. getStaticFile returns null for them. getStaticFileStream reads them
 * through the class loader.
 */
package com.torrerio.services.rest.resources.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * 静态文件查找：静态文件（staticFiles/...）先在类路径中找，找不到再在当前目录下找。
 */
public class JaxrsStaticResource {

    private JaxrsStaticResource() {
    }

    /**
     * @param filePath 静态文件路径，如 staticFiles/css/rest.css
     * @return 静态文件；文件在 jar 包中或不存在时返回 null
     */
    public static File getStaticFile(String filePath) {
        URL url = Thread.currentThread().getContextClassLoader().getResource(filePath);
        if (url != null) {
            // A resource packed in a jar has a non-file protocol and cannot become a File, so null
            // is returned without trying the working directory.
            if (!"file".equals(url.getProtocol())) {
                return null;
            }
            try {
                File file = new File(url.toURI());
                return file.isFile() ? file : null;
            } catch (URISyntaxException e) {
                return null;
            }
        }
        File file = new File(filePath);
        return file.isFile() ? file : null;
    }

    /**
     * @param filePath 静态文件路径，如 staticFiles/css/rest.css
     * @return 静态文件的输入流；不存在时返回 null
     * @throws IOException 文件打开失败
     */
    public static InputStream getStaticFileStream(String filePath) throws IOException {
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(filePath);
        if (in != null) {
            return in;
        }
        File file = new File(filePath);
        return file.isFile() ? new FileInputStream(file) : null;
    }
}
