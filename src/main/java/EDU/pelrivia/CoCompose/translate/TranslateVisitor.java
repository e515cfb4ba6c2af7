/*
 * Translates a model by flattening it depth first and asking DetermineFormsVisitor for concept
 * form permutations of the flat model, moving on to the next flattening while none are found. The
 * implementation is generated only when exactly one model remains, using a visitor loaded by class
 * name from the model's target language. The candidate models are kept in transModels_, whose
 * contents each visitModel call replaces.
 */
package EDU.pelrivia.CoCompose.translate;

import EDU.pelrivia.CoCompose.lang.Model;
import EDU.pelrivia.CoCompose.lang.ModelVisitor;
import EDU.pelrivia.CoCompose.util.CoComposeException;
import EDU.pelrivia.CoCompose.util.Logger;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * This visitor tries to create target language models by flattening models and
 * generate implementations for all concepts in these models.
 */
public class TranslateVisitor extends ModelVisitor {
    /**
     * Prefix for the generating visitor's class name; for example, language "Java" gives
     * "translate.JavaImplementationVisitor".
     */
    private static final String GENIMPL_PATH = "translate.";

    /**
     * Candidate translated models from the last visitModel call.
     */
    private Vector transModels_ = new Vector();

    protected void setTransModels(Collection transModels) {
        // Clears and refills the existing Vector, so a collection returned earlier by
        // getTransModels sees the new contents.
        transModels_.clear();
        transModels_.addAll(transModels);
    }

    protected void addTransModel(Model transModel) {
        transModels_.add(transModel);
    }

    public Collection getTransModels() {
        return transModels_;
    }

    /**
     * Loads the target language's visitor that generates the implementation, with the logger set.
     */
    public static GenerateImplementationVisitor createImplementationVisitor(String language, Logger log)
            throws CoComposeException {
        GenerateImplementationVisitor generateImpl;
        // Any failure, such as an unknown class name, no usable no-argument constructor or a class
        // that is not a GenerateImplementationVisitor, is logged and rethrown as a
        // CoComposeException carrying the cause's message.
        try {
            generateImpl = (GenerateImplementationVisitor) Class
                    .forName(
                            GENIMPL_PATH + language + "ImplementationVisitor").newInstance();
            generateImpl.setLogger(log);
        } catch (Exception exc) {
            if (log != null) {
                log.log("Generating implementation failed: "
                        + exc.getMessage());
            }
            throw new CoComposeException(
                    "Generating implementation failed: "
                            + exc.getMessage());
        }
        return generateImpl;
    }

    public void visitModel(Model model) throws CoComposeException {
        Vector newTransModels = new Vector();

        // initialize
        String language = model.getTargetLanguage();
        if (log != null) {
            log.log("-- Started translation process for " + model.getName());
            log.incLogLevel();
        }
        try {
            // flatten model depth first
            FlattenVisitorDepthFirst flatten = new FlattenVisitorDepthFirst();
            flatten.setLogger(log);
            flatten.setFull(true);
            model.accept(flatten);
            // The full depth-first flattening is tried first; weaker alternatives come from
            // getNextFlattenVisitor only when this one yields no forms.
            Model currentModel = flatten.getFlatModel();
            // retrieve all possible forms to use for each of the concepts,
            // trying the next flattening while no forms are found
            while (currentModel != null && newTransModels.isEmpty()) {
                DetermineFormsVisitor determineForms = new DetermineFormsVisitor();
                determineForms.setLogger(log);
                try {
                    currentModel.accept(determineForms);
                    Collection results = determineForms.getResultingModels();
                    newTransModels.addAll(results);
                    // An empty result is turned into an exception so it takes the same path as a
                    // failing DetermineFormsVisitor, which is to advance to the next flattening.
                    if (results.isEmpty()) throw new CoComposeException("No concept form permutations for " + currentModel.getName());
                } catch (CoComposeException e) {
                    // A null next visitor means no flattenings are left, so currentModel becomes
                    // null and the loop ends with newTransModels still empty.
                    flatten = flatten.getNextFlattenVisitor();
                    if (flatten != null) {
                        model.accept(flatten);
                        currentModel = flatten.getFlatModel();
                    } else {
                        currentModel = null;
                    }
                }
            }
            // The candidates are stored before the count checks, so getTransModels still holds
            // them after the more-than-one exception below, when one must be picked by hand.
            setTransModels(newTransModels);
            if (newTransModels.size() == 0) {
                if (log != null) {
                    log.log("Could not translate " + model.getName()
                            + ": No design alternatives left after flattening"
                            + " and determining concept forms");
                }
                throw new CoComposeException("Could not translate "
                        + model.getName()
                        + ": No design alternatives left"
                        + " after flattening and determining concept forms");
            } else if (newTransModels.size() > 1) {
                if (log != null) {
                    log.log("More than one model resulted from flattening and"
                            + " determining concept forms: Please select a"
                            + " resulting model manually and then generate"
                            + " implementation");
                }
                // The candidates are reported through an exception instead of one being chosen
                // automatically.
                throw new CoComposeException(
                        "More than one model resulted from flattening and"
                                + " determining concept forms: Please select a"
                                + " resulting model manually and then generate"
                                + " implementation", null, "Info");
            } else {
                // create visitor that generates the implementation
                GenerateImplementationVisitor generateImpl = createImplementationVisitor(language, log);

                // generate implementation
                Iterator models = newTransModels.iterator();
                while (models.hasNext()) {
                    currentModel = (Model) models.next();
                    currentModel.accept(generateImpl);
                    // Each generated model is removed from newTransModels, so after the loop the
                    // collection stored at the next step is empty.
                    models.remove();
                }
                setTransModels(newTransModels);
            }
        } finally {
            if (log != null) {
                log.decLogLevel();
                log.log("-- Completed translation process for "
                        + model.getName());
            }
        }
    }
}
