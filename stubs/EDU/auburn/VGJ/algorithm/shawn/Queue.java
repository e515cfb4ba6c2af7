// Stand-in for the graph library EDU.auburn.VGJ, written from this project's use of it.
package EDU.auburn.VGJ.algorithm.shawn;

import java.util.ArrayDeque;

/** A first-in first-out queue of ints: pop returns the value pushed earliest. */
public class Queue {
    private final ArrayDeque<Integer> items_ = new ArrayDeque<Integer>();

    public Queue() {
    }

    public void push(int value) {
        items_.addLast(Integer.valueOf(value));
    }

    public int pop() {
        return items_.removeFirst().intValue();
    }

    public boolean isEmpty() {
        return items_.isEmpty();
    }
}
