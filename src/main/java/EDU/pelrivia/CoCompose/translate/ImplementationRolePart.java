package EDU.pelrivia.CoCompose.translate;

import EDU.pelrivia.CoCompose.lang.Composite;
import EDU.pelrivia.CoCompose.lang.Model;
import EDU.pelrivia.CoCompose.lang.ModelVisitor;
import EDU.pelrivia.CoCompose.util.CoComposeException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An object of type ImplementationRolePart defines the implementation of a role
 * in a certain pattern of a certain target language.
 */
public class ImplementationRolePart
{
	private String rolename_;
	private String conceptform_;
	/**
	 * Maps a role name to a Vector of forms that must not be used. Duplicate forms are kept.
	 */
	private Hashtable constraints_ = new Hashtable();
	private ImplementationGenerator implementation_;

	/**
	 * Returns the implementation generator this role part is part of or null if
	 * there is no such implementation generator.
	 * 
	 * @return the implementation generator this role part is part of or null if
	 *         there is no such implementation generator
	 */
	public ImplementationGenerator getImplementationGenerator()
	{
		return implementation_;
	}

	/**
	 * Sets the implementation generator this role part is part of to
	 * 'implementation'.
	 * 
	 * @param implementation
	 *            implementation generator this role part must be part of
	 */
	public void setImplementationGenerator(ImplementationGenerator implementation)
	{
		implementation_ = implementation;
	}

	/**
	 * Returns the name of the role this role part specifies the implementation
	 * for.
	 * 
	 * @return name of the role this role part specifies the implementation for
	 */
	public String getRoleName()
	{
		return rolename_;
	}

	/**
	 * Sets the name of the role this role part specifies the implementation for
	 * to 'rolename'
	 * 
	 * @param rolename
	 *            name of the role this role part specifies the implementation
	 *            for
	 */
	public void setRoleName(String rolename)
	{
		rolename_ = rolename;
	}

	/**
	 * Returns the concept form of the implementation of the role this role part
	 * specifies the implementation for. The form already contains information
	 * on the "not equal to"-constraints as returned by the "getConstraints"
	 * method.
	 * 
	 * @return the concept form the implementation of the role this role part
	 *         specifies the implementation for
	 */
	public String getConceptForm()
	{
		return conceptform_;
	}

	/**
	 * Sets the concept form of the implementation of the role this role part
	 * specifies the implementation for to 'conceptform'. Note that this form
	 * must already contain information on all the "not equal to" constraints as
	 * returned by "getConstraint".
	 * 
	 * @param conceptform
	 *            concept form of the implementation of the role this role part
	 *            specifies the implementation for
	 */
	public void setConceptForm(String conceptform)
	{
		conceptform_ = conceptform;
	}

	/**
	 * Adds a "not equal to" constraint. The constraint states that the concept
	 * that is the implementation of the role this role part specifies the
	 * implementation for must NOT by of the same type as 'rolename' has been
	 * implemented.
	 * 
	 * @param rolename
	 *            name of the role of which the implementation must not be used
	 *            to implement role this role part describes the implementation
	 *            for
	 * @param notEqualTo
	 *            concept form of the implementation for 'rolename' that must
	 *            NOT be used to implement role this role part describes the
	 *            implementation for
	 */
	public void addConstraint(String rolename, String notEqualTo)
	{
		Vector notEqualVec = (Vector) constraints_.get(rolename);
		if (notEqualVec == null)
		{
			notEqualVec = new Vector();
			constraints_.put(rolename, notEqualVec);
		}
		// Repeated calls for one role accumulate forms in insertion order.
		notEqualVec.add(notEqualTo);
	}

	/**
	 * Returns the "not equal to"-constraints specified for a certain "not equal
	 * to" constraint identified by 'rolename'.
	 * 
	 * @return an Enumeration with constraints (Strings)
	 */
	public Enumeration getConstraints(String rolename)
	{
		Vector notEqualVec = null;
		// A null role name yields an empty enumeration, because Hashtable.get would throw on null.
		if (rolename != null)
		{
			notEqualVec = (Vector) constraints_.get(rolename);
		}
		if (notEqualVec == null)
		{
			notEqualVec = new Vector();
		}
		return notEqualVec.elements();
	}

	/**
	 * Returns the roles for which constraints exist that must be taken into
	 * account
	 * 
	 * @return roles for which constraints exist
	 */
	public Enumeration getConstraintRoles()
	{
		// Hashtable key order is unspecified, so callers must not rely on the order of roles.
		return constraints_.keys();
	}

	/**
	 * Returns the composite this role part is part of or null if there is no
	 * such composite. This method returns this value as found in the attached
	 * implementation generator.
	 * 
	 * @return the composite this role part is part of or null if there is no
	 *         such composite
	 */
	public Composite getComposite()
	{
		// Null when the part is not yet attached to a generator, or the generator has no
		// composite.
		Composite composite = null;
		ImplementationGenerator implementation = getImplementationGenerator();
		if (implementation != null)
		{
			composite = implementation.getComposite();
		}
		return composite;
	}

	/**
	 * Returns the model this role part is part of, i.e. the model of the
	 * composite this role part belongs to
	 */
	public Model getModel()
	{
		Model model = null;
		ImplementationGenerator implementation = getImplementationGenerator();
		if (implementation != null)
		{
			model = implementation.getModel();
		}
		return model;
	}

	public void accept(ModelVisitor visitor) throws CoComposeException
	{
		visitor.visitImplementationRolePart(this);
	}
}
