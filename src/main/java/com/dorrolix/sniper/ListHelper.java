/*
 * Wraps Collections.singletonList, which returns an immutable list holding only the given item.
 */
package com.dorrolix.sniper;

import java.util.Collections;
import java.util.List;

class ListHelper {

  static <T> List<T> singletonList(T item) {
    return Collections.singletonList(item);
  }
}
