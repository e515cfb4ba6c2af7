/*
 * Clears the form of every concept in a visited model by walking the concepts with firstConcept
 * and nextConcept and dispatching each one back to visitConcept, which sets its form to an empty
 * string. Once the walk ends, even by an exception, the ModelUpdate from getUpdate() is told
 * update(false).
 */
package EDU.pelrivia.CoCompose.translate;

import EDU.pelrivia.CoCompose.gui.ModelUpdate;
import EDU.pelrivia.CoCompose.lang.Concept;
import EDU.pelrivia.CoCompose.lang.Model;
import EDU.pelrivia.CoCompose.lang.ModelVisitor;
import EDU.pelrivia.CoCompose.util.CoComposeException;

/**
 * This visitor resets the forms of all concepts found in the
 * models visited
 */
public class ResetFormsVisitor extends ModelVisitor
{
	/**
	 * Resets forms of all concepts contained in the model
	 */
	public void visitModel(Model model) throws CoComposeException
	{
		ModelUpdate update = getUpdate();

		if (log != null)
		{
			log.log("-- Started resetting concept forms for "
					+ model.getName());
			log.incLogLevel();
		}
		try
		{
			Concept concept = model.firstConcept();
			while (concept != null)
			{
				concept.accept(this);
				concept = model.nextConcept(concept);
			}
		}
		finally
		{
			if (log != null)
			{
				log.decLogLevel();
				log.log("-- Completed resetting concept forms for "
						+ model.getName());
			}
			// This sits in the finally block so the update still happens when resetting one of the
			// concepts throws.
			if (update != null)
			{
				update.update(false);
			}
		}
	}
	
	public void visitConcept(Concept concept) throws CoComposeException
	{
		if (log != null)
		{
			log.log("Resetting concept form for "
					+ concept.getName());
			log.incLogLevel();
		}
		try
		{
			concept.setForm("");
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
