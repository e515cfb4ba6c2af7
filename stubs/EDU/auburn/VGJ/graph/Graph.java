// Stand-in for the graph library EDU.auburn.VGJ, written from this project's use of it.
package EDU.auburn.VGJ.graph;

import java.awt.Point;
import java.util.Hashtable;

import EDU.auburn.VGJ.util.DPoint3;

/**
 * An undirected graph. Its state is the four protected structures, which subclasses may fill
 * directly: the node list (which sets node indices), the edges by Point(tail index, head index),
 * the nodes by Integer id, and the lowest unused id. Every query reads these structures.
 * Removal goes through the overridable removeNode(int) and removeEdge(int, int).
 */
public class Graph {
    protected NodeList nodeList_ = new NodeList();
    protected Hashtable edges_ = new Hashtable();
    protected Hashtable idHash_ = new Hashtable();
    protected int lastTopId_ = 0;

    public Graph() {
    }

    /** The node with the lowest index, or null when the graph is empty. */
    public Node firstNode() {
        return nodeList_.after(-1);
    }

    /** The node with the next higher index than n (which may have been removed), or null. */
    public Node nextNode(Node n) {
        return nodeList_.after(n.getIndex());
    }

    public Node getNodeFromIndex(int index) {
        return nodeList_.get(index);
    }

    /** The node at the index, or null. */
    public Node nodeFromIndex(int index) {
        return nodeList_.get(index);
    }

    public Node getNodeFromId(int id) {
        return (Node) idHash_.get(Integer.valueOf(id));
    }

    /** The index of the node, or -1 when it is not in this graph. */
    public int getIndexFromNode(Node n) {
        return nodeList_.get(n.getIndex()) == n ? n.getIndex() : -1;
    }

    public int numberOfNodes() {
        return nodeList_.size();
    }

    public boolean isDirected() {
        return false;
    }

    /**
     * Removes the node at the index with all its edges (through removeEdge(int, int)) and its id
     * entry; nothing happens when the slot is empty. The node keeps its index.
     */
    public synchronized void removeNode(int index) {
        Node node = nodeList_.get(index);
        if (node == null) {
            return;
        }
        int[] children = node.getChildren().toArray();
        for (int i = 0; i < children.length; i++) {
            removeEdge(index, children[i]);
        }
        nodeList_.remove(index);
        if (node.getIdObject() != null && idHash_.get(node.getIdObject()) == node) {
            idHash_.remove(node.getIdObject());
        }
    }

    /** Removes the node through removeNode(int), if it is the node at its index. */
    public synchronized void removeNode(Node n) {
        if (n != null && nodeList_.get(n.getIndex()) == n) {
            removeNode(n.getIndex());
        }
    }

    /** Removes the edges a-b and b-a and the child marks of both ends, where present. */
    public synchronized void removeEdge(int a, int b) {
        edges_.remove(new Point(a, b));
        edges_.remove(new Point(b, a));
        Node nodeA = nodeList_.get(a);
        Node nodeB = nodeList_.get(b);
        if (nodeA != null) {
            nodeA.removeChild(b);
        }
        if (nodeB != null) {
            nodeB.removeChild(a);
        }
    }

    /** Removes the edge through removeEdge(int, int). */
    public synchronized void removeEdge(Edge e) {
        removeEdge(e.tail().getIndex(), e.head().getIndex());
    }

    /** The edge stored for (tail, head), or null. */
    public Edge getEdge(int tail, int head) {
        return (Edge) edges_.get(new Point(tail, head));
    }

    /** The bend points of the edge (tail, head), or null when there is no such edge. */
    public DPoint3[] getEdgePathPoints(int tail, int head) {
        Edge e = getEdge(tail, head);
        return e == null ? null : e.points();
    }
}
