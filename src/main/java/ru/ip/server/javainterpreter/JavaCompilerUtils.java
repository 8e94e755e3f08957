/*
 * Writes each class source (full class name to code) to a .java file under a destination folder,
 * compiles all of them there with the system Java compiler and turns the compiler's diagnostics
 * into readable error lines. The classpath given to the compiler is the JVM's own classpath, then
 * the caller's entries, then the platform lib path. Each error line names the failing source line,
 * counted from the enclosing class declaration. It is also logged and added to the context
 * messages.
 */
package ru.ip.server.javainterpreter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

import ru.ip.server.SystemProperties;
import ru.ip.server.SystemUtils;
import ru.ip.server.cache.ClassLibraryWorkspaceIdToListOfClassesCache;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;

/**
 * Класс, обеспечивающий проверку кода с помощью компилятора
 */
public class JavaCompilerUtils {
    private static final Log log = Log.getLogger(JavaCompilerUtils.class.getName());

    /**
     * Throwing here keeps the class from being instantiated, even through reflection.
     */
    private JavaCompilerUtils() {
        throw new IllegalStateException("JavaCompilerUtils");
    }


    /**
     * Записывает исходники классов (полное имя класса -> исходный код) в dstFolder и компилирует их туда же.
     *
     * @return список ошибок компиляции, пустой при успешной компиляции
     */
    @SuppressWarnings("squid:S2095")
    public static List<String> compileClasses(Map<String, String> classLibraryMap, String dstFolder,
                                              List<String> classPathList) {

        // Compile errors are returned, not thrown; any exception, including the
        // IllegalArgumentException thrown below, is wrapped in ServerException.
        try {
            // The finally block calls setJavaHomeJRE, so this switch is undone on every path,
            // including failure.
            SystemUtils.setJavaHomeJDK();

            List<File> javaFilesToCompile = new ArrayList<>();

            for (Map.Entry<String, String> classLibraryDef : classLibraryMap.entrySet()) {
                String className = classLibraryDef.getKey();
                String classDefinition = classLibraryDef.getValue();

                // For dstFolder "/tmp" and className "a.b.C" this gives "/tmp/a/b/C.java" on Unix,
                // so the file name and folders match the public class and its package.
                String srcJavaFile = FilenameUtils.concat(dstFolder, className.replace(".", File.separator)) + ".java";

                File classLibraryJavaFile = new File(srcJavaFile);
                // Failure to create the folders matters only if they still don't exist afterwards.
                if (!classLibraryJavaFile.getParentFile().exists() && !classLibraryJavaFile.getParentFile().mkdirs()) {
                    throw new IllegalArgumentException("JavaCompilerUtils.compileClasses: Не удалось создать файл '" + srcJavaFile + "'");
                }

                // Any earlier file at this path is overwritten.
                try (Writer writer = new FileWriter(classLibraryJavaFile)) {
                    writer.write(classDefinition);
                    writer.flush();
                }

                javaFilesToCompile.add(classLibraryJavaFile);
            }

            // This is null when the running Java home has no compiler.
            JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();

            if (compiler == null) {
                throw new IllegalArgumentException("JavaCompiler is NULL." +
                        " Check 'javaHomeJRE' system parameter. java.home is: " + System.getProperty("java.home"));
            }

            List<String> optionList = new ArrayList<>();
            // set compiler's classpath
            List<String> cpList = new ArrayList<>();
            // Classpath entries are searched in order, so the JVM's own classes win over the
            // caller's entries when class names collide.
            cpList.add(System.getProperty("java.class.path"));
            cpList.addAll(classPathList);
            cpList.add(CodeExecutorUtils.getPlatformLibPath());

            String fullClassPath = StringUtils.join(cpList, SystemProperties.getJavaClasspathSepChar());
            // -parameters keeps method parameter names in the compiled class files.
            optionList.addAll(Arrays.asList(
                    "-parameters",
                    "-classpath",
                    fullClassPath
            ));
            // set destination folder for compiler's target
            optionList.addAll(Arrays.asList("-d", dstFolder));

            // One collector serves both the file manager and the task, so all diagnostics land in
            // one place.
            DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();

            try (StandardJavaFileManager fileManager = compiler.getStandardFileManager(diagnostics, null, null)) {
                Iterable<? extends JavaFileObject> fileObjects = fileManager.getJavaFileObjectsFromFiles(javaFilesToCompile);

                JavaCompiler.CompilationTask task = compiler.getTask(null, fileManager, diagnostics, optionList, null, fileObjects);
                List<String> compilationErrors = new ArrayList<>();

                // On success the diagnostics are not read and the empty list is returned.
                if (!task.call()) {
                    log.warn("Обнаружены ошибки компиляции:");
                    log.warn("optionList: ");
                    log.warn("-parameters -classpath:\n" + CommonUtils.join(fullClassPath.split(SystemProperties.getJavaClasspathSepChar()), "\n"));
                    log.warn("-d: " + dstFolder);

                    compilationErrors = getCompilationErrors(diagnostics);
                    compilationErrors.forEach(errLine -> {
                        log.warn(errLine);
                        ContextUtils.addMessage(errLine, MessageType.ERROR);
                    });
                }
                // Компилируем ClassLibrary, необходимо сбросить кэш всех классов c ClassLibraries (инвалидируем всё)
                ClassLibraryWorkspaceIdToListOfClassesCache.getInstance().invalidateAll();
                // The class cache is cleared after both successful and failed compiles, before the
                // list is returned.
                return compilationErrors;
            }

        } catch (Exception e) {
            throw new ServerException("Failed to compile ClassLibrary", e);
        }
        finally {
            SystemUtils.setJavaHomeJRE();
        }
    }

