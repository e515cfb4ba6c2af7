package EDU.pelrivia.CoCompose.util;

import EDU.pelrivia.CoCompose.lang.Composite;

/**
This class provides an interface for all containers
of repositories. Containers are things that contain
something at which a Repository panel belongs to.
*/
public
interface RepositoryContainer
{
   /**
   Builds the tree hierarchy inside the widget.
   */
   public void
   buildRepository();

   /**
   Get the composite that has been selected in the repository
   hierarchy. If nothing has been selected, it should return
   null.
   @return The currently selected Composite.
   */
   public Composite getSelectedComposite();
}
