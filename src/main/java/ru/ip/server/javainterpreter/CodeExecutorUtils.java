/*
 * Static helpers that assemble the classpath used to compile and run workspace scripts. They give
 * the paths and URLs of a workspace's entity jar and class library jar, pass through the server
 * and external jar URL lists cached by JarsUrlCache, and join all platform jars into one classpath
 * string. Both workspace jars sit in the directory SystemProperties gives for the workspace id and
 * are named with a "ws" + id prefix. The class also clears the compiled-script cache and the jar
 * URL cache, and offers a text test for lines that reference Lib or ContextUtils.
 */
package ru.ip.server.javainterpreter;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;

import ru.ip.server.SystemProperties;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.ValidationUtils;

public class CodeExecutorUtils {

    public static final String PACKAGE_SEPARATOR = ".";
    public static final String PATH_SEPARATOR = "/";

    private CodeExecutorUtils() {

    }

    /**
     * String.replace swaps every literal dot, so "a.b.C" becomes "a/b/C". An empty or null name
     * fails validation before any replacement happens.
     */
    public static String convertClassNameToResourcePath(String className) {
        ValidationUtils.validateNotEmpty(className, "classPath can't be null");
        return className.replace(PACKAGE_SEPARATOR, PATH_SEPARATOR);
    }

    public static URL getClassLibraryJarURL(Integer workspaceId) throws MalformedURLException {
        return new File(getClassLibraryJarPath(workspaceId)).toURI().toURL();
    }

    public static URL getEntityClassesJarURL(Integer workspaceId) throws MalformedURLException {
        return new File(getEntityClassJarPath(workspaceId)).toURI().toURL();
    }

    public static List<URL> getExternalJarURLs() {
        return JarsUrlCache.getInstance().getExternalJars();
    }

    /**
     * The entity jar goes in before the class library jar, and class loaders search added URLs in
     * that order. If building either URL fails, the trace is printed and an empty list is
     * returned. A failure on the second jar therefore drops the first one as well.
     */
    public static List<URL> getWorkspaceClassPathURLs(Integer workspaceId) {
        try {
            List<URL> workspaceURLs = new ArrayList<>();
            workspaceURLs.add(CodeExecutorUtils.getEntityClassesJarURL(workspaceId));
            workspaceURLs.add(CodeExecutorUtils.getClassLibraryJarURL(workspaceId));
            return workspaceURLs;
        }
        catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            return new ArrayList<>();
        }
    }

    public static String getPlatformLibPath() {
        // Используем set для исключения повторяющихся путей
        Set<String> platformJars = new LinkedHashSet<>();
        // Server jars are added before external ones. Because LinkedHashSet keeps first-seen
        // order, a path that appears in both lists stays in the server position.
        JarsUrlCache.getInstance().getServerJars().forEach(url -> platformJars.add(urlToPath(url)));
        JarsUrlCache.getInstance().getExternalJars().forEach(url -> platformJars.add(urlToPath(url)));
        // Two paths "/a.jar" and "/b.jar" with separator ":" join to "/a.jar:/b.jar".
        return platformJars.stream().filter(Objects::nonNull).collect(Collectors.joining(SystemProperties.getJavaClasspathSepChar()));
    }

    /**
     * Going through a URI decodes escapes such as %20 and gives an OS-native path. If the URL is
     * not a valid URI or has no usable file path, the raw URL path is returned with its escapes
     * still in place.
     */
    private static String urlToPath(URL url) {
        try {
            return Paths.get(url.toURI()).toString();
        }
        catch (URISyntaxException | IllegalArgumentException e) {
            ExceptionUtils.printFilteredStackTrace(e);
            return url.getPath();
        }
    }

    public static String getPlatformClassPath() {
        return FilenameUtils.concat(SystemProperties.getServerWarDir(), "WEB-INF/classes/");
    }

    public static String getClassLibraryJarPath(Integer workspaceId) {
        // For workspace 7 the file name is "ws7-classlibrary.jar", placed inside that workspace's
        // class library directory.
        return FilenameUtils.concat(SystemProperties.getClassLibraryClassPath(workspaceId), "ws" + workspaceId + "-classlibrary.jar");
    }

    public static String getEntityClassJarPath(Integer workspaceId) {
        return FilenameUtils.concat(SystemProperties.getClassLibraryClassPath(workspaceId), "ws" + workspaceId + "-entity.jar");
    }

    public static void invalidateCompiledCodeCache() {
        GroovyCompiledCodeCache.getInstance().invalidateAll();
    }

    public static void invalidateJarsPathCache() {
        JarsUrlCache.getInstance().invalidateAll();
    }

    /**
     * Returns true when the text contains "Lib." or "ContextUtils." anywhere, including as the
     * tail of a longer name or inside quotes. For example, "x = MyLib.run()" returns true, while
     * null, empty text or "x = 1" returns false.
     */
    public static boolean isCodeLine(String string) {
        if (string == null || string.isEmpty())
            return false;

        List<String> classNames = Stream
                .of("Lib", "ContextUtils")
                .map(s -> s+".")
                .collect(Collectors.toList());
        for (String className: classNames) {
            if (string.contains(className))
                return true;
        }
        return false;
    }

}
