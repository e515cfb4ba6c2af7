/*
 * Composite is a design-model node that groups part concepts (roles and published concepts) and
 * holds ordered lists of solution patterns and implementation generators. It also carries a type
 * string registered in a separate type realm, and serves as a realm of unique strings itself.
 * Adding, inserting or removing a generator rebuilds a per-language index, and language lookups
 * then climb the super-language chain. Serialization writes the composite's attributes and then
 * four optional child sections in a fixed order. Drawing layers the shape, the icon, the label and
 * the selection marks, and the icon can also be exported as PostScript image data.
 */
package EDU.pelrivia.CoCompose.lang;

import EDU.auburn.VGJ.graph.Node;
import EDU.auburn.VGJ.util.DPoint3;
import EDU.auburn.VGJ.util.Matrix44;
import EDU.pelrivia.CoCompose.CoCompose;
import EDU.pelrivia.CoCompose.translate.ImplementationGenerator;
import EDU.pelrivia.CoCompose.translate.SolutionPattern;
import EDU.pelrivia.CoCompose.util.CoComposeException;
import EDU.pelrivia.CoCompose.util.Identifier;
import EDU.pelrivia.CoCompose.util.UniqueRealm;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.io.File;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Encapsulation of a <em>concept</em> in the design model.
 */
