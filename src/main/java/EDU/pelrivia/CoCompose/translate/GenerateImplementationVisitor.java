/*
 * Generates target-language code from a model by visiting it, with subclasses naming the language
 * through getTargetLanguage. visitModel checks the model, records each Concept's form in forms_,
 * builds a FormConstraintsVisitor that shares that table, then visits Concepts before Composites.
 * For each Composite, visitComposite tries its implementation generators until one passes its
 * constraint check and its plugin class, loaded by name, is applied with this visitor. Generated
 * text is kept in impls_ keyed by Concept or UniqueRealm, and dumpImplementation writes every
 * entry to one dump file.
 */
package EDU.pelrivia.CoCompose.translate;

import EDU.pelrivia.CoCompose.lang.AbstractConcept;
import EDU.pelrivia.CoCompose.lang.Composite;
import EDU.pelrivia.CoCompose.lang.Concept;
import EDU.pelrivia.CoCompose.lang.Model;
import EDU.pelrivia.CoCompose.lang.ModelVisitor;
import EDU.pelrivia.CoCompose.util.CoComposeException;
import EDU.pelrivia.CoCompose.util.UniqueRealm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

abstract public class GenerateImplementationVisitor extends ModelVisitor
{
	// The path in which the plugins reside
	private static final String IMPLGEN_PATH = "implementations.";
	/**
	 * Two spaces that indent() puts at the start of the text and after each newline.
	 */
	public static final String Indent = "  ";
	public static final String OUTPUT_DIR = "./output/";

	// Concept forms determined during translation
	// Concept/String -> Concept.form_
	private Hashtable forms_ = new Hashtable();
	
	// Concept implementations applied during translation
	// Concept/Realm -> String.impl_
	private Hashtable impls_ = new Hashtable();

	// Constraints checker for implementations and implementation generators
	protected FormConstraintsVisitor constraintCheck = null;

	/**
	 * Returns the table itself, not a copy, so changes made through it reach this visitor's forms.
	 */
	protected Hashtable getForms()
	{
		return forms_;
	}

	protected void setForm(Concept concept, String form)
	{
		forms_.put(concept, form);
	}

	protected void removeForm(Concept concept)
	{
		forms_.remove(concept);
	}

	protected Hashtable getImpls()
	{
		return impls_;
	}
	
	/**
	 * Scans the concept's implementations for this visitor's target language and uses the first
	 * whose form equals form and whose application does not throw; failures are logged and the
	 * next one is tried. For example, if A and B both have the form and A fails its check, B's
	 * text is returned. If none works, the result is the empty string; otherwise it ends with a
	 * newline, indented first if asked.
	 */
	protected String getImplementation(Concept concept, String form, boolean indent)
	{
		boolean implWorked = false;
		String result = new String();		

		for (Enumeration impls=concept.getImplementations(getTargetLanguage());
			impls.hasMoreElements() && !implWorked;) {
			Implementation impl = (Implementation)impls.nextElement();
			if (impl.getConceptForm().equals(form)) {
				try {
					result = getImplementation(impl);
					if (indent) result = indent(result);
					result += "\n";
					implWorked = true;
				}
				catch (CoComposeException e) {
					if (log != null)
						log.log(e.getMessage());
				}
			}
		}
		return result;
	}

	/**
	 * accept dispatches to visitImplementation, which runs the constraint check, so content is
	 * returned only after the constraints hold; a failed check throws and nothing is returned.
	 */
	protected String getImplementation(Implementation impl) throws CoComposeException
	{
		impl.accept(this);
		if (log != null) log.log("Implementation worked");
		return impl.getContentWithoutTags();
	}

	/**
	 * Any existing file is replaced. Content is written line by line with println, so each newline
	 * becomes the platform line separator: "a\nb" gives "a", a separator, then "b" with no
	 * terminator. Any exception is rethrown as CoComposeException with its message.
	 */
	protected void writeFile(String dir, String filename, String content)
		throws CoComposeException
	{
		try {
			int lastIndex = 0;

			File outdir = new File(dir);
			if (!outdir.exists()) outdir.mkdirs();
			
			File outfile = new File(outdir, filename);
			if (outfile.exists()) outfile.delete();
			outfile.createNewFile();

			OutputStream stream = new FileOutputStream(outfile);
			PrintWriter out = new PrintWriter(stream);
			try {
				int lfIndex;
				for (; (lfIndex = content.indexOf('\n', lastIndex)) != -1; lastIndex = lfIndex+1) {
					out.println(content.substring(lastIndex, lfIndex));
				}
				out.print(content.substring(lastIndex));
			}
			finally {
				out.close();
			}
		}
		catch (Exception e) {
			throw new CoComposeException(e.getMessage());
		}
	}
	
