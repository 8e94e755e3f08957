/*
 * Compiles workspace class libraries and checks one class library's source before it is saved. The
 * no-argument compileClassLibrary imports external jars, selects the active workspaces, compiles
 * each one through ClassLibrary and collects the error messages by workspace id. A failure in one
 * workspace is recorded and does not stop the loop. The DTO variant wraps the definition in a
 * nested class inside a temporary package, compiles it against the current jars, and throws when
 * there are compile errors. The metadata methods load the compiled Lib class and list its nested
 * classes, sorted by name.
 */
package ru.ip.server.classlibrary;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import ru.ip.server.Constants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.SystemProperties;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.javainterpreter.CodeExecutorUtils;
import ru.ip.server.javainterpreter.ExternalJarsService;
import ru.ip.server.javainterpreter.JavaCodeValidator;
import ru.ip.server.javainterpreter.JavaCompilerUtils;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.ExecutionTimer;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.rest.v2.response.classlibrary.ClassLibraryClassMetaResponse;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.OSUtils;
import ru.ip.server.utils.QueryUtils;

public class ClassLibraryUtils {
	/**
	 * The nested classes of this class are what the metadata methods report as library classes.
	 */
	private static final String FULL_LIB_CLASS_NAME = "ru.classlibrary.Lib";
	private static final String TEMP_CODE_VALIDATION_PACKAGE_NAME = "ru.ip.temp.code.validation";
	private static final ExternalJarsService externalJarsService = new ExternalJarsService();

	private ClassLibraryUtils() {

	}

	private static final Log log = Log.getLogger(ClassLibraryUtils.class.getName());

	/**
	 * Returns one entry per workspace id from the query. The list holds either the messages from
	 * ClassLibrary.compile or a single failure message.
	 */
	public static Map<Integer, List<String>> compileClassLibrary() {
		log.INFO("COMPILATION CLASS LIBRARY");
		ExecutionTimer timer = new ExecutionTimer(ClassLibraryUtils.class, "compileClassLibraryOnStartup");
		// External jars are imported once, before any workspace is compiled.
		externalJarsService.importExtJars();
		Map<Integer, List<String>> result = new HashMap<>();
		List<Integer> workspaceIds =
				QueryUtils.select(FieldNameConstants.WORKSPACE_ID)
						.from("Workspace")
						.where("isActive=1")
						.getIntegerList();
		for (Integer workspaceId : workspaceIds) {
			// The list is created here so the catch block has something to append to when the
			// constructor or compile throws.
			List<String> errorList = new ArrayList<String>();
			try {
				ClassLibrary cl = new ClassLibrary(workspaceId);
				errorList = cl.compile();
			} catch (Exception e) {
				ExceptionUtils.printStackTrace(e);
				log.error("Failed to compile ClassLibrary for WS #" + workspaceId + ": " + ExceptionUtils.getCauseMessage(e));
				errorList.add("Failed to compile ClassLibrary for WS #" + workspaceId + ": " + ExceptionUtils.getCauseMessage(e));
			}
			result.put(workspaceId, errorList);
		}
		timer.stop();
		return result;
	}

	/**
	 * Nothing is caught here, so exceptions reach the caller, and the result of compile is
	 * dropped.
	 */
	public static void compileClassLibrary(Integer workspaceId) {
		ClassLibrary cl = new ClassLibrary(workspaceId);
		cl.compile();
	}

	public static void compileClassLibrary(EntityDTO classLibraryDTO) {
		// Setting the environment variable __skipClassLibraryCompilation to true skips all
		// compilation and validation for the DTO.
		if (!ContextUtils.getBooleanEnvVar("__skipClassLibraryCompilation", false)) {
			builtClassAndValidateCode(classLibraryDTO);
		}
	}

