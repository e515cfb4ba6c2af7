package EDU.pelrivia.CoCompose.translate;

import EDU.auburn.VGJ.graph.Node;
import EDU.pelrivia.CoCompose.lang.AbstractConcept;
import EDU.pelrivia.CoCompose.lang.Composite;
import EDU.pelrivia.CoCompose.lang.CompositeRole;
import EDU.pelrivia.CoCompose.lang.Concept;
import EDU.pelrivia.CoCompose.lang.Model;
import EDU.pelrivia.CoCompose.lang.ModelVisitor;
import EDU.pelrivia.CoCompose.util.CoComposeException;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * This class determines the possible concept form assignments for all concepts
 * in a CoCompose model. A ModelVisitor descendent, you can create a
 * Collection of all possible resulting Models by invocating getResultingModels()
 * on it
 */
public class DetermineFormsVisitor extends ModelVisitor {

    /**
     * Storage of the concept forms of all concepts (accessible via their
     * abstract equivalents). Also accepts the composite roles to store there
     * concept forms, as they are stored separately in the model as well
     */
    private Hashtable forms_ = new Hashtable();
    /**
     * Storage for all possible concept form assignments of this model.
     * This is a set of Hashtables which map Concepts (not AbstractConcepts)
     * to Strings (the concept form).
     * @supplierCardinality 0..*
     * @clientCardinality 0..*
     */
    private HashSet permutations_ = new HashSet();
    /**
     * Storage for all resulting models (created from the set of all possible
     * form permutations). They are returned after the model has been visited
     * by this Visitor
     */
    private Set resultModels_ = null;
    /**
     * The model being visited
     */
    protected Model thisModel = null;
    /**
     * The FormConstraintsVisitor used to eliminate permutations
     */
    protected FormConstraintsVisitor constraintCheck = null;

    /**
     * Retrieve the possible concept forms of a concept from its storage
     * @return The Set of forms, or null if not found
     */
    protected Set getConceptForms(AbstractConcept concept) {
        // Returns null for a concept or role that was never stored.
        return(Set)forms_.get(concept);
    }

    /**
     * Store the possible concept forms of an abstractconcept (typical for
     * implementations and compositeroles)
     */
    protected void setConceptForms(AbstractConcept concept, Set forms) {
        forms_.put(concept, forms);
    }

    /**
     * Store the possible concept forms of a concept and create the
     * permutations it implies.
     * @param concept The concept of which the forms are to be stored
     * @param forms The possible forms of the concept
     * @internal This method is separate from the AbstractConcept version
     *           becase abstractconcepts can occur twice in a composite
     */
    protected void setConceptForms(Concept concept, Set forms)
      throws CoComposeException {
        // The cast selects the AbstractConcept overload; calling with the Concept type would
        // recurse into this method.
        setConceptForms((AbstractConcept)concept, forms);
        createPermutations(concept, forms);
    }

    /**
     * Get the set of permutations that was created
     * @return The set of permutations (possible form assignments) of all concepts
     */
    protected Set getFormPermutations() {
        return permutations_;
    }

    /**
     * Set the permutations extending/replacing the current permutations
     * @param permutations The new permutations to add to the set
     */
    protected void setFormPermutations(Set permutations) {
        // Clears before copying, so passing permutations_ itself would leave it empty. Callers
        // therefore always pass a freshly built set.
        permutations_.clear();
        permutations_.addAll(permutations);
    }

    /**
     * Create all permutations of concept forms for the concept provided.
     * @param concept The concept to make the form permutations for
     * @param forms The possible forms of the concept
     * @throws CoComposeException The cause when no possible permutations are found
     */
    protected void createPermutations(Concept concept, Set forms)
      throws CoComposeException {
        int permSize = getFormPermutations().size();
        if(log != null) {
            log.log("Creating permutations for "+concept.getName());
            log.incLogLevel();
            log.log(permSize+" permutations exist so far");
            log.log(concept.getName()+" has "+forms.size()+" possible forms");
        }

        try {
            // No stored permutation yet means this is the first concept to be recorded; each of
            // its forms starts its own permutation.
            if(permSize == 0) {
                createNewPermutations(concept, forms);
            } else {
                createAdditionalPermutations(concept, forms);
            }
        } finally {
            if(log != null) log.decLogLevel();
        }
    }