	/**
	 * Each impls_ entry is wrapped in "-- start" and "-- end" markers and written to the model
	 * name plus ".dmp". Concepts are labelled by name and id, realms by name, and anything else by
	 * toString. The order follows Hashtable enumeration and is not fixed.
	 */
	protected void dumpImplementation(Model model, String outdir) throws CoComposeException
	{
		StringBuffer impl = new StringBuffer();
		String entityName;
		Hashtable implementations = this.getImpls();
		Object entity;
		
		if (log != null) log.log("Writing implementations to dump file");
		for (Enumeration entities = implementations.keys();
		     entities.hasMoreElements(); ) {
		     
			entity = entities.nextElement();
			if (entity instanceof AbstractConcept) {
				entityName = ((AbstractConcept)entity).getName() +
					"(id = " + ((AbstractConcept)entity).getId() + ")";
			}
			else if (entity instanceof UniqueRealm) {
				entityName = ((UniqueRealm)entity).getName() ;
			}
			else {
				entityName = entity.toString();
			}
			impl.append("-- start " + entityName + '\n');
			impl.append((String)implementations.get(entity) + '\n');
			impl.append("-- end " + entityName + '\n');
		}
		writeFile(outdir, model.getName()+".dmp", impl.toString());
	}

	//
	// PUBLIC METHODS
	//

	public abstract String getTargetLanguage();

	/**
	 * A trailing newline is also followed by Indent. For example, "a\nb\n" gives "  a\n  b\n  ":
	 * the loop adds "a\n" and then "b\n", each followed by two spaces, and the remaining substring
	 * is empty.
	 */
	public String indent(String impl)
	{
		String result = Indent;

		int lfIndex = -1;
		int lastIndex = 0;
		while ((lfIndex = impl.indexOf("\n", lfIndex+1)) != -1) {
			result += impl.substring(lastIndex, lfIndex+1) + Indent;
			lastIndex = lfIndex+1;
		}
		result += impl.substring(lastIndex);

		return result;
	}

	public void setImpl(Concept concept, String implementation)
	{
		impls_.put(concept, implementation);
	}

	// Allows unique realms to maintain their separate implementation
	// in the impls hashtable
	public void setImpl(UniqueRealm realm, String implementation)
	{
		impls_.put(realm, implementation);
	}

	/**
	 * Returns null when nothing has been stored for the concept.
	 */
	public String getImpl(Concept concept)
	{
		if (impls_.containsKey(concept)) return (String)impls_.get(concept);
		else return null;
	}

	public String getImpl(UniqueRealm realm)
	{
		if (impls_.containsKey(realm)) return (String)impls_.get(realm);
		else return null;
	}

	/**
	 * Correctness and completeness errors propagate before any generation starts. The log level is
	 * restored in finally, so it stays balanced when an exception escapes.
	 */
	public void visitModel(Model model)
		throws CoComposeException
	{
		if (log != null) {
			log.log("Generating implementation for " + model.getName());
			log.incLogLevel();
		}
		try {
			// Check model correctness and completeness
			model.checkCorrectness();
			model.checkCompleteness();

			// Fill the forms hashtable
			AbstractConcept concept;
			// The form table is filled before the constraint checker is created, so the checker
			// sees every Concept's form.
			for (Iterator concepts = model.getAbstractConcepts().iterator(); concepts.hasNext();) {
				concept = (AbstractConcept)concepts.next();
				if (concept instanceof Concept) setForm((Concept)concept, ((Concept)concept).getForm());
			}
			
			// A fresh checker is made on each model visit, and visitImplementation and
			// visitImplementationGenerator rely on it, so visitModel must run before them.
			constraintCheck = new FormConstraintsVisitor();
			constraintCheck.setLogger(log);
			constraintCheck.setForms(getForms());

			// First build all Concepts
			for (Iterator concepts = model.getAbstractConcepts().iterator(); concepts.hasNext();) {
				concept = (AbstractConcept)concepts.next();
				if (concept instanceof Concept) {
					concept.accept(this);
				}
			}

			// Now, build all Composites
			for (Iterator concepts = model.getAbstractConcepts().iterator(); concepts.hasNext();) {
				concept = (AbstractConcept)concepts.next();
				if (concept instanceof Composite) concept.accept(this);
			}
		}
		finally {
			// Reset the initial log level
			if (log != null) log.decLogLevel();
		}
	}

