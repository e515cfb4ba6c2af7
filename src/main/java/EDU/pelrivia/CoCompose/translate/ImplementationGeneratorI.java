package EDU.pelrivia.CoCompose.translate;

import EDU.pelrivia.CoCompose.util.CoComposeException;

/**
 * All classes of which an object can be part of a concept form must implement
 * this interface.
 */
public interface ImplementationGeneratorI
{
	/**
	 * Applies this object's part of a concept form using the given generator and visitor.
	 */
	public void apply(ImplementationGenerator impl, GenerateImplementationVisitor visitor)
			throws CoComposeException;
}
