/*
 * Applies a solution pattern, a model loaded from an XML file, to one composite of a target model,
 * then removes that composite. apply drives the steps in order. initApply names a fresh instance
 * realm. retrieveSolutionModel loads the pattern, or reuses it through the model's
 * AppliedPatterns, and applyDP copies the default part only on first load. determineFilledBy,
 * applyRPs, linkRPs and linkAllPublished then copy, rename and wire the role parts and published
 * concepts. The helpers share state that apply sets first: solutionModel_, typeRealm_,
 * instanceRealm_ and log.
 */
package EDU.pelrivia.CoCompose.translate;

import EDU.auburn.VGJ.graph.Node;
import EDU.pelrivia.CoCompose.lang.AbstractConcept;
import EDU.pelrivia.CoCompose.lang.Composite;
import EDU.pelrivia.CoCompose.lang.CompositePartConcept;
import EDU.pelrivia.CoCompose.lang.CompositeRole;
import EDU.pelrivia.CoCompose.lang.Concept;
import EDU.pelrivia.CoCompose.lang.Model;
import EDU.pelrivia.CoCompose.lang.ModelVisitor;
import EDU.pelrivia.CoCompose.lang.PublishedConcept;
import EDU.pelrivia.CoCompose.lang.SolutionRole;
import EDU.pelrivia.CoCompose.util.CoComposeException;
import EDU.pelrivia.CoCompose.util.DefaultUniqueRealm;
import EDU.pelrivia.CoCompose.util.Logger;
import EDU.pelrivia.CoCompose.util.UniqueRealm;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Holds the pattern filename and the composite it solves. apply mutates the target model and fills
 * the realm, solution model and logger fields that every helper reads.
 */
public class SolutionPattern implements Cloneable
{
    /**
     * Element name written by toXML.
     */
    private static final String XMLNAME_SOLUTION = "SolutionPattern";
    /**
     * Starts empty and is normally set through setFilename, which normalises relative paths.
     */
    private String filename_ = new String();
    /**
     * Realm for default-part copies; when the same file is applied again, it is fetched from
     * AppliedPatterns so later applications share it.
     */
    private DefaultUniqueRealm typeRealm_;
    /**
     * Realm for role-part copies, rebuilt on every apply call, so each solved composite gets its
     * own namespace.
     */
    private DefaultUniqueRealm instanceRealm_;
    private Composite composite_;
    private Model solutionModel_;
    /**
     * Assigned by apply; every log call is guarded, so null simply turns logging off.
     */
    protected Logger log;

    
    /**
     * Instance realm names are qualified by the composite's realm unless that realm is the model
     * itself or absent. For example, composite "Obs" in realm "Sub" gives "Sub_Obs", and at model
     * level it gives "Obs".
     */
    private void initApply(Composite composite)
    {
	instanceRealm_ = new DefaultUniqueRealm();
	if ((composite.getUniqueRealm() != composite.getModel()) && (composite.getUniqueRealm() != null))
	    instanceRealm_.setName(composite.getUniqueRealm().getName() + '_' + composite.getName());
	else
	    instanceRealm_.setName(composite.getName());
    }

    
    /**
     * Returns true only when the file is not yet registered in AppliedPatterns, which tells apply
     * to copy the default part; on later calls the registered model and type realm are reused and
     * it returns false.
     */
    private boolean retrieveSolutionModel(Model model) throws CoComposeException
    {
	AppliedPatterns applied = model.getAppliedPatterns();
        int typecount = 0;
	
        if (!applied.containsPattern(this.getFilename()))
	{
	    solutionModel_ = loadSolutionModel();
	    typeRealm_ = new DefaultUniqueRealm();
	    typeRealm_.setName(solutionModel_.getName()); // namely, typeRealm_ correponds to the model

	    // Avoids clashing with realm names already used in the model: if "Observer" is taken, it
	    // tries "Observer1", then "Observer2", and so on until a free name is found.
	    while (getNamespaces(model).contains(typeRealm_.getName()))
	    {
		typecount++;
		typeRealm_.setName(solutionModel_.getName() + typecount);
            }
            
	    // Registration happens after the realm name is settled, so later applications of the same
	    // file get this exact realm.
	    applied.addAppliedPattern(this, solutionModel_, typeRealm_);
	    return true;
	}
	else
	{
	    solutionModel_ = applied.getSolutionModel(this.getFilename());
	    // The registered realm is cast back, so it must have been stored as a DefaultUniqueRealm,
	    // as the branch above does.
	    typeRealm_ = (DefaultUniqueRealm) applied.getTypeRealm(this.getFilename());
	    return false;
	}
    }
    