	/**
	 * Only checks that a form was chosen: an empty form throws with the concept attached, which
	 * stops visitModel before any Composite is visited.
	 */
	public void visitConcept(Concept concept)
		throws CoComposeException
	{
		// Check if the concept is well enough functionally complete to be implemented
		String form = concept.getForm();
		if (form.length() < 1) {
			if (log != null) log.log("Concept form not determined for " + concept.getName());
			throw new CoComposeException("Concept form not determined for " + concept.getName(), concept);
		}
	}

	/**
	 * The first generator whose accept returns normally wins, and later ones are skipped. Each
	 * failure is only logged. If none works, including when there are no generators, an exception
	 * carrying the composite is thrown.
	 */
	public void visitComposite(Composite composite)
		throws CoComposeException
	{
		Model model = composite.getModel();
		boolean implWorked = false;

		if (log != null) {
			log.log("Generating implementation for " + composite.getName());
			log.incLogLevel();
		}
		try {
			// Apply the first working implementation
			for (Enumeration implementations = composite.getImplementations(model.getTargetLanguage());
				implementations.hasMoreElements() && !implWorked;) {
				ImplementationGenerator implementation = (ImplementationGenerator)implementations.nextElement();
				try {
					implementation.accept(this);
					implWorked = true;
				}
				catch (CoComposeException e) {
					if (log != null) log.log(e.getMessage());
				}
			}
			if (!implWorked) {
				if (log != null) log.log("No implementation generator worked for " + composite.getName());
				throw new CoComposeException("No implementation generator worked for " + composite.getName(), composite);
			}
		}
		finally {
			if (log != null) log.decLogLevel();
		}
	}

	public void visitImplementation(Implementation implementation)
		throws CoComposeException
	{
		if (log != null) {
			log.log("Applying concept implementation");
			log.incLogLevel();
		}
		try {
			if (log != null) log.log("Checking implementation constraints");
			// Check constraints
			implementation.accept(constraintCheck);
		}
		finally {
			if (log != null) log.decLogLevel();
		}
	}

	/**
	 * A failed constraint check propagates before the plugin is loaded.
	 */
	public void visitImplementationGenerator(ImplementationGenerator implementation)
		throws CoComposeException
	{
		Composite composite = implementation.getComposite();

		if (log != null) {
			log.log("Generating implementation for implementation generator " + implementation.getFilename());
			log.incLogLevel();
		}
		try {
			if (log != null) log.log("Checking implementation generator constraints");
			// Check constraints
			implementation.accept(constraintCheck);
			
			if (log != null) log.log("Implementation generator constraints fulfilled, now applying");
			
			// We need to remove the path and extension from the filename of the plugin in order to
			// get the class name
			File file = new File(implementation.getFilename().replace('\\', '/'));
			String filename = file.getName();
			filename = filename.substring(0, filename.length()-4);

			// Load the plugin
			ImplementationGeneratorI impl;
			try {
				// newInstance needs an accessible no-argument constructor. A missing class, a
				// failed construction or a failed cast to ImplementationGeneratorI all end up as a
				// CoComposeException tied to the composite.
				impl = (ImplementationGeneratorI)Class.forName(IMPLGEN_PATH+filename).newInstance();
				if (log != null) log.log("Implementation generator plugin class " + IMPLGEN_PATH+filename + " loaded");
			}
			catch (Exception e) {
				if (log != null) log.log("Could not load implementation generator plugin class " + IMPLGEN_PATH+filename);
				throw new CoComposeException("Could not load implementation generator plugin class " + IMPLGEN_PATH+filename, composite);
			}
			
			// Apply the plugin
			try {
				// The plugin receives this visitor, so it can call its public methods such as
				// setImpl and indent.
				impl.apply(implementation, this);
				if (log != null) log.log("Implementation generator plugin class " + IMPLGEN_PATH+filename + " applied");
			}
			catch (CoComposeException e) {
				if (log != null) log.log("Could not apply implementation generator plugin class " + IMPLGEN_PATH+filename + ": "+e.getMessage());
				// The concept from the original exception is kept, so the error still points to
				// the concept that failed rather than to the composite.
				throw new CoComposeException("Could not apply implementation generator plugin class " + IMPLGEN_PATH+filename + ": "+e.getMessage(), e.getConcept());
			}
		}
		finally {
			if (log != null) log.decLogLevel();
		}
	}

}
