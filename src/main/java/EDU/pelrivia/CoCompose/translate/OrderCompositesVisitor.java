package EDU.pelrivia.CoCompose.translate;

import EDU.auburn.VGJ.graph.Node;
import EDU.pelrivia.CoCompose.lang.AbstractConcept;
import EDU.pelrivia.CoCompose.lang.Composite;
import EDU.pelrivia.CoCompose.lang.CompositeRole;
import EDU.pelrivia.CoCompose.lang.Model;
import EDU.pelrivia.CoCompose.lang.ModelVisitor;
import EDU.pelrivia.CoCompose.lang.PublishedConcept;
import EDU.pelrivia.CoCompose.util.CoComposeException;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * This visitor divides the AbstractConcepts in the Model for which accept is
 * called into composites. Subsequently, it orders the composites found using
 * the PublishedConcept relationship: a composite B depends on composites of
 * which a publication is contained in any of B's roles. The ordering consists
 * of returning the composites in a vector such that composites that are
 * depended on by other composites are placed first in the vector. The vector
 * is placed in this visitor's state after model traversal is completed and can
 * be found using the getComposites() method.
 */
public class OrderCompositesVisitor extends ModelVisitor implements Cloneable
{
	/**
	 * composites_ holds finished composites with dependencies first. visited_ holds every
	 * composite entered. A composite that is visited but not yet finished lies on the current
	 * dependency path.
	 */
	private Vector composites_ = new Vector();
	private Set visited_ = new HashSet();

	protected void addComposite(Composite composite)
	{
		composites_.add(composite);
	}

	protected boolean containsComposite(AbstractConcept composite)
	{
		return composites_.contains(composite);
	}

	protected boolean visited(Composite composite)
	{
		return visited_.contains(composite);
	}
	
	protected void addVisited(Composite composite)
	{
		visited_.add(composite);
	}

	protected Object clone()
	{
		OrderCompositesVisitor copy = null;
		try
		{
			copy = (OrderCompositesVisitor) super.clone();
			// The clone gets its own collections, so visiting with it leaves this visitor's state
			// untouched.
			copy.composites_ = new Vector(composites_);
			copy.visited_ = new HashSet(visited_);
		}
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
		}
		return copy;
	}

	/**
	 * Returns the composites found in a Model. The composites found in the
	 * Model are returned such that with respect to concept-publication
	 * relationships in the Model are placed before the composites depending on
	 * them.
	 */
	public List getComposites()
	{
		// The live list is returned, so a later reset or visit changes what callers hold.
		return composites_;
	}

	/**
	 * Restores the composites to be ordered and the visited composites to their
	 * empty state.
	 */
	public void reset()
	{
		// Call before reusing the visitor on another model. Otherwise composites from the earlier
		// run count as already ordered and are skipped.
		composites_.clear();
		visited_.clear();
	}

	/**
	 * Visits all AbstractConcepts in the Model that have not been ordered yet.
	 */
	public void visitModel(Model model) throws CoComposeException
	{
		if (log != null)
		{
			log.log("-- Started determining composite dependencies for "
					+ model.getName());
			log.incLogLevel();
		}
		try
		{
			Iterator concepts = model.getAbstractConcepts().iterator();
			while (concepts.hasNext())
			{
				AbstractConcept concept = (AbstractConcept) concepts.next();
				// Composites already ordered as a dependency of an earlier one are not visited
				// again.
				if (!containsComposite(concept))
				{
					concept.accept(this);
				}
			}
		}
		finally
		{
			if (log != null)
			{
				log.decLogLevel();
				log.log("-- Completed determining composite dependencies for "
						+ model.getName());
			}
		}
	}

	/**
	 * Visits all composites on which 'composite' depends. 'composite' is added
	 * to the end of {@link #composites_} after being visited.
	 */
	public void visitComposite(Composite composite) throws CoComposeException
	{
		Model model = composite.getModel();
		Enumeration roles = composite.getRoles();

		if (log != null)
		{
			log.log("Determining dependencies for composite "
					+ composite.getName());
			log.incLogLevel();
		}
		try
		{
			// Reaching a composite that was entered but not finished means a cycle. For example, A
			// publishes into B and B publishes into A.
			if (visited(composite))
			{
				// throw exception: a dependency loop was found
				if (log != null)
				{
					log.log("Dependency loop detected for "
						+ composite.getName());
				}
				throw new CoComposeException("Dependency loop detected for "
						+ composite.getName(), composite);
			}
			addVisited(composite);
			// visit composite
			while (roles.hasMoreElements())
			{
				CompositeRole role = (CompositeRole) roles.nextElement();

				// visit all PublishedConcepts whose composites this composite
				// depends on
				for (int child = role.firstChild(); child != -1; child = role
						.nextChild())
				{
					// Only published concepts create a dependency. Other children of a role are
					// ignored.
					Node node = model.getNodeFromIndex(child);
					if (node instanceof PublishedConcept)
					{
						PublishedConcept publ = (PublishedConcept) node;
						Composite dependentOn = publ.getComposite();
						// Finished composites are skipped, which keeps shared dependencies from
						// being reported as loops.
						if (!containsComposite(dependentOn))
						{
							dependentOn.accept(this);
						}
					}
				}
			}
			// Added only after all its dependencies, e.g. if B's role holds a publication of A,
			// the order is [A, B].
			addComposite(composite);
		}
		finally
		{
			if (log != null)
			{
				log.decLogLevel();
			}
		}
	}
}