public class Composite
    extends ConstrainedConcept
    implements UniqueRealm
{
    // XML tags used for Composite attributes:
    private static final String XMLNAME_COMPOSITE         = "Composite";

    /**
     * Element names that wrap each child collection in XML; a section is written only when its
     * collection is non-empty.
     */
    private static final String XMLNAME_ROLES             = "CompositeRoles";
    private static final String XMLNAME_PUBLISHED         = "PublishedConcepts";
    private static final String XMLNAME_SOLUTIONS         = "SolutionPatterns";
    private static final String XMLNAME_IMPLEMENTATIONS   = "ImplementationGenerators";

    /**
     * Default shape code and label position applied by setDefaults.
     */
    protected static final int DefaultShape = 1;
    protected static final String DefaultLabelPos = "Below";

    /** The (unique) type of the composite. */
    private Identifier type_;

    /** The unique realm used for identifying the type of the composite. */
    private UniqueRealm typeRealm_;

    /**
     * Drawn centred on the node; setType replaces it when an icons/<type>.gif file exists, and it
     * is never cleared there.
     */
    private ImageIcon icon_;

    /**
     * Strings registered through this composite's own UniqueRealm methods; a value counts as
     * unique exactly when it is absent from this set.
     */
    private HashSet uniqueIds_ = new HashSet();

    /**
     * When true, setLabel leaves the type out of the label; it is also saved as the ShowIconOnly
     * XML attribute.
     */
    private boolean showIconOnly_ = false;

    /**
     * Holds every part concept; roles_ and published_ are subsets that addPartConcept and
     * removePartConcept keep in step with it.
     */
    private Vector concepts_ = new Vector();

    private Vector roles_ = new Vector();

    private Vector published_ = new Vector();

    private Vector solutions_ = new Vector();

    /**
     * Authoritative list of generators; langImplementations_ is derived from it by
     * updateLangImplTable.
     */
    private Vector implementations_ = new Vector();

    /**
     * Table containing a hashtable indexed by language, which points to
     * a vector of implementation generators that are applicable to that
     * language. If there is not an implementation for that specific
     * language, the super language will be consulted.
     */
    private Hashtable langImplementations_ = new Hashtable();

    /**
     * Constructor for <code>Composite</code>.
     */
    public Composite()
    {
      // Enlarges the inherited width and height fourfold, so a value of 10 becomes 40.
      width_ *= 4;
      height_ *= 4;
    } /* Composite */

    /**
     * Draw an image that will be used as an icon for the design.
     */
    protected void drawIcon( Graphics g, int x, int y, double scale )
    {
      ImageIcon icon = getIcon();
      if ( null == icon ) return;

      // The icon is scaled and centred on (x, y): a 32-pixel icon at scale 0.5 gives w = 16 and a
      // left edge at x - 8; the fill colour is painted under transparent pixels.
      double w = icon.getIconWidth() * scale;
      double h = icon.getIconHeight() * scale;

      g.drawImage( icon.getImage(),
                   (int)(x-w/2),
                   (int)(y-h/2),
                   (int)w,
                   (int)h,
                   getFillColor(),
                   null
                 );
    } /* drawIcon */

    /**
     * Each role writes its own XML inside one CompositeRoles element; the SAX calls pass null
     * namespace and local names, with the tag as the qualified name.
     */
    protected void rolesToXML( DefaultHandler dh )
      throws SAXException
    {
      Enumeration roles = getRoles();
      if ( !roles.hasMoreElements() ) return;

      dh.startElement( null, null, XMLNAME_ROLES, null );
      while ( roles.hasMoreElements() )
        ((CompositeRole)roles.nextElement()).toXML( dh );  
      dh.endElement( null, null, XMLNAME_ROLES );      
    } /* rolesToXML */

    /**
     * Same pattern as rolesToXML, for published concepts.
     */
    protected void publishedToXML( DefaultHandler dh )
      throws SAXException
    {
      Enumeration concepts = getPublishedConcepts();
      if ( !concepts.hasMoreElements() ) return;

      dh.startElement( null, null, XMLNAME_PUBLISHED, null );
      while ( concepts.hasMoreElements() )
        ((PublishedConcept)concepts.nextElement()).toXML( dh );
      dh.endElement( null, null, XMLNAME_PUBLISHED );
    } /* publishedToXML */

    /**
     * Same pattern for solution patterns, kept in list order.
     */
    protected void solutionsToXML( DefaultHandler dh )
      throws SAXException
    {
      Enumeration solutions = getSolutions();
      if ( !solutions.hasMoreElements() ) return;

      dh.startElement( null, null, XMLNAME_SOLUTIONS, null );
      while ( solutions.hasMoreElements() )
        ((SolutionPattern)solutions.nextElement()).toXML( dh );
      dh.endElement( null, null, XMLNAME_SOLUTIONS );
    } /* solutionsToXML */

    /**
     * Same pattern for implementation generators, in the order of implementations_.
     */
    protected void implementationsToXML( DefaultHandler dh )
      throws SAXException
    {
      Enumeration implementations = getImplementations();
      if ( !implementations.hasMoreElements() ) return;

      dh.startElement( null, null, XMLNAME_IMPLEMENTATIONS, null );
      while ( implementations.hasMoreElements() )
        ((ImplementationGenerator)implementations.nextElement()).toXML( dh );
      dh.endElement( null, null, XMLNAME_IMPLEMENTATIONS );
    } /* implementationsToXML */

    protected void startXML( DefaultHandler dh, String tag, AttributesImpl atts )
      throws SAXException
    {
      // toXML passes null, so a fresh attribute set is created here.
      if ( atts == null ) atts = new AttributesImpl();

      // An unset type is written as an empty Type value.
      atts.addAttribute( null, null, "Type", "CDATA", getType() );
      if ( getShowIconOnly() )
        atts.addAttribute( null, null, "ShowIconOnly", "CDATA", "Yes" );
      else
        atts.addAttribute( null, null, "ShowIconOnly", "CDATA", "No" );

      // Save the unique realm if we come from another model
      UniqueRealm realm = getUniqueRealm();
      Model      model = getModel();
      // From is written only when a realm is set and is a different object from the owning model;
      // the comparison is by reference.
      if ( realm != null && realm != model )
        atts.addAttribute( null, null, "From", "CDATA", realm.getName() );

      // The superclass receives the finished attribute set first, and the four child sections
      // follow in a fixed order: roles, published concepts, solutions, generators.
      super.startXML( dh, tag, atts );

      rolesToXML( dh );
      publishedToXML( dh );
      solutionsToXML( dh );
      implementationsToXML( dh );
    } /* startXML */

    /**
     * Rebuilds the index from scratch, grouping generators by getLanguage while keeping their list
     * order within each language; each language must be non-null, since Hashtable rejects null
     * keys.
     */
    protected void updateLangImplTable()
    {
      langImplementations_.clear();

      Enumeration impls = implementations_.elements();
      while ( impls.hasMoreElements() )
      {
        ImplementationGenerator impl = (ImplementationGenerator)impls.nextElement();
        Vector langImpls = (Vector)langImplementations_.get( impl.getLanguage() );
        if ( null == langImpls )
        {
          langImpls = new Vector();
          langImplementations_.put( impl.getLanguage(), langImpls );
        }

        langImpls.add( impl );
      }
    } /* updateLangImplTable */

    /**
     * Set default attributes for this <code>Composite</code>.
     */
    public void setDefaults()
    {
        defaultLabel_ = "Composite";
        setShape( DefaultShape );
        setLabelPosition( DefaultLabelPos );
        setEdgeColor( DEFAULT_EDGE_COLOR );
        setFillColor( DEFAULT_FILL_COLOR );
        setFontColor( DEFAULT_FONT_COLOR );
        setSelectColor( DEFAULT_SELECT_COLOR );
    } /* setDefaults */

    /**
     * Builds an optional "(from realm" suffix, appends it after the superclass has set the base
     * label, and inserts the type when it should be shown.
     */
    public synchronized void setLabel()
    {
      UniqueRealm realm = getUniqueRealm();
      Model      model = getModel();
      String  namespace = new String();

      if ( realm != null && realm != model )
      {
          namespace = "\\n(from " + realm.getName();
          
          // The prefix is the two characters backslash and n plus "(from ", eight characters in
          // all, so realm names longer than eight characters are cut: "DesignLibrary" becomes
          // "\n(from DesignLi...)".
          if ( namespace.length() > 16 )
            namespace = namespace.substring( 0, 16 ) + "...";
          
          namespace += ")";
      }

      super.setLabel();

      // The type appears as "name : Type" only when it is set and icon-only mode is off; the realm
      // suffix is appended in both branches.
      if ( getType().length() > 0 && !getShowIconOnly() )
        setLabel( getLabel() + " : " +
                  getType() + namespace
                );
      else
        setLabel( getLabel() + namespace );
    } /* setLabel */

    public void setTypeUniqueRealm( UniqueRealm realm )
    {
      typeRealm_ = realm;
    } /* setTypeUniqueRealm */

    public UniqueRealm getTypeUniqueRealm()
    {
      return typeRealm_;
    }

    /**
     * Returns the type of the composite.
     */
    public String getType()
    {
      // An unset type reads as the empty string, which setLabel and checkCompleteness test by
      // length.
      if ( type_ != null )
        return type_.getValue();
      else
        return "";
    } /* getType */

    /**
     * Sets the type of the composite.
     */
    public synchronized void setType( String type_in )
      throws CoComposeException
    {
      // Keeps the type realm in step with the value: changing "A" to "B" unregisters A and
      // registers B, an empty input clears the type, and an empty input with no type set changes
      // nothing.
      UniqueRealm realm = getTypeUniqueRealm();

      if ( type_ == null )
      {
        if ( type_in.length() > 0 )
        {
          type_ = new Identifier( null, type_in );

          if ( realm != null )
            getTypeUniqueRealm().register( type_in );
        }
      }
      else
      {
        if ( realm != null )
          realm.unRegister( type_.getValue() );

        if ( type_in.length() == 0 )
          type_ = null;
        else
          type_.setValue( type_in );

        // An empty type clears it and, like an unset one, is not registered.
        if ( realm != null && type_in.length() > 0 )
          getTypeUniqueRealm().register( type_in );
      }

      // The icon is looked up relative to the working directory, so type "Observer" loads
      // icons/Observer.gif; if the file is missing, the previous icon stays.
      File iconFile = new File( "icons/" + type_in + ".gif" );
      if ( iconFile.exists() )
      {
        setIcon( new ImageIcon( iconFile.getAbsolutePath() ) );
      }

      // The label is refreshed because it shows the type.
      setLabel();
    } /* setType */

    public void setIcon( ImageIcon icon )
    {
      icon_ = icon;
    } /* setIcon */

    public ImageIcon getIcon()
    {
      return icon_;
    }

    /**
     * Stores the flag, then relabels the composite and each of its roles.
     */
    public synchronized void setShowIconOnly( boolean showIconOnly )
    {
      showIconOnly_ = showIconOnly;

      setLabel();

      // We also need to update all the roles with their proper label.
      Enumeration roles = getRoles();

      while ( roles.hasMoreElements() )
      {
        CompositeRole role = (CompositeRole)roles.nextElement();
        role.setLabel();
      }
    } /* setShowIconOnly */

    public boolean getShowIconOnly()
    {
      return showIconOnly_;
    } /* getShowIconOnly */

    /**
     * Every part joins concepts_, and at most one subset list as well; parts that are neither
     * roles nor published concepts are tracked only in concepts_. The back-reference is set before
     * the offset is saved.
     */
    public void addPartConcept( CompositePartConcept concept )
    {
      concepts_.add( concept );

      if ( concept instanceof CompositeRole            )
        roles_.add( concept );
      else if ( concept instanceof PublishedConcept   )
        published_.add( concept );

      concept.setComposite( this );
      concept.saveCompositeOffset();
    } /* addPartConcept */

    /**
     * Removes the concept from concepts_ and from whichever subset list matches its kind.
     */
    public void removePartConcept( CompositePartConcept concept )
    {
      concepts_.remove( concept );

      if ( concept instanceof CompositeRole            )
        roles_.remove( concept );
      else if ( concept instanceof PublishedConcept   )
        published_.remove( concept );
    } /* removePartConcept */

    public Enumeration getPartConcepts()
    {
      return concepts_.elements();
    } /* getPartConcepts */

    public boolean hasPartConcept( CompositePartConcept concept )
    {
      return concepts_.contains( concept );
    } /* hasPartConcept */

    /**
     * Linear search in insertion order; returns the first part whose name equals the argument, or
     * null when none does.
     */
    public CompositePartConcept getPartConcept( String name )
    {
      CompositePartConcept result = null;

      Enumeration concepts = concepts_.elements();
      while ( concepts.hasMoreElements() )
      {
        CompositePartConcept concept =  (CompositePartConcept)concepts.nextElement();
	if ( concept.getName().equals( name ) )
	{
	  result = concept;
	  break;
	}
      }
      return result;
    } /* getPartConcept */

    /**
     * Same search, restricted to roles.
     */
    public CompositeRole getRole( String name )
    {
      CompositeRole result = null;

      Enumeration roles = roles_.elements();
      while ( roles.hasMoreElements() )
      {
	CompositeRole role = (CompositeRole)roles.nextElement();
	if ( role.getName().equals( name ) )
	{
	  result = role;
	  break;
	}
      }
      return result;
    } /* getRole */

    public Enumeration getRoles()
    {
      return roles_.elements();
    } /* getRoles */

    public Enumeration getPublishedConcepts()
    {
      return published_.elements();
    } /* getPublishedConcepts */

    /**
     * Same search, restricted to published concepts.
     */
    public PublishedConcept getPublishedConcept( String name )
    {
      PublishedConcept result = null;

      Enumeration concepts = published_.elements();
      while ( concepts.hasMoreElements() )
      {
	PublishedConcept concept =  (PublishedConcept)concepts.nextElement();
	if ( concept.getName().equals( name ) )
	{
	  result = concept;
	  break;
	}
      }
      return result;
    } /* getPublishedConcept */

    /**
     * Selecting or deselecting the composite applies the same state to each of its part concepts.
     */
    public synchronized void setSelected( boolean select )
    {
        //select the part concepts that belong to the composite
        // as well:
        super.setSelected ( select );

        Enumeration concepts = getPartConcepts();
        while ( concepts.hasMoreElements() )
        {
            CompositePartConcept concept =
                ( CompositePartConcept )concepts.nextElement();
            concept.setSelected ( select );
        }
    } /* setSelected */

    public void addSolution( SolutionPattern solution )
    {
      solutions_.add( solution );
      solution.setComposite( this );
    } /* addSolution */

    /**
     * The index must lie between 0 and the current size, or Vector throws
     * ArrayIndexOutOfBoundsException.
     */
    public void insertSolution( SolutionPattern solution, int index )
    {
      solutions_.insertElementAt( solution, index );
      solution.setComposite( this );
    } /* insertSolution */

    /**
     * Removing a solution also clears its back-reference to this composite.
     */
    public void removeSolution( SolutionPattern solution )
    {
      solutions_.remove( solution );
      solution.setComposite( null );
    } /* removeSolution */

    public Enumeration getSolutions()
    {
      return solutions_.elements();
    } /* getSolutions */

    public boolean hasSolutions()
    {
      return !solutions_.isEmpty();
    } /* hasSolutions */

    /**
     * Each change to the generator list rebuilds the whole language index, so the index never lags
     * the list.
     */
    public void addImplementation( ImplementationGenerator implementation )
    {
      implementations_.add( implementation );
      implementation.setComposite( this );

      updateLangImplTable();
    } /* addImplementation */

    public void insertImplementation( ImplementationGenerator implementation, int index )
    {
      implementations_.insertElementAt( implementation, index );
      implementation.setComposite( this );

      updateLangImplTable();
    } /* insertImplementation */

    public void removeImplementation( ImplementationGenerator implementation )
    {
      implementations_.remove( implementation );
      implementation.setComposite( null );

      updateLangImplTable();
    } /* removeImplementation */

    public Enumeration getImplementations()
    {
      return implementations_.elements();
    } /* getImplementations */

    /**
     * Collects generators for the language first, then for each ancestor until getSuperLanguage
     * returns null: if X has parent Y, X's generators come before Y's. A null language yields an
     * empty enumeration.
     */
    public Enumeration getImplementations( String language )
    {
      Vector langImpls = new Vector();
      while ( null != language )
      {
        Vector thisLangImpls = (Vector)langImplementations_.get( language );
        if ( null != thisLangImpls )
          langImpls.addAll( thisLangImpls );

        language = CoCompose.getSuperLanguage( language );
      }

      return langImpls.elements();
    } /* getImplementations */

    /**
     * Recursive form of the same chain walk: true when the language or any ancestor has an entry.
     * An entry exists only for languages with at least one generator, because the index is built
     * from the list.
     */
    public boolean hasImplementations( String language )
    {
      if ( null != langImplementations_.get( language ) )
        return true;
      else
      {
        String superLanguage = CoCompose.getSuperLanguage( language );
        if ( null != superLanguage )
          return hasImplementations( superLanguage );
      }

      return false;
    } /* hasImplementations */

    public void saveOffsets()
    {
        Enumeration concepts = getPartConcepts();
        while ( concepts.hasMoreElements() )
        {
           ((CompositePartConcept)concepts.nextElement()).saveCompositeOffset();
        }
    }

    /**
     * Relabels the composite, then asks each part to restore its stored offset.
     */
    public void restoreOffsets()
    {
        setLabel();
      
        Enumeration concepts = getPartConcepts();
        while ( concepts.hasMoreElements() )
        {
           ((CompositePartConcept)concepts.nextElement()).restoreCompositeOffset();
        }
    }

    /**
     * Appends deep copies of the source's roles, published concepts, solutions and generators
     * without clearing the existing ones. A failure in setType is printed and copying continues.
     */
    public void copyAttributes( Composite fromComposite )
      throws CoComposeException
    {
      super.copyAttributes( fromComposite );

      try
      {
        setType( fromComposite.getType() );
      }
      catch ( CoComposeException e )
      {
        e.printStackTrace();
      }

      setShowIconOnly( fromComposite.getShowIconOnly() );

      Enumeration roles = fromComposite.getRoles();
      while ( roles.hasMoreElements() )
      {
        CompositeRole thisRole = (CompositeRole)roles.nextElement();

        CompositeRole roleCopy = new CompositeRole();
        roleCopy.copyAttributes( thisRole );

        addPartConcept( roleCopy );
      }

      Enumeration concepts = fromComposite.getPublishedConcepts();
      while ( concepts.hasMoreElements() )
      {
        PublishedConcept thisConcept = (PublishedConcept)concepts.nextElement();

        PublishedConcept conceptCopy = new PublishedConcept();
        conceptCopy.copyAttributes( thisConcept );

        addPartConcept( conceptCopy );
        // The public name is copied separately, after the copy is attached to this composite.
        conceptCopy.setPublicName( thisConcept.getPublicName() );
      }

      Enumeration solutions = fromComposite.getSolutions();
      while ( solutions.hasMoreElements() )
      {
        SolutionPattern thisSolution = (SolutionPattern)solutions.nextElement();

        SolutionPattern solutionCopy = new SolutionPattern();
        solutionCopy.copyAttributes( thisSolution );

        addSolution( solutionCopy );
      }

      Enumeration implementations = fromComposite.getImplementations();
      while ( implementations.hasMoreElements() )
      {
        ImplementationGenerator thisImplementation =
          (ImplementationGenerator)implementations.nextElement();

        ImplementationGenerator implementationCopy = new ImplementationGenerator();
        implementationCopy.copyAttributes( thisImplementation );

        addImplementation( implementationCopy );
      }
    } /* copyAttributes */

    /**
     * Updates the current attributes with the attributes of another (already
     * existing) composite. Only the part concepts that exist will be updated,
     * the composite attributes will be reset completely.
     */
    public void updateAttributes( Composite fromComposite )
      throws CoComposeException
    {
      // Updating from itself would clear the solutions and generators before reading them.
      if ( fromComposite == this ) return;

      // Unlike copyAttributes, a failure in setType here propagates to the caller.
      super.updateAttributes( fromComposite );

      // Update the composite's attributes
      setBoundingBox( fromComposite.getBoundingBox3()        );
      setSpecification( fromComposite.getSpecification()     );
      setSpecificationLang( fromComposite.getSpecificationLang() );
      setType( fromComposite.getType()                       );
      setShowIconOnly( fromComposite.getShowIconOnly()       );

      // Update existing roles in place, add the missing ones
      Enumeration roles = fromComposite.getRoles();
      while ( roles.hasMoreElements() )
      {
        CompositeRole thisRole = (CompositeRole)roles.nextElement();

        // Roles are matched by name: matches are overwritten in place and unmatched roles are
        // added, while roles missing from the source stay.
        CompositeRole roleCopy = getRole( thisRole.getName() );

        if ( null == roleCopy )
        {
          roleCopy = new CompositeRole();
          roleCopy.copyAttributes( thisRole );

          addPartConcept( roleCopy );
        }
        else
        {
          // Saving and restoring around the copy keeps the part's position relative to this
          // composite instead of taking the source's.
          roleCopy.saveCompositeOffset();
          roleCopy.copyAttributes( thisRole );
          roleCopy.restoreCompositeOffset();
        }
      }

      Enumeration concepts = fromComposite.getPublishedConcepts();
      while ( concepts.hasMoreElements() )
      {
        PublishedConcept thisConcept = (PublishedConcept)concepts.nextElement();

        // Published concepts follow the same name-matching rule as roles.
        PublishedConcept conceptCopy = getPublishedConcept( thisConcept.getName() );

        if ( null == conceptCopy )
        {
          conceptCopy = new PublishedConcept();
          conceptCopy.copyAttributes( thisConcept );

          addPartConcept( conceptCopy );
        }
        else
        {
          conceptCopy.saveCompositeOffset();
          conceptCopy.copyAttributes( thisConcept );
          conceptCopy.restoreCompositeOffset();
        }
      }

      // Clear all solutions
      solutions_.clear();

      // Solutions are replaced wholesale with fresh copies in the source's order.
      Enumeration solutions = fromComposite.getSolutions();
      while ( solutions.hasMoreElements() )
      {
        SolutionPattern thisSolution = (SolutionPattern)solutions.nextElement();

        SolutionPattern solutionCopy = new SolutionPattern();
        solutionCopy.copyAttributes( thisSolution );

        addSolution( solutionCopy );
      }

      // Clear all implementations and copy the original implementations
      implementations_.clear();
      // The index is rebuilt right after clearing, so it lists no removed generators even when the
      // source has none.
      updateLangImplTable();

      Enumeration implementations = fromComposite.getImplementations();
      while ( implementations.hasMoreElements() )
      {
        ImplementationGenerator thisImplementation =
          (ImplementationGenerator)implementations.nextElement();

        ImplementationGenerator implementationCopy = new ImplementationGenerator();
        implementationCopy.copyAttributes( thisImplementation );

        addImplementation( implementationCopy );
      }
    } /* updateAttributes */

    public void scale( double scalex, double scaley, double scalez )
    {
      super.scale( scalex, scaley, scalez );

      // recalculate the relative positions of the subvoxels.
      Enumeration concepts = getPartConcepts();
      while ( concepts.hasMoreElements() )
      {
        CompositePartConcept concept = (CompositePartConcept)concepts.nextElement();
        // Resets each part to its current position after the composite is resized.
        concept.setPosition( concept.getPosition3() );
      }
    } /* scale */

    public synchronized void draw( Component c, Graphics g, Matrix44 xform, int quality )
    {
        // Nothing is drawn for an inactive group or for a member of an inactive group.
        if ( ( isGroup_ && groupActive_ == false ) || inActiveGroup_ ) return;

        double scale = xform.scale;
        // The font scales with the view: FONT_SIZE times scale, rounded.
        Font font = new Font( "Dialog",Font.PLAIN,(int)Math.round(FONT_SIZE*scale) );
        g.setFont( font );

        scaleBounds( g,scale );

        double w = getBoundingBox().width * scale;
        double h = getBoundingBox().height * scale;

        // Sizes are floored at one pixel so tiny zoom levels still draw something.
        if( w < 1 ) w = 1;
        if( h < 1 ) h = 1;

        DPoint3 position = getPosition3();
        position.transform( xform );

        int x = (int)position.x;
        int y = (int)position.y;

        // Layer order: the shape, then the icon over it, then the label only when quality is above
        // 0, then selection marks only for selected nodes.
        drawShape( g,x,y,w,h );

        drawIcon( g, x, y, scale );

        if ( quality > 0 )
          drawLabel( g, x, y, h );
        if ( !getSelected() )
            return;
        
        drawSelected( g,position,scale );
    } /* draw */
    
    public void toXML( DefaultHandler dh )
      throws SAXException
    {
      // No extra attributes are passed; startXML builds them and writes the child sections before
      // endXML closes the element.
      startXML( dh, XMLNAME_COMPOSITE, null );

      endXML( dh, XMLNAME_COMPOSITE );
    } /* toXML */

    /**
     * Checks whether the design model is complete.
     *
     * @exception CoComposeException Thrown when some aspect of the design
     *                               model is not found to be complete.
     */
    public void checkCompleteness()
      throws CoComposeException
    {
      // A composite without a type is reported before any superclass checks run.
      if ( getType().length() == 0 )
      {
        throw new CoComposeException( "The type of the " + getLabel() + " composite is not set",
                                      this
                                    );
      }

      super.checkCompleteness();
    } /* checkCompleteness */

    public boolean isUnique( String value )
    {
      return !uniqueIds_.contains( value );
    } /* isUnique */

    public void register( String value )
    {
      uniqueIds_.add( value );
    } /* register */

    public void unRegister( String value )
    {
      uniqueIds_.remove( value );
    } /* unRegister */

    /**
     * Get the icon that is associated with this <code>Composite</code>
     * as a PostScript color image.
     *
     * @return The icon that is associated with this <code>Composite</code>
     *         as a PostScript image.
     */
    public String imagePS()
    {
        // Emits a PostScript procedure /image<id> holding three hex strings (red, green, blue),
        // each with two uppercase digits per pixel and 20 pixels per line, followed by the width
        // and height; without an icon it returns an empty string.
        ImageIcon icon = getIcon();
        if ( null == icon ) return "";

        Image image = getIcon().getImage();
        int h = image.getHeight( null );
        int w = image.getWidth( null );
        int[]pixels = Node.getImagePixels( image, w, h );

        // Presized at 12 characters per pixel, which covers three channels of "XX " each.
        StringBuffer result = new StringBuffer(100+w*h*12);
        String hexcode = "0";

        result.append( "/image" + getId() + "  {\n\n" );

        for ( int colorComp = 0; colorComp < 3; colorComp++ )
        {
          result.append( "   < " );

          if ( null != pixels )
          {
            int pixelInt;
            Color pixel;

            int count = 0;
            for ( int row = 0; row < h; row++ )
              for ( int col = 0; col < w; col++ )
              {
                if ( (count % 20 == 0) && (count != 0) ) result.append( "\n     " );

                pixelInt = pixels[count++];
                // Only an alpha byte of exactly 0 swaps in the fill colour; any other alpha uses
                // the pixel's own RGB.
                int opacity = pixelInt & 0xFF000000;

                if ( opacity == 0x0 )
                {
                  pixel = getFillColor();
                }
                else
                  pixel = new Color( pixelInt );

                // Pixel 0xFF0A80FF yields 0A, 80 and FF in the red, green and blue passes
                // respectively.
                switch ( colorComp )
                {
                  case 0:
                    hexcode = Integer.toHexString( pixel.getRed() );
                    break;
                  case 1:
                    hexcode = Integer.toHexString( pixel.getGreen() );
                    break;
                  case 2:
                    hexcode = Integer.toHexString( pixel.getBlue() );
                    break;
                  default:
                }

                hexcode = hexcode.toUpperCase();
                // Single digits are padded: 10 becomes "a", then "A", then "0A".
                if ( hexcode.length() < 2 )
                  hexcode = "0" + hexcode;

                result.append( hexcode + " " );
              }
          }
          else
          {
            // When the pixel grab yields null, each channel string holds only "ff".
            result.append( "ff" );
          }

          result.append( ">\n" );
        }

        result.append( "   " + w + " " + h + "\n" );
        result.append( "}\ndef\n\n" );

        return result.toString();
    } /* imagePS */

    /**
     * Writes the transformed position, the icon size scaled by the view, and the image name, for
     * the modelimage operator.
     */
    public String toPSimage( Matrix44 xform )
    {
        ImageIcon icon = getIcon();
        if ( null == icon ) return "";

        DPoint3 pos = getPosition3();
        pos.transform( xform );
        double scale = xform.scale;

        Image image = icon.getImage();
        double w = image.getWidth( null ) * scale;
        double h = image.getHeight( null ) * scale;

        String result = PSnum_( pos.x ) + PSnum_( pos.y ) +
          PSnum_( w ) + PSnum_( h ) + "image" + getId() + " modelimage\n\n";

        return result;
    } /* toPSimage */

    /**
     * The superclass accept runs first, then the visitor's composite-specific callback.
     */
    public void accept( ModelVisitor visitor )
      throws CoComposeException
    {
      super.accept( visitor );
      visitor.visitComposite( this );
    }

    /**
     * True when any role has a child index that resolves in the model to a PublishedConcept; a
     * composite not in a model is never dependent.
     */
    public boolean isDependent()
    {
        Model model = getModel();
        if ( model == null ) return false;

        Enumeration roles = getRoles();
        while ( roles.hasMoreElements() )
        {
            CompositeRole role = (CompositeRole)roles.nextElement();
            int child = role.firstChild();
            // firstChild and nextChild return a negative index once the role's children are
            // exhausted.
            while ( child >= 0 )
            {
                Node link = model.getNodeFromIndex( child );
                if ( link instanceof PublishedConcept )
                  return true;
                else
                  child = role.nextChild();
            }
        }

        return false;
    } /* isDependent */
} /* Composite */
