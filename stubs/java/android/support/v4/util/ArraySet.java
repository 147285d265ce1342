// Stand-in for the support library's ArraySet (android.support.v4.util); the platform's
// android.util.ArraySet is final, so this is a plain Set.
package android.support.v4.util;

import java.util.LinkedHashSet;

public final class ArraySet<E> extends LinkedHashSet<E> {
}
