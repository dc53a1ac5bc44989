package org.apache.dubbo.mw.sgp;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documented information.
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Information {

  /**
   * If more than one information, please input {@code {"information1", "information2"}}.
   * Pay attention: the curly braces.
   *
   * @return the information.
   */
  String[] values();
}