    /**
     * Each role's children are walked by node index until a negative index, and each Concept child
     * gets its own set of role-part copies; other node kinds are skipped.
     */
    private void applyRPs(Model model, Composite composite) throws CoComposeException
    {
	for (Enumeration roles = composite.getRoles(); roles.hasMoreElements();)
	{
	    CompositeRole role = (CompositeRole)roles.nextElement();

	    for (int child = role.firstChild(); child >= 0; child = role.nextChild())
	    {
		Node link = model.getNodeFromIndex(child);

		if (link instanceof Concept) // So far for the RP, it only takes Concept.
		    this.applyRP(model, composite, role, (Concept)link);
	    }
	}
    }
    
    /**
     * Same walk as applyRPs, but it links the filler concepts themselves; apply runs it afterwards
     * so the copies they link to already exist.
     */
    private void linkRPs(Model model, Composite composite) throws CoComposeException
    {
	for (Enumeration roles = composite.getRoles(); roles.hasMoreElements();)
	{
	    CompositeRole role = (CompositeRole)roles.nextElement();

	    for (int child = role.firstChild(); child >= 0; child = role.nextChild())
	    {
		Node link = model.getNodeFromIndex(child);

		if (link instanceof Concept)
		    this.linkRP(model, role, (Concept)link);
	    }
	}
    }
    
    /**
     * Rewires each published concept's linked abstract concepts to the pattern copies, then
     * migrates constraints once per published concept after all of its links are done.
     */
    private void linkAllPublished(Model model, Composite composite) throws CoComposeException
    {
	for (Enumeration concepts = composite.getPublishedConcepts(); concepts.hasMoreElements();)
	{
	    PublishedConcept published = (PublishedConcept)concepts.nextElement();

	    for (int child = published.firstChild(); child >= 0; child = published.nextChild())
	    {
		Node link = model.getNodeFromIndex(child);

		if (link instanceof AbstractConcept)
		    this.linkPublished(model, composite, published, (AbstractConcept)link);
	    }
	    
	    // Move the implementation constraints of the published concept to its copies.
	    migratePublished(model, published, solutionModel_);
	}
    }
    
    /**
     * Renames a role-part copy after the concept filling the role, which it reads from
     * role.getFilledBy, so applyRP must set the filler first. With role "Subject" filled by
     * "Clock", "SubjectState" becomes "ClockState", "ConcreteSubject" becomes "ConcreteClock", and
     * "Observer" becomes "ObserverClock".
     */
    private void adaptName(AbstractConcept concept, SolutionRole role) throws CoComposeException
    {
	String pubname = null;
	AbstractConcept filler = role.getFilledBy();
	// This is the composite_ field set through setComposite, not the node looked up in the model.
	Composite composite = this.getComposite();
	String name;
	
	if (concept instanceof PublishedConcept)
	{
	    name = ((PublishedConcept)concept).getPublicName();  //For the PublishConcept, using the publicName.
	}
	else
	{
	    name = concept.getName();
	}
	
	// An empty name is left unchanged, and its published concepts are not visited either.
	if (name.length() == 0)
	    return;
	
	String oldname = name;
	PublishedConcept pub = composite.getPublishedConcept(name);

	// A non-empty public name is only used when the role is filled by a single concept.
	if ((pub != null) && (composite.getRole(role.getName()).getChildren().numberOfElements() == 1))
	{
	    pubname = pub.getPublicName();

	    // An empty public name counts as no public name, so the prefix and suffix rules apply.
	    if (pubname.equals(""))
		pubname = null;
	}
	
	if (pubname != null)
	{
	    name = pub.getPublicName();
	}
	else
	{
	    // The prefix test comes first, so a name equal to the role name, such as "Subject",
	    // becomes just the filler's name "Clock".
	    if (name.startsWith(role.getName()))
	    {
		name = filler.getName() + name.substring(role.getName().length());
	    }
	    else if (name.endsWith(role.getName()))
	    {
		name = name.substring(0, name.length() - role.getName().length()) + filler.getName();
	    }
	    else
	    {
		name += filler.getName();
	    }
	}
	
	// The new name is written back to the same property it was read from: the public name for
	// published concepts, the plain name otherwise.
	if (concept instanceof PublishedConcept)
	    ((PublishedConcept)concept).setPublicName(name);
	else
	    concept.setName(name);
	
	if (log != null)
	    log.log("Adapted name " + oldname + " to " + name);
	
	if (concept instanceof Composite) // Recursive function.
	{
	    // Each published concept of a composite copy is renamed with the same role and filler.
	    for (Enumeration concepts = ((Composite)concept).getPublishedConcepts(); concepts.hasMoreElements();)
		this.adaptName((AbstractConcept)concepts.nextElement(), role);
	}
    }
    
