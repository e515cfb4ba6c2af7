package EDU.pelrivia.CoCompose.translate;

import EDU.pelrivia.CoCompose.lang.Composite;
import EDU.pelrivia.CoCompose.lang.Model;
import EDU.pelrivia.CoCompose.lang.ModelVisitor;
import EDU.pelrivia.CoCompose.util.CoComposeException;
import EDU.pelrivia.CoCompose.util.Logger;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Visitor class to flatten all composite nodes that depend on models already
 * known to be correct, starting from the lowest level. Every instance will find
 * concepts to flatten on its own, but the information about valid composite
 * solution patterns comes from the flat models that are available in the
 * current set to filter the flattening options for higher level concepts.
 */

public class FlattenVisitor extends ModelVisitor {
  /**
   * True means sub-models produced by flattening are flattened again recursively.
   */
  private boolean full_ = true;

  /**
   * Candidate models, one per combination of applied solutions. Seeded with a clone of the visited
   * model.
   */
  private Vector flatModels_ = new Vector(); // Vector of Models, no checks

  private Set dontFlatten_ = new HashSet(); // Don't reflatten these composites

  private Set dontFlattenTypes_ = new HashSet(); // Strings: any composite of this type won't get flattened
  
  private FlatteningOptionsVisitor flatteningOptions = new FlatteningOptionsVisitor();
  
  private Set lowLevelCompositesCache_ = new HashSet();
  
  protected boolean flattenNeeded = false;
  
  /**
   * Return the state of the full_ variable. If this isn't set, only the top
   * level models get flattened.
   * 
   * @return The current state of the full_ variable
   */
  protected boolean getFull() {
    return full_;
  }

  /**
   * Set the collection of flattened models (with all solutions consecutively -
   * overwrites existing one)
   * 
   * @param flatModels
   *          Vector or list of models
   */
  protected void setFlatModels(Collection flatModels) {
    flatModels_.clear();
    flatModels_.addAll(flatModels);
  }

  /**
   * Add a new model to the collection of flattened models
   * 
   * @param flatModel
   *          The new model
   */
  protected void addFlatModel(Model flatModel) {
    flatModels_.add(flatModel);
  }

  /**
   * Determine if the given composite should be flattened
   * 
   * @param composite
   *          A composite (or a concept abstraction for a composite)
   * @return True if composite should not be flattened, otherwise false
   */
  protected boolean dontFlatten(Composite composite) {
    if (dontFlatten_.contains(composite) || dontFlattenTypes_.contains(composite.getType()))
      return true;
    return false;
  }

  /**
   * Get the set of composites that shouldn't be flattened from now on
   * 
   * @return Set of composites
   */
  protected Set getDontFlatten() {
    return dontFlatten_;
  }

  /**
   * Add a single composite to the set that shouldn't be flattened
   * 
   * @param composite
   *          Composite
   */
  protected void addDontFlatten(Composite composite) {
    dontFlatten_.add(composite);
  }

  /**
   * Set the collection of composites that shouldn't be flattened
   * 
   * @param composites
   *          Collection of composites
   */
  protected void setDontFlatten(Set composites) {
    dontFlatten_.clear();
    dontFlatten_.addAll(composites);
  }

  /**
   * Get the set of composite types that shouldn't be flattened
   * 
   * @return Set of composite types (Strings)
   */
  protected Set getDontFlattenTypes() {
    return dontFlattenTypes_;
  }
  
  /**
   * Add a composite type to the set of types that shouldn't be flattened
   * 
   * @param type
   *          Composite type (String)
   */
  protected void addDontFlattenType(String type) {
    dontFlattenTypes_.add(type);
  }

  /**
   * Set the collection of composite types that shouldn't be flattened
   * 
   * @param types
   *          Collection of composite types (Strings)
   */
  protected void setDontFlattenTypes(Set types) {
    dontFlattenTypes_.clear();
    dontFlattenTypes_.addAll(types);
  }
  
  /**
   * Specifies the log device this visitor should log to
   * 
   * @param logger
   *          Logger instance
   */
  public void setLogger(Logger logger) {
    log = logger;
    flatteningOptions.setLogger(logger);
  }
  
  /**
   * Set the state of the full_ variable: only top level models for false, all
   * models for true
   * 
   * @param full
   *          The desired state of the full_ variable
   */
  public void setFull(boolean full) {
    full_ = full;
  }

  /**
   * Get a collection of all models that were created as a result of flattening
   * all composite models that could be flattened
   * 
   * @return Collection of models
   */
  public Collection getFlatModels() {
    return flatModels_;
  }