    /**
     * Create a new permutation-set in case we have no prior permutations: add
     * a permutation for each concept form.
     * @param concept The concept to make the permutations for
     * @param forms All possible forms of the concept
     */
    protected void createNewPermutations(Concept concept, Set forms) {
        Set permutations = getFormPermutations();
        // Add a Hashtable for each form that
        // maps the concept to that form
        Iterator formsIt = forms.iterator();
        while(formsIt.hasNext()) {
            String form = (String)formsIt.next();
            Hashtable newPermutation = new Hashtable();
            newPermutation.put(concept, form);
            permutations.add(newPermutation);
        }
    }

    /**
     * Create and add all permutations of concept forms for a concept to the set
     * of possible permutations at that moment
     * @param concept The concept to create and add permutations for
     * @param forms All possible forms of the concept
     * @throws CoComposeException The cause when no possible permutations from
     *         the already existing permutationsets can have been found if the
     *         new concept was found to have no valid forms
     */
    protected void createAdditionalPermutations(Concept concept, Set forms)
      throws CoComposeException {
        int formCount = forms.size();
        Set permutations = getFormPermutations();
        Iterator permsIt = getFormPermutations().iterator();
        Iterator formsIt = null;
        Hashtable permutation = null;
        Hashtable newPermutation = null;
        String form = null;
        int counter = 0;
        int elimCounter = 0;
        HashSet newPermutations = new HashSet();
        // With a single form, the existing permutation Hashtables are updated in place and no
        // constraint check runs here. Such combinations are first checked later, in
        // eliminatePermutations.
        if(formCount == 1) {
            // If there is only one form for the concept we
            // can bluntly add it to each and every permutation
            while(permsIt.hasNext()) {
                // Permutations are stored in Hashtables that
                // map concepts on forms
                permutation = (Hashtable)permsIt.next();
                // There is exactly one form here, so the first element is the form for every
                // permutation.
                form = (String)forms.iterator().next();
                permutation.put(concept, form);
                counter++;
            }
        } else {
            // There are multiple forms that the concept may
            // assume within each permutation.
            // The original permutation set has to be cloned
            // into #forms. The new forms can then
            // be added to each clone
            while(permsIt.hasNext()) {
                permutation = (Hashtable)permsIt.next();
                // Start adding forms
                formsIt = forms.iterator();
                while(formsIt.hasNext()) {
                    form = (String)formsIt.next();
                    // Instead of creating a new Hashtable, just use the
                    // current permutation and clone it
                    newPermutation = (Hashtable)permutation.clone();
                    newPermutation.put(concept, form);
                    try {
                        // First pass fast rules checking
                        constraintCheck.setForms(newPermutation);
                        // Restricts the check to the concept just added; the full check runs later
                        // with null.
                        constraintCheck.setOnlyNewConcept(concept);
                        thisModel.accept(constraintCheck);
                        newPermutations.add(newPermutation);
                        counter++;
                    } catch(CoComposeException e) {
                        elimCounter++; // log a fail
                        // If we're at the end and no valid permutations have been
                        // found, rethrow the exception, but log it first
                        if(!permsIt.hasNext() && !formsIt.hasNext()) {
                            if(counter == 0) {
                                if(log != null) log.log("Error: "+e.getMessage());
                                throw e;
                            }
                        }
                    }
                }
            }
            // Every surviving clone replaces the old set. With an empty form set no candidate is
            // built, and the set becomes empty without an exception.
            setFormPermutations(newPermutations);
            if(log != null) {
                log.log(elimCounter+" permutations were eliminated in advance");
                // permutations is the same object as permutations_, which setFormPermutations
                // refilled, so this logs the new count.
                log.log("Model now has "+permutations.size()+" permutations");
            }
        }
    }

    /**
     * Use the FormConstraintsVisitor to eliminate permutations that are
     * combinations of concept forms that imply an error.
     * @throws CoComposeException The cause when no permutations left
     */
    protected void eliminatePermutations()
    throws CoComposeException {
        Set permutations;
        Iterator perms;
        Hashtable permutation;
        // A set of all invalid permutations
        Set marked = new HashSet();
        int counter = 0;

        if(log != null) {
            log.log("Eliminating invalid permutations");
            log.incLogLevel();
        }

        try {
            // Check for each permutation with the ConstraintChecker
            constraintCheck.setOnlyNewConcept(null);
            permutations = getFormPermutations();
            perms = permutations.iterator();
            while(perms.hasNext()) {
                permutation = (Hashtable)perms.next();
                try {
                    constraintCheck.setForms(permutation);
                    thisModel.accept(constraintCheck);
                } catch(CoComposeException e) {
                    // If no valid permutations are left, log and rethrow
                    // the exception
                    if (marked.size() == permutations.size() - 1) {
                        if (log != null) log.log("Error: "+e.getMessage());
                        throw e;
                    }
                    marked.add(permutation);
                    counter++;
                }
            }

            // Eliminate the invalid permutations
            HashSet newPermutations = new HashSet(permutations);
            newPermutations.removeAll(marked);
            setFormPermutations(newPermutations);
            if(log != null) {
                log.log("Eliminated "+counter+" permutations");
                // permutations is the refilled permutations_, so this is the remaining count.
                log.log("Model now has "+permutations.size()+" permutations left");
            }
        } finally {
            System.gc();
            if(log != null) log.decLogLevel();
        }
    }