    /**
     * The published concept is matched by its plain name within the solution model's own
     * namespace; if it is missing, the miss is logged and a CoComposeException naming the solved
     * composite is thrown.
     */
    private AbstractConcept findSolutionConcept(PublishedConcept published, Model solutionModel)
		throws CoComposeException
    {
	AbstractConcept solutionConcept = solutionModel.getAbstractConcept(published.getName(), solutionModel.getName());

	if (solutionConcept == null)
	{
	    if (log != null)
		log.log(published.getName()
					 + " concept not found in solution pattern of " + this.getComposite().getName());
	    throw new CoComposeException(published.getName()
					+ " concept not found in solution pattern of " + this.getComposite().getName(),
					this.getComposite());
	}	
	return solutionConcept;
    }

    /**
     * Needs solutionModel_ to be loaded already. A concept that has the name but is not a
     * SolutionRole is treated the same as a missing one.
     */
    protected SolutionRole findSolutionRole(String name) throws CoComposeException
    {
	if (solutionModel_ == null)
	    throw new CoComposeException("Solution model not yet loaded when trying to find a SolutionRole");
	
	AbstractConcept tmpconcept = solutionModel_.getAbstractConcept(name, solutionModel_.getName());

	if (tmpconcept instanceof SolutionRole)
	    return (SolutionRole)tmpconcept;
        else
	{
	    if (log != null)
		log.log(name + " role part not found in solution pattern of " + this.getComposite().getName());
	    throw new CoComposeException(name + " role part not found in solution pattern of " + this.getComposite().getName(),
					this.getComposite());
	}
    }
    
    /**
     * Collects the realm names of the model's free Concept and Composite nodes;
     * retrieveSolutionModel checks type realm names against this set.
     */
    protected Set getNamespaces(Model model)
    {
	HashSet namespaces = new HashSet();

	for (Node tmpnode = model.firstFreeNode(); tmpnode != null; tmpnode = model.nextFreeNode(tmpnode))
	{
	    if (tmpnode instanceof Concept)
	    {
		namespaces.add(((Concept)tmpnode).getUniqueRealm().getName());
	    }
	    else
	    {
		if (tmpnode instanceof Composite)
		{
		    namespaces.add(((Composite)tmpnode).getUniqueRealm().getName());
		}
	    }
        }
	
	return namespaces;
    }
    
