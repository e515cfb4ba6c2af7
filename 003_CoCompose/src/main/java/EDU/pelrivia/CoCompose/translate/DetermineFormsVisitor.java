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
 * Visitor class to determine the possible concept forms for the roles in a
 * model. Not all implemented methods make sense with this visitor since the
 * forms are retrieved via the known implementation generators: the forms mark
 * other patterns that are applied to a concept implementation. The concept
 * forms are simply expressed by Strings.
 */
public class DetermineFormsVisitor extends ModelVisitor {
  /**
   * Maps each concept or role to the Set of form Strings it may take. It is filled by visitConcept
   * and visitCompositeRole.
   */
  private Hashtable forms_ = new Hashtable();

  /**
   * Each element is a Hashtable from Concept to its chosen form String. Only Concepts get entries;
   * roles never do.
   */
  private HashSet permutations_ = new HashSet(); // Set of Hashes

  private Set resultModels_ = null;
  
  protected Model thisModel = null;
  
  protected FormConstraintsVisitor constraintCheck = null;
  
  /**
   * Retrieve the currently known possible forms for the given concept
   * 
   * @param concept
   *          Concept or role
   * @return Possible concept forms for the given concept
   */
  protected Set getConceptForms(AbstractConcept concept) {
    return (Set) forms_.get(concept);
  }

  /**
   * Set the possible forms for the given concept
   * 
   * @param concept
   *          Concept or role
   * @param forms
   *          Possible concept forms for the given concept
   */
  protected void setConceptForms(AbstractConcept concept, Set forms) {
    forms_.put(concept, forms);
  }

  /**
   * Set the possible forms for the given concept and create all
   * possible permutations out of the new situation
   * 
   * @param concept
   *          Concept to set the forms for
   * @param forms
   *          Possible concept forms for the given concept
   * @throws CoComposeException
   */
  protected void setConceptForms(Concept concept, Set forms) throws CoComposeException {
    // The cast picks the storing overload. Without it this method would call itself.
    setConceptForms((AbstractConcept) concept, forms);
    createPermutations(concept, forms);
  }

  /**
   * Get all models that can be created by using an implementation generator for
   * every form permutation. Each permutation is defined by a Hashtable of
   * concept,form entries.
   * 
   * @return Set of Hashtables
   */
  protected Set getFormPermutations() {
    return permutations_;
  }

  /**
   * Replace the possible permutations with the given set of model forms (hashes)
   * 
   * @param permutations
   *          Set of models forms (hashes)
   */
  protected void setFormPermutations(Set permutations) {
    permutations_.clear();
    permutations_.addAll(permutations);
  }

  /**
   * Create a permutation of the possible forms for the given concept pairwise
   * with the possible forms for all other concepts
   * 
   * @param concept
   *          Concept
   * @param forms
   *          Forms for this concept
   */
  protected void createPermutations(Concept concept, Set forms) throws CoComposeException {
    HashSet newPermutations = new HashSet();
    int counter = 0;
    int elimCounter = 0;
    
    if (log != null) {
      log.log("Creating permutations for " + concept.getName());
      log.incLogLevel();
    }
    try {
      
      // An empty set means no concept has been added yet. In that case the set is seeded with one
      // single-entry table per form. Otherwise the cross product would stay empty forever. If the
      // first concept has no forms, the set stays empty.
      Iterator permsIt = getFormPermutations().iterator();
      if (!permsIt.hasNext()) {
        // First call
        Iterator formsIt = forms.iterator();
        while (formsIt.hasNext()) {
          String form = (String) formsIt.next();
    
          Hashtable newPermutation = new Hashtable();
          newPermutation.put(concept, form);
          newPermutations.add(newPermutation);
          counter++;
        }
      }
      while (permsIt.hasNext()) {
        Hashtable permutation = (Hashtable) permsIt.next();
        Iterator formsIt = forms.iterator();
        while (formsIt.hasNext()) {
          String form = (String) formsIt.next();
          // Each form gets its own copy, because the base permutation is combined with every form
          // of this concept.
          Hashtable newPermutation = (Hashtable) permutation.clone();
          
          newPermutation.put(concept, form);
          try {
            // Check the compatibility of the existing concepts (in permutation) with this new form
            
            constraintCheck.setForms(permutation);
            constraintCheck.setOnlyNewConcept(concept);
            thisModel.accept(constraintCheck);
            
            newPermutations.add(newPermutation);
            counter++;
          } catch (CoComposeException e) {
            // Only fail when not a single permutation turned out valid
            elimCounter++;
            // The error is rethrown only while the last existing permutation is being combined and
            // no combination has been accepted so far.
            if (!permsIt.hasNext()&&counter==0) {
              if (log != null)
                log.log("Error: " + e.getMessage());
              throw e;
            }
          }
        }
      }
      // This replaces the whole set. Permutations that could not take any form of this concept are
      // gone.
      setFormPermutations(newPermutations);
  
      if (log != null) {
        log.log(concept.getName() + " has " + forms.size() + " possible forms");
        log.log(elimCounter + " permutations were eliminated in advance");
        log.log("Model now has " + counter + " permutations");
      }
    } finally {
      System.gc();
      if (log != null) log.decLogLevel();
    }
  }

