package ru.ip.server.logic.system;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Предназначен для указания имени таблицы у класса который содержит логику на события сохранения и удаления
 * записи таблицы
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface SystemTableName {
    /**
     * Read by reflection at startup, hence RUNTIME retention; compared after
     * CommonUtils.toSystemCase.
     */
    String name() default "";
}
