// Stand-in for the Android support library: ArraySet is a java.util set.
package android.support.v4.util;

import java.util.HashSet;

/**
 * No index access such as valueAt, unlike the library's ArraySet.
 */
public class ArraySet<E> extends HashSet<E> {
}
