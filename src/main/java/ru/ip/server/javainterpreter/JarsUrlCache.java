/*
 * Caches, per directory path, the file URLs of the .jar files directly inside that directory,
 * skipping names that start with "ip-license-". Only two keys are used, the server lib directory
 * and the external jar directory from ExternalJarsService. They fit the maximum size of 2, and
 * each entry expires 1800 seconds after loading. Jars added or removed on disk therefore appear
 * within that time or after invalidateAll. Any failure to read a directory degrades to an empty
 * list.
 */
package ru.ip.server.javainterpreter;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import ru.ip.server.SystemProperties;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.ExceptionUtils;

/**
 * Кеш на пути до jar
 *
 */
class JarsUrlCache {

    private static final Log log = Log.getLogger(JarsUrlCache.class.getName());

    private static final JarsUrlCache instance = new JarsUrlCache(2L, 1800L);
    ExternalJarsService externalJarsService = new ExternalJarsService();

    static JarsUrlCache getInstance() {
        return instance;
    }

    LoadingCache<String, List<URL>> cache;

    /**
     * Guava calls load on a cache miss for a directory key.
     */
    CacheLoader<String, List<URL>> loader = new CacheLoader<String, List<URL>>() {
        @Override
        public List<URL> load(@Nonnull String jarsDirectory) {
            return getJarPathList(jarsDirectory);
        }
    };

    private JarsUrlCache(Long maxSize, Long expirationInterval) {
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
                .build(loader);
    }

    List<URL> getServerJars() {
        try {
            // getJarPathList turns an IOException into an empty list, and that empty list is
            // cached like any other result. A directory that is missing at load time therefore
            // stays empty here until the entry expires or is invalidated.
            return cache.get(SystemProperties.getServerLibDir());
        }
        catch (Exception e) {
            log.error("Failed load serverJar list from " + SystemProperties.getServerLibDir() + ": " + ExceptionUtils.getCauseMessage(e), e);
            return new ArrayList<>();
        }
    }

    List<URL> getExternalJars() {
        String externalDirectory = externalJarsService.getExternalDirectory();
        // A null or empty directory returns early without touching the cache, because Guava
        // rejects null keys.
        if (externalDirectory == null || externalDirectory.isEmpty())
            return new ArrayList<>();

        try {
            return cache.get(externalDirectory);
        }
        catch (Exception e) {
            log.error("Failed load externalJars list from " + externalDirectory + ": " + ExceptionUtils.getCauseMessage(e), e);
            return new ArrayList<>();
        }
    }

    public void invalidateAll() {
        cache.invalidateAll();
    }

    private List<URL> getJarPathList(String directory) {
        if (directory == null || directory.isEmpty())
            return new ArrayList<>();

        // Files.list is not recursive, so jars in subdirectories are ignored. The stream is closed
        // by try-with-resources. The suffix and prefix checks are case-sensitive, so "A.JAR" is
        // skipped.
        try (Stream<Path> files = Files.list(Paths.get(directory))) {
            return files
                    .filter(Files::isRegularFile)
                    .filter(file -> file.getFileName().toString().endsWith(".jar"))
                    .filter(file -> !file.getFileName().toString().startsWith("ip-license-"))
                    .map(this::getURLFromPath)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }
        catch (IOException e) {
            log.error("Failed load jars from directory " + directory + ": " + ExceptionUtils.getCauseMessage(e));
            return new ArrayList<>();
        }
    }

    /**
     * Returns null on failure, and the caller's nonNull filter drops that path from the list.
     */
    private URL getURLFromPath(Path path) {
        try {
            return new File(path.toString()).toURI().toURL();
        }
        catch (Exception e) {
            log.error("Failed get URL from path: " + path.toString() + ": " + ExceptionUtils.getCauseMessage(e));
            return null;
        }
    }

}
