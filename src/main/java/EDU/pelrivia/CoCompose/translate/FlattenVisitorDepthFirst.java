package EDU.pelrivia.CoCompose.translate;

import EDU.pelrivia.CoCompose.lang.Composite;
import EDU.pelrivia.CoCompose.lang.Model;
import EDU.pelrivia.CoCompose.lang.ModelVisitor;
import EDU.pelrivia.CoCompose.util.CoComposeException;
import EDU.pelrivia.CoCompose.util.Logger;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Stack;

/**
  * Flattens a model depth first by applying the solution patterns that are
  * selected for its composites to a copy of the model.
  *
  * When more than one flattening option is found for a composite, the first
  * option is applied by this visitor, and for each other option a copy of
  * this visitor is added to the chain of next flattening visitors, to
  * resume flattening at that composite with that option.
  */
public class FlattenVisitorDepthFirst extends ModelVisitor implements Cloneable {
    /**
     *  If full, flattening is repeated on the flat model as long as
     *  flattening is needed
     */
    private boolean full_ = true;

    /**
     *  The destination model for this FlattenVisitor
     */
    private Model flatModel_ = null;

    /**
     *  Hashset of composites that are not to be flattened
     */
    private HashSet dontFlatten_ = new HashSet();

    /**
     *  Helper visitor to group options for flattening in
     */
    private FlatteningOptionsVisitor flatteningOptions = new FlatteningOptionsVisitor();

    /**
     *  Visitor to order the composites in a model
     */
    private OrderCompositesVisitor order_ = new OrderCompositesVisitor();

    /**
     *  The next flattening visitor at the current level
     */
    private FlattenVisitorDepthFirst nextFlattenVisitor_ = null;

    /**
     *  The flattening option to resume flattening at, or null for a
     *  fresh flattening.
     */
    private SolutionPattern currentOption_ = null;

    /**
     * set when a solution pattern was selected to flatten a composite.
     */
    protected boolean flattenNeeded = false;

    /**
     *  Updates the dontFlatten field to refer to the composites
     *  of the given model.
     */
    private void updateDontFlatten(Model currentModel) {
        if (log!= null) {
            log.log("Updating dontFlatten composite cache...");
        }

        // dontFlatten_ may hold composites of an earlier model, such as the model of a previous
        // pass. They are looked up again by name and realm name so that contains() in dontFlatten
        // matches the composites of currentModel, which are different objects.
        HashSet newDontFlatten = new HashSet();

        Iterator dont = dontFlatten_.iterator();
        while (dont.hasNext()) {
            Composite composite = (Composite) dont.next();
            newDontFlatten.add(currentModel.getAbstractConcept(composite.getName(),composite.getUniqueRealm().getName()));
        }
        dontFlatten_ = newDontFlatten;
    }

    protected boolean getFull() {
        return full_;
    }

    protected void setCurrentOption(SolutionPattern currentOption) {
        currentOption_ = currentOption;
    }

    protected SolutionPattern getCurrentOption() {
        return currentOption_;
    }

    protected void setFlatModel(Model flatModel) {
        flatModel_ = flatModel;
    }

    /**
     * Needs the flat model to be set, as the target language is read from it. A composite with
     * implementations for that language and no solutions has nothing else to flatten to.
     */
    protected boolean dontFlatten(Composite composite) {
        if (dontFlatten_.contains(composite) ||
            (composite.hasImplementations(
                getFlatModel().getTargetLanguage()) &&
             !composite.hasSolutions()))
        return true;
        return false;
    }

    protected void addDontFlatten(Composite composite) {
        dontFlatten_.add(composite);
    }

