// Stand-in for the graph library EDU.auburn.VGJ, written from this project's use of it.
package EDU.auburn.VGJ.graph;

import java.util.Map;
import java.util.TreeMap;

/** The nodes of a graph by index. Adding a node sets the node's index. */
public class NodeList {
    private final TreeMap<Integer, Node> nodes_ = new TreeMap<Integer, Node>();

    /** Stores node at the lowest free index and returns that index. */
    public int addNode(Node node) {
        int index = 0;
        while (nodes_.containsKey(Integer.valueOf(index))) {
            index++;
        }
        addNodeAt(node, index);
        return index;
    }

    /** Stores node at the given index, replacing any node there. */
    public void addNodeAt(Node node, int index) {
        nodes_.put(Integer.valueOf(index), node);
        node.index_ = index;
    }

    /** The largest index in use, or -1 when the list is empty. */
    public int highestIndex() {
        return nodes_.isEmpty() ? -1 : nodes_.lastKey().intValue();
    }

    Node get(int index) {
        return nodes_.get(Integer.valueOf(index));
    }

    /** The node with the smallest index greater than index, or null. */
    Node after(int index) {
        Map.Entry<Integer, Node> next = nodes_.higherEntry(Integer.valueOf(index));
        return next == null ? null : next.getValue();
    }

    void remove(int index) {
        nodes_.remove(Integer.valueOf(index));
    }

    int size() {
        return nodes_.size();
    }
}
