package EDU.pelrivia.CoCompose.lang;

import EDU.auburn.VGJ.graph.Edge;
import EDU.auburn.VGJ.graph.GMLobject;
import EDU.auburn.VGJ.graph.Node;
import EDU.auburn.VGJ.util.DPoint3;
import EDU.pelrivia.CoCompose.util.CoComposeException;

import java.awt.Color;

/**
 * A <code>Link</code> joins two concepts of a model (tail, head); it is an
 * edge of the model's graph.
 */
public class Link extends Edge {
	public static final Color DEFAULT_EDGE_COLOR = new Color(153, 0, 51);

	public Link(Node tail, Node head, DPoint3[] points) { super(tail, head, points); }

	/** Builds the link from the GML <code>edge</code> object written by Model.linkToXML. */
	public Link(Node tail, Node head, GMLobject edgeGml) { super(tail, head, edgeGml); }

	/** Copies the bend points of <code>from</code> onto the new ends. */
	public Link(Node tail, Node head, Edge from) { super(tail, head, from); }

	public void accept(ModelVisitor visitor) throws CoComposeException {
		visitor.visitLink(this);
	}
}
