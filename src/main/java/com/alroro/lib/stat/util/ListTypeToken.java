/*
 * Describes List<T> as a ParameterizedType so reflection-driven deserializers such as Gson can
 * build a list whose element class is only known at run time.
 */
package com.alroro.lib.stat.util;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

public class ListTypeToken<T> implements ParameterizedType {
  private Class<?> elementType;
  public ListTypeToken(Class<T> elementType) {
    this.elementType = elementType;
  }

  @Override
  public Type[] getActualTypeArguments() {
    return new Type[] {elementType};
  }

  @Override
  public Type getRawType() {
    return List.class;
  }

  @Override
  public Type getOwnerType() {
    return null;
  }
}