    /**
     * Links a concept in the target model to the model nodes that correspond to each child of
     * solConcept in the solution model, using a single linkNodes call at the end. Children with no
     * partOf are looked up by name in the type realm, and role-part children are looked up among
     * copies in the instance realm. A non-null instantiatedBy restricts which copies qualify.
     */
    protected void linkAbstractConcept(Model model, Model solModel, AbstractConcept concept,
			AbstractConcept solConcept, AbstractConcept instantiatedBy) throws CoComposeException
    {
	AbstractConcept link;
	Vector links = new Vector();
	String namespace = null;
	
	if (log != null)
	{
	    log.log("Linking " + concept.getName() + " into the model");
	    log.incLogLevel();
	}
	
	try
	{
	for (int node = solConcept.firstChild(); node >= 0; node = solConcept.nextChild())
	{
	    Node solnode = solModel.getNodeFromIndex(node);
	    
	    // Child nodes that are not abstract concepts are skipped.
	    if (solnode instanceof AbstractConcept)
	    {
		SolutionRole partOf = ((AbstractConcept)solnode).getPartOf();

		Collection concepts; 
		
		if (partOf == null) //Namespace for non-role concepts
		{
		    namespace = typeRealm_.getName();
                    concepts = new HashSet();

		    // A part concept is reached through its owning composite, found by name in the type
		    // realm; the extended namespace string is used only in log messages.
		    if (solnode instanceof CompositePartConcept)
                    { 
			Composite composite = ((CompositePartConcept) solnode).getComposite();
			link = model.getAbstractConcept(composite.getName(), namespace);

			if (link instanceof Composite)
			{
			    namespace += "." + ((Composite)link).getName();
			    link = ((Composite)link).getPartConcept(((AbstractConcept)solnode).getName());
			}
			else
			{
			    // The name resolved to something other than a composite, so this child gets no
			    // link.
			    link = null;
			}
		    }
		    else
		    {
			link = model.getAbstractConcept(((AbstractConcept)solnode).getName(), namespace);
		    }

                        
		    if (link != null)
		    {
			concepts.add(link);
                    }
		}
		else
		{
		    namespace = instanceRealm_.getName() + " (" + partOf.getName() + ")";
		    
		    // The namespace string is only for log messages here; the lookups themselves use
		    // instanceRealm_.
		    if (solnode instanceof CompositePartConcept)
		    {
			// Part concepts of every composite instance in the instance realm.
			Collection composites = model.getAbstractConcepts(
				((CompositePartConcept)solnode).getComposite(), instanceRealm_);
			// Every composite instance in the instance realm adds its part of that name, so one
			// solution part can yield several links.
			concepts = new HashSet();
			
			for (Iterator compositesIt = composites.iterator(); compositesIt.hasNext();)
			{
			    Composite clink = (Composite)compositesIt.next();
			    namespace += "." + clink.getName();
			    link = clink.getPartConcept(((AbstractConcept)solnode).getName());
			    concepts.add(link);
			}
		    }
		    else
		    {
			// The model is asked for the concepts in the instance realm that correspond to this
			// solution node.
			concepts = model.getAbstractConcepts((AbstractConcept)solnode, instanceRealm_);
		    }

		}
		
		if (concepts.size() > 0)
		{
		    for (Iterator conceptsIt = concepts.iterator(); conceptsIt.hasNext();)
		    {
			link = (AbstractConcept)conceptsIt.next();
			
			// With a filler given, copies made for another filler are rejected unless the child
			// sits in a different role than solConcept. For example, with fillers A and B of role
			// Subject, A's Subject copies link only to A's Subject copies, but they still link to
			// copies belonging to other roles.
			if ((instantiatedBy == null) || (link.getInstantiatedBy() == instantiatedBy)
						|| (partOf != solConcept.getPartOf()))
			{
			    links.add(link);
			    if (log != null)
				log.log("Linked " + concept.getName() + " to " + link.getName() + " in namespace " + namespace);
                        }
			else if (log != null)
			    log.log("Link " + link.getName() + " in namespace " + namespace + " not instantiated by " + instantiatedBy.getName());
		    }
		}
		else
		{
		    // No counterpart exists yet, for instance a default-part node not inserted so far; the
		    // child is only logged, and the method does not add it later.
		    if (log != null)
			log.log("Could not find link yet for " + concept.getName()
					+ " to " + ((AbstractConcept)solnode).getName()
					+ " in namespace " + namespace + " - Delayed");
		}
	    }
	}
	
	// Every collected link is applied at once after all children are scanned; the finally block
	// restores the log level even when this throws.
	model.linkNodes(concept, links);
	}
	finally
	{
	    if (log != null)
		log.decLogLevel();
	}
    }
    
    /**
     * Links the composite, then its part concepts by position against the solution composite's
     * parts. If one list is longer, its extra parts are left unlinked.
     */
    protected void linkComposite(Model model, Model solModel, Composite composite, Composite solComposite,
		AbstractConcept instantiatedBy) throws CoComposeException
    {
	linkAbstractConcept(model, solModel, composite, solComposite, instantiatedBy); 
	
	// Link the part concepts pairwise with those of the solution composite.
	for (Enumeration concepts = composite.getPartConcepts(), solConcepts = solComposite.getPartConcepts();
		 concepts.hasMoreElements() && solConcepts.hasMoreElements();)
	{
	    CompositePartConcept concept = (CompositePartConcept)concepts.nextElement();
	    CompositePartConcept solConcept = (CompositePartConcept)solConcepts.nextElement();
	    linkAbstractConcept(model, solModel, concept, solConcept, instantiatedBy);
	}
    }
    