    /**
     * Determine the best possible permutation and preferably eliminate all
     * others from the list by applying heuristical rules.
     * The following rules are being applied:
     *
     * 1. When comparing two permutations, the one with a one-form difference
     *    (to one that has the same properties as the first) is eliminated
     */
    protected void applyHeuristics() {
        HashSet newPermutations;
        Iterator perms,otherPerms;
        Set permutations,marked;
        Hashtable permutation, otherPerm, delete;

        if(log != null) {
            log.log("Applying concept form heuristics to eliminate permutations");
            log.incLogLevel();
        }

        try {
            permutations = getFormPermutations();
            // Store all permutations that are to be eliminated
            marked = new HashSet();
            perms = permutations.iterator();
            while(perms.hasNext()) {
                permutation = (Hashtable)perms.next();
                otherPerms = permutations.iterator();
                while(otherPerms.hasNext()) {
                    otherPerm = (Hashtable)otherPerms.next();
                    // Each unordered pair is compared twice, once in each order. Identity rather
                    // than equals skips only the permutation itself.
                    if(permutation != otherPerm) {
                        // The returned permutation is the one to drop, not the one to keep.
                        delete = comparePermutations(permutation, otherPerm);
                        if(delete != null) {
                            // marked is a set, so a permutation beaten by several others is
                            // counted once.
                            marked.add(delete);
                        }
                    }
                }
            }

            newPermutations = new HashSet(permutations);
            newPermutations.removeAll(marked);
            setFormPermutations(newPermutations);

            if(log != null) {
                log.log("Eliminated "+marked.size()+" permutations");
                log.log("Model now has "+permutations.size()+" permutations left");
            }
        } finally {
            System.gc();
            if(log != null) log.decLogLevel();
        }
    }

    /**
     * Compare two permutations according to the heuristical rules of preference
     * and return which one is the best or null if both are equal (when compared
     * to the chosen heuristic).
     * The difference between the permutations is compared to priorities defined
     * in the model. Each permutation which has fewer but more prioritized forms
     * is to be preferred
     * @param perm1 The first permutation of which the properties are compared
     * @param perm2 The second permutation.
     * @return perm1 or perm2 according to the heuristic analyzed, or null
     */
    protected Hashtable comparePermutations(Hashtable perm1,
                                            Hashtable perm2) {
        int diffcount = 0;
        Hashtable result = null;
        Enumeration concepts, formPrior;
        Concept concept;
        String form1, form2, form;

        if(thisModel == null) {
            if(log != null) log.log("This DetermineFormsVisitor has not been applied to any model");
            return null;
        }

        // Scroll through the permutations, only compare when they differ. This
        // reduces processing
        concepts = perm1.keys();
        // Stops after the second difference, because permutations differing in more than one
        // concept are never ranked.
        while(concepts.hasMoreElements() && (diffcount < 2)) {
            concept = (Concept)concepts.nextElement();
            form1 = (String)perm1.get(concept);
            form2 = (String)perm2.get(concept);
            if(!form1.equals(form2)) {
                diffcount++;
                // Bluntly compare the two differences...
                formPrior = thisModel.getTransPriorities(thisModel.getTargetLanguage());
                // The first form found in the priority list decides, and the permutation holding
                // the other form is returned. For example, with priorities A then B, perm1 X=A and
                // perm2 X=B, perm2 is returned. If neither form is listed, the result stays null.
                while(formPrior.hasMoreElements() && (result == null)) {
                    form = (String)formPrior.nextElement();
                    if(form1.equals(form)) {
                        result = perm2;
                    } else
                        if(form2.equals(form)) {
                            result = perm1;
                        }
                }
            }
        }
        // If more than 1 permutations have been skipped, perm1 and perm2
        // cannot be compared : return null)
        if(diffcount > 1) {
            result = null;
        }
        return result;
    }