    /**
     * Компилирует классы в JDK.
     *
     * @param classDefMap classFullName - > classForValidationStr
     * @return Ошибки компиляции.
     * <p>
     * Создаст файл класса в temp/classFullName.replace(".", File.Separator)
     */
    public static List<String> validateCompilationClasses(Map<String, String> classDefMap) {
        // Only platform paths are used here, unlike callers that also pass workspace jars.
        List<String> classPathList = new ArrayList<>();
        classPathList.add(CodeExecutorUtils.getPlatformClassPath());
        classPathList.add(CodeExecutorUtils.getPlatformLibPath());

        return compileClasses(classDefMap, System.getProperty("jboss.server.temp.dir"), classPathList);
    }

    /**
     * Builds one entry per diagnostic, in the collector's order.
     */
    public static List<String> getCompilationErrors(DiagnosticCollector<JavaFileObject> diagnostics) {
        List<String> errorList = new ArrayList<>();

        for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {

            StringBuilder sb = new StringBuilder();
            try {
                // A diagnostic not tied to a source file has a null source; its entry then holds
                // only the message.
                Optional<String> fileFullName = Optional.ofNullable((JavaFileObject) diagnostic.getSource())
                        .map(FileObject::getName);
                fileFullName.ifPresent(s -> sb.append(getFileLine(s, diagnostic.getLineNumber())).append(". "));
                sb.append("ERROR: ").append(diagnostic.getMessage(null)).append(".\n");
            } catch (Exception e) {
                // A diagnostic that cannot be formatted still yields a placeholder entry, so the
                // list keeps one entry per diagnostic.
                log.error("Failed to process compilation exception", e);
                // стектрейс пишется в лог, обработка остальных ошибок продолжается
                sb.append("Failed to process compilation exception, see log file for details");
            }
            errorList.add(sb.toString());
        }
        return errorList;
    }

    /**
     * Получить указанную строку в файле исходного кода
     */
    private static String getFileLine(String fileFullName, long lineNumber) {
        // Rereads the source file written by compileClasses to quote the failing line.
        try (BufferedReader br = new BufferedReader(new FileReader(fileFullName))) {

            String line;
            String lastClassName = null;
            Integer classLineNumber = 0;
            StringBuilder classInfo = new StringBuilder();
            int currentLineNumber = 1;
            while ((line = br.readLine()) != null) {
                if (line.contains("public static class") || line.contains("public class")) {
                    lastClassName = ExceptionUtils.getClassName(line);
                    classLineNumber = 0;
                }

                if (currentLineNumber == lineNumber) {
                    if (lastClassName != null) {
                        classInfo.append("Класс ").append(lastClassName)
                                .append(", Строка ").append(classLineNumber)
                                .append(": '").append(line).append("'");
                    } else {
                        classInfo.append("Строка: '").append(line).append("'");
                    }


                    return classInfo.toString();
                }
                classLineNumber++;
                currentLineNumber++;
            }

            // Returned when lineNumber is never reached, for example a position past the end of
            // the file or a negative value.
            return null;
        } catch (Exception e) {
            // The caller catches this and substitutes its placeholder text.
            throw new ServerException(e);
        }
    }
}
