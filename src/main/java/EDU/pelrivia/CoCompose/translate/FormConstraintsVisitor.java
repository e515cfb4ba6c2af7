package EDU.pelrivia.CoCompose.translate;

import EDU.auburn.VGJ.graph.Node;
import EDU.pelrivia.CoCompose.lang.AbstractConcept;
import EDU.pelrivia.CoCompose.lang.CompositeRole;
import EDU.pelrivia.CoCompose.lang.Concept;
import EDU.pelrivia.CoCompose.lang.Model;
import EDU.pelrivia.CoCompose.lang.ModelVisitor;
import EDU.pelrivia.CoCompose.util.CoComposeException;
import EDU.pelrivia.CoCompose.util.Logger;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
  *  Checks the form constraints for the concepts and composites of a model
  */
public class FormConstraintsVisitor extends ModelVisitor{
    /**
     * Keyed by the concepts whose form constraints are checked.
     */
    private Hashtable forms_ = new Hashtable();
    private Concept onlyNewConcept_ = null;
    private ConceptFormConstraintsVisitor conceptVisitor_ = new ConceptFormConstraintsVisitor(this);
    private CompositeFormConstraintsVisitor compositeVisitor_ = new CompositeFormConstraintsVisitor(this);

    protected Hashtable getForms() {
        return forms_;
    }

    protected Concept getOnlyNewConcept() {
        return onlyNewConcept_;
    }

    /**
     *  Sets the forms, keyed by the concepts whose form constraints
     *  have to be checked
     */
    public void setForms(Hashtable forms) {
        forms_ = forms;
    }

    public void setOnlyNewConcept(Concept concept) {
        onlyNewConcept_ = concept;
    }


    /**
     * Checks the concepts that have forms, then the composites. When a new concept is set, only
     * the composites it has roles in are checked; otherwise every abstract concept is.
     */
    public void visitModel(Model model)
    throws CoComposeException {
        Hashtable forms = getForms();
        Concept onlyNewConcept = getOnlyNewConcept();
        AbstractConcept concept;
        Iterator concepts;
        int child;
        Node node;
        Set checkedComposites = new HashSet();

        if (log!= null) {
            log.log("-- Started checking concept form constraints for " + model.getName());
            log.incLogLevel();
        }

        try {
            // Make sure it is internally okay
            model.checkCorrectness();
            model.checkCompleteness();

            // Check the concepts that have forms
            for (concepts = model.getAbstractConcepts().iterator();
                 concepts.hasNext(); ) {
                concept = (AbstractConcept) concepts.next();

                // Concepts without an entry in forms are not given to conceptVisitor_.
                if (forms.containsKey(concept)) {
                    concept.accept(conceptVisitor_);
                }
            }

            if (onlyNewConcept != null) {
                // Only check the composites in which the new concept has a role
                for (child = onlyNewConcept.firstChild();
                     child != -1;
                     child = onlyNewConcept.nextChild()) {

                    // firstChild and nextChild give node indexes of the new concept's children,
                    // with -1 marking the end.
                    node = model.getNodeFromIndex(child);

                    // There may be more than one role to the same composite,
                    // so remember the ones checked
                    if (node instanceof CompositeRole) {
                        concept = ((CompositeRole)node).getComposite();
                        if (!checkedComposites.contains(concept)) {
                            concept.accept(compositeVisitor_);
                            checkedComposites.add(concept);
                        }
                    }
                }
            } else {
                // Check all concepts with the composite visitor
                for (concepts = model.getAbstractConcepts().iterator();
                     concepts.hasNext(); ) {
                    concept = (AbstractConcept) concepts.next();
                    // Every abstract concept goes to compositeVisitor_, not only composites.
                    concept.accept(compositeVisitor_);
                }
            }
        } finally {
            if (log!= null) {
                log.decLogLevel();
                log.log("-- Completed checking concept form constraints for " + model.getName());
            }
        }
    }

    /**
     *  Hands the constraint checks of an implementation (generator) on to the sub-visitors
     */
    public void visitImplementation(Implementation implementation) throws CoComposeException {
        implementation.accept(conceptVisitor_);
    }

    public void visitImplementationGenerator(ImplementationGenerator implementation) throws CoComposeException {
        implementation.accept(compositeVisitor_);
    }

    /**
     *  Sets the current logger, and passes it on to the sub-visitors
     */
    public void setLogger(Logger logger) {
        super.setLogger(logger);
        compositeVisitor_.setLogger(logger);
        conceptVisitor_.setLogger(logger);
    }
}