    /**
     * Shallow copy: flatteningOptions, log and the flags are shared or copied as they are.
     * dontFlatten_ and order_ get their own copies, so a branch neither changes this visitor's set
     * nor loses the composite order it resumes by. Flat model, option and chain are cleared for
     * the caller to set.
     */
    protected Object clone() {
        FlattenVisitorDepthFirst copy = null;
        try {
            copy = (FlattenVisitorDepthFirst) super.clone();
            copy.dontFlatten_ = new HashSet(dontFlatten_);
            copy.setFlatModel(null);
            copy.order_ = (OrderCompositesVisitor) order_.clone();
            copy.setCurrentOption(null);
            copy.setNextFlattenVisitor(null);
        } catch(CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return copy;
    }

    /**
     *  Adds a visitor to the chain of visitors
     */
    protected void setNextFlattenVisitor(FlattenVisitorDepthFirst nextFlatten) {

        // the existing chain is kept behind the new visitor
        if (nextFlatten != null && nextFlattenVisitor_ != null) {
            // The two chains are merged by alternating their entries. With this → O1 → O2 and
            // nextFlatten → N1 → N2 the result is this → nextFlatten → O1 → N1 → O2 → N2. A new
            // visitor without a chain just goes in front of O1.
            nextFlatten.setNextFlattenVisitor(nextFlattenVisitor_);
        }

        // Passing null drops the whole existing chain; clone relies on this.
        nextFlattenVisitor_ = nextFlatten;
    }

    /**
     *  Returns the next flattening visitor in the chain, that flattens
     *  another flattening option.
     */
    public FlattenVisitorDepthFirst getNextFlattenVisitor() {
        return nextFlattenVisitor_;
    }

    public void setLogger(Logger logger) {
        log = logger;
        flatteningOptions.setLogger(logger);
        order_.setLogger(logger);
    }

    public void setFull(boolean full) {
        full_ = full;
    }

    /**
     *  Returns the current version of the flat model/prototype
     */
    public Model getFlatModel() {
        return flatModel_;
    }

    /**
     *  Flattens a copy of the given model; the model passed to this
     *  visitor is not changed.
     */
    public void visitModel(Model model)
    throws CoComposeException {
        Iterator composites;
        Composite composite = null;

        if (log!= null) {
            log.log("-- Started flattening for " + model.getName());
            log.incLogLevel();
        }

        try {
            // Resuming: this visitor is a branch made in visitComposite, with its flat model copy
            // already set and order_ cloned, so the order matches the one the branch was made in.
            // Composites before the option's composite were handled before the branch was taken
            // and are skipped.
            if (getCurrentOption() != null) {
                Composite currentComposite = getCurrentOption().getComposite();
                if (log!= null) {
                    log.log("Resuming flattening at next option branch: " + currentComposite.getName());
                }

                // Use the composite order kept in the order_ field
                composites = order_.getComposites().iterator();

                // find the composite of the current option
                while (composites.hasNext()) {
                    composite = (Composite) composites.next();
                    if (currentComposite.getId() == composite.getId())
                    break;
                }

                // composite stays null only when the order holds no composites.
                if (composite == null) {
                    if (log!= null) log.log("Error: no composites found when resuming flattening");
                    throw new CoComposeException("Error: no composites found when resuming flattening",
                    currentComposite);
                }

                // The loop ran out without a match.
                if (currentComposite.getId() != composite.getId()) {
                    if (log!= null) log.log("Error: current composite " + currentComposite.getName()
                    + " not found when resuming flattening");
                    throw new CoComposeException("Error: current composite " + currentComposite.getName()
                    + " not found when resuming flattening", currentComposite);
                }
                // flatten the current composite with the current option
                composite.accept(this);
            } else {
                // The given model is only checked and read; all changes go to its clone.
                model.checkCorrectness();
                model.checkCompleteness();

                setFlatModel((Model)model.clone());
                // Maps composites kept from an earlier pass onto this model, whose composites are
                // the ones visited below.
                updateDontFlatten(model);

                // Get the ordered composites from the model
                order_.reset();
                // order_ was reset just before, so it holds only this model's composites. The
                // order is kept so branches can resume by it.
                model.accept(order_);
                composites = order_.getComposites().iterator();
            }
            // After resuming, this continues with the composites after the option's composite. The
            // option was cleared in visitComposite, so they get fresh options.
            while (composites.hasNext()) {
                composite = (Composite) composites.next();
                composite.accept(this);
            }

            if (!flattenNeeded && log != null) {
                log.log("Flattening not needed for " + model.getName());
            }

            // flatten the resulting flat model again
            if (getFull() && flattenNeeded) {
                // A pass that applied a pattern is followed by another pass over its result, made
                // by a copy that keeps dontFlatten_. Passes stop at the first one that applies no
                // pattern.
                FlattenVisitorDepthFirst nestedFlatten = (FlattenVisitorDepthFirst)clone();
                // The copy inherits flattenNeeded as true. Without this reset every pass would
                // start another one and the recursion would not end.
                nestedFlatten.flattenNeeded = false;
                getFlatModel().accept(nestedFlatten);
                setFlatModel(nestedFlatten.getFlatModel());
                // Branches made in the nested pass join this visitor's chain. The null check
                // matters: setNextFlattenVisitor(null) would drop the chain already built here.
                if (nestedFlatten.getNextFlattenVisitor() != null) {
                    setNextFlattenVisitor(nestedFlatten.getNextFlattenVisitor());
                }
            }
        } finally {
            if (log!= null) {
                log.decLogLevel();
                log.log("-- Completed flattening for " + model.getName());
            }
        }
    }

    /**
     * Picks the flattening options of a composite of the source model, applies the first to the
     * flat model, and leaves one branch visitor per other option in the chain. When resuming, the
     * option set on this visitor is applied instead.
     */
    public void visitComposite(Composite composite)
    throws CoComposeException {
        Model model;              // destination model (for this level)
        Composite targetComposite;    // the corresponding composite
        SolutionPattern solution = null;
        int optionCount = 0;
        Stack optionStack = new Stack();

        // Kept composites and composites covered only by implementations are left as they are.
        if (dontFlatten(composite)) {
            return;
        }

        if (log!= null) {
            log.log("Flattening " + composite.getName());
            log.incLogLevel();
        }

        try {
            model = getFlatModel();

            if (model == null) {
                if (log!= null)
                log.log("No target model given for flattening " + composite.getName());
                throw new CoComposeException("No target model given for flattening " + composite.getName(),
                composite);
            }

            // The visited composite belongs to the source model; its counterpart in the flat model
            // is found by id.
            targetComposite = (Composite) model.getNodeFromId(composite.getId());

            // A dependent composite is neither flattened nor added to dontFlatten_, so a later
            // pass, if there is one, visits it again.
            if (targetComposite.isDependent()) {
                if (log!= null)
                log.log(composite.getName()
                    + " depends on published concepts and cannot be flattened yet");
            } else {

                if (getCurrentOption() == null) {

                    // fresh flattening of composite
                    flatteningOptions.reset();
                    flatteningOptions.setAppliedPatterns(model.getAppliedPatterns());
                    flatteningOptions.setTargetLanguage(model.getTargetLanguage());
                    // Throws when the composite has no flattening option at all, which ends this
                    // flattening.
                    composite.accept(flatteningOptions);
                    Collection flatOptions = flatteningOptions.getOptions();

                    if (log!= null) {
                        log.log(flatOptions.size() + " flattening options found for "
                        + composite.getName());
                    }

                    Iterator options = flatOptions.iterator();
                    while (options.hasNext()) {
                        optionCount++;
                        if (log!= null) {
                            log.log("Reading option " + optionCount);
                        }
                        // Options keep the order in which they were added, and null, when present,
                        // is always first. So only the first option can mean implementation
                        // generators, and no branch ever gets a null option.
                        if (optionCount == 1) {
                            solution = (SolutionPattern) options.next();
                            if (solution != null) {
                                flattenNeeded = true;
                            }
                            continue;
                        }
                        // The other options are stacked for the branches below.
                        optionStack.push(options.next());
                    }

                    while (!optionStack.empty()) {
                        // Popping in reverse and inserting each branch at the front keeps the
                        // option order. Options A, B, C give this → B → C → any earlier branches,
                        // with A applied here.
                        FlattenVisitorDepthFirst flatten = (FlattenVisitorDepthFirst)clone();
                        // The copy is taken before this composite's option is applied below, so
                        // each branch starts from the flat model as it was before this composite.
                        flatten.setFlatModel((Model)model.clone());
                        flatten.setCurrentOption((SolutionPattern)optionStack.pop());
                        setNextFlattenVisitor(flatten);
                    }
                } else {
                    // resume from existing flattening step at current composite
                    solution = getCurrentOption();
                    // Cleared so the composites after this one get fresh options.
                    setCurrentOption(null);
                    if (solution == null) {
                        if (log!= null) log.log("Error: current flattening option not found when resuming flattening");
                        throw new CoComposeException("Error: current flattening option not found when resuming flattening");
                    }
                    flattenNeeded = true;

                    if (log!= null) {
                        log.log("Resuming at option " + solution.getFilename());
                    }
                }

                // A null option means implementation generators: the composite is kept, so later
                // passes skip it.
                if (solution != null) {
                    solution.apply(model,log);
                } else {
                    addDontFlatten(composite);
                }
            }
        } finally {
            if (log!= null)
            log.decLogLevel();
        }
    }
}
