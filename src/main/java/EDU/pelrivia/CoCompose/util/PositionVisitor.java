package EDU.pelrivia.CoCompose.util;

import EDU.auburn.VGJ.graph.Edge;
import EDU.auburn.VGJ.graph.Node;
import EDU.pelrivia.CoCompose.gui.ModelUpdate;
import EDU.pelrivia.CoCompose.lang.AbstractConcept;
import EDU.pelrivia.CoCompose.lang.Composite;
import EDU.pelrivia.CoCompose.lang.Link;
import EDU.pelrivia.CoCompose.lang.Model;
import EDU.pelrivia.CoCompose.lang.ModelVisitor;

import java.util.Enumeration;

/**
Copies the positions of the concepts in the provided source-model to
the visited model.
*/
public class PositionVisitor extends ModelVisitor
{
   /**
   Constructor, source model needed in which to lookup the concepts
   that should be updated.
   @param source Source to be parsed.
   */
   public PositionVisitor(Model source) { sourceModel_ = source; }

   /**
   Get the source model, the model concepts of which are used to
   update the composition concepts.
   @return The source model.
   */
   protected Model getSourceModel() { return(sourceModel_); }

   // Visitor pattern.

   /**
   Locates all top-level elements in the provided model, then visits
   these elements. Links are visited at the end assuming that nodes
   have by then already been given their correct position.
   @param m Model to visit.
   */
   public void
   visitModel(Model m)
      throws CoComposeException
   {
      // We keep a copy of this object to ensure that links
      // will be inserted in the correct model.
      thisModel_ = m;
      // Top-level nodes only.
      for (Node n = m.firstFreeNode();
           n != null;
           n = m.nextFreeNode(n))
      {
         // Nodes that are not AbstractConcepts are skipped.
         if (n instanceof AbstractConcept)
         {
            // Offsets are saved before the visit, which may move the node, so that visitComposite
            // can restore them.
            if (n instanceof Composite)
               ((Composite)n).saveOffsets();
            ((AbstractConcept)n).accept(this);
         }
      }
      // Now lines
      for (Enumeration e = m.getLinks();
           e.hasMoreElements();)
      {
         // Links come after nodes because visitLink finds source nodes by the endpoint positions
         // copied just before.
         Link l = (Link)e.nextElement();
         l.accept(this);
      }
   }

   /**
   Looks for the same-name concept in the source model in the same
   namespace (realm name), then assigns the position of the found
   concept to the provided one.
   @param con Concept to visit.
   */
   public void
   visitAbstractConcept(AbstractConcept con)
      throws CoComposeException
   {
      Model source = getSourceModel();
      Model parsing = con.getModel();
      AbstractConcept ac;
      String realm = con.getUniqueRealm().getName();
      ModelUpdate mu = getUpdate();

      // Attempt: as encoded in the node's model name.
      if (realm.equals(parsing.getName()))
         realm = source.getName();
      // A realm equal to the visited model's name is first mapped to the source model's name.
      ac = source.getAbstractConcept(con.getName(), realm);
      if (ac == null)
      {
         // Now again, the namespace may be encoded in the uniquerealm name
         realm = realm.substring(realm.lastIndexOf('_') + 1);
         // Uses the part after the last '_', e.g. "Comp_Alpha" gives "Alpha". With no '_' the
         // realm stays unchanged.
         ac = source.getAbstractConcept(con.getName(), realm);
      }
      if (ac == null)
      {
         // Last resort is a lookup by id. A found node that is not an AbstractConcept throws
         // ClassCastException.
         ac = (AbstractConcept)source.getNodeFromId(con.getId());
      }
      if (ac != null)
      {
         // With no match the position is silently left as it is.
         con.setPosition(ac.getPosition3());
         if (mu != null)
            mu.update(false);
      }
   }

   /**
   Restores the composite's offsets and updates the display.
   @param c Composite to visit.
   */
   public void
   visitComposite(Composite c)
      throws CoComposeException
   {
      ModelUpdate mu = getUpdate();
      c.restoreOffsets();
      if (mu != null)
         mu.update(false);
   }

   /**
   Locates if the link is present in the source model. If
   so, a link with its edge is inserted in the visited model.
   @param l Link to visit.
   */
   public void
   visitLink(Link l)
      throws CoComposeException
   {
      Model source = getSourceModel();
      Node top = l.tail();
      Node toh = l.head();
      // Endpoints are matched by position, so they must already hold the source positions.
      Node ntop =
         source.getNodeAt(top.getPosition3());
      Node ntoh =
         source.getNodeAt(toh.getPosition3());
      ModelUpdate mu = getUpdate();

      if (   (ntoh != null)
          && (ntop != null) )
      {
         Edge e = source.getEdge(ntop.getIndex(), ntoh.getIndex());
         // A source edge with no points is not copied.
         if (   (e != null)
             && (e.points().length > 0) )
         {
            // A new link is inserted; the visited link itself is left as it is.
            l = new Link(top, toh, e);
            // thisModel_ is set only in visitModel, so visiting a link on its own inserts nothing.
            if (thisModel_ != null)
            {
               thisModel_.insertLink(l);
               if (mu != null)
                  mu.update(false);
            }
         }
      }
   }

// Data members.
private Model sourceModel_;
private Model thisModel_ = null;

}
