package constraints;

import EDU.pelrivia.CoCompose.lang.AbstractConcept;
import EDU.pelrivia.CoCompose.lang.Concept;
import EDU.pelrivia.CoCompose.util.CoComposeException;
import EDU.pelrivia.CoCompose.util.Constraint;

import java.util.Iterator;
import javax.lang.model.SourceVersion;

/**
 * The concepts linked to a composite or to a role become Java types and members named after
 * them, so their names must be Java identifiers (no keywords).
 */
public class JavaIdentifiers implements Constraint
{
	public void check(AbstractConcept concept) throws CoComposeException
	{
		for (Iterator nodes = concept.getModel().getLinkedNodes(concept).iterator(); nodes.hasNext();) {
			Object node = nodes.next();
			if (node instanceof Concept && !SourceVersion.isName(((Concept)node).getName())) {
				throw new CoComposeException("\"" + ((Concept)node).getName()
					+ "\" is not a Java identifier", (Concept)node);
			}
		}
	}
}
