package translate;

import EDU.pelrivia.CoCompose.lang.Concept;
import EDU.pelrivia.CoCompose.lang.Model;
import EDU.pelrivia.CoCompose.translate.GenerateImplementationVisitor;
import EDU.pelrivia.CoCompose.util.CoComposeException;

/**
 * Generates Java for a translated model: every concept gets the text of its Implementation for
 * its form (or an empty class or interface), the composites' generators add their members, and
 * each concept is written to OUTPUT_DIR as <name>.java, next to the model's dump.
 */
public class JavaImplementationVisitor extends GenerateImplementationVisitor
{
	public String getTargetLanguage()
	{
		return "Java";
	}

	public void visitConcept(Concept concept) throws CoComposeException
	{
		super.visitConcept(concept);
		String impl = getImplementation(concept, concept.getForm(), false);
		if (impl.length() == 0) {
			String kind = concept.getForm().equals("Interface") ? "interface" : "class";
			impl = "public " + kind + " " + concept.getName() + " {\n}\n";
		}
		setImpl(concept, impl);
	}

	public void visitModel(Model model) throws CoComposeException
	{
		super.visitModel(model);
		for (Concept concept = model.firstConcept(); concept != null; concept = model.nextConcept(concept)) {
			writeFile(OUTPUT_DIR, concept.getName() + ".java", getImpl(concept));
		}
		dumpImplementation(model, OUTPUT_DIR);
	}
}