    /**
     * Create all possible resulting models for the specified model based on
     * the form permutations created
     */
    public void createResultingModels() {
        Model modelCopy;
        Set permutations = getFormPermutations();
        Hashtable permutation;
        Iterator perms, concepts;
        Concept concept;
        Concept conceptCopy;
        // Each call starts a fresh set, so earlier results are discarded.
        resultModels_ = new HashSet();
        perms = permutations.iterator();
        while(perms.hasNext()) {
            permutation = (Hashtable)perms.next();
            // Now construct a clone of the original model (pass by value)
            modelCopy = (Model)thisModel.clone();
            // Loop all abstractconcepts and change the forms of the concepts
            // according to the permutation
            concepts = thisModel.getAbstractConcepts().iterator();
            while(concepts.hasNext()) {
                AbstractConcept tmpconcept = (AbstractConcept)concepts.next();
                if(tmpconcept instanceof Concept) {
                    concept = (Concept)tmpconcept;
                    // Due to the removal of possible sourceforms these sets
                    // may not be validated. Don't write the set with invalid
                    // data
                    if(!permutation.containsKey(concept)) {
                        // This returns from the whole method instead of skipping one permutation.
                        // Models already added stay in resultModels_, while the current copy and
                        // all later permutations yield no model.
                        return;
                    }
                    conceptCopy = (Concept)modelCopy.getNodeFromId(concept.getId());
                    // Set the form of the concept
                    conceptCopy.setForm((String)permutation.get(concept));
                }
            }
            resultModels_.add(modelCopy);
        }
    }

    /**
     * Return the set of models created from the form permutations
     *
     */
    public Collection getResultingModels() {
        // Built lazily only if visitModel has not already created them.
        if(resultModels_ == null) {
            createResultingModels();
        }
        return resultModels_;
    }

    /**
     * Visit the model. Make all possible concept form permutations and put
     * them in a set that can be retrieved by getFormPermutations()
     */
    public void visitModel(Model model)
      throws CoComposeException {

        String classname;
        ModelVisitor postproc;
        Iterator models;

        if(log != null) {
            log.log("-- Started determine concept forms for "+model.getName());
            log.incLogLevel();
        }

        try {
            // Store the model for later reference
            thisModel = model;

            model.checkCorrectness();
            model.checkCompleteness();
            // Must exist before the concept loop, because createAdditionalPermutations uses it for
            // every concept after the first.
            constraintCheck = new FormConstraintsVisitor();

            // Loop all Abstractconcepts in the model
            Iterator concepts = model.getAbstractConcepts().iterator();
            while(concepts.hasNext()) {
                AbstractConcept concept = (AbstractConcept)concepts.next();
                // In case of a Composite Role, the concept form assignments
                // are based on the implementation it plays a role in. They
                // are either all the same or the model has to be flattened
                // Don't look at the others (like implementations)
                if(concept instanceof Concept) {
                    concept.accept(this);
                }
            }

            // Order matters. Full constraint checks run before the heuristics, so the heuristics
            // only rank valid permutations, and models are built only from what survives both.
            eliminatePermutations();
            applyHeuristics();

            // Create the possible resulting models
            createResultingModels();

            // Call the target language specific forms postprocessing
            try {
                // Try to instantiate the target language specific final forms
                // postprocessing step class
                classname = "translate."+model.getTargetLanguage()+"FormsPostproc";
                // The class is found by name from the target language. Any failure, including an
                // exception thrown while visiting a model, is only logged. Models visited before
                // the failure keep their changes.
                postproc = (ModelVisitor)Class.forName(classname).newInstance();
                postproc.setLogger(log);

                // Returns the set that createResultingModels just built, without rebuilding it.
                models = getResultingModels().iterator();
                while(models.hasNext()) {
                    Model tmpModel = (Model)models.next();
                    tmpModel.accept(postproc);
                }
            } catch (Exception e) {
                if (log != null) {
                    log.log("Target language specific postprocessing not (fully) applied ("+e.getMessage()+")");
                }
            }
        } finally {
            // Ask for Garbage collection
            // to free the memory immediately
            System.gc();
            if(log != null) {
                log.decLogLevel();
                log.log("-- Completed determine concept forms for "+model.getName());
            }
        }
    }

