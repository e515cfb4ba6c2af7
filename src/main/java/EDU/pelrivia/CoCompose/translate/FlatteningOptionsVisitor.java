/*
 * Collects, for one composite, the ways it can be flattened into the target language: a null entry
 * when the composite has implementation generators for that language and publishes no concepts,
 * plus each of its solution patterns that checks out. visitComposite visits every solution pattern
 * with this visitor, and visitSolutionPattern loads the pattern's model, checks its published
 * concepts and, once per pattern, validates its concepts with visitConcept and its composites with
 * clones of this visitor. A failing pattern is logged and left out, and the composite fails only
 * when no option remains. Options pile up across visits, so callers reset and then set the applied
 * patterns and language before each composite.
 */
package EDU.pelrivia.CoCompose.translate;

import EDU.pelrivia.CoCompose.lang.AbstractConcept;
import EDU.pelrivia.CoCompose.lang.Composite;
import EDU.pelrivia.CoCompose.lang.Concept;
import EDU.pelrivia.CoCompose.lang.Model;
import EDU.pelrivia.CoCompose.lang.ModelVisitor;
import EDU.pelrivia.CoCompose.lang.PublishedConcept;
import EDU.pelrivia.CoCompose.util.CoComposeException;

import java.io.File;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
  *  Model visitor to decide the flattening options for a composite.
  *  Having implementation generators for the target language is an option
  *  (added as null), as is each solution pattern that translates to the
  *  target language.
  */
public class FlatteningOptionsVisitor extends ModelVisitor implements Cloneable {
    /**
     *  The language to which must be translated: the target language
     *  of the Model given to the Flatten visitors
     */
    private String language_ = new String();

    /**
     * Options found since the last reset or clone; a null entry stands for the composite's own
     * implementation generators.
     */
    private Collection options_ = new Vector();

    /**
     *  The applied and validated solution patterns
     */
    private AppliedPatterns appliedPatterns_ = null;

    /**
     *  A set of patterns already used that are going to be flattened,
     *  needed to break recursion while fixing composite solution patterns
     */
     protected Set patternsInPath = new HashSet();

    protected String getTargetLanguage() {
        return language_;
    }

    protected void addOption(SolutionPattern option) {
        options_.add(option);
    }

    /**
     * Clears all per-composite state; without it, options from an earlier composite would stay in
     * the list and keep the empty check in visitComposite from failing.
     */
    public void reset() {
        language_ = new String();
        options_ = new Vector();
        patternsInPath = new HashSet();
        appliedPatterns_ = null;
    }

    /**
     * The copy shares the language and the appliedPatterns_ object, so patterns validated by a
     * nested copy count for this visitor too. It gets an empty option list and its own path set,
     * so additions at 590 stay in the copy.
     */
    public Object clone() throws CloneNotSupportedException {
        FlatteningOptionsVisitor copy = (FlatteningOptionsVisitor) super.clone();
        copy.patternsInPath = new HashSet(patternsInPath);
        copy.options_ = new Vector();
        return copy;
    }

    public void setTargetLanguage(String language) {
        language_ = language;
    }

    public void setAppliedPatterns(AppliedPatterns patterns) {
        appliedPatterns_ = patterns;
    }

    public Collection getOptions() {
        return options_;
    }

    public void visitConcept(Concept concept)
    throws CoComposeException {
        String language = getTargetLanguage();

        if (log!= null) {
            log.log("Checking concept " + concept.getName() + " for translation to " + language);
            log.incLogLevel();
        }

        try {
            // A concept with no implementations at all passes; it fails only when it has
            // implementations and none is for the target language.
            if (concept.getImplementationCount() > 0) {
                // Find implementations for the target language
                Enumeration impls = concept.getImplementations(language);
                if (!impls.hasMoreElements()) {
                    // none found
                    if (log!= null)
                    log.log("No implementation works for " + concept.getName());
                    throw new CoComposeException(
                        "No implementation works for " + concept.getName(),
                        concept);
                }
            }
        } finally {
            if (log!= null) log.decLogLevel();
        }
    }

    public void visitComposite(Composite composite)
    throws CoComposeException {
        String language = getTargetLanguage();

        if (log!= null) {
            log.log("Determining flattening options for composite " + composite.getName());
            log.incLogLevel();
        }

        try {
            // Implementation generators count as an option only if the composite publishes no
            // concepts.
            if (composite.hasImplementations(language) &&
                !composite.getPublishedConcepts().hasMoreElements()) {
                if (log!= null)
                log.log("There are implementation generators for " + language);
                addOption(null);
            }

            if (composite.hasSolutions()) {
                Enumeration solutions = composite.getSolutions();

                while (solutions.hasMoreElements()) {
                    SolutionPattern subSolution = (SolutionPattern)solutions.nextElement();

                    try {
                        // A pattern already on the path is skipped without being added. For
                        // example, if pattern A holds a composite whose only solution is A, the
                        // nested copy carrying A skips it, finds no options and throws, so the
                        // outer visitor drops A.
                        if (!patternsInPath.contains(subSolution.getFilename())) {
                            // Visiting comes before adding, so a pattern that throws is never
                            // listed as an option.
                            subSolution.accept(this);
                            addOption(subSolution);
                        }

                    } catch (CoComposeException e) {
                        if (log!= null)
                        log.log(subSolution.getFilename()
                        + " does not translate to " + language + " (" + e.getMessage() + ")");
                    }
                }
            }

            // Fail when no flattening options were found for this composite
            if (getOptions().isEmpty()) {
                if (log!= null)
                log.log("No flattening options for the " + composite.getName()
                        + " composite for translating to " + language);
                throw new CoComposeException(
                    "No flattening options for the " + composite.getName() + " composite for translating to "
                            + language,
                    composite);
            }
        } finally {
            if (log!= null)  log.decLogLevel();
        }
    }

