/*
 * Turns the classlibrary records of one workspace into a single Java source and compiles it in a
 * throwaway folder. Only when compilation succeeds does it copy the class files into the
 * workspace's class library folder, pack them into the workspace jar and invalidate the
 * compiled-code caches. compile drives this whole path, and the temporary build folder is removed
 * on every outcome. An IOException is rethrown as a ServerException.
 */
package ru.ip.server.classlibrary;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheUpdater;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.javainterpreter.CodeExecutorUtils;
import ru.ip.server.javainterpreter.JavaCompilerUtils;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.OSUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Библиотека классов рабочего пространства: записи classlibrary собираются вложенными классами
 * (по displayName) в класс ru.classlibrary.Lib, который компилируется в jar рабочего пространства.
 * Код скриптов обращается к ним как Lib.ИмяКласса.
 */
public class ClassLibrary {
    private static final Log log = Log.getLogger(ClassLibrary.class);

    /**
     * The single source handed to the compiler is keyed by this fully qualified name, so its class
     * files land under the package path.
     */
    private static final String LIB_CLASS_FULL_NAME = Constants.PACKAGE_CLASS_LIBRARY + "." + Constants.CLASSNAME_CLASS_LIBRARY;

    private final Integer workspaceId;

    public ClassLibrary(Integer workspaceId) {
        this.workspaceId = workspaceId;
    }

    /**
     * Compiles the workspace's classes and, without errors, replaces its jar.
     *
     * @return the compilation errors, empty on success
     */
    public List<String> compile() {
        // The records come in the order the query returns them, and that becomes the order of the
        // nested classes in the source.
        List<EntityDTO> classes = QueryUtils.select()
                .from(EntityNameConstants.CLASSLIBRARY_NAME)
                .where(FieldNameConstants.WORKSPACE_ID + "=:_ws_id")
                .bind("_ws_id", workspaceId)
                .getRecordList();
        // the classes stay in the workspace's class library folder, where ClassLibraryUtils loads them from; the jar beside them.
        // They are compiled apart first, so that a failed compile leaves the last good classes and jar in place.
        String dstFolder = SystemProperties.getClassLibraryClassPath(workspaceId);
        // The package name is turned into a relative directory path, for example a.b becomes a/b.
        // It is used both in the build folder and in the destination.
        String packagePath = Constants.PACKAGE_CLASS_LIBRARY.replace('.', '/');
        Path buildFolder = null;
        try {
            buildFolder = Files.createTempDirectory("classlibrary-ws" + workspaceId);
            List<String> classPath = new ArrayList<>();
            String entityJarPath = CodeExecutorUtils.getEntityClassJarPath(workspaceId);
            // The entity jar joins the class path only if the file exists, so compiling does not
            // depend on it being present.
            if (OSUtils.checkFileExists(entityJarPath)) {
                classPath.add(entityJarPath);
            }
            classPath.add(CodeExecutorUtils.getPlatformClassPath());
            List<String> errors = JavaCompilerUtils.compileClasses(
                    Collections.singletonMap(LIB_CLASS_FULL_NAME, buildSource(classes)), buildFolder.toString(), classPath);
            // On errors the destination is left untouched and the error list is returned, while
            // the finally block still removes the build folder.
            if (!errors.isEmpty()) {
                log.warn("ClassLibrary of workspace " + workspaceId + " has " + errors.size()
                        + " compilation errors, the last compiled classes stay:\n" + String.join("", errors));
                return errors;
            }
            File packageFolder = new File(dstFolder, packagePath);
            // Deleting the old package folder before the copy keeps class files of removed or
            // renamed library classes from lingering.
            FileUtils.deleteDirectory(packageFolder);
            FileUtils.copyDirectory(buildFolder.resolve(packagePath).toFile(), packageFolder);
            // The jar is built from the destination folder after the copy, so it holds exactly the
            // classes just compiled.
            writeJar(Paths.get(dstFolder), Paths.get(CodeExecutorUtils.getClassLibraryJarPath(workspaceId)));
            CodeExecutorUtils.invalidateCompiledCodeCache();
            CacheUpdater.updateClassLibraryClasses(workspaceId);
            log.info("ClassLibrary of workspace " + workspaceId + " compiled: " + classes.size() + " classes");
            return errors;
        } catch (IOException e) {
            throw new ServerException("Failed to build ClassLibrary of workspace " + workspaceId, e);
        } finally {
            if (buildFolder != null) {
                FileUtils.deleteQuietly(buildFolder.toFile());
            }
        }
    }

    private static String buildSource(List<EntityDTO> classes) {
        StringBuilder sb = new StringBuilder("\npublic class ").append(Constants.CLASSNAME_CLASS_LIBRARY).append(" {\n")
                .append("   private static final ru.ip.server.logging.Log log = ru.ip.server.logging.Log.getLogger(\"ClassLibrary\");\n");
        for (EntityDTO classDTO : classes) {
            // Each record becomes a public static nested class named by displayName, with its
            // definition text pasted in as the body. A displayName that is not a valid identifier,
            // or that repeats another, surfaces as a compilation error.
            sb.append("   public static class ").append(classDTO.getAsString("displayName")).append(" {\n")
                    .append("      ").append(classDTO.getAsString("definition")).append("\n   }\n");
        }
        sb.append("}\n");
        // The package line is placed in front after enrichScript has processed the class text.
        return "package " + Constants.PACKAGE_CLASS_LIBRARY + ";\n" + JavaInterpreter.enrichScript(sb.toString());
    }

    /**
     * Packs the compiled classes of the library's package into the jar, replacing it.
     */
    private static void writeJar(Path classesFolder, Path jarPath) throws IOException {
        Files.createDirectories(jarPath.getParent());
        Path packageFolder = classesFolder.resolve(Constants.PACKAGE_CLASS_LIBRARY.replace('.', '/'));
        List<Path> classFiles;
        try (Stream<Path> files = Files.walk(packageFolder)) {
            classFiles = files.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList());
        }
        // The jar is written to a .tmp sibling and then moved over the target, so the previous jar
        // stays intact if packing fails midway.
        Path tmpJar = jarPath.resolveSibling(jarPath.getFileName() + ".tmp");
        try (OutputStream out = Files.newOutputStream(tmpJar); JarOutputStream jar = new JarOutputStream(out)) {
            for (Path classFile : classFiles) {
                // Entry names are relative to the classes folder and use forward slashes whatever
                // the OS separator is, as the jar format expects.
                jar.putNextEntry(new JarEntry(classesFolder.relativize(classFile).toString().replace(File.separatorChar, '/')));
                Files.copy(classFile, jar);
                jar.closeEntry();
            }
        }
        Files.move(tmpJar, jarPath, StandardCopyOption.REPLACE_EXISTING);
    }
}