  /**
   * Eliminate all permutations that break concept form constraints
   * 
   * @throws CoComposeException
   */
  protected void eliminatePermutations() throws CoComposeException {
    int counter = 0;

    if (log != null) {
      log.log("Eliminating invalid permutations");
      log.incLogLevel();
    }
    try {
      Set permutations = getFormPermutations();
  
      Iterator perms = permutations.iterator();
      
      // Null means the check covers all concepts in each permutation, not just the most recently
      // added one.
      constraintCheck.setOnlyNewConcept(null);
      while (perms.hasNext()) {
        Hashtable permutation = (Hashtable) perms.next();
  
        try {
          constraintCheck.setForms(permutation);
          thisModel.accept(constraintCheck);
        } catch (CoComposeException e) {
          // The size shrinks with every removal. So the last remaining permutation is never
          // removed: its error is thrown instead, and the set never ends up empty here.
          if (permutations.size() == 1) {
            if (log != null)
              log.log("Error: " + e.getMessage());
            throw e;
          }
          // Removing through the iterator is required while iterating the set.
          perms.remove();
          counter++;
        }
      }
      if (log != null) {
        log.log("Eliminated " + counter + " permutations");
        log.log("Model now has " + permutations.size() + " permutations left");
      }
    } finally {
      System.gc();
      if (log != null) log.decLogLevel();
    }
  }
  
  /**
   * Eliminate entire permutations based on the relative priorities of the
   * concept forms
   */
  protected void applyHeuristics() {
    if (log != null) {
      log.log("Applying concept form heuristics to eliminate permutations");
      log.incLogLevel();
    }
    try {
      Set permutations = getFormPermutations();
      // Every ordered pair is compared, so a permutation already marked still serves as a
      // comparator for others.
      Set marked = new HashSet();
      Hashtable delete;
  
      Iterator perms = permutations.iterator();
      while (perms.hasNext()) {
        Hashtable permutation = (Hashtable) perms.next();
        Iterator otherPerms = permutations.iterator();
        while (otherPerms.hasNext()) {
          Hashtable otherPerm = (Hashtable) otherPerms.next();
          // Skips comparing a table with itself. Distinct tables with equal content still return
          // null, because they have no difference.
          if (permutation == otherPerm) continue;
          delete = comparePermutations(permutation, otherPerm);
          if (delete != null) {
            marked.add(delete);
          }
        }
      }
      // Important: do not throw a concurrent modification exception!
      permutations.removeAll(marked);
      if (log != null) {
        log.log("Eliminated " + marked.size() + " permutations");
        log.log("Model now has " + permutations.size() + " permutations left");
      }
    } finally {
      System.gc();
      if (log != null) log.decLogLevel();
    }
  }
  
