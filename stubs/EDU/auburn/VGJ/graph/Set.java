// Stand-in for the graph library EDU.auburn.VGJ, written from this project's use of it.
package EDU.auburn.VGJ.graph;

import java.util.TreeSet;

/** A set of non-negative ints (node indices), kept in ascending order. */
public class Set {
    private final TreeSet<Integer> elements_ = new TreeSet<Integer>();

    public int numberOfElements() {
        return elements_.size();
    }

    /** The smallest element, or -1 when the set is empty. */
    public int first() {
        return elements_.isEmpty() ? -1 : elements_.first().intValue();
    }

    /** The smallest element greater than value, or -1 when there is none. */
    int after(int value) {
        Integer next = elements_.higher(Integer.valueOf(value));
        return next == null ? -1 : next.intValue();
    }

    void add(int value) {
        elements_.add(Integer.valueOf(value));
    }

    void remove(int value) {
        elements_.remove(Integer.valueOf(value));
    }

    boolean contains(int value) {
        return elements_.contains(Integer.valueOf(value));
    }

    int[] toArray() {
        int[] result = new int[elements_.size()];
        int i = 0;
        for (Integer value : elements_) {
            result[i++] = value.intValue();
        }
        return result;
    }
}
