package ru.ip.server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

import ru.ip.server.exception.ServerException;

/**
 * Системные действия сервера: выбор JDK/JRE для java.home и чтение ресурсов приложения.
 */
public final class SystemUtils {

    private static final String JAVA_HOME_PROPERTY = "java.home";

    private SystemUtils() {
    }

    /**
     * Points java.home at the JDK of system.properties (javaHomeJDK), for compiling code.
     */
    public static void setJavaHomeJDK() {
        System.setProperty(JAVA_HOME_PROPERTY, SystemProperties.getJavaHomeJDK());
    }

    /**
     * Points java.home back at the JRE of system.properties (javaHomeJRE).
     */
    public static void setJavaHomeJRE() {
        System.setProperty(JAVA_HOME_PROPERTY, SystemProperties.getJavaHomeJRE());
    }

    /**
     * Reads a resource of the application's class path as UTF-8 text.
     */
    public static String getResourceFileAsString(String fileName) {
        try (InputStream inputStream = SystemUtils.class.getClassLoader().getResourceAsStream(fileName)) {
            if (inputStream == null) {
                throw new ServerException("Resource file " + fileName + " not found");
            }
            return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ServerException("Failed to read resource file " + fileName, e);
        }
    }
}