    /**
     * Compare two permutations and return the permutation to be eliminated.
     * 
     * @param perm1
     *          First Hashtable
     * @param perm2
     *          Second Hashtable
     * @return Perm compare results
     */
    protected Hashtable comparePermutations(Hashtable perm1, Hashtable perm2) {
      int diffcount = 0;
      Hashtable result = null;

      if (thisModel == null) {
        if (log != null)
          log.log("This DetermineFormsVisitor has not been applied to any model");
        return null;
      }
      for (Enumeration concepts = perm1.keys(); ((concepts.hasMoreElements()) && (diffcount < 2));) {
        Concept concept = (Concept) concepts.nextElement();
        String form1 = (String) perm1.get(concept);
        String form2 = (String) perm2.get(concept);
        // A concept missing from perm2 yields null there, which counts as a difference.
        if (!form1.equals(form2)) {
          // Found difference: check priority
          diffcount++;
          for (Enumeration formPrior = thisModel.getTransPriorities(thisModel.getTargetLanguage()); (formPrior.hasMoreElements() && (result == null));) {
            
            String form = (String) formPrior.nextElement();
            if (form1.equals(form))
              result = perm2;
            else if (form2.equals(form)) result = perm1;
          }
        }
      }
      if (diffcount > 1) result = null;
      return result;
    }
  
    public void createResultingModels() {
      Set permutations = getFormPermutations();
      Iterator concepts;
      AbstractConcept tmpconcept;
      Concept concept;
      Concept conceptCopy;
      
      resultModels_ = new HashSet();
      Iterator perms = permutations.iterator();
      while (perms.hasNext()) {
        Hashtable permutation = (Hashtable) perms.next();
        // One model copy per permutation. The form is set on the copy's node, found by id, so
        // thisModel keeps its forms.
        Model modelCopy = (Model) thisModel.clone();
        concepts = thisModel.getAbstractConcepts().iterator();
        while (concepts.hasNext()) {
          tmpconcept = ((AbstractConcept) concepts.next());
          if (tmpconcept instanceof Concept) {
            concept = (Concept) tmpconcept;
            // A concept without an entry ends the whole build. Models added before it stay in
            // resultModels_.
            if (!permutation.containsKey(concept)) return;
            conceptCopy = (Concept) modelCopy.getNodeFromId(concept.getId());
            conceptCopy.setForm((String) permutation.get(concept));
          }
        }
        resultModels_.add(modelCopy);
      }
    }

    public Collection getResultingModels() {
      // Built lazily; null until the first build.
      if (resultModels_ == null) createResultingModels();
      return resultModels_;
    }

  public void visitModel(Model model) throws CoComposeException {
    if (log != null) {
      log.log("-- Started determine concept forms for " + model.getName());
      log.incLogLevel();
    }
    try {
      thisModel = model;
      model.checkCorrectness();
      model.checkCompleteness();
      
      // Must exist before the concepts are visited, because createPermutations calls it for every
      // concept after the first.
      constraintCheck = new FormConstraintsVisitor();
      
      for (Iterator concepts = model.getAbstractConcepts().iterator(); concepts.hasNext();) {
        AbstractConcept concept = (AbstractConcept) concepts.next();
        concept.accept(this);
      }
      // The order matters. First the full constraint check, then the pairwise priority heuristics,
      // then one model per surviving permutation.
      eliminatePermutations();
      applyHeuristics();
      createResultingModels();
      try {
        // The name comes from the target language. For a target "X" this gives
        // "translate.XFormsPostproc".
        String postprocClassname = "translate." + model.getTargetLanguage() + "FormsPostproc";
        ModelVisitor postproc = (ModelVisitor) Class.forName(postprocClassname).newInstance();
        postproc.setLogger(log);
        for (Iterator models = getResultingModels().iterator(); models.hasNext();) {
          ((Model) models.next()).accept(postproc);
        }
      } catch (Exception e) {
        if (log != null)
          log.log("Target language specific postprocessing not (fully) applied (" + e.getMessage() + ")");
      }
    } finally {
      if (log != null) {
        log.decLogLevel();
        log.log("-- Completed determine concept forms for " + model.getName());
      }
    }
  }