    /**
     * Only roles with exactly one linked node set a filler; roles with zero or several linked
     * nodes keep whatever filler their solution role already has. The linked node is cast to
     * AbstractConcept, and a role name with no SolutionRole in the pattern throws.
     */
    protected void determineFilledBy(Model model, Composite composite, Model solutionModel) throws CoComposeException
    {
	CompositeRole role;
	AbstractConcept concept;
	SolutionRole solutionRole= null;
	
	if (log != null)
	{
	    log.log("Determining FilledBy properties for solution roles");
	    log.incLogLevel();
	}
	
	try
	{
	    // Roles linked to exactly one concept fill the solution role of the same name.
	    for (Enumeration roles = composite.getRoles(); roles.hasMoreElements();)
	    {
		role = (CompositeRole)roles.nextElement();
		EDU.auburn.VGJ.graph.Set linkedNodes = role.getChildren();
		
		if (linkedNodes.numberOfElements() == 1)
		{
		    int index = linkedNodes.first();
		    concept = (AbstractConcept)model.getNodeFromIndex(index);
                    
		    AbstractConcept tmpconcept = solutionModel.getAbstractConcept(role.getName(), solutionModel.getName());

		    solutionRole = (tmpconcept instanceof SolutionRole) ? (SolutionRole)tmpconcept : null;
		    
		    if (solutionRole == null)
		    {
			if (log != null)
			    log.log(role.getName() + " role part not found in solution pattern of " + composite.getName());
			throw new CoComposeException(role.getName() + " role part not found in solution pattern of " + composite.getName(),
									composite);
		    }
		    
		    if (log != null)
			log.log(solutionRole.getName() + " FilledBy property set to " + concept.getName());
		    solutionRole.setFilledBy(concept);
		}
	    }
	}
	finally
	{
	    if (log != null)
		log.decLogLevel();
	}
    }
    
    /**
     * Copies every solution concept and composite that belongs to no role into the type realm,
     * inserts each copy and links it as soon as it is inserted. Links to default-part nodes not
     * yet inserted are only logged as delayed. Only the concept copies get constraints, in the
     * last loop.
     */
    protected void applyDP(Model model, Composite composite) throws CoComposeException
    {
	Concept newConcept, solConcept;
	Composite newComposite, solComposite;
	Set insertedConcepts = new HashSet();
	
	if (log != null)
	{
	    log.log("Applying default part");
	    log.incLogLevel();
	}
	
	try
	{
	    for (solConcept = solutionModel_.firstConcept(); solConcept != null; solConcept = solutionModel_.nextConcept(solConcept))
	    {
		if (solConcept.getPartOf() == null)
		{
		    newConcept = new Concept();
		    // The realm is set before copyAttributes, the reverse of applyRP, where the realm is
		    // set after renaming.
		    newConcept.setUniqueRealm(typeRealm_);

		    newConcept.copyAttributes(solConcept); // Make the solConcept as the template.
		    model.insertNode(newConcept);
		    
		    if (log != null)
			log.log("Inserting concept " + newConcept.getName());
                    
		    // A null instantiatedBy means no filler filtering, since default-part copies belong to
		    // no filler.
		    this.linkAbstractConcept(model, solutionModel_, newConcept, solConcept, null);
		    insertedConcepts.add(newConcept);
		}
	    }
	    
	    for (solComposite = solutionModel_.firstComposite(); solComposite != null; solComposite = solutionModel_.nextComposite(solComposite))
	    {
		if (solComposite.getPartOf() == null)
		{
		    newComposite = new Composite();		    
		    newComposite.setUniqueRealm(typeRealm_);
		    newComposite.copyAttributes(solComposite);
		    model.insertNode(newComposite);

		    if (log != null)
			log.log("Inserting composite " + newComposite.getName());
		    this.linkComposite(model, solutionModel_, newComposite, solComposite, null);
		}
	    }
	    
	    // Constraints are copied once all concepts have been inserted.
	    for (Iterator inserted = insertedConcepts.iterator(); inserted.hasNext();)
	    {
		newConcept = (Concept)inserted.next();
		// Each copy takes its constraints from the node its getCopiedFrom returns.
		newConcept.copyConstraints((Concept)newConcept.getCopiedFrom());
	    }
	}
	finally
	{
	    if (log != null)
		log.decLogLevel();
	}    
    }
    
