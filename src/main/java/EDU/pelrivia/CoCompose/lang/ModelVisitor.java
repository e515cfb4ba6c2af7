package EDU.pelrivia.CoCompose.lang;

import EDU.pelrivia.CoCompose.gui.ModelUpdate;
import EDU.pelrivia.CoCompose.translate.Implementation;
import EDU.pelrivia.CoCompose.translate.ImplementationGenerator;
import EDU.pelrivia.CoCompose.translate.ImplementationRolePart;
import EDU.pelrivia.CoCompose.translate.SolutionPattern;
import EDU.pelrivia.CoCompose.util.CoComposeException;
import EDU.pelrivia.CoCompose.util.ErrorReporter;
import EDU.pelrivia.CoCompose.util.Logger;

/**
 *  The base <code>ModelVisitor</code> class is a class that visits all elements in a 
 *  model, without performing any operation directly. Subclasses that implement actual
 *  functionality should only define the methods needed (the default behaviour of all
 *  methods in this class is to do nothing).
 *<p>
 *  The visitor runs in its own thread with a priority of 1.
 *  The model update is disabled while the model is being visited.
 */

public abstract class ModelVisitor implements Runnable {
	private Thread thread_;
	private Model model_;
	private ModelUpdate update_;
	private ErrorReporter report_;
	
	protected Logger log = null;
	protected ModelUpdate getUpdate() { return update_; }
	public void setLogger(Logger logger) { log = logger; }
	public void setErrorReporter(ErrorReporter reporter) { report_ = reporter; }
	
	public ModelVisitor() {}
	public void setUpdate(ModelUpdate update) { update_ = update; }
	/**
	 * Each call stores the model and starts a fresh minimum-priority thread; an earlier visit
	 * still running is not stopped.
	 */
	public void startModel(Model model) {
		model_ = model;
		thread_ = new Thread(this);
		thread_.setPriority(Thread.MIN_PRIORITY);
		thread_.start();
	}
	/**
	 * Waits one second before visiting; if interrupted during the wait, the model is not visited
	 * at all.
	 */
	public void run() {
		try { Thread.sleep(1000); }
		catch (InterruptedException ie ) {ie.printStackTrace(); return;}
			
		ModelUpdate update = getUpdate();
		if(model_ == null) { return; }
		try {
			// Model updates stay disabled for the whole traversal and are re-enabled in the
			// finally block, even when a visit throws.
			if(update != null) { update.setEnabled(false); }
			try { model_.accept(this);
				  if(report_ != null) { report_.notify(this); } }		
			finally { if(update != null) { update.setEnabled(true); } } }
		catch (CoComposeException e) {
			if(report_ != null && !e.getType().equals("Error")) 
					{ report_.notify(this); }
			if(report_ != null) { report_.reportError(e); }
			else {e.printStackTrace(); } }
		catch (RuntimeException e) {
			// A copy that failed in Model.clone carries its error, which is reported the same way.
			if(report_ != null && e.getCause() instanceof CoComposeException)
				{ report_.reportError((CoComposeException)e.getCause()); }
			else { throw e; } } }
	
	
		/**
		 * Empty defaults, so subclasses override only the element kinds they handle.
		 */
		public void visitModel(Model model) throws CoComposeException {}
		public void visitAbstractConcept(AbstractConcept concept) throws CoComposeException {}
		public void visitConstrainedConcept(ConstrainedConcept concept) throws CoComposeException {}
		public void visitCompositePartConcept(CompositePartConcept concept) throws CoComposeException {}	
		public void visitConcept(Concept concept) throws CoComposeException {}
		public void visitSolutionRole(SolutionRole role) throws CoComposeException {}
		public void visitComposite(Composite composite) throws CoComposeException {}
		public void visitCompositeRole(CompositeRole role) throws CoComposeException {}
		public void visitPublishedConcept(PublishedConcept role) throws CoComposeException {}
		public void visitLink(Link link) throws CoComposeException {}
		
		public void visitImplementation(Implementation implementation) throws CoComposeException {}
		public void visitImplementationGenerator(ImplementationGenerator implementation) throws CoComposeException {}
		public void visitImplementationRolePart(ImplementationRolePart rolepart) throws CoComposeException {}
		public void visitSolutionPattern(SolutionPattern solution) throws CoComposeException {} }
