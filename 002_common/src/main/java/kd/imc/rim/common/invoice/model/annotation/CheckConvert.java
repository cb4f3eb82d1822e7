/*
 * Marks a model field with the check or download result keys that ConvertFieldUtil reads, and is
 * kept at runtime for reflection.
 */
package kd.imc.rim.common.invoice.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 查验结果中取值的字段名，按顺序取第一个有值的
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CheckConvert {
    String[] keys();
}