  /**
   * Determine the possible forms for the given concept by intersecting the
   * specified constraints from the concept itself (roles) and by those given by
   * the concept implementations (model forms).
   * 
   * Now adding possible forms to a hashtable for quick checking of constraints
   * 
   * @param concept
   *          Auburn VGJ concept
   */
  public void visitConcept(Concept concept) throws CoComposeException {
    Model model = concept.getModel();
    Set result = null;
    Set subresult = null;

    if (log != null) {
      log.log("Determining all possible concept forms for " + concept.getName());
      log.incLogLevel();
    }
    try {

      // Check if the roles pose any constraints to the form of the concept
      for (int child = concept.firstChild(); child != -1; child = concept.nextChild()) {
        Node node = model.getNodeFromIndex(child);
        if (node instanceof CompositeRole) {
          CompositeRole role = (CompositeRole) node;
          if (log != null)
            log.log(concept.getName() + " is linked to " + role.getName());
          role.accept(this);
          subresult = getConceptForms(role);
          if (result != null)
            result.retainAll(subresult);
          else
            result = new HashSet(subresult);
        }
      }

      // Check if there are any implementation patterns in place, if yes:
      // determine the possible realisations
      if (concept.getImplementationCount() > 0) {
        // Without implementations, subresult still holds the last role's set. result is already a
        // subset of that set, so the later retainAll changes nothing.
        subresult = new HashSet();
  
        if (log != null)
          log.log(concept.getName() + " has implementations");
        for (Enumeration impls = concept.getImplementations(model.getTargetLanguage()); impls.hasMoreElements();) {
          Implementation impl = (Implementation) impls.nextElement();
          subresult.add(impl.getConceptForm());
          if (log != null)
            log.log("Adding concept form " + impl.getConceptForm());
        }
      }
  
      if (subresult != null) {
        if (result != null)
          result.retainAll(subresult);
        else
          result = subresult;
      }
  
      // Null means there are no roles and no implementations, so every prioritised form is
      // allowed. An empty set means the constraints conflict.
      if (result == null) {
        if (log != null)
          log.log("No concept form constraints found yet for " + concept.getName() + " - adding all forms found in heuristics");
        result = new HashSet();
        for (Enumeration prior = model.getTransPriorities(model.getTargetLanguage()); prior.hasMoreElements();) {
          String form = (String) prior.nextElement();
          result.add(form);
        }
      } else if (result.isEmpty()) {
        if (log != null)
          log.log("No concept forms found for " + concept.getName());
        throw new CoComposeException("No concept forms found for " + concept.getName(), concept);
      }
  
      setConceptForms(concept, result);
    } finally {
      if (log != null) log.decLogLevel();
    }
  }

  /**
   * Add all possible concept forms as defined by all implementation generators
   * of the linked composite to the roles. They define for all of their possible
   * forms which is the role form that has been generated, and provide the
   * limitations to the possible forms of the entire composite.
   * 
   * @param role
   *          Auburn VGJ composite role
   */
  public void visitCompositeRole(CompositeRole role) throws CoComposeException {
    // The union of role forms over all generators of the composite for the target language.
    Set result = new HashSet();
    Composite composite = role.getComposite();
    Model model = role.getModel();
    boolean implPresent = false;

    if (log != null) {
      log.log("Retrieving possible concept forms for the " + role.getName() + " role");
      log.incLogLevel();
    }
    try {
      for (Enumeration impls = composite.getImplementations(model.getTargetLanguage()); impls.hasMoreElements();) {
        implPresent = true;
        ImplementationGenerator impl = (ImplementationGenerator) impls.nextElement();
        if (log != null)
          log.log("Adding concept forms of implementation generator " + impl.getFilename());
        Set subresult = impl.getRoleForms(role.getName(),log);
        result.addAll(subresult);
      }
      // A composite without generators for the target language cannot constrain its roles, so this
      // is an error.
      if (!implPresent) {
        if (log != null)
          log.log("Error: no implementation generators defined for " + composite.getName() + ": try flattening first");
        throw new CoComposeException("No implementation generators defined for " + composite.getName() + ": try flattening first",
            composite);
      }
    } finally {
      if (log != null) log.decLogLevel();
    }
    setConceptForms(role, result);
  }
}
