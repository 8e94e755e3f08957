/*
 * Maps table names to the save/delete hook objects that handle them. A single instance is built
 * when the class loads. Its constructor scans this package with Reflections for implementations of
 * SystemLogicInterface, creates each through its no-argument constructor, and registers those
 * annotated with SystemTableName under their table name after CommonUtils.toSystemCase. Lookups
 * normalize the name the same way and fall back to a shared DefaultSystemLogic. There is only one
 * hook object per table, so every save of that table goes through the same object.
 */
package ru.ip.server.logic.system;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.reflections.Reflections;

import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;

/**
 * Предназначен создания маппинга записи таблицы на класс, который содержит системную логику по ее сохранению
 */
public class SystemLogicMapping {
    private static final Log log = Log.getLogger(SystemLogicMapping.class.getName());

    public static final String SYSTEM_LOGIC_CLASSES_PACKAGE_NAME = SystemLogicInterface.class.getPackage().getName();

    /**
     * Ключом маппинга является имя таблицы, приведенное через CommonUtils.toSystemCase,
     * а значением экземпляр класса, реализующего SystemLogicInterface
     */
    private final Map<String, SystemLogicInterface> mapping = new HashMap<>();
    private final SystemLogicInterface defaultLogic;
    /**
     * Declared after log because static fields initialize in textual order and the constructor
     * already writes to log.
     */
    private static final SystemLogicMapping instance = new SystemLogicMapping();

    private SystemLogicMapping() {
        log.info("Initialize SystemLogicMapping");
        initSystemLogicMapping();
        // This fallback is separate from any DefaultSystemLogic object the scan creates; the scan
        // leaves that one unregistered.
        defaultLogic = new DefaultSystemLogic();
    }

    public static SystemLogicMapping getInstance() {
        return instance;
    }

    public SystemLogicInterface getSystemLogicClass(String systemTableName) {
        // Any table without a registered class, including a null result from the map, gets the
        // default logic.
        return Optional.ofNullable(mapping.get(CommonUtils.toSystemCase(systemTableName))).orElse(defaultLogic);
    }

    private void addToMapping(String systemTableName, SystemLogicInterface systemLogicClass) {
        log.info("Register logic tableName " + systemTableName + " with class: " + systemLogicClass.getClass().getName());
        // A second class with the same normalized table name replaces the first in the map.
        mapping.put(CommonUtils.toSystemCase(systemTableName), systemLogicClass);
    }

    /**
     * Public and reusable: a later call adds fresh objects to the same map, replacing entries with
     * the same key.
     */
    public void initSystemLogicMapping() {
        final Reflections reflections = new Reflections(SYSTEM_LOGIC_CLASSES_PACKAGE_NAME);
        final Set<Class<? extends SystemLogicInterface>> classes = reflections.getSubTypesOf(SystemLogicInterface.class);

        for (Class<? extends SystemLogicInterface> item : classes) {
            final SystemTableName annotation = item.getAnnotation(SystemTableName.class);
            // Every found class is instantiated before its annotation is checked, so classes
            // without the annotation are constructed too.
            final SystemLogicInterface logicClass = createInstance(item);

            if (logicClass == null) {
                continue;
            }

            if (annotation != null) {
                addToMapping(annotation.name(), logicClass);
            } else {
                // DefaultSystemLogic has no annotation, so it is excluded from the warning.
                if (DefaultSystemLogic.class != item) {
                    log.warn("Skip not annotated SystemLogic class " + item.getName() + " (Please provide @" + SystemTableName.class.getSimpleName() + "(name = ...) annotation or remove implementation of " + SystemLogicInterface.class.getSimpleName());
                }
            }
        }
    }

    private SystemLogicInterface createInstance(Class<? extends SystemLogicInterface> clazz) {
        if (clazz == null) {
            return null;
        }

        try {
            // Requires a reachable no-argument constructor; interfaces, abstract classes or
            // failing constructors are logged, and null is returned.
            return clazz.newInstance();
        } catch (Exception e) {
            log.error("Failed create new instance of class " + clazz.getName() + ": " + ExceptionUtils.getCauseMessage(e), e);
        }

        return null;
    }
}