  /**
   * Visit a model
   * 
   * @param model
   *          Auburn VGJ model
   * @throws CoComposeException
   */
  public void visitModel(Model model) throws CoComposeException {
    boolean full = getFull();
    
    Vector flatterModels = new Vector();
    
    if (log != null) {
      log.log("-- Started flattening for " +  model.getName());
      log.incLogLevel();
    }
    try {
      model.checkCorrectness();
      model.checkCompleteness();

      // The clone keeps the visited model unchanged, and gives visitComposite at least one target.
      // It throws when there is none.
      addFlatModel((Model) model.clone());
      
      // Fetch the composites from the model, ordered from bottom to top
      OrderCompositesVisitor order = new OrderCompositesVisitor();
      
      order.setLogger(log);
      model.accept(order);
      
      // Now flatten the composites
      for (Iterator composites = order.getComposites().iterator(); composites.hasNext();) {
        Composite composite = (Composite) composites.next();
        
        composite.accept(this);
      }
      if (!flattenNeeded&&(log!=null)) {
        log.log("Flattening not needed for "+model.getName());
      }
      
      // Each flat model gets a fresh visitor. Their results replace this list.
      if (full&&flattenNeeded) {
        // Flatten all sub-models if they contain another composite!
        for (Iterator models = getFlatModels().iterator(); models.hasNext();) {
          Model flatModel = (Model) models.next();
          FlattenVisitor flatten = new FlattenVisitor();
          flatten.setLogger(log);
          flatten.setFull(full);
          // The setters copy the sets, so exclusions found by a child do not flow back to this
          // visitor.
          flatten.setDontFlatten(getDontFlatten());
          flatten.setDontFlattenTypes(getDontFlattenTypes());
          // Unlike the sets above, this one is shared as the same object across all child
          // visitors.
          flatten.lowLevelCompositesCache_ = lowLevelCompositesCache_;
          flatModel.accept(flatten);
          flatterModels.addAll(flatten.getFlatModels());
        }
        setFlatModels(flatterModels);
      }
    } finally {
      if (log != null) {
        log.decLogLevel();
        log.log("-- Completed flattening for " + model.getName());
      }
    }
  }

  /**
   * Visit a composite and see if it needs to be flattened
   * 
   * @param composite
   *          Auburn VGJ composite
   * @throws CoComposeException
   */
  public void visitComposite(Composite composite) throws CoComposeException {
    Vector newModels = new Vector();
    
    if (dontFlatten(composite)) return;
    
    if (log != null) {
      log.log("Flattening " + composite.getName());
      log.incLogLevel();
    }
    try {
      // New models are collected in newModels and appended after the loop. Adding to the Vector
      // while iterating it would break the iterator, and it would also flatten the new models
      // again in this pass.
      Iterator targets = getFlatModels().iterator();
      if (!targets.hasNext()) {
        if (log != null)
          log.log("No target models given for flattening " + composite.getName());
        throw new CoComposeException("No target models given for flattening " + composite.getName(), composite);
      }
      // Check if this composite is dependent on published concepts, and if
      // so, flatten later.
      while (targets.hasNext()) {
        Model model = (Model) targets.next();
        // The composite is looked up by id, because each target is a separate copy.
        Composite targetComposite = (Composite) model.getNodeFromId(composite.getId());
        
        // A dependent composite is left in place in this model and not flattened.
        if (targetComposite.isDependent()) {
          if (log != null)
            log.log(composite.getName() + " depends on published concepts and cannot be flattened yet");
        } else {
          // Taken before any option is applied, so every further option starts from the
          // unflattened state.
          Model origModel = (Model) model.clone();
          
          // Create a calculator for all possible solution patterns for
          // this composite
          flatteningOptions.reset();
          // The reset keeps options from the previous composite out of this one.
          flatteningOptions.setAppliedPatterns(model.getAppliedPatterns());
          flatteningOptions.setTargetLanguage(model.getTargetLanguage());
          composite.accept(flatteningOptions);
          Collection flatOptions = flatteningOptions.getOptions();
          
          if (log != null)
            log.log(flatOptions.size() + " flattening options found for " + composite.getName());
          
          // Visit each solution in the collection, apply it to a clone of the
          // model, and add it to the collection of flat models for the next
          // round.
          int optionCount = 0;
          boolean nullSolution = false;
          for (Iterator options = flatOptions.iterator(); options.hasNext();) {
            if (log != null)
              log.log("Applying option " + optionCount);
            
            // The first option fills the model that is already in the list. Later options use
            // fresh clones. For example, three options give the original plus two new models. With
            // no options, the model stays unchanged.
            if (optionCount!=0) {
              model = (Model) origModel.clone();
              newModels.add(model);
            } //otherwise, the current model will be filled rather than a duplicate in set
            
            SolutionPattern solution = (SolutionPattern) options.next();
            if (solution!=null) {
              flattenNeeded = true;
              solution.apply(model,log);
            } else {
              // A null option marks the composite, found by name and realm in this model, as never
              // to be flattened again.
              addDontFlatten((Composite) model.getAbstractConcept(composite.getName(), composite.getUniqueRealm().getName()));
              nullSolution = true;
            }
            optionCount++;
          }
          
          if ((nullSolution)&&(optionCount<1)) addDontFlattenType(composite.getType());
        }
      }
      
      getFlatModels().addAll(newModels);
    } finally {
      if (log!=null) log.decLogLevel();
    }
  }
}