    public void visitSolutionPattern(SolutionPattern solution)
    throws CoComposeException {
        Composite thisComposite = solution.getComposite();
        File pathF;
        String path, name;
        Model tmpModel;


        if (log!= null) {
            log.log("Checking solution pattern " + solution.getFilename() + " for translation to "
            + getTargetLanguage());
            log.incLogLevel();
        }

        try {
            Enumeration pubConcepts = thisComposite.getPublishedConcepts();

            // Only an unvalidated pattern or a composite with published
            // concepts needs the pattern model to be loaded
            if ( (appliedPatterns_ == null ||
                  appliedPatterns_.isValidatedPattern(solution.getFilename())) &&
                 !pubConcepts.hasMoreElements() ) {
                return;
            }

            // Build an actual model of the solution pattern to work on
            if (appliedPatterns_ != null && appliedPatterns_.containsPattern(solution.getFilename())) {
                // Reuses an already loaded pattern model instead of reading the file again.
                tmpModel = appliedPatterns_.getSolutionModel(solution.getFilename());
            } else {
                pathF = new File(solution.getFilename());
                path = solution.getFilename();
                name = pathF.getName();
                // The model name is the file name without its extension, so "dir/foo.xml" gives
                // "foo". It is used below as the realm when looking up published concepts.
                if (name.endsWith(".xml")) {
                    name = name.substring(0, name.length()-4);
                }

                try {
                    tmpModel = new Model(path, name); // from filename
                } catch (Exception e) {
                    if (log!= null)
                    log.log("Could not load solution pattern " + path + ": " + e.getMessage());
                    throw new CoComposeException("Could not load solution pattern " + path
                    + ": " + e.getMessage(),
                    solution.getComposite());
                }
            }

            while (pubConcepts.hasMoreElements()) {
                PublishedConcept tmpconcept = (PublishedConcept) pubConcepts.nextElement();
                // Make sure the publications actually exist in the
                // solution pattern
                if (tmpModel.getAbstractConcept(tmpconcept.getName(), tmpModel.getName()) == null) {
                    throw new CoComposeException("Published concept " + tmpconcept.getName()
                    + " not found in " + solution.getFilename(),
                    tmpconcept);
                }
            }

            // Full validation runs only once per pattern and only when applied patterns are known.
            // With appliedPatterns_ null, only the published concept check is done.
            if (appliedPatterns_ != null && !appliedPatterns_.isValidatedPattern(solution.getFilename())) {
                // Validate the pattern: its concepts must have implementations
                // for the target language
                Iterator concepts = tmpModel.getAbstractConcepts().iterator();

                while (concepts.hasNext()) {
                    AbstractConcept concept = (AbstractConcept) concepts.next();
                    if (concept instanceof Concept) {
                        // A concept with implementations but none for the target language throws
                        // here and rejects the whole pattern.
                        concept.accept(this);
                    }
                }

                // and its composites must have flattening options; they are
                // checked with a copy of this visitor that has this pattern
                // in its path
                concepts = tmpModel.getAbstractConcepts().iterator();
                while (concepts.hasNext()) {
                    AbstractConcept concept = (AbstractConcept) concepts.next();
                    if (concept instanceof Composite) {

                        Composite composite = (Composite) concept;
                        try {
                            FlatteningOptionsVisitor nestedOptions =
                                (FlatteningOptionsVisitor)clone();
                            // Putting this pattern on the copy's path keeps composites inside it
                            // from trying the same pattern again.
                            nestedOptions.patternsInPath.add(solution.getFilename());
                            // The copy starts with an empty option list, so a nested composite
                            // without options throws and rejects this pattern.
                            composite.accept(nestedOptions);
                        } catch (CloneNotSupportedException e) {
                            if (log!= null)
                            log.log("Could not clone visitor: " + e.getMessage());
                            throw new CoComposeException("Could not clone visitor: " + e.getMessage(),
                                solution.getComposite());
                        }
                    }
                }
                // Recording the pattern makes later visits return early at the check on 526.
                appliedPatterns_.addValidatedPattern(solution);
            }

        } finally {
            if (log!= null) log.decLogLevel();
        }
    }
}