    /**
     * Copies the solution concepts and composites that belong to this role into the instance
     * realm, once for the given filler concept. The copies are renamed after the filler, tagged
     * with it through instantiatedBy, linked, and then given their constraints.
     */
    protected void applyRP(Model model, Composite composite,
				CompositeRole role, Concept concept)
					throws CoComposeException
    {
	Concept newConcept, solConcept;
	Composite newComposite, solComposite;
	SolutionRole solutionRole= null;
	Set insertedConcepts = new HashSet();
	
	if (log != null)
	{
	    log.log("Applying " + role.getName() + " role part for " + concept.getName());
	    log.incLogLevel();
	}
	
	try
	{
	    solutionRole = this.findSolutionRole(role.getName());
	    AbstractConcept oldFilledBy = solutionRole.getFilledBy();
	    // adaptName reads the filler from the solution role, so it must point at this concept
	    // while the copies are named.
	    solutionRole.setFilledBy(concept);
	    
	    for (solConcept = solutionModel_.firstConcept(); solConcept != null;
			solConcept = solutionModel_.nextConcept(solConcept))
	    {
		// Only the concepts that are part of this role.
		if (solConcept.getPartOf() == solutionRole)
		{
		    newConcept = new Concept();
		    newConcept.copyAttributes(solConcept);
		    // The name is adapted from the copied solution name before the copy is inserted, so
		    // the model only ever holds the renamed node.
		    this.adaptName(newConcept, solutionRole);		   
		    newConcept.setUniqueRealm(instanceRealm_);
		    // Recording the filler lets linkAbstractConcept tell apart copies made for different
		    // fillers of the same role.
		    newConcept.setInstantiatedBy(concept);
		    model.insertNode(newConcept);
		    
		    if (log != null)
			log.log("Inserting concept " + newConcept.getName());
		    this.linkAbstractConcept(model, solutionModel_, newConcept, solConcept, concept);
		    insertedConcepts.add(newConcept);
		}
            }
	    
	    for (solComposite = solutionModel_.firstComposite(); solComposite != null;
								solComposite = solutionModel_.nextComposite(solComposite))
	    {
		if (solComposite.getPartOf() == solutionRole)
		{
		    // Composite copies are renamed the same way, and adaptName also renames their
		    // published concepts.
		    newComposite = new Composite();
		    newComposite.copyAttributes(solComposite);
		    this.adaptName(newComposite, solutionRole);
		    newComposite.setUniqueRealm(instanceRealm_);
		    newComposite.setInstantiatedBy(concept);
		    model.insertNode(newComposite);
		    
		    if (log != null)
			log.log("Inserting composite " + newComposite.getName());
		    this.linkComposite(model, solutionModel_, newComposite, solComposite, concept);
		}
	    }
	    
	    for (Iterator inserted = insertedConcepts.iterator(); inserted.hasNext();)
	    {
		newConcept = (Concept)inserted.next();
		newConcept.copyConstraints((Concept)newConcept.getCopiedFrom());
	    }
	    
	    // Restore the previous filler of the solution role.
	    solutionRole.setFilledBy(oldFilledBy);  
	}
	finally
	{
	    if (log != null)
		log.decLogLevel();
	}    
    }
    
    /**
     * Links the filler concept itself to the model counterparts of the solution role's children,
     * filtered to its own copies. The composite is looked up by id only to name it in messages.
     */
    protected void linkRP(Model model, CompositeRole role, Concept concept) throws CoComposeException
    {
	AbstractConcept tmpconcept;
	SolutionRole solutionRole = null;
        
	Composite composite = (Composite)model.getNodeFromId(this.getComposite().getId());
	
	if (log != null)
	{
			log.log("Linking " + role.getName() + " role part for " + concept.getName());
			log.incLogLevel();
	}
	
	try
	{
	    tmpconcept = solutionModel_.getAbstractConcept(role.getName(), solutionModel_.getName());
	    if (tmpconcept instanceof SolutionRole)
			solutionRole = (SolutionRole)tmpconcept;
		
	    if (solutionRole == null)
	    {
			if (log != null)
				log.log(role.getName() + " role part not found in solution pattern of " + composite.getName());
			throw new CoComposeException(role.getName()
											+ " role part not found in solution pattern of " + composite.getName(),
											composite);
	    }
	    
	    AbstractConcept oldFilledBy = solutionRole.getFilledBy();

	    // The filler is swapped in only for the duration of this link call and then put back.
	    solutionRole.setFilledBy(concept);
	    // The SolutionRole acts as the solution-side concept, and passing the filler as
	    // instantiatedBy keeps it from linking to copies made for other fillers.
	    this.linkAbstractConcept(model, solutionModel_, concept, solutionRole, concept);

	    // Restore the previous filler of the solution role.
	    solutionRole.setFilledBy(oldFilledBy);
	}
	finally
	{
	    if (log != null)
			log.decLogLevel();
	}    
    }
    