    /**
     * Visit a concept. Retrieve the possible concept forms of the concept
     * based on its role compositions (composite roles) and store the possible
     * concept forms in the set
     */
    public void visitConcept(Concept concept)
      throws CoComposeException {

        Set subresult = null, result = null;
        Model model = concept.getModel();
        CompositeRole role;
        Node node;

        if (log != null) {
            log.log("Determining all possible concept forms for "+
                     concept.getName());
            log.incLogLevel();
        }

        try {
            // Retrieve the visitors of the forms the concept has in its
            // compositions
            for(int child = concept.firstChild(); child != -1; child = concept.nextChild()) {
                node = model.getNodeFromIndex(child);
                if(node instanceof CompositeRole) {
                    role = (CompositeRole)node;
                    if (log != null) {
                        log.log(concept.getName()+" is linked to "+role.getName());
                    }
                    // Visiting the role stores its forms under the role, which are read back on
                    // the next line.
                    role.accept(this);
                    subresult = getConceptForms(role);
                    if(result != null) {
                        // There already were formconstraints in previous
                        // analyzed roles
                        // Only links that are mentioned in all
                        // individual roles of a composite do not lead
                        // to an error -- this means the mentioning of a
                        // concept may differ from the preferences that
                        // the composite prefers
                        result.retainAll(subresult);
                    } else {
                        // Copied so that retainAll on result never shrinks the forms stored for
                        // the role.
                        result = new HashSet(subresult);
                    }
                }
            }

            //  Retrieve the concept forms the concept implementations have
            if(concept.getImplementationCount() > 0) {
                subresult = new HashSet();

                if (log != null) log.log(concept.getName()+" has implementations");

                Enumeration impls = concept.getImplementations(model.getTargetLanguage());
                while(impls.hasMoreElements()) {
                    Implementation impl = (Implementation)impls.nextElement();
                    subresult.add(impl.getConceptForm());
                    if (log != null) log.log("Adding concept form "+impl.getConceptForm());
                }
            }

            // Without implementations, subresult still holds the last role's forms. Since result
            // is already a subset of them, the intersection changes nothing.
            if(subresult != null) {
                if(result != null) {
                    // There already were formconstraints in previous
                    // analyzed compositions : combine them as above.
                    result.retainAll(subresult);
                } else {
                    result = subresult;
                }
            }

            // If there are no specific forms for the concept at this point (no
            // compositions/implementations/more abstractions), use the
            // transformation preferences that have been set for the target language.
            if (result == null) {
                if (log != null) {
                    log.log("No concept form constraints found yet for "+
                             concept.getName()+" - adding all forms found in heuristics");
                }
                // Add all prioritized forms to the the permutation
                result = new HashSet();
                Enumeration prior = model.getTransPriorities(model.getTargetLanguage());
                while(prior.hasMoreElements()) {
                    String form = (String)prior.nextElement();
                    result.add(form);
                }
            } else {
                // If the form set has become empty, we have to throw an
                // exception
                if(result.isEmpty()) {
                    if(log != null) {
                        log.log("No concept forms found for "+concept.getName());
                    }
                    throw new CoComposeException("No concept forms found for "+concept.getName(),concept);
                }
            }

            // Now store the set
            setConceptForms(concept, result);
        } finally {
            if(log != null) {
                log.decLogLevel();
            }
        }
    }

    /**
     * Visit a composite role. Retrieve the possible forms from the
     * implementation this role plays in.
     * @param role The CompositeRole of which the concept forms are to be
     *             retrieved
     */
    public void visitCompositeRole(CompositeRole role)
      throws CoComposeException{
        ImplementationGenerator impl;
        Set result = new HashSet();
        Set subresult;
        Composite composite = role.getComposite();
        Model model = role.getModel();
        boolean implPresent = false;

        if(log != null) {
            log.log("Retrieving possible concept forms for the "+
                      role.getName()+" role");
            log.incLogLevel();
        }

        try {
            // Return the formset of the role
            // The role "plays" in exactly one implementation
            // But there are several implementation generators which
            // implement one implementation
            for(Enumeration impls = composite.getImplementations(model.getTargetLanguage());
                impls.hasMoreElements(); ) {

                implPresent = true;
                impl = (ImplementationGenerator)impls.nextElement();
                if(log != null)
                    log.log("Adding concept forms of implementation generator "+
                             impl.getFilename());
                subresult = impl.getRoleForms(role.getName(), log);
                // The role may take any form offered by any of the composite's implementation
                // generators, so the sets are united, not intersected.
                result.addAll(subresult);
            }

            // Without implementation generators the role forms cannot be
            // determined: log and throw an error
            if(!implPresent) {
                if(log != null)
                    log.log("Error: no implementation generators defined for "+
                            composite.getName()+": try flattening first");
                throw new CoComposeException(
                         "No implementation generators defined for "+
                         composite.getName()+": try flattening first", composite);
            }
        } finally {
            if(log != null) {
                log.decLogLevel();
            }
        }

        // Stored only after the try, so a thrown exception leaves no entry for the role.
        setConceptForms(role, result);
    }

}
// EOF
