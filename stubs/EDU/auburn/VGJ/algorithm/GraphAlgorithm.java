// Stand-in for the graph library EDU.auburn.VGJ, written from this project's use of it.
package EDU.auburn.VGJ.algorithm;

import EDU.auburn.VGJ.graph.Graph;

/** An algorithm run on a graph, for example a layout. */
public interface GraphAlgorithm {
    /** Runs the algorithm on g and returns a message, or null. */
    String compute(Graph g, GraphUpdate update);
}