    /**
     * Replaces the edge from the published concept to a linked concept with edges to every copy of
     * the matching solution concept. Copies count only if their realm, or for part concepts their
     * composite's realm, is this application's instance realm or type realm.
     */
    protected void linkPublished(Model model, Composite composite,
					PublishedConcept published, AbstractConcept concept)
											throws CoComposeException
    {
	Collection targets = new Vector();
	UniqueRealm targetRealm;
	
	if (log != null)
	{
	    log.log("Linking " + published.getName() + " published concept to " + concept.getName());
	    log.incLogLevel();
	}
	
	
	try
	{
	    // A published concept with no matching solution concept throws before the model is
	    // changed.
	    AbstractConcept solutionConcept = this.findSolutionConcept(published, solutionModel_);
	    
	    for (Node target = model.firstNode(); target != null; target = model.nextNode(target))
	    {
		if (target instanceof AbstractConcept)
		{	
		    AbstractConcept tconcept = (AbstractConcept)target;
		    
		    if (tconcept instanceof CompositePartConcept)
		    {
				targetRealm = ((CompositePartConcept)tconcept).getComposite().getUniqueRealm();
		    }
		    else
		    {
				targetRealm = tconcept.getUniqueRealm();
		    }
		    
		    // Only copies of the solution concept under the instance realm and type realm.
		    if ((tconcept.getCopiedFrom() == solutionConcept)
				&& ((targetRealm == instanceRealm_) || (targetRealm == typeRealm_)))
		    {
				// Targets are only collected in this loop; the model's edges are changed after the
				// scan finishes.
				targets.add(tconcept);
				
				if (log != null)
					log.log("Linked " + concept.getName() + " to " + tconcept.getName());
		    }
		}
	    }
	
	    /* Remove the edge between the published concept and this concept */
	    model.removeEdge(published.getIndex(), concept.getIndex());

	    /* Link this concept to the copies of the solution concept */	
	    model.linkNodes(concept, targets);
	}
	finally
	{
	    if (log != null)
			log.decLogLevel();
	}
    }
    
    /**
     * Uses the same copy matching as linkPublished, and moves constraints that referred to the
     * published concept onto each matching copy.
     */
    protected void migratePublished(Model model, PublishedConcept published, Model solutionModel)
			throws CoComposeException
    {
	AbstractConcept tconcept;
	UniqueRealm targetRealm;
	
	if (log != null)
	{
	    log.log("Migrating implementation constraints for the " + published.getName() + " published concept");
	    log.incLogLevel();
	}
	
	try
	{
	    AbstractConcept solutionConcept = this.findSolutionConcept(published, solutionModel);
	    
	    for (Node target = model.firstNode(); target != null; target = model.nextNode(target))
	    {
		if (target instanceof AbstractConcept)
		{	
		    tconcept = (AbstractConcept)target;
		    
		    // A part concept is judged by its composite's realm, because the part itself is looked
		    // at through the composite.
		    if (tconcept instanceof CompositePartConcept)
			targetRealm = ((CompositePartConcept)tconcept).getComposite().getUniqueRealm();
		    else
			targetRealm = tconcept.getUniqueRealm();		
		    
		    if ((tconcept.getCopiedFrom() == solutionConcept)
				&& ((targetRealm == instanceRealm_) || (targetRealm == typeRealm_)))
			this.migrateImplementationConstraints(model, published, tconcept);
		}
	    }
	}
	finally
	{
	    if (log != null)
		log.decLogLevel();
	}
    }
    
    /**
     * For every Concept in the model, each implementation whose constraint table is keyed by
     * source gets the same constraint collection under target. It is then sent a rename event and
     * the source key is removed.
     */
    protected void migrateImplementationConstraints(Model model, AbstractConcept source, AbstractConcept target)
	throws CoComposeException
    {   
	if (log != null)
	{
	    log.log("Migrating Implementation constraints from " + source.getName() + " to " + target.getName());
	    log.incLogLevel();
	}
	
	try
	{
	    // A single rename event from source to target is built once and reused for every
	    // implementation that is updated.
	    PropertyChangeEvent evt = Implementation.CreateRenameEvent(source, target);
	    Concept concept;
	    
	    for (Iterator concepts = model.getAbstractConcepts().iterator(); concepts.hasNext();)
	    {
		AbstractConcept tmpconcept = (AbstractConcept)concepts.next();
		
		if (tmpconcept instanceof Concept)
		{
		    concept = (Concept)tmpconcept;
		    
		    for (Enumeration impls = concept.getImplementations(); impls.hasMoreElements();)
		    {
			Implementation impl = (Implementation)impls.nextElement();
			Hashtable constraints = impl.getConstraints();
			
			// The constraint is added under the new key before the old key is removed, so the
			// constraints stay stored under one key or the other at each step.
			if (constraints.keySet().contains(source))
			{
			    if (log != null)
				log.log("Migrating constraints for " + concept.getName());
			    /* newly added constraint */
			    impl.addConstraint(target, (Collection)constraints.get(source));
			    /* notify clients */
			    impl.propertyChange(evt);
			    /* removed old constraint */
			    impl.removeConstraint(source);
			}
		    }
		}
	    }
	}
	finally
	{
	    if (log != null)
		log.decLogLevel();
	}
    }
    
