// Stands in for the support library's ArraySet: a java.util.Set handing on to android.util.ArraySet.
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * No valueAt or indexOf here, unlike the support library's ArraySet.
 */
public final class ArraySet<E> extends AbstractSet<E> {

    private final android.util.ArraySet<E> set = new android.util.ArraySet<>();

    @Override
    public boolean add(E element) {
        return set.add(element);
    }

    @Override
    public boolean remove(Object element) {
        return set.remove(element);
    }

    @Override
    public boolean contains(Object element) {
        return set.contains(element);
    }

    @Override
    public Iterator<E> iterator() {
        return set.iterator();
    }

    @Override
    public int size() {
        return set.size();
    }
}