	/**
	 * Сборка класс-прототипа для проверки java-кода ClassLibrary, а также валидация кода ClassLibrary
	 *
	 * @param classLibraryDTO - DTO классЛайбрари
	 */
	private static void builtClassAndValidateCode(EntityDTO classLibraryDTO) {
		// Cached jar paths are cleared before the classpath below is built from CodeExecutorUtils
		// paths.
		CodeExecutorUtils.invalidateJarsPathCache();
		String script = classLibraryDTO.getAsString("definition");
		String displayName = classLibraryDTO.getAsString("displayName");
		Integer recordId = classLibraryDTO.getId();
		// For example, displayName "Utils" with record id 42 gives "UtilsWithId42", and the key
		// becomes ru.ip.temp.code.validation.UtilsWithId42. The definition becomes the body of a
		// static nested class of TempClass, so it must compile as class members.
		String className = displayName + "WithId" + recordId;
		//Обертываем скрипт в класс, доступный для компиляции (содержит import, логер, главную обертку и класс-прототип)
		String classForValidation =
				"\n" +
				"class TempClass {\n" +
				"   private static final ru.ip.server.logging.Log log = ru.ip.server.logging.Log.getLogger(\"ClassLibraryUtils\");\n" +
				"   public static class " + className + " {\n" +
				"      " + script + "\n" +
				"   }}\n";
		String classFullName = TEMP_CODE_VALIDATION_PACKAGE_NAME + "." + className;
		String resultClassCode = "package " + TEMP_CODE_VALIDATION_PACKAGE_NAME + ";\n" +
				JavaInterpreter.enrichScript(classForValidation);

		Map<String, String> classDefMap = new HashMap<>();
		classDefMap.put(classFullName, resultClassCode);

		//Формируем папки с jar-файлами для сборки и пути сохранения файла
		List<String> classPath = new ArrayList<>();
		// These jars are looked up for the workspace in the context, not from the DTO. Each one
		// joins the classpath only if its file exists, and the platform paths are always added.
		String currentEntityJarPath = CodeExecutorUtils.getEntityClassJarPath(ContextUtils.getWorkspaceId());
		if (OSUtils.checkFileExists(currentEntityJarPath)) {
			classPath.add(currentEntityJarPath);
		}
		String currentClassLibraryJarPath = CodeExecutorUtils.getClassLibraryJarPath(ContextUtils.getWorkspaceId());
		if (OSUtils.checkFileExists(currentClassLibraryJarPath)) {
			classPath.add(currentClassLibraryJarPath);
		}
		classPath.add(CodeExecutorUtils.getPlatformClassPath());
		classPath.add(CodeExecutorUtils.getPlatformLibPath());

		// Output goes to the directory named by the jboss.server.temp.dir system property.
		List<String> errorMessages = JavaCompilerUtils.compileClasses(classDefMap, System.getProperty("jboss.server.temp.dir"), classPath);
		if (!CommonUtils.isEmpty(errorMessages)) {
			// Any non-empty error list ends in this generic exception, which does not carry the
			// messages, and the scroll check below is skipped.
			throw new ValidationException("Обнаружены ошибки при компиляции");
		}

		// An unclosed scroll only adds a warning message and does not block the save.
		if (!JavaCodeValidator.isScrollQueryClosed(script)) {
			ContextUtils.addMessage("Для classLibrary " + classLibraryDTO.getId() + " не закрыты все QueryUtils.scroll()", MessageType.WARNING);
		}
	}

	public static List<ClassLibraryClassMetaResponse> getWorkspaceClassLibraryClassesMapById(Integer workspaceId)
			throws IOException, ClassNotFoundException {
		// A null workspace id falls back to the system workspace.
		workspaceId = Optional.ofNullable(workspaceId).orElse(Constants.SYSTEM_WORKSPACE_ID);
		File file = new File(SystemProperties.getClassLibraryClassPath(workspaceId));
		URL url = file.toURI().toURL();
		URL[] urls = new URL[]{url};
		// The loader delegates to the context class loader and is closed when the try block exits,
		// after the response list is built.
		try (var urlClassLoader = new URLClassLoader(urls, Thread.currentThread().getContextClassLoader())) {
			// Class.getClasses returns the public member classes of Lib, including inherited
			// public ones.
			return buildClassLibraryMetaResponse(Arrays.asList(urlClassLoader.loadClass(FULL_LIB_CLASS_NAME).getClasses()));
		}
	}

	/**
	 * Anonymous classes are dropped and the rest are sorted by name, ignoring case. For example,
	 * "beta" and "Alpha" come out as Alpha, then beta.
	 */
	public static List<ClassLibraryClassMetaResponse> buildClassLibraryMetaResponse(List<Class<?>> libraryClasses) {
		return libraryClasses.stream()
				.filter(c -> !c.isAnonymousClass())
				.map(ClassLibraryClassMetaResponse::new)
				.sorted(Comparator.comparing(ClassLibraryClassMetaResponse::getName, String.CASE_INSENSITIVE_ORDER))
				.collect(Collectors.toList());
	}
}