    /**
     * Resolves the filename to an absolute path with forward slashes and uses the file name
     * without ".xml" as the model name. For example, "./pat/Obs.xml" loads a model named "Obs".
     * Any exception is wrapped with its message only.
     */
    protected Model loadSolutionModel() throws CoComposeException
    {
	Model solutionModel = null;

	File pathF = new File(this.getFilename());
	String path = pathF.getAbsolutePath().replace('\\','/');
	String name = pathF.getName();
	if (name.endsWith(".xml"))
		name = name.substring(0, name.length() - 4);

	if (log != null)
	    log.log("Loading solution pattern model " + path);
	
	try
	{
	    solutionModel = new Model(path, name);
	}
	catch (Exception e)
	{
	    throw new CoComposeException("Could not load solution pattern "
			+ path + ": " + e.getMessage());
	}
	
	return solutionModel;
    }
    
    public String getFilename()
    {
	return filename_;
    }
    
    /**
     * A relative name not starting with "." gets "./" in front and its backslashes turned into
     * slashes. For example, "pat\Obs.xml" becomes "./pat/Obs.xml". Names already starting with "."
     * and absolute names are stored as given.
     */
    public void setFilename(String filename)
    {
	// A null filename throws here, because startsWith is called on it.
	if (!filename.startsWith(".") && !new File(filename).isAbsolute())
		filename = "./" + filename.replace('\\', '/');
	filename_ = filename;
    }
    
    public Composite getComposite()
    {
	return composite_;
    }
    
    public void setComposite(Composite composite)
    {
	composite_ = composite;
    }
    
    /**
     * Only the filename is copied; the composite, the realms and the loaded model stay as they are
     * in this instance.
     */
    public void copyAttributes(SolutionPattern fromSolution)
    {
	this.setFilename(fromSolution.getFilename());
    }
    
    /**
     * Writes an empty SolutionPattern element whose only attribute is Filename.
     */
    public void toXML(DefaultHandler handler) throws SAXException
    {
	AttributesImpl atts = new AttributesImpl();
	atts.addAttribute(null, null, "Filename", "CDATA", this.getFilename());
	handler.startElement(null, null, XMLNAME_SOLUTION, atts);
	handler.endElement(null, null, XMLNAME_SOLUTION);
    }
    
    /**
     * Order matters. Copies must exist before linking, and linkRP looks the
     * composite up by id, so it is removed from the model only as the last step.
     */
    public void apply(Model model, Logger logger) 
			throws CoComposeException
    {
	// The composite is fetched from the model by id rather than taken from composite_, so the node
	// that gets modified and removed is the one the model holds.
	Composite composite = (Composite)model.getNodeFromId(this.getComposite().getId());
	
	// The logger is kept in a field because every helper logs through it.
	log = logger;
	
	if (log != null)
	{
	    log.log("Applying solution pattern " + this.getFilename());
	    log.incLogLevel();
	}
	
	try
	{
	    this.initApply(composite);
	    
	    // The default part is only applied when the pattern is first loaded into the model.
	    if (retrieveSolutionModel(model))
			this.applyDP(model, composite);
	    
	    // This runs on every application, including when the pattern was already loaded and the
	    // default part was skipped.
	    this.determineFilledBy(model, composite, solutionModel_);
	    
	    this.applyRPs(model, composite);
	    this.linkRPs(model, composite);
	    this.linkAllPublished(model, composite);
	    
	    if (log != null)
		log.log("Removing solved composite " + composite.getName() + " from model " + model.getName());
	    // Removal comes last because linkRP and linkPublished still look up and use this
	    // composite.
	    model.removeNodeFromId(composite.getId());
	}
	finally
	{
	    if (log != null)
		log.decLogLevel();
	}
    }
    
    /**
     * Double dispatch: the visitor receives this pattern through its own visitSolutionPattern
     * method.
     */
    public void accept(ModelVisitor visitor) throws CoComposeException
    {
	visitor.visitSolutionPattern(this);
    }
}
