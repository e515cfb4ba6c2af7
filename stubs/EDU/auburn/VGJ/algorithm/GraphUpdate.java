// Stand-in for the graph library EDU.auburn.VGJ, written from this project's use of it.
package EDU.auburn.VGJ.algorithm;

import EDU.auburn.VGJ.util.DRect;

/** What a graph algorithm may ask of the view that shows the graph. */
public interface GraphUpdate {
    /** Redraws the graph, refitting the view bounds when adjustBounds is true. */
    void update(boolean adjustBounds);

    /** The visible part of the graph, in model coordinates. */
    DRect windowRect();
}
