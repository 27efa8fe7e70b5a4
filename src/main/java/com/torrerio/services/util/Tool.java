package com.torrerio.services.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.CodeSource;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.servlet.ServletContext;

/**
 * Static helpers of the REST layer: ids, paths, digests, URL encoding, class loading and class-path listing.
 */
public final class Tool {

    /**
     * Whether HTML pages hide the user's information (system property "hideUserInfoOnTemplate").
     */
    public static boolean hideUserInfoOnTemplate = Boolean.getBoolean("hideUserInfoOnTemplate");

    private static final String UTF_8 = "UTF-8";

    /**
     * Includes '%' so that escapes already in a URL, such as %20, are copied and not escaped
     * again.
     */
    private static final String URL_SAFE_CHARS = "-._~:/?#[]@!$&()*+,;=%";

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private static final Random RANDOM = new Random();

    private Tool() {
    }

    /**
     * MD5 digest (hex) of the Java serialization of an object.
     *
     * @param obj object
     * @return the hex digest
     * @throws NotSerializableException when the object (or a part of it) cannot be serialized
     */
    public static String computeObjectDigest(Serializable obj) throws NotSerializableException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(obj);
            out.close();
        } catch (NotSerializableException e) {
            throw e;
        } catch (IOException e) {
            NotSerializableException ex = new NotSerializableException(e.getMessage());
            ex.initCause(e);
            throw ex;
        }
        try {
            // MD5 gives 16 bytes, so the hex string always has 32 characters.
            byte[] digest = MessageDigest.getInstance("MD5").digest(bytes.toByteArray());
            char[] chars = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                // The mask drops sign extension: byte 0xAB (-85) >> 4 is -6, and & 0xf gives 0xa,
                // so the byte prints as "ab".
                chars[2 * i] = HEX[(digest[i] >> 4) & 0xf];
                chars[2 * i + 1] = HEX[digest[i] & 0xf];
            }
            return new String(chars);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Encodes the names and values of a query string with UTF-8, keeping its '&' and '=' separators.
     * Parts already percent-encoded are not encoded twice.
     *
     * @param queryString query string
     * @return the encoded query string
     */
    public static String encodeQueryStringWithUTF8(String queryString) {
        if (queryString == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Limit -1 keeps empty trailing pairs, so "a=1&" stays "a=1&".
        String[] pairs = queryString.split("&", -1);
        for (int i = 0; i < pairs.length; i++) {
            if (i > 0) {
                sb.append('&');
            }
            String pair = pairs[i];
            int index = pair.indexOf('=');
            if (index < 0) {
                sb.append(encodeQueryPart(pair));
            } else {
                sb.append(encodeQueryPart(pair.substring(0, index))).append('=')
                        .append(encodeQueryPart(pair.substring(index + 1)));
            }
        }
        return sb.toString();
    }

    /**
     * Percent-encodes with UTF-8 the characters of a URL that may not stand in one (non-ASCII, spaces,
     * quotes, ...), keeping its structure (scheme, '/', '?', '&', existing escapes).
     *
     * @param url URL or path
     * @return the encoded URL
     */
    public static String encodeURLWithUTF8(String url) {
        if (url == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        byte[] bytes = url.getBytes(StandardCharsets.UTF_8);
        for (byte b : bytes) {
            int c = b & 0xff;
            // The c < 0x80 test is needed because bytes of multi-byte UTF-8 characters would pass
            // isLetterOrDigit as Latin-1 letters; e.g. "é" (C3 A9) becomes "%C3%A9" and a space
            // "%20".
            if (c < 0x80 && (Character.isLetterOrDigit(c) || URL_SAFE_CHARS.indexOf(c) >= 0)) {
                sb.append((char) c);
            } else {
                sb.append('%').append(Character.toUpperCase(HEX[c >> 4])).append(Character.toUpperCase(HEX[c & 0xf]));
            }
        }
        return sb.toString();
    }

    /**
     * Absolute path of a path relative to the application's directory (the class-path folder or jar
     * folder that holds this class, e.g. WEB-INF/classes).
     *
     * @param relativePath relative path, e.g. "../../logs/hsqldb.log"
     * @return the absolute, normalized path
     */
    public static String getApplicationPath(String relativePath) {
        File base = new File(System.getProperty("user.dir"));
        CodeSource codeSource = Tool.class.getProtectionDomain().getCodeSource();
        // Without a file code source the working directory is the base.
        if (codeSource != null && codeSource.getLocation() != null
                && "file".equals(codeSource.getLocation().getProtocol())) {
            // URL paths keep escapes such as %20 for a space, which a File path cannot use as is;
            // a jar location gives the jar's folder.
            File location = new File(UTF8.decodeUrl(codeSource.getLocation().getPath()));
            base = location.isDirectory() ? location : location.getParentFile();
        }
        // E.g. base /app/WEB-INF/classes and "../../logs/hsqldb.log" give /app/logs/hsqldb.log.
        return new File(base, relativePath).toPath().normalize().toAbsolutePath().toString();
    }

    /**
     * @param prefix leading text (may be null)
     * @param e exception
     * @return the prefix followed by the exception and its stack trace
     */
    public static String getExceptionMsg(String prefix, Throwable e) {
        StringWriter writer = new StringWriter();
        // A null prefix adds nothing; a null exception leaves only the prefix and a space.
        if (prefix != null) {
            writer.append(prefix).append(' ');
        }
        if (e != null) {
            PrintWriter printWriter = new PrintWriter(writer);
            e.printStackTrace(printWriter);
            printWriter.flush();
        }
        return writer.toString();
    }

    /**
     * @return the bitness of the running JVM: "64" or "32"
     */
    public static String getJDKbit() {
        String model = System.getProperty("sun.arch.data.model");
        // The property can be missing or hold a word; only a number is used, else os.arch decides,
        // e.g. "amd64" or "aarch64" give "64".
        if (model != null && model.matches("\\d+")) {
            return model;
        }
        String arch = System.getProperty("os.arch", "");
        return arch.contains("64") ? "64" : "32";
    }

    /**
     * @return the operating system's name
     */
    public static String getOSName() {
        return System.getProperty("os.name");
    }

    /**
     * @return a random long
     */
    public static long getRandom() {
        return RANDOM.nextLong();
    }

    /**
     * @param servletContext servlet context
     * @param path web-application path, e.g. "/WEB-INF/x.xml"
     * @return its file-system path, or null when there is none
     */
    public static String getRealPathFromServletContext(ServletContext servletContext, String path) {
        if (servletContext == null || path == null) {
            return null;
        }
        return servletContext.getRealPath(path);
    }

    /**
     * Lists the class-path resources directly under a directory, from folders and jars alike. A path
     * that names a file itself gives that file.
     *
     * @param dirPath class-path directory, e.g. "META-INF/extensions/services/rest/"
     * @return URLs of the files (not of sub-directories)
     * @throws IOException when the class path cannot be read
     */
    public static List<URL> listResource(String dirPath) throws IOException {
        List<URL> result = new ArrayList<URL>();
        if (dirPath == null) {
            return result;
        }
        // Class loader resource names have no leading '/'; trailing slashes go too, so "a/b/" and
        // "/a/b" both look up "a/b".
        String dir = dirPath.startsWith("/") ? dirPath.substring(1) : dirPath;
        while (dir.endsWith("/")) {
            dir = dir.substring(0, dir.length() - 1);
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // Falls back to Tool's loader when the thread has no context class loader.
        if (loader == null) {
            loader = Tool.class.getClassLoader();
        }
        // One root per class-path entry that holds the path, so directories of the same name in
        // several jars are all listed.
        Enumeration<URL> roots = loader.getResources(dir);
        while (roots.hasMoreElements()) {
            URL root = roots.nextElement();
            if ("file".equals(root.getProtocol())) {
                listFileResource(root, result);
            } else if ("jar".equals(root.getProtocol())) {
                listJarResource(root, dir, result);
            } else {
                // Roots of other protocols cannot be listed and are returned themselves.
                result.add(root);
            }
        }
        return result;
    }

    private static void listFileResource(URL root, List<URL> result) throws IOException {
        File file = new File(UTF8.decodeUrl(root.getPath()));
        if (file.isFile()) {
            result.add(root);
            return;
        }
        File[] children = file.listFiles();
        if (children == null) {
            return;
        }
        // Sorted so the order does not depend on the file system.
        Arrays.sort(children);
        for (File child : children) {
            if (child.isFile()) {
                result.add(child.toURI().toURL());
            }
        }
    }

    private static void listJarResource(URL root, String dir, List<URL> result) throws IOException {
        JarURLConnection connection = (JarURLConnection) root.openConnection();
        // Without caching, getJarFile gives this connection its own JarFile, so closing it below
        // does not close one shared with other readers.
        connection.setUseCaches(false);
        JarEntry rootEntry = connection.getJarEntry();
        if (rootEntry != null && !rootEntry.isDirectory()) {
            result.add(root);
            connection.getJarFile().close();
            return;
        }
        // Keeps "jar:...!/" so that entry names can be appended to build each file's URL.
        String jarUrl = root.toString().substring(0, root.toString().indexOf("!/") + 2);
        String prefix = dir + "/";
        List<String> names = new ArrayList<String>();
        JarFile jarFile = connection.getJarFile();
        try {
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                // Only direct children: a '/' after the prefix marks a sub-directory, e.g. prefix
                // "a/" takes "a/x.xml" but not "a/b/x.xml".
                if (!entry.isDirectory() && name.startsWith(prefix) && name.indexOf('/', prefix.length()) < 0) {
                    names.add(name);
                }
            }
        } finally {
            jarFile.close();
        }
        Collections.sort(names);
        for (String name : names) {
            result.add(new URL(jarUrl + name));
        }
    }

    /**
     * @param className class name
     * @return the class, or null when it cannot be loaded
     */
    public static Class<?> safeClassForName(String className) {
        if (className == null) {
            return null;
        }
        String name = className.trim();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            // Initialises the class; LinkageError covers classes that are found but fail to link
            // or initialise.
            return Class.forName(name, true, loader != null ? loader : Tool.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            try {
                // Retries with the class loader of Tool, the caller here.
                return Class.forName(name);
            } catch (ClassNotFoundException | LinkageError e2) {
                return null;
            }
        }
    }

    /**
     * @param clazz class with a public no-argument constructor
     * @return a new instance, or null when none can be made
     */
    public static <T> T safeNewInstance(Class<T> clazz) {
        if (clazz == null) {
            return null;
        }
        try {
            // Any failure, including an exception thrown by the constructor or a constructor that
            // cannot be accessed, gives null.
            return clazz.getDeclaredConstructor().newInstance();
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    private static String encodeQueryPart(String part) {
        try {
            String decoded;
            try {
                // Decoding first keeps escapes from being encoded twice: "a%20b" decodes to "a b"
                // and encodes to "a+b". A malformed escape such as "100%" is encoded raw, giving
                // "100%25".
                decoded = URLDecoder.decode(part, UTF_8);
            } catch (IllegalArgumentException e) {
                decoded = part;
            }
            return URLEncoder.encode(decoded, UTF_8);
        } catch (UnsupportedEncodingException e) {
            return part;
        }
    }
}
