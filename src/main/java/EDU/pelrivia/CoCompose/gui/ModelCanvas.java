package EDU.pelrivia.CoCompose.gui;

import EDU.auburn.VGJ.graph.Edge;
import EDU.auburn.VGJ.graph.Node;
import EDU.auburn.VGJ.util.DDimension;
import EDU.auburn.VGJ.util.DDimension3;
import EDU.auburn.VGJ.util.DPoint;
import EDU.auburn.VGJ.util.DPoint3;
import EDU.auburn.VGJ.util.DRect;
import EDU.auburn.VGJ.util.Matrix44;
import EDU.pelrivia.CoCompose.lang.AbstractConcept;
import EDU.pelrivia.CoCompose.lang.Composite;
import EDU.pelrivia.CoCompose.lang.CompositePartConcept;
import EDU.pelrivia.CoCompose.lang.CompositeRole;
import EDU.pelrivia.CoCompose.lang.Concept;
import EDU.pelrivia.CoCompose.lang.Link;
import EDU.pelrivia.CoCompose.lang.Model;
import EDU.pelrivia.CoCompose.lang.PublishedConcept;
import EDU.pelrivia.CoCompose.lang.SolutionRole;
import EDU.pelrivia.CoCompose.util.CoComposeException;
import EDU.pelrivia.CoCompose.util.ErrorReporter;
import EDU.pelrivia.CoCompose.util.RepositoryContainer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Stack;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
*  This is the main display canvas for the tool.  It supports
*  drawing, the creation and management of nodes, and the repainting
*  of the model.
*  <P>
*  The model and frame which this class uses is provided when
*  the object is initialized.
*
*  @see     EDU.pelrivia.CoCompose.util.RepositoryContainer
*  @see     javax.swing.JPanel
*/
public class ModelCanvas extends JPanel
    implements ErrorReporter, ModelUpdate  {


    /**
    *  Symbolic constants for the handle of a selected node
    *  that is being dragged.
    */
    private final static int NONE_     = 0;
    private final static int CENTER_   = 1;
    private final static int CORNER_   = 2;
    private final static int BOTTOM_   = 3;
    private final static int LEFT_     = 4;


    /**
    *  Symbolic constants for the mouse modes.  The mouse mode
    *  selects what a click on the canvas does.
    */
    public final static int CREATE_CONCEPTS   = 3;
    public final static int CREATE_SOLROLE    = 4;
    public final static int CREATE_COMPOSITES = 5;
    public final static int CREATE_ROLES    = 6;
    public final static int CREATE_PUBLISHED = 7;
    /**
     * Mouse modes share values with the MOUSE_ constants below: SELECT_BOTH equals MOUSE_NODE and
     * CREATE_EDGES equals MOUSE_EDGE. handleMouseClickNone compares getMouseMode() with the MOUSE_
     * values. So SELECT_BOTH selects, CREATE_EDGES starts a link and every other mode inserts a
     * node.
     */
    public final static int CREATE_EDGES    = 2;
    public final static int SELECT_BOTH     = 1;
    public final static int CREATE_REPOS    = 8;

    
    /** 
     *  Maximum number of undo models we keep
     */
    private final static int MAX_UNDO = 20;


    /**
    *  Symbolic constants that select different modes of operation.  Selects
    *  the mode the mouse to use: MOUSE_NONE performs no action, MOUSE_NODE creates
    *  Nodes, and MOUSE_EDGE creates Edges.
    */
    protected final static int MOUSE_NONE  = 0;
    protected final static int MOUSE_NODE  = 1;
    protected final static int MOUSE_EDGE  = 2;
    protected final static int MOUSE_SELECT  = 3;
    protected final static int MOUSE_MSELECT  = 4;


    /**
    *  The width and height of the drawing
    */
    private double width_, height_;
    private Dimension windowSize_ = new Dimension( -1, -1 );

    /**
    *  The x and y offset of the drawing region
    */
    private double offsetx_ = 0.0;
    private double offsety_ = 0.0;

    /**
    *  The current bounding box
    *  of the drawing.
    */
    private double minx_, miny_, maxx_, maxy_;
    /**
    *  The current scaling factor of the
    *  image.
    */
    private double scale_ = 1.0;
    /**
    *  The matrices that make up the
    *  view transformation.
    */
    private Matrix44 scaleMatrix_;
    private Matrix44 shiftMatrix_;
    private Matrix44 rotxMatrix_;
    private Matrix44 rotzMatrix_;
    /**
    *  Current drawing offset in screen coordinates
    */
    private DPoint offset_ = new DPoint( 0.0, 0.0 );

    /**
    *  The Nodes (if any) that we are currently
    *  linking, dragging (moving) or have selected
    */
    private Node newLinkNode_;
    private Node movingNode_;
    private Node selectedNode_;
    private double movingZ_, movingX_, movingY_;
    private double selectedRatio_;
    private Point selectedLink_;

    /**
    *  The background image that is buffered to
    *  increase drawing performance.
    */
    private Image backImage_ = null;
    private Color backColor_ = Color.white;
    private Color lineColor_ = Color.black;
    
    /**
    *  The current operation mode.
    */
    private int mouseMode_ = SELECT_BOTH;
    private int qualityCB_ = 1;
    private int quality_ = 1;

    private double hSpacing_ = 30.0;
    private double vSpacing_ = 40.0;
    private boolean xyPlane_ = true;

    private Model model_;

    private Stack undoModels_ = new Stack();
    private Stack redoModels_ = new Stack();

    private Node drawingLinkNode_;

    private Frame frame_;

    private RepositoryContainer repository_;
    private Composite newReposComposite_;

    private boolean hoverSelect_;



    private DPoint3 lastLinkPoint_ = null;
    private int pathLength_;
    private int pathArraySize_;
    private DPoint3[] pathArray_;
    private int newLinkX_;
    private int newLinkY_;

  
  private int selected_ = NONE_;
  private double moveX_;
  private double moveY_;

  private int multiSelectX_;
  private int multiSelectY_;
  private int multiSelectX2_;
  private int multiSelectY2_;

  private int origMode_;



  private int enabled_ = 0;

  private boolean dragStarted_ = false;




  /*
   * Interaction state.
   */
  protected int currentMouseAction = MOUSE_NONE;



  protected Matrix44 viewTransform;

  protected Matrix44 moveTransform;


  /**
   * Only one ChangeEvent is needed per ModelCanvas
   * instance since the  event's only (read-only)
   * state is the source property.  The source of events
   * generated here is always "this".
   */
  protected transient ChangeEvent changeEvent;



  public ModelCanvas( Model model_in, Frame frame_in )
  {
     //  Use the given model
     model_ = model_in;
     frame_ = frame_in;
     try
     {
	// Listeners are added before the transforms are built. An exception in either step is printed,
	// and the canvas is still returned.
	jbInit();
        mInit();
     }
     catch(Exception e)
     {
	e.printStackTrace();
     }
  }


  public ModelCanvas( Frame frame_in )
  {
     this( new Model(), frame_in );
  }

  public ModelCanvas()
  {
     //  Set the frame to null
     this( new Model(), null );
  }


  private void jbInit() throws Exception
    {
      this.setPreferredSize(new Dimension(400, 400));

      this.addMouseMotionListener(new MouseMotionAdapter() {
        public void mouseDragged(MouseEvent e) {
          this_mouseDragged(e);
        }

        public void mouseMoved(MouseEvent e) {
          this_mouseMoved(e);
        }
      });
      this.addMouseListener(new MouseAdapter() {
        public void mousePressed(MouseEvent e) {
          this_mousePressed(e);
        }

        public void mouseReleased(MouseEvent e) {
          this_mouseReleased(e);
        }

        public void mouseExited(MouseEvent e) {
          this_mouseExited(e);
        }
      });
    }


  private void mInit()
  {
     computeBounds();

     scaleMatrix_ = new Matrix44();
     scaleMatrix_.matrix[ 3 ][ 3 ] = 1.0;
     scaleMatrix_.matrix[ 2 ][ 2 ] = 1.0;
     scaleMatrix_.matrix[ 1 ][ 1 ] = 1.0;
     scaleMatrix_.matrix[ 0 ][ 0 ] = 1.0;

     shiftMatrix_ = new Matrix44(scaleMatrix_);

     rotxMatrix_ = new Matrix44(scaleMatrix_);

     // The starting x rotation flips y and z, so model y grows upward on screen.
     rotxMatrix_.matrix[ 2 ][ 2 ] = -1.0;
     rotxMatrix_.matrix[ 1 ][ 1 ] = -1.0;
     rotxMatrix_.matrix[ 1 ][ 2 ] = 0.0;
     rotxMatrix_.matrix[ 2 ][ 1 ] = -0.0;

     rotzMatrix_ = new Matrix44( scaleMatrix_ );

     // This needs all four matrices. The shift stays zero until the first paint sets the offset.
     updateViewTransform();
  }


  /**
  *  Computes the bounding box (in model coordinates)
  *  of the model.
  */
  private void computeBounds()
  {
     //  Start with 0 bounds if there are no nodes
     maxy_ = 0.0;
     maxx_ = 0.0;
     miny_ = 0.0;
     minx_ = 0.0;
     Node tmpnode = model_.firstNode();
     if ( tmpnode != null )
     {
        DPoint tmppoint     = tmpnode.getPosition();
        DDimension tmpdim   = tmpnode.getBoundingBox();

        minx_ = tmppoint.x - tmpdim.width / 2.0;
        maxx_ = tmppoint.x + tmpdim.width / 2.0;
        miny_ = tmppoint.y - tmpdim.height / 2.0;
        maxy_ = tmppoint.y + tmpdim.height / 2.0;
        for ( tmpnode = model_.nextNode( tmpnode ); tmpnode != null;
	      tmpnode = model_.nextNode( tmpnode ) )
        {
           tmppoint = tmpnode.getPosition();
           tmpdim   = tmpnode.getBoundingBox();
           double w = tmpdim.width / 2.0;
           double h = tmpdim.height / 2.0;
           if ( tmppoint.x - w < minx_ )
              minx_ = tmppoint.x - w;
           if ( tmppoint.x + w > maxx_ )
              maxx_ = tmppoint.x + w;
           if ( tmppoint.y - h < miny_ )
              miny_ = tmppoint.y - h;
           if ( tmppoint.y + h > maxy_ )
              maxy_ = tmppoint.y + h;
        }
     }

   // The bounds become a square centred on the origin, with a half side equal to the largest
   // absolute extent. Example: nodes spanning x -10..50 and y -5..20 give maxdim 50, so both
   // ranges become -50..50 and width_ = height_ = 100. With no nodes everything stays 0.
   double maxdim = Math.abs( maxy_ );
   if ( Math.abs( miny_ ) > maxdim )
      maxdim = Math.abs( miny_ );
   if ( Math.abs( minx_ ) > maxdim )
      maxdim = Math.abs( minx_ );
   if ( Math.abs( maxx_ ) > maxdim )
      maxdim = Math.abs( maxx_ );
   maxy_ = maxdim;
   maxx_ = maxdim;
   miny_ = -maxdim;
   minx_ = -maxdim;
   width_ = 2.0 * maxdim;
   height_ = width_;

  }

  private void updateViewTransform()
  {
     // The view is shift * scale * rotx * rotz: a model point is rotated first, then scaled, then
     // shifted into window pixels. Every change to one of the four matrices must be followed by a
     // call here.
     viewTransform = new Matrix44( shiftMatrix_ );
     viewTransform.mult( scaleMatrix_ );
     viewTransform.mult( rotxMatrix_ );
     viewTransform.mult( rotzMatrix_ );


     // moveTransform is the inverse of viewTransform and maps screen pixels back to model
     // coordinates. Each factor is inverted on its own and the factors are multiplied in reverse
     // order. The rotations are inverted by negating their sine terms, which transposes them. The
     // scale is inverted by taking reciprocals of its diagonal, and the shift by negating its
     // translation.
     moveTransform = new Matrix44( rotzMatrix_ );
     moveTransform.matrix[1][0] = -moveTransform.matrix[1][0];
     moveTransform.matrix[0][1] = -moveTransform.matrix[0][1];
     Matrix44 tmp_matrix = new Matrix44( rotxMatrix_ );
     tmp_matrix.matrix[2][1] = -tmp_matrix.matrix[2][1];
     tmp_matrix.matrix[1][2] = -tmp_matrix.matrix[1][2];
     moveTransform.mult(tmp_matrix);
     tmp_matrix.setTo(scaleMatrix_);
     // A scale of zero makes these reciprocals infinite.
     tmp_matrix.matrix[0][0] = 1/tmp_matrix.matrix[0][0];
     tmp_matrix.matrix[1][1] = 1/tmp_matrix.matrix[1][1];
     tmp_matrix.matrix[2][2] = 1/tmp_matrix.matrix[2][2];
     moveTransform.mult( tmp_matrix );
     tmp_matrix.setTo( shiftMatrix_ );
     tmp_matrix.matrix[ 0 ][ 3 ] = -tmp_matrix.matrix[ 0 ][ 3 ];
     tmp_matrix.matrix[ 1 ][ 3 ] = -tmp_matrix.matrix[ 1 ][ 3 ];
     moveTransform.mult( tmp_matrix );

     // This is set after the products are formed, so the stored scale always equals scale_.
     viewTransform.scale = scale_;
  }

  /**
  *  Computes the corrected local offset when the
  *  window is moved, resized or the overall offset
  *  of the drawing region is changed.
  */
  private void computeDrawOffset()
  {
        setOffset( ( -offsetx_ - minx_ ) * scale_ + windowSize_.width,
            ( -offsety_ - miny_ ) * scale_ + windowSize_.height );
  }

  /**
  *  Set the overall graphics offset and update
  *  the view transformation.
  */
  private void setOffset( double offx, double offy )
  {
        offset_.x = offx;
        offset_.y = offy;

        shiftMatrix_.matrix[ 0 ][ 3 ] = offx;
        shiftMatrix_.matrix[ 1 ][ 3 ] = offy;

        updateViewTransform();

  }

  private void createRole( int x_in, int y_in ) throws CoComposeException
  {
     Composite thisComposite;
     
     if ( ( thisComposite = this.findNearestComposite( x_in, y_in ) ) != null )
     {
        //  Create a new composite feature role  
        CompositeRole thisRole = new CompositeRole();
        
        //  Insert into model  
        model_.setInsertNode( thisRole );

        //  Connect to composite feature  
        thisComposite.addPartConcept( thisRole );
     }
     else
     {
        throw new CoComposeException( "Composite roles can only be created inside composites" );
     }
  }
  
  private void createPublished( int x_in, int y_in ) throws CoComposeException
  {
     Composite thisComposite;
     
     if ( ( thisComposite = this.findNearestComposite( x_in, y_in ) ) != null )
     {
        //  Create a new published concept  
        PublishedConcept thisPublished = new PublishedConcept();
        
        //  Insert into model  
        model_.setInsertNode( thisPublished );

        //  Connect to composite feature  
        thisComposite.addPartConcept( thisPublished );
     }
     else
     {
        throw new CoComposeException( "Published concepts can only be created inside composites" );
     }
  }
  
    private void createRepositoryComposite() throws CoComposeException  {
	if (repository_ == null)  {
	    throw new CoComposeException("Repository not set");
	}
	newReposComposite_ = repository_.getSelectedComposite();

	if (newReposComposite_ == null)  {
	    throw new CoComposeException("No composite type selected from repository");
	}

	//  Insert into model
	model_.setInsertNode(newReposComposite_);
    }

  //
  //  Method to handle clicks when the current mouse action is
  //  "MOUSE_NONE".
  //
  //  @param e - the mouse event describing the user's click
  //
  private void handleMouseClickNone( MouseEvent e )
  {
     //  Variable to store the (x, y) pair read from the mouse
     //  event
     int x_in = e.getX();
     int y_in = e.getY();
     boolean shift = ( e.getModifiers()
        & InputEvent.SHIFT_MASK ) != 0;

     int mode = getMouseMode();
     // Create modes reach the default branch. dispatchNodeCreation has already called
     // model_.setInsertNode for this press, before insertNode calls model_.insertNode. If the
     // press hit an existing node, dispatchNodeCreation instead switched the mode to MOUSE_NODE.
     switch (mode)  {
	 case MOUSE_NODE:
	     currentMouseAction = MOUSE_SELECT;
	     select( x_in, y_in, shift );
	     break;
	 case MOUSE_EDGE:
	     currentMouseAction = MOUSE_EDGE;
	     insertLink(x_in, y_in);
	     break;
	 default:
	     //  Insert a node with the current class
	     currentMouseAction = MOUSE_NODE;
	     insertNode(x_in, y_in);
	     break;
     }

     DPoint3 pos = new DPoint3( x_in, y_in, 0.0 );
     pos.transform( moveTransform );
     String string = getLabel( pos.x, pos.y, pos.z, true );
     firePropertyChange("Label", "", string);
  }

  
  private void handleMouseRightClickNone( MouseEvent e )
  {
     //  Right click means we want select !
     
     //  Variable to store the (x, y) pair read from the mouse
     //  event
     int x_in = e.getX();
     int y_in = e.getY();
     boolean shift = ( e.getModifiers() 
        & InputEvent.SHIFT_MASK ) != 0;
        
     //  Always do a select   
     currentMouseAction = MOUSE_SELECT;
     // A right click selects in every mouse mode and never creates anything.
     select( x_in, y_in, shift );

     DPoint3 pos = new DPoint3( x_in, y_in, 0.0 );
     pos.transform( moveTransform );
     String string = getLabel( pos.x, pos.y, pos.z, true );
     firePropertyChange("Label", "", string);
  
  }
  
  private void handleMouseDoubleClickNone( MouseEvent e )
  {
     //  A double click opens the properties of the selected node
     currentMouseAction = MOUSE_NONE;
     
     setNodeProperties();
  }

  private void handleMouseClickLink( MouseEvent e )
  {
     //  Variable to store the (x, y) pair read from the mouse
     //  event
     int x_in = e.getX();
     int y_in = e.getY();
     
     Node tmpnode;


     // Every click after insertLink picked the source node comes here, because currentMouseAction
     // stays MOUSE_EDGE until the link ends.
     if ( newLinkNode_ != null )
     {
        //  The user has already clicked on
        //  the source node
        if ( ( tmpnode = findNearestNode( x_in, y_in ) ) != null )
        {
           DPoint3 pos;
           DPoint3[] tmp_array;
           // A plain link needs no bend points. A second click on the source node makes a loop,
           // which needs a path to be visible.
           if ( pathLength_ == 0 && newLinkNode_ != tmpnode )
           {
              tmp_array = new DPoint3[ 0 ];
              try
              {
                 model_.insertLink( new Link( newLinkNode_, tmpnode, tmp_array ) );
              }
              catch( CoComposeException exc )
              {
                 reportError( exc );
              }                 
           }
           else
           {
              //  Edge is a loop or has a user given path
              if ( pathLength_ == 0 )
              {
                 //  No path was given, make a default one
                 tmp_array = new DPoint3[ 2 ];
                 pos = tmpnode.getPosition3();
                 pos.transform( viewTransform );
                 DPoint3 pos2 = new DPoint3( pos );
                 DDimension3 size = tmpnode.getBoundingBox3();
                 // A default loop gets two bend points above the node, placed in screen space. w
                 // is half the node width in pixels, but at least 10; h is half its height plus
                 // 1.5 w. Example: a 40 by 20 node at scale 1 gives w 20 and h 40, so the points
                 // are 20 pixels left and right of the centre and 40 above it. They are then
                 // mapped to model space and snapped to the grid.
                 double w = size.width / 2.0 * scale_;
                 if ( w < 10.0 ) w = 10.0;
                 double h = size.height / 2.0 * scale_
                             + w * 1.5;
                 pos.translate( -w, -h, 0.0 );
                 pos2.translate( w, -h, 0.0 );
                 pos.transform( moveTransform );
                 pos2.transform( moveTransform );
                 tmp_array[ 0 ] = clip( pos );
                 tmp_array[ 1 ] = clip( pos2 );
              }
              else
              {
                 //  User has given a path
                 tmp_array = new DPoint3[ pathLength_ ];
                 // Only the used entries are copied; pathArray_ keeps spare capacity.
                 System.arraycopy( pathArray_, 0, tmp_array, 0, pathLength_ );
              }
              try
              {
                 model_.insertLink( new Link( newLinkNode_, tmpnode, tmp_array ) );
              }
              catch( CoComposeException exc )
              {
                 reportError( exc );
              }                 
           }

           //  User has (finally) clicked on the second Node
           newLinkNode_ = null;
           currentMouseAction = MOUSE_NONE;
           repaint();
        }
        else
        {
           //  We are adding an edge point on a new link
           //  Check the mouse position and compute the new line position
           DPoint3 pos = new DPoint3( x_in, y_in, 0.0 );
           pos.transform( moveTransform );
           // clip snaps pos in place to the 10-unit grid. The stored bend point is the snapped
           // one, while the line below starts at the raw pixel.
           clip( pos );
           DPoint3 p2;
           // The first segment starts where the line to the click leaves the source node; later
           // segments start at the previous bend.
           if ( lastLinkPoint_ != null )
              p2 = new DPoint3( lastLinkPoint_ );
           else
              p2 = newLinkNode_.intersectWithLineTo( pos, xyPlane_, quality_ );

           //  And draw that line
           p2.transform( viewTransform );
           // The segment is drawn into the back buffer, which paintComponent leaves alone during
           // MOUSE_EDGE, so earlier segments persist.
           Graphics back = backImage_.getGraphics();
           back.setColor( Link.DEFAULT_EDGE_COLOR );
           back.drawLine( x_in, y_in, (int)p2.x, (int)p2.y );
           back.dispose();
           lastLinkPoint_ = pos;

           //  And store the line point
           if ( pathLength_ >= pathArraySize_ )
           {
              pathArraySize_ = pathLength_ * 2;
              DPoint3[] new_array = new DPoint3[ pathArraySize_ ];
              System.arraycopy( pathArray_, 0, new_array, 0, pathLength_ );
              pathArray_ = new_array;
           }

           pathArray_[ pathLength_ ] = lastLinkPoint_;
           pathLength_++;
        }
     }
  }

  private void handleMouseReleaseNode( MouseEvent e )
  {
     dragStarted_ = false;
     // The repository composite is tracked only until the drag that places it ends.
     if (newReposComposite_ != null)  {
       newReposComposite_.restoreOffsets();
       newReposComposite_ = null;
   }
     currentMouseAction = MOUSE_NONE;
     // The node may have moved outside the old bounds.
     computeBounds();
     repaint();
     fireStateChanged();
  }

  
  private void handleMouseReleaseSelect( MouseEvent e )
  {
     currentMouseAction = MOUSE_NONE;
     repaint();
     fireStateChanged();
  }  
  
  private void handleMouseReleaseMSelect( MouseEvent e )
  {
     currentMouseAction = MOUSE_NONE;
     multiSelect();
  }  

  private void handleMouseDragNode( MouseEvent e )
  {

     // Only one undo snapshot is taken per drag; handleMouseReleaseNode clears the flag.
     if ( !dragStarted_ )
     {
        updateUndo();
        dragStarted_ = true;
     }
     DPoint3 pos = new DPoint3( e.getX(), e.getY(), 0.0 );
     pos.transform( moveTransform );
     movingNode_.setPosition( pos );
     // Offsets are restored after each position change of a composite taken from the repository.
     if (newReposComposite_ != null)  {
	 newReposComposite_.restoreOffsets();
     }
     setWireframe( true );
     repaint();
  }


  private void handleMouseDragLink( MouseEvent e )
  {
      if ( newLinkNode_ != null )  {
	   newLinkX_ = e.getX();
	   newLinkY_ = e.getY();
	   repaint();
      }
  }


  private void handleMouseDragSelect( MouseEvent e )
  {
     //  Can't move if nothing selected
     if ( selectedNode_ == null )
        return;

     //  Start the move operation
     int x_in = e.getX();
     int y_in = e.getY();
     // After a node is picked by its body, the move waits until the pointer is more than 3 pixels
     // from the node centre (9 is 3 squared). This stops a plain click from nudging the node.
     // Offsets are then measured from the centre.
     if ( selected_ == NONE_ )
     {
        DPoint3 tmppos = selectedNode_.getPosition3();
        tmppos.transform( viewTransform );
        moveX_ = tmppos.x;
        moveY_ = tmppos.y ;
        int xoffs = x_in - (int) moveX_;
        int yoffs = y_in - (int) moveY_;
        if ( xoffs * xoffs + yoffs * yoffs > 9 )
        {
           selected_ = CENTER_;
           movingZ_ = tmppos.z;
           movingX_ = tmppos.x;
           movingY_ = tmppos.y ;
           Node tmpnode;
           for ( tmpnode = model_.firstNode(); tmpnode != null;
                tmpnode = model_.nextNode( tmpnode ) )
           {
              tmpnode.saveState();
           }
           Enumeration edges = model_.getLinks();
           while ( edges.hasMoreElements() )
           {
              ( (Link) edges.nextElement() ).saveState();
           }
        }
     }
     if ( selected_ == CENTER_ )
     {
        int xoffs, yoffs;
        Node tmpnode;
        //  Move on a grid of 10 pixels
        xoffs = Math.round( (x_in - (int) moveX_) / 10 ) * 10;
        yoffs = Math.round( (y_in - (int) moveY_) / 10 ) * 10;
        for ( tmpnode = model_.firstNode(); tmpnode != null;
             tmpnode = model_.nextNode( tmpnode ) )
        {
           if ( tmpnode.getSelected() )
              tmpnode.slide( moveTransform, viewTransform, xoffs, yoffs );
        }
        Enumeration edges = model_.getLinks();
        while ( edges.hasMoreElements() )
        {
           Link edge = (Link) edges.nextElement();

           //  Only move links whose both ends are moved
           if ( edge.tail().getSelected() &&
               edge.head().getSelected() )
           {
              edge.slide( moveTransform, viewTransform,
                                                    xoffs, yoffs );
           }
        }
     }
     else if ( selected_ != NONE_ )
     {
        //  Resizing part
        double ratiox = 1.0;
        double ratioy = 1.0;
        double ratioz = 1.0;
        // Each ratio compares the pointer's distance from the node centre now with its distance at
        // the press. Example: centre at x 100, pressed at 140 and pointer at 180 give 80 / 40 = 2.
        // The corner handle takes the larger ratio and applies it to all three axes.
        if ( selected_ == CORNER_ )
        {
           //  Resize
           double max = Math.max( Math.abs( x_in - movingX_ ) / Math.abs( moveX_ - movingX_ ),
                                  Math.abs( y_in - movingY_ ) / Math.abs( moveY_ - movingY_ ) );
           ratioz = ratioy = ratiox = max;
        }
        else if ( selected_ == BOTTOM_ )
        {
           //  Resize vertically
           ratioy = Math.abs( y_in - movingY_ ) / Math.abs( moveY_ - movingY_ );
        }
        else if ( selected_ == LEFT_ )
        {
           //  Resize horizontally
           ratiox = Math.abs( x_in - movingX_ ) / Math.abs( moveX_ - movingX_ );
        }
        // Every selected node is scaled by the same ratio, not only the one whose handle was
        // grabbed.
        for ( Node tmpnode = model_.firstNode(); tmpnode != null;
              tmpnode = model_.nextNode( tmpnode ) )
        {
           if ( tmpnode.getSelected() == true )
           {
              tmpnode.scale( ratiox, ratioy, ratioz );
           }
        }
     }

     // Drawing uses wireframe quality during the drag; dispatchMouseReleaseAction restores full
     // quality.
     setWireframe( true );
     repaint();

  }

  private void handleMouseDragMSelect( MouseEvent e )
  {
     multiSelectX2_ = e.getX();
     multiSelectY2_ = e.getY();
     // This paints at once through getGraphics instead of repaint, reusing the buffer, so the
     // rectangle follows the pointer without redrawing unselected items.
     Graphics g = getGraphics();
     paintComponentBuffer( g );
     g.dispose();
  }



  /**
  *  Private function to set the given Edge
  *  involved with the Node numbers n1 and n2.
  *  Used by select to mark an Edge as selected
  *
  *  @param  n1   -  number of the first node on the edge
  *  @param  n2   -  number of the second node on the edge
  *  @param  state - true if selecting the Edge, false if
  *                  unselecting
  */
  private void setLinkSelected_( int n1, int n2, boolean state )
  {
        // The edge is looked up with the smaller index first, so the order of n1 and n2 does not
        // matter.
        Edge link = model_.getEdge( Math.min( n1, n2 ),
                                                  Math.max( n1, n2 ) );
        link.selected = state;
  }

  /**
  *  Returns a string that is in postscript "number format" i.e. convert
  *  the given number to a string and append a space then append the
  *  string "neg" is the number is negative.
  *
  *  @param  num  -  the number to convert into a string
  *  @return the resulting postscript number string
  */
  private String PSnum_( double num )
  {
        // Example: 3.5 gives "3.5 ", -12.5 gives "12.5 neg " and 0 gives "0 ".
        if ( num > 0.0 )
           return ( String.valueOf( num ) + " " );
        else
           if ( num < 0.0 )
              return ( String.valueOf( -num ) + " neg " );
           else
              return ( "0 " );
  }



  //  Mouse event handling routines:

  /**
   * Convenience method to return the current
   * disposition of the canvas.
   *
   * @return true if the canvas is able to accept user events
   */
  protected boolean getEnabled()
  {
     if ( ( enabled_ == 0 ) )
     {
        return true;
     }
     return false;
  }
  void this_mousePressed( MouseEvent e )
  {
         if ( !getEnabled() )
            return;

         boolean button1 = ( e.getModifiers()
            & InputEvent.BUTTON1_MASK ) != 0;
         // Only a button-1 double click counts. The first click of the pair has already been
         // handled as a single press.
         final boolean doubleclick = button1 &&
                                     ( e.getClickCount() == 2 );
         // The mode is saved so that a hover-select can run this press in MOUSE_NODE mode and
         // this_mouseReleased can switch back.
         origMode_ = getMouseMode();
         if ( doubleclick )
         {
            dispatchMouseDoubleClickAction(e);
         }
         else
         {
            if ( button1 )
            {
                try
                {
                   // Node creation runs before the click dispatch. It either queues the node to
                   // insert or sets hoverSelect_ when the press lands on an existing node. If it
                   // throws, the click is not dispatched and the error dialog is shown instead.
                   dispatchNodeCreation( e );
                   if ( hoverSelect_ )
                      setMouseMode(MOUSE_NODE);
                   dispatchMouseClickAction( e );
                }
                catch( CoComposeException exc )
                {
                   reportError( exc );
                }
            }
           else
              dispatchMouseRightClick( e );
      }
  }


     void this_mouseReleased( MouseEvent e ) {
         if ( !getEnabled() )
            return;

         dispatchMouseReleaseAction( e );
        
        if ( hoverSelect_ )
           setMouseMode(origMode_);
     }


     void this_mouseDragged( MouseEvent e )
   {
        dispatchMouseDragAction( e );
     }


     /**
      * Plain movement goes through the drag handlers too. This lets the rubber-band link follow
      * the pointer between clicks and keeps the coordinate label current.
      */
     void this_mouseMoved( MouseEvent e ) {
        this_mouseDragged( e );
     }

     void this_mouseExited( MouseEvent e )
   {
      // With mousein false, only the selection details remain in the label.
      String string = getLabel( 0.0, 0.0, 0.0, false );
        firePropertyChange("Label", "", string);
     }



    /**
     * Paints the canvas, enlarging the bounds
     * in which the canvas supports drawing,
     * if required, and redrawing the canvas contents
     *
     * @param g - the graphics context to paint to.
     */
    protected synchronized void paintComponent( Graphics g )
    {
      //  Check the window sizing
      Dimension winsize = this.getSize();
      // windowSize_ starts at -1 by -1, so the first paint always takes this branch and the else
      // below centres the bounds. Because computeBounds makes the bounds symmetric, minx_ + maxx_
      // is 0 and the model origin lands at the window centre.
      if ( ( winsize.width != windowSize_.width ) ||
          ( winsize.height != windowSize_.height ) )
      {
         //  Some Resizing has happened
         //  First recompute the drawing offsets
         if ( windowSize_.width > 0 )
         {
            // On later resizes the drawing shifts by half the change in size, so it stays centred.
            // The halving is int arithmetic, so growing by 3 pixels shifts by 1.
            setOffset( offset_.x + ( winsize.width - windowSize_.width ) / 2,
                    offset_.y + ( winsize.height - windowSize_.height ) / 2 );
         }
         else
         {
            setOffset( 0.5 * ( winsize.width - ( minx_ + maxx_ ) * scale_ ),
                    0.5 * ( winsize.height - ( miny_ + maxy_ ) * scale_ ) );
         }
         windowSize_.width = winsize.width;
         windowSize_.height = winsize.height;

         //  And invalidate the old buffer image
         backImage_ = null;
         fireStateChanged();

      }

      if ( backImage_ == null )
      {
        //  Create a new buffer image
        backImage_ = this.createImage( windowSize_.width,
                                      windowSize_.height );
      }

      // While a link is being drawn the buffer is not rebuilt. The bend segments painted into
      // backImage_ by handleMouseClickLink therefore stay visible until the link is finished or
      // cancelled.
      if ( currentMouseAction != MOUSE_EDGE )
      {
           //  Draw the image to the buffer
           Graphics back = backImage_.getGraphics();
           try
           {
              back.setColor( getBackColor() );
              back.fillRect( 0, 0, windowSize_.width, windowSize_.height );
              back.setColor( getLineColor() );
              back.setPaintMode();

              //  Draw the axes
              drawAxes( back );

              //  Finally draw everything
              drawObjects( false, back );
           }
           finally
           {
              back.dispose();
           }
      }

      //  Put it to the screen
      paintComponentBuffer( g );
    }

    protected synchronized void paintComponentBuffer( Graphics g )
    {
      Graphics graphics = getComponentGraphics( g );
      try
      {
              //  Write the buffer to the screen
              graphics.drawImage( backImage_, 0, 0, null );

              //  Now draw the selected items
              drawObjects( true, graphics );

      }
      finally
      {
              graphics.dispose();
      }
    }

    /**
     * Notify all listeners that have registered interest for
     * notification on this event type.  The event instance
     * is lazily created.
     *
     * @see EventListenerList
     */
    protected void fireStateChanged() {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length-2; i>=0; i-=2) {
	    // The listener array holds class and listener pairs, so the loop steps by two from the
	    // last pair. One ChangeEvent is created on first use and then reused.
	    if ( listeners[i] == ChangeListener.class ) {
		if (changeEvent == null)
                    changeEvent = new ChangeEvent(this);
                ((ChangeListener)listeners[i+1]).stateChanged(changeEvent);
            }	       
        }
    }


  protected synchronized String getLabel( double x, double y, double z, boolean mousein )
  {
      String string = " ";
      if ( mousein )
         string = string.concat( "x: " + (int)x + "  y: " + (int)y + "  z: " + (int)z );
      if ( selectedNode_ != null )
      {
         DPoint3 pos = selectedNode_.getPosition3();
         DDimension3 bbox = selectedNode_.getBoundingBox3();
         string = string.concat( "   " + selectedNode_.getLabel() + "   x: " + (int)pos.x + "  y: " + (int)pos.y
                  + "  z: " + (int)pos.z + "   w: " + (int)bbox.width + "  h: " + (int)bbox.height
                  + "  d: " + (int)bbox.depth );
      }
      if ( selectedLink_ != null )
      {
         string = string.concat( "   Link (" + selectedLink_.x + "," + selectedLink_.y + ")" );
      }

   return string;
  }

  /**
   * This is called twice per paint: with false into the back buffer, and with true straight onto
   * the screen. Selected items are redrawn every frame over a buffer that holds everything else.
   */
  protected void drawObjects( boolean selected, Graphics graphics )
  {
        Node tmpnode;
        //  Draw all nodes with the given selection state
        for ( tmpnode = model_.firstNode(); tmpnode != null;
              tmpnode = model_.nextNode( tmpnode ) )
        {
           if ( tmpnode.getSelected() == selected )
           {
              tmpnode.draw( this, graphics, viewTransform, quality_ );
           }
        }

        Link tmplink;
        Node tail, head;
        Enumeration links = model_.getLinks();
        while ( links.hasMoreElements() )
        {
           tmplink = (Link) links.nextElement();
           head = tmplink.head();
           tail = tmplink.tail();
           // A link is drawn in a pass if the link or either end node matches that pass's state. A
           // link touching a selected node is therefore drawn in both passes and ends up on top.
           if ( tmplink.selected == selected ||
               head.getSelected() == selected ||
               tail.getSelected() == selected )
           {
              tmplink.draw( graphics, viewTransform, xyPlane_, quality_ );
           }
        }

        // The rubber-band line and the selection rectangle are drawn only in the on-screen pass,
        // so they never end up in the buffer.
        if ( newLinkNode_ != null && selected )
        {
            DPoint3 pos = new DPoint3( newLinkX_, newLinkY_, 0.0 );
            pos.transform( moveTransform );
            DPoint3 p2;
            if ( lastLinkPoint_ != null )
            {
               p2 = new DPoint3( lastLinkPoint_ );
            }
            else
            {
               p2 = newLinkNode_.intersectWithLineTo( pos, xyPlane_, quality_ );
            }
            p2.transform( viewTransform );
            graphics.setColor( Link.DEFAULT_EDGE_COLOR );
            graphics.drawLine( newLinkX_, newLinkY_, (int)p2.x, (int)p2.y );
   }

      if ( currentMouseAction == MOUSE_MSELECT )
      {
         int sx = Math.min( multiSelectX_, multiSelectX2_ );
         int sy = Math.min( multiSelectY_, multiSelectY2_ );
         int sw = Math.abs( multiSelectX_ - multiSelectX2_ );
         int sh = Math.abs( multiSelectY_ - multiSelectY2_ );

         if ( multiSelectX2_ != -1 )
         {
            graphics.setColor( getLineColor() );
            graphics.drawRect( sx, sy, sw, sh );
         }
      }

  }

  protected void drawAxes( Graphics graphics )
  {
        FontMetrics fm = graphics.getFontMetrics();
        graphics.setColor( getLineColor() );

        //  Display the x axis
        DPoint3 p2 = new DPoint3();
        // The axes use only the two rotations, without scale or shift, so they show the view
        // direction at a fixed 25-pixel length from (40, 40). move resets p2 before each
        // transform, because transform changes the point in place.
        p2.move( 25.0, 0.0, 0.0 );
        p2.transform( rotzMatrix_ );
        p2.transform( rotxMatrix_ );
        graphics.drawLine( 40, 40, 40 + (int)p2.x, 40 + (int)p2.y );
        p2.move( 32.0, 0.0, 0.0 );
        p2.transform( rotzMatrix_ );
        p2.transform( rotxMatrix_ );
        String letter = new String( "X" );
        // This centres the letter on the point 32 units out: half its width to the left and half
        // its ascent down.
        double lx = p2.x - fm.stringWidth( letter ) / 2.0;
        double ly = p2.y + fm.getAscent() / 2.0;
        graphics.drawString( letter, 40 + (int)lx, 40 + (int)ly );

        //  Display the y axis
        p2.move( 0.0, 25.0, 0.0 );
        p2.transform( rotzMatrix_ );
        p2.transform( rotxMatrix_ );
        graphics.drawLine( 40, 40, 40 + (int)p2.x, 40 + (int)p2.y );
        p2.move( 0.0, 32.0, 0.0 );
        p2.transform( rotzMatrix_ );
        p2.transform( rotxMatrix_ );
        letter = new String( "Y" );
        lx = p2.x - fm.stringWidth( letter ) / 2.0;
        ly = p2.y + fm.getAscent() / 2.0;
        graphics.drawString( letter, 40 + (int)lx, 40 + (int)ly );

        //  Display the z axis
        p2.move( 0.0, 0.0, 25.0 );
        p2.transform( rotzMatrix_ );
        p2.transform( rotxMatrix_ );
        graphics.drawLine( 40, 40, 40 + (int)p2.x, 40 + (int)p2.y );
        p2.move( 0.0, 0.0, 32.0 );
        p2.transform( rotzMatrix_ );
        p2.transform( rotxMatrix_ );
        letter = new String( "Z" );
        lx = p2.x - fm.stringWidth( letter ) / 2.0;
        ly = p2.y + fm.getAscent() / 2.0;
        graphics.drawString( letter, 40 + (int)lx, 40 + (int)ly );
  }

  protected Node findNearestNode( double x, double y )
  {
        Node node = null;
        double closest = ( width_ + height_ ) * ( scale_ );


        Node tmpnode = model_.firstNode();
        while ( tmpnode != null )
        {
           // Hidden nodes can't be picked.
           if ( tmpnode.isVisible() )
           {
              DPoint3 pos = tmpnode.getPosition3();
        DDimension bbox = tmpnode.getBoundingBox();
        pos.transform( viewTransform );
        // A node is hit if the point lies inside its box plus 1 pixel. Among hits, the smallest
        // |dx| + |dy| to the centre wins, and because of `<=` a later node wins a tie.
        pos.x = Math.abs( pos.x - x );
        pos.y = Math.abs( pos.y - y );

                // Now pos has the relative x and y offsets to node tmpnode
                // so we can see if we are inside the Node
                if ( pos.x < ( bbox.width / 2.0 * scale_ + 1.0 ) &&
                     pos.y < ( bbox.height / 2.0 * scale_ + 1.0 ) )
                {
                        // We are within the rough bounds of this Node
                        // check if this is the closest
                        if ( pos.x + pos.y <= closest )
                        {
                              // We have the closest node so far
                                   closest = pos.x + pos.y;

                              // Store it as the nearest
                              node = tmpnode;
                        } // end if the is the closest node
                } // end if in bound
           } // end if isVisible()
           tmpnode =  model_.nextNode( tmpnode );
        } // end while

        // Return the node if we found one else return NULL
        return node;
  }



  // Returns the Link if (x,y) is within 3 pixels of a Link otherwise
  // returns null
  protected java.awt.Point findNearestLink( double x, double y )
  {
      java.awt.Point edge = null;
      DPoint3 pos = new DPoint3();
      DPoint3 pos2 = new DPoint3();
      double closest = width_ + height_;

      Node tmpnode = model_.firstNode();
      while ( tmpnode != null )
      {
         // Each child index is a link from tmpnode. Segments run from tmpnode's centre through the
         // path points to the child's centre, so n path points give n + 1 segments.
         int child = tmpnode.firstChild();
         while ( child != -1 )
         {
            Node childnode = model_.getNodeFromIndex( child );
            int npoints = 0;
            DPoint3[] path =
	    model_.getEdgePathPoints( tmpnode.getIndex(), child );
            if ( path != null ) npoints = path.length;
            for ( int pointindex = 0; pointindex <= npoints; pointindex++ )
            {
               if ( pointindex == 0 )
               {
                  pos = tmpnode.getPosition3();
               }
               else
               {
                  // pos and pos2 are transformed in place, so each end is reloaded from model
                  // coordinates rather than reused from the previous segment.
                  pos.move( path[ pointindex-1 ] );
               }
               if ( pointindex == npoints )
               {
                  pos2 = childnode.getPosition3();
               }
               else
               {
                  pos2.move( path[ pointindex ] );
               }
               pos.transform( viewTransform );
               pos2.transform( viewTransform );
               // Check for a rough match on this Link segment
               // before doing a more exact match.
               if ( ( ( x >= ( pos.x - 1.0 ) &&
                    x <= ( pos2.x + 1.0 ) ) ||
                    ( x >= ( pos2.x - 1.0 ) &&
                    x <= ( pos.x + 1.0 ) ) ) &&
                    ( ( y >= ( pos.y - 1.0 ) &&
                    y <= ( pos2.y + 1.0 ) ) ||
                    ( y >= ( pos2.y - 1.0 ) &&
                    y <= ( pos.y + 1.0 ) ) ) )
               {
                     // We have a good match..
                     // Find distance from the line
                     double dist;
                     double dx = pos2.x - pos.x;
                     double dy = pos2.y - pos.y;

                     // The box test has already confined the point to the segment's box plus 1
                     // pixel. For a horizontal or vertical segment the distance is therefore taken
                     // as 0.
                     if ( dx == 0.0 || dy == 0.0 )
                  {
                     dist = 0.0;
                  }
                  else
                  {
                     // These are the horizontal and vertical gaps to the line through the segment;
                     // the smaller one is used.
                     double xd = Math.abs( ( dx / dy ) * ( y - pos.y ) + pos.x - x );
                         double yd = Math.abs( ( dy / dx ) * ( x - pos.x ) + pos.y - y );
                         dist = Math.min( xd, yd );
                  }

                      // Now store the link with the least distance
                      // from the selected point
                      if ( dist < 3.0 && dist < closest )
                      {
                         // We have the closest Link so far
                         // Store it as the nearest
                         closest = dist;
                         // The link is returned as (tail index, child index), the form
                         // setLinkSelected_ and getSelectedLink use.
                         edge = new Point( tmpnode.getIndex(), child );
                      }
               } // end if in bound
            } // end for each point
            child = tmpnode.nextChild();
         } // end for each child
         // Try next node
         tmpnode = model_.nextNode( tmpnode );
      } // end while

      // Return the link if we found one else return NULL
      return edge;
   }

    /**
     *
     * Returns the Composite nearest to the given point (x,y)
     *
     * @param x_in   -  x position of the point in screen coordinates
     * @param y_in   -  y position of the point in screen coordinates
     * @return  The Composite nearest to (x_in, y_in)
     */
    protected Composite findNearestComposite( int x_in, int y_in )
    {
       Node thisNode;
       // Only the single nearest node is checked. If a part concept is nearer to the click, null
       // is returned even over a composite.
       if ( ( thisNode = findNearestNode( x_in, y_in ) ) != null && thisNode instanceof Composite )
       {
          return (Composite) thisNode;
       }
       else
       {
          return null;
       }
    }

    /**
     *
     * Returns the CompositeRole  nearest to the given point (x,y)
     *
     * @param x_in   -  x position of the point in screen coordinates
     * @param y_in   -  y position of the point in screen coordinates
     * @return  The CompositeRole  nearest to (x_in, y_in)
     */
    protected CompositeRole findNearestCompositeRole( int x_in, int y_in )
    {
       Node thisNode;
       if ( ( thisNode = findNearestNode( x_in, y_in ) ) != null && thisNode instanceof CompositeRole )
      {
          return (CompositeRole) thisNode;
       }
       else
       {
          return null;
       }
    }

    /**
     *
     * Returns the PublishedConcept  nearest to the given point (x,y)
     *
     * @param x_in   -  x position of the point in screen coordinates
     * @param y_in   -  y position of the point in screen coordinates
     * @return  The PublishedConcept  nearest to (x_in, y_in)
     */
    protected PublishedConcept findNearestPublishedConcept( int x_in, int y_in )
    {
       Node thisNode;
       if ( ( thisNode = findNearestNode( x_in, y_in ) ) != null && thisNode instanceof PublishedConcept )
       {
          return (PublishedConcept) thisNode;
       }
       else
       {
          return null;
       }
    }

    /**
     *
     * Take appropriate action for mouse clicks depending on current mouse action
     *
     * @param e  - the mouse event describing the mouse action
     */
    protected void dispatchMouseClickAction( MouseEvent e )
    {
        switch ( this.currentMouseAction )
        {
           case MOUSE_NONE:
              handleMouseClickNone( e );
              break;
           case MOUSE_EDGE:
              handleMouseClickLink( e );
              break;
           default:
      break;
     }
    }

    protected void dispatchMouseDoubleClickAction( MouseEvent e )
    {
        switch ( this.currentMouseAction )
        {
           case MOUSE_NONE:
              handleMouseDoubleClickNone( e );
              break;
           default:
      break;
     }
    }


    /**
     * Take appropriate action for the release of mouse button depending on
     * the current mouse action.
     *
     * @param e  - the mouse event describing the mouse action
     */
    protected void dispatchMouseReleaseAction( MouseEvent e )
    {
        switch ( this.currentMouseAction )
        {
           case MOUSE_NODE:
              this.handleMouseReleaseNode( e );
              break;
           case MOUSE_SELECT:
              handleMouseReleaseSelect( e );
              break;
           case MOUSE_MSELECT:
              handleMouseReleaseMSelect( e );
              break;
           default:
      break;
     }
        // Every release restores full drawing quality, whatever the action.
        this.setWireframe( false );
    }

    /**
     * Take appropiate action for the dragging of the mouse with the mouse button
     * pushed depending on the current mouse action.
     *
     * @param e  - the mouse event describing the mouse action
     */
    protected void dispatchMouseDragAction( MouseEvent e )
    {
        switch ( this.currentMouseAction )
        {
           case MOUSE_NODE:
              this.handleMouseDragNode( e );
              break;
           case MOUSE_EDGE:
              this.handleMouseDragLink( e );
              break;
           case MOUSE_SELECT:
              handleMouseDragSelect( e );
              break;
           case MOUSE_MSELECT:
              handleMouseDragMSelect( e );
              break;
           default:
      break;
     }

          DPoint3 pos = new DPoint3( e.getX(), e.getY(), 0.0 );
          pos.transform( moveTransform );
     String string = getLabel( pos.x, pos.y, pos.z, true );
          firePropertyChange("Label", "", string);
    }

    protected void dispatchMouseRightClick( MouseEvent e )
    {
        switch ( this.currentMouseAction )
        {
           //  Right click handling does different things depending on current action
           case MOUSE_NONE:
              handleMouseRightClickNone( e );
              break;  
           // insertLink clears the selection when a link starts. With nothing selected,
           // deleteSelected cancels the link being drawn.
           case MOUSE_EDGE:
              //  Delete current action 
              deleteSelected();
              break;  
           default:
      break;
     }
    }



    /**
     * Create nodes of the appropriate type when a mouse click event occurs outside
     * of existing nodes.
     *
     * @param e  - the mouse event describing the mouse action
     * @exception CoComposeException indicating an error in the attempted operation
     */
    protected void dispatchNodeCreation( MouseEvent e ) throws CoComposeException
    {
       int x_in = e.getX();
       int y_in = e.getY();

       //  Initialize default value  
       hoverSelect_ = false;

       //  Prepare the node to insert depending on the mouse mode
       int mode = getMouseMode();
       // In each create mode, a press on an existing node sets hoverSelect_ instead of creating,
       // so the press selects or drags that node. For roles and published concepts, only an
       // existing node of the same kind counts. Those two are created only over a composite;
       // otherwise a CoComposeException is thrown. SELECT_BOTH and CREATE_EDGES do nothing here.
       switch( mode )  {
       case CREATE_CONCEPTS:
	   if (findNearestNode( x_in, y_in ) != null)
	       hoverSelect_ = true;
	   else
	       model_.setInsertNode( new Concept() );
	   break;
       case CREATE_SOLROLE:
	   if (findNearestNode( x_in, y_in ) != null)
	       hoverSelect_ = true;
	   else  
	       model_.setInsertNode( new SolutionRole() );
	   break;
       case CREATE_COMPOSITES:  
	   if (findNearestNode( x_in, y_in ) != null)
	       hoverSelect_ = true;
	   else
	       model_.setInsertNode( new Composite() );
	   break;
       case CREATE_ROLES:
	   if (findNearestCompositeRole( x_in, y_in ) != null)
	       hoverSelect_ = true;
	   else 
	       createRole( x_in, y_in );
	   break;
       case CREATE_PUBLISHED:
	   if (findNearestPublishedConcept( x_in, y_in ) != null)
	       hoverSelect_ = true;
	   else 
	       createPublished( x_in, y_in );
	   break;
       case CREATE_REPOS:  
	   if (findNearestNode( x_in, y_in ) != null)
	       hoverSelect_ = true;
	   else
	       createRepositoryComposite();
	   break;
       default:
	   break;
       }

    }

   /**
    * Insert a node into the model at the specified coordinates.
    *
    * @param x_in, y_in - the (x,y) coordinates to insert the node into
    */
   protected void insertNode( int x_in, int y_in )
   {
        int index;
	DPoint3 pos;

        updateUndo();

        //  Compute the model position of the click
      pos = new DPoint3( x_in, y_in, 0.0 );
      pos.transform( moveTransform );
      if ( selectedNode_ != null ||
           selectedLink_ != null )
      {
          unselectItems();
          repaint();
      }

      index = model_.insertNode();
            movingNode_ = model_.getNodeFromIndex( index );
      movingNode_.setPosition( pos );
      DDimension bbox = movingNode_.getBoundingBox();
              // The size is divided by the scale, so a new node looks as big at any zoom as at
              // scale 1. At scale 2 a 60-pixel box is stored as 30.
              bbox.width /= scale_;
      bbox.height /= scale_;
      movingNode_.setBoundingBox( bbox.width, bbox.height );
	if (newReposComposite_ != null)  {
	    newReposComposite_.restoreOffsets();
	}
      // The new node is selected and becomes movingNode_, so a drag in the same press positions
      // it.
      selectedNode_ = movingNode_;
      movingNode_.setSelected( true );
   }

    /**
     *  Insert a link into the model at the specified coordinates
     * @param x_in, y_in - the (x,y) coordinates to insert the link into
     */
    protected void insertLink( int x_in, int y_in )
    {
	//  The user has clicked on the source node
	newLinkNode_ = null;
	lastLinkPoint_ = null;
	// Link creation needs a node under the click. Otherwise the action returns to MOUSE_NONE and
	// the next click starts over.
	if ( (newLinkNode_ = findNearestNode( x_in, y_in )) != null )
	{
	    updateUndo();

	    //  We have found a Node so remove the old selection
	    if ( selectedNode_ != null ||
		 selectedLink_ != null )
	    {
		unselectItems();
            // The buffer is redrawn here by hand, because paintComponent will not refresh it while
            // the action is MOUSE_EDGE.
            Graphics back = backImage_.getGraphics();
            drawObjects( false, back );
          back.dispose();
		repaint();
	    }

	    newLinkX_ = x_in;
	    newLinkY_ = y_in;
	    pathLength_ = 0;
	    pathArraySize_ = 10;
	    pathArray_ = new DPoint3[ pathArraySize_ ];

	}
	else
	{
	    //  No Node was found, abort Link creation
	    currentMouseAction = MOUSE_NONE;
	}
    }

    
    /**
     * Select the item at (x,y).   If no item exists at
     * that point, a rectangle selection is started.
     *
     * @param x_in    x-coordinate of point to be selected
     * @param y_in    y-coordinate of point to be selected
     * @param multiple true if multiple items can be selected, false otherwise.
     */
    protected void select( int x_in, int y_in, boolean multiple )
    {
	selected_ = NONE_;
	Node tmpnode;

	// With something already selected, first look for a handle of a selected node within 4 pixels
	// (squared distance below 16). The centre moves, the top-right corner scales evenly, the
	// bottom centre resizes vertically and the left middle resizes horizontally. A closer handle
	// of the same node overrides a farther one.
	if ( selectedNode_ != null )
	{
	    // Check whether a handle of a selected node
	    // was hit
	    tmpnode = model_.firstNode();
	    while ( tmpnode != null && selected_ == NONE_ )
	    {
		if ( tmpnode.getSelected() && tmpnode.isVisible())
		{
		    // The loop stops at the first node with a hit, leaving selectedNode_ on that node.
		    selectedNode_ = tmpnode;
		    DPoint3 posc = tmpnode.getPosition3();
	      DDimension bbox = tmpnode.getBoundingBox();
	      posc.transform( viewTransform );
		    DPoint tr = new DPoint( posc.x + bbox.width / 2.0 * scale_ + 1.0,
							      posc.y - bbox.height / 2.0 * scale_ - 1.0 );
		    DPoint bl = new DPoint( posc.x - bbox.width / 2.0 * scale_ - 1.0,
							      posc.y + bbox.height / 2.0 * scale_ + 1.0 );
		    double dist = 16;
		    double newdist = ( posc.x - x_in ) * ( posc.x - x_in ) +
						 ( posc.y - y_in ) * ( posc.y - y_in );
		    if ( newdist < dist )
		    {
			selected_ = CENTER_;
			dist = newdist;
		    }
		    newdist = ( tr.x - x_in ) * ( tr.x - x_in ) +
			      ( tr.y - y_in ) * ( tr.y - y_in );
		    if ( newdist < dist )
		    {
			selected_ = CORNER_;
			// When both sizes are zero the ratio is 1 instead of 0 / 0.
			if ( bbox.height == 0.0 && bbox.width == 0.0 )
			    selectedRatio_ = 1.0;
			else
			    selectedRatio_ = bbox.height / bbox.width;
			dist = newdist;
		    }
		    newdist = ( posc.x - x_in ) * ( posc.x - x_in ) +
			      ( bl.y - y_in ) * ( bl.y - y_in );
		    if ( newdist < dist )
		    {
			selected_ = BOTTOM_;
			dist = newdist;
		    }
		    newdist = ( bl.x - x_in ) * ( bl.x - x_in ) +
			      ( posc.y - y_in ) * ( posc.y - y_in );
		    if ( newdist < dist )
		    {
			selected_ = LEFT_;
		    }
		}
		tmpnode = model_.nextNode( tmpnode );
	    }
	    if ( selected_ != NONE_ )
	    {
		// This records the node centre in screen space and takes a snapshot of every node and
		// link. It happens once per gesture, before any slide or scale call in
		// handleMouseDragSelect.
		DPoint3 tmppos = selectedNode_.getPosition3();
		tmppos.transform( viewTransform );
		movingZ_ = tmppos.z;
		movingX_ = tmppos.x;
		movingY_ = tmppos.y ;
		for ( tmpnode = model_.firstNode(); tmpnode != null;
		      tmpnode = model_.nextNode( tmpnode ) )
		{
		    tmpnode.saveState();
		}
		Enumeration edges = model_.getLinks();
		while ( edges.hasMoreElements() )
		{
		    ( (Link) edges.nextElement() ).saveState();
		}
		// The press point is the reference the resize ratios are measured from.
		moveX_ = x_in;
		moveY_ = y_in;
	    }
	}
	if ( selected_ == NONE_ )
	{
	INITSEL:
	    {
		// Shift keeps the existing selection.
		if ( !multiple )
	  {
		    // Remove old selection first
		    unselectItems();
	  }

		// Now select the new item
		tmpnode = findNearestNode( x_in, y_in );
		Point tmpedge = findNearestLink( x_in, y_in );
		// A node wins over a link at the same point.
		if ( tmpnode != null )
	  {
		    // Got one
		    selectedNode_ = tmpnode;
		    selectedNode_.setSelected( true );
		    // NONE_ means the drag starts a move only after the pointer has left the node centre by
		    // more than 3 pixels.
		    selected_ = NONE_;
		    break INITSEL;
		}
		else if ( tmpedge != null )
	  {
		    // We found an edge
		    selectedLink_ = tmpedge;
		    setLinkSelected_( selectedLink_.x, selectedLink_.y, true );
		    break INITSEL;
		}
		else
		{
		    currentMouseAction = MOUSE_MSELECT;

		    multiSelectX_ = x_in;
		    multiSelectY_ = y_in;
		    // -1 marks that no drag has happened yet; multiSelect and drawObjects skip the
		    // rectangle until it changes.
		    multiSelectX2_ = -1;

		    break INITSEL;
		} // end else if no node
	    } // end INITSEL
      }
        DPoint3 pos = new DPoint3( x_in, y_in, 0.0 );
        pos.transform( moveTransform );
        String string = getLabel( pos.x, pos.y, pos.z, true );
        firePropertyChange("Label", "", string);
        repaint();
    }

    /**
     * Select the items bounded by the given rectangle.
     */
    protected void multiSelect()
    {
        // No drag has happened since the press, so there is nothing to select.
        if ( multiSelectX2_ == -1 ) return;

        double x1 = Math.min( multiSelectX_, multiSelectX2_ );
        double y1 = Math.min( multiSelectY_, multiSelectY2_ );
        double x2 = Math.max( multiSelectX_, multiSelectX2_ );
        double y2 = Math.max( multiSelectY_, multiSelectY2_ );

        Node tmpnode = model_.firstNode();
        while ( tmpnode != null )
        {
           DPoint3 pos = tmpnode.getPosition3();
           pos.transform( viewTransform );
           // A node counts when its centre lies in the rectangle. Earlier selections stay, and
           // links are not touched.
           if ( ( pos.x >= x1 ) && ( pos.x <= x2 ) &&
           ( pos.y >= y1 ) && ( pos.y <= y2 ) )
           {
              tmpnode.setSelected( true );
              selectedNode_ = tmpnode;
           }
           tmpnode = model_.nextNode( tmpnode );
        }
        repaint();
        fireStateChanged();
    }

    /**
     * Force (x,y,z) to be the closest point on the grid.
     * @return DPoint3 the (x,y,z) point repositioned onto the grid
     */
    protected DPoint3 clip( DPoint3 pos )
    {
              // Each coordinate snaps in place to the nearest multiple of 10, and the same object
              // is returned. Math.round rounds halves up: 15 gives 20 and -15 gives -10.
              pos.x = Math.round( pos.x / 10.0 ) * 10;
              pos.y = Math.round( pos.y / 10.0 ) * 10;
              pos.z = Math.round( pos.z / 10.0 ) * 10;

        return pos;
    }

    /**
     * Returns the enclosing rectangle of all items
     *
     * The coordinates are in screen coordinates,
     * not model coordinates.
     */
    protected void getDrawBounds(DPoint width, DPoint height )
    {
        // width carries (min x, max x) and height (min y, max y), in screen coordinates. Only
        // AbstractConcept nodes count.
        boolean first = true;
   DPoint tmpwidth = new DPoint();
   DPoint tmpheight = new DPoint();

   DPoint3 pos = new DPoint3();
   Graphics graphics = getGraphics();

        Node tmpnode = model_.firstNode();
        while ( tmpnode != null )
        {
         if ( tmpnode instanceof AbstractConcept )
         {
            (  (AbstractConcept) tmpnode ).getDrawBounds(graphics, viewTransform,
                                                      tmpwidth, tmpheight );
            if ( first )
            {
               first = false;
               width.move( tmpwidth );
               height.move( tmpheight );
            }
            else
            {
               width.x = Math.min( width.x, tmpwidth.x );
               width.y = Math.max( width.y, tmpwidth.y );
               height.x = Math.min( height.x, tmpheight.x );
               height.y = Math.max( height.y, tmpheight.y );
            }
            int tmpnode_index = tmpnode.getIndex();
            for ( int child = tmpnode.firstChild(); child != -1;
                  child = tmpnode.nextChild() )
            {
               // Paths are read only from a node to a child with an equal or higher index.
               if ( tmpnode_index <= child )
               {
                  DPoint3[] path =
                  model_.getEdgePathPoints( tmpnode_index, child );
                  if ( path != null && path.length > 0 )
                  {
                     for ( int i = 0; i < path.length; i++ )
                     {
                        pos.move( path[i] );
                        pos.transform( viewTransform );
                        width.x = Math.min( width.x, pos.x );
                        width.y = Math.max( width.y, pos.x );
                        height.x = Math.min( height.x, pos.y );
                        height.y = Math.max( height.y, pos.y );
                     }
                  } // end if path exists
               }
            } // end for each child
        }
        tmpnode = model_.nextNode( tmpnode );
      } // end while
   // With no concepts the range is 0..1 on both axes, which gives toEPS a 31 by 31 box.
   if ( first )
   {
      width.move( 0.0, 1.0 );
      height.move( 0.0, 1.0 );
   }
   graphics.dispose();
    }

  /**
  * updateUndo - saves a copy of the complete model on the undo stack
  * and clears the redo stack
  */
  protected void updateUndo()  {
    try {
      // The stack keeps at most MAX_UNDO models and drops the oldest from index 0. A new snapshot
      // empties the redo stack. If the clone throws, nothing is pushed and the redo stack is kept.
      Model undoModel = (Model)model_.safeClone();
      undoModels_.push(undoModel);
      while (undoModels_.size() > MAX_UNDO)
      {
	undoModels_.remove(0);
      }
      redoModels_.clear();
    }
    catch (Exception e)
    {
    }
  }


    public synchronized void setEnabled( boolean enabled )
    {
        // enabled_ counts nested setEnabled(false) calls, and events are accepted only at zero.
        // Each false must be matched by a true; extra true calls at zero are ignored. Only the
        // counter and the cursor change.
        if ( enabled )
        {
            if ( enabled_ > 0 )
                enabled_--;
        }
        else
            enabled_++;
        if ( enabled_ == 0 )
            setCursor( null );
        else
              setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
    }

  public Frame getFrame()
  {
     return frame_;
  }

  // Returns the horizontal spacing between layed out nodes
  public double getHSpacing()
  {
     // Pixel spacing is turned into model units: 30 pixels at scale 2 gives 15.
     return 1 / scale_ * hSpacing_;
  }
  // Returns the vertical spacing between layed out nodes
  public double getVSpacing()
  {
     return 1 / scale_ * vSpacing_;
  }

  public Node getSelectedNode()
  {
        return selectedNode_;
  }

  public java.awt.Point getSelectedLink()
  {
        return selectedLink_;
  }

  public synchronized void selectNode( int node_id )
  {
        Node node = model_.getNodeFromId( node_id );
        selectedNode_ = node;
        node.setSelected( true );
        repaint();
        this.fireStateChanged();
  }

  public double getScale()
  {
        return scale_;
  }

  public void setScale( double new_scale )
  {
        // Zooming keeps the pixel at the window centre fixed. Example: window width 400, offset_.x
        // 100 and scale going from 1 to 2 give 200 - 2 * (200 - 100) = 0. This must run before
        // scale_ is replaced, because the ratio uses the old value.
        setOffset( windowSize_.width / 2.0 - new_scale / this.scale_ * ( windowSize_.width / 2.0 - offset_.x ),
                   windowSize_.height / 2.0 - new_scale / this.scale_ * ( windowSize_.height / 2.0 - offset_.y ) );
        this.scale_ = new_scale;
        // setOffset above rebuilt the transforms with the old scale matrix. They are rebuilt again
        // below, once the diagonal holds the new scale.
        scaleMatrix_.matrix[ 2 ][ 2 ] = scaleMatrix_.matrix[ 1 ][ 1 ] = scaleMatrix_.matrix[ 0 ][ 0 ] = scale_;
        updateViewTransform();
        this.repaint();
        this.fireStateChanged();
  }

  public void scale( double scaleval )
  {
     setScale( scaleval );
  }

  // Select all nodes
  public void selectAll()
  {
      Node tmpnode = model_.firstNode();
      while ( tmpnode != null )
      {
         tmpnode.setSelected( true );
         tmpnode = model_.nextNode( tmpnode );
      } // end while

      // Redraw
        selectedNode_ = model_.firstNode();
        this.repaint();
      this.fireStateChanged();
  }
  // Unselect any selected items
  public void unselectItems()
  {
    // Nothing currently selected
    // Nothing to do
        if ( selectedNode_ == null &&
           selectedLink_ == null )
    {
      // This early return relies on selectedNode_ or selectedLink_ being set whenever any node or
      // link is selected.
      return;
    }

    // Remove selection from all nodes
        Node tmpnode = model_.firstNode();
        while ( tmpnode != null )
        {
            tmpnode.setSelected( false );
            tmpnode = model_.nextNode( tmpnode );
        } // end while
        selectedNode_ = null;

        // Remove selection from all edges
        Enumeration edges = model_.getLinks();
        while ( edges.hasMoreElements() )
        {
            ( (Link) edges.nextElement() ).selected = false;
        }
        selectedLink_ = null;

    // Redraw
    this.repaint();
   this.fireStateChanged();
  } // end unselectItems


  // Delete any selected items
  public void deleteSelected()
  {
        // Delete if we have a node selected
        if ( selectedNode_ == null &&
                selectedLink_ == null )  {
	    // With nothing selected, the only effect is to cancel a link being drawn.
	    if ( currentMouseAction == MOUSE_EDGE )  {
		//  Cancel link drawing 
		newLinkNode_ = null;
		currentMouseAction = MOUSE_NONE;
		repaint();
		fireStateChanged();
	    } 
           return;
	}

        // Save current state
        updateUndo();
    // Delete any selected Nodes
        if ( selectedNode_ != null )
      {
          // Find the selected Node
        Node tmpnode = model_.firstNode();
        while ( tmpnode != null )
        {
                if ( tmpnode.getSelected() )
           {
              model_.removeNode( tmpnode );
           }
           tmpnode = model_.nextNode( tmpnode );
        } // end while
        selectedNode_ = null;
        computeBounds();

      // Redraw
      this.fireStateChanged();
    }
    // Delete any selected edges
        if ( selectedLink_ != null )
    {
      // Find the selected edges
                Link tmpedge;
                Enumeration links = model_.getLinks();
                while ( links.hasMoreElements() )
                {
                    tmpedge = (Link) links.nextElement();
                    if ( tmpedge.selected )
            {
                 model_.removeEdge( tmpedge );
            }
      }
      selectedLink_ = null;
    }
    // Redraw
    this.repaint();
   this.fireStateChanged();
  }


  public void setWireframe( boolean wireframe )
  {
     if ( wireframe )
        quality_ = 0;
     else
        quality_ = qualityCB_;
  }

  public synchronized void update( boolean adjust_bounds )
  {
        if ( adjust_bounds )
      {
           computeBounds();
           String string = getLabel( 0.0, 0.0, 0.0, false );
           firePropertyChange("Label", "", string);
      }
        repaint();
        this.fireStateChanged();
  }

  // Return the current offset for this canvas
  public DPoint getOffset()
  {
        DPoint val = new DPoint( 0.0, 0.0 );
        // This inverts computeDrawOffset. With unchanged bounds and window it returns offsetx_ *
        // scale_, the value last given to setOffset(x, y, redraw). Example: at scale 2 with minx_
        // -50 and width 400, setOffset(100, ..) stores offsetx_ 50 and offset_.x 400, and this
        // returns 100.
        val.x = -( offset_.x - windowSize_.width )
                - minx_ * scale_;
        val.y = -( offset_.y - windowSize_.height )
                - miny_ * scale_;
      return val;
  }

  // Set the offset of the canvas offset
  public void setOffset( double xoffset, double yoffset, boolean redraw )
  {
        // The offset is stored divided by the scale; computeDrawOffset multiplies it back by
        // scale_.
        offsetx_ = xoffset / scale_;
      offsety_ = yoffset / scale_;
      computeDrawOffset();
      if ( redraw ) this.repaint();
  }

  public void setViewAngles( double theta, double phi )
  {
         // theta turns the view about z and phi tilts it about x. At phi = pi / 2 the x rotation
         // has -1 on its diagonal and 0 off it, the same matrix mInit builds.
         rotxMatrix_.matrix[1][1] = rotxMatrix_.matrix[2][2] = -Math.cos( -phi+ Math.PI / 2.0 );
         // Through the chained assignment, [1][2] gets -sin and [2][1] gets +sin of the same
         // angle. The block stays a rotation, so updateViewTransform can invert it by negating
         // these terms.
         rotxMatrix_.matrix[2][1] = -( rotxMatrix_.matrix[1][2] = -Math.sin( -phi
                     + Math.PI / 2.0 ) );
         rotzMatrix_.matrix[0][0] = rotzMatrix_.matrix[1][1] = Math.cos( -theta );
         rotzMatrix_.matrix[1][0] = -( rotzMatrix_.matrix[0][1] = -Math.sin( -theta ) );
         updateViewTransform();
         // The comparison is exact: only these exact angles count as the xy plane, and the flag is
         // passed to link drawing and intersection.
         xyPlane_ = ( theta == 0.0 && phi == Math.PI / 2.0 );
         this.repaint();
  }

  public DRect windowRect()
  {
          // This is the visible region in model units, ignoring rotation: at scale 2, a
          // 400-pixel-wide window covers 200 units. The view flips y, so the window's bottom edge
          // is the lowest model y.
          return new DRect( -offset_.x / scale_, ( offset_.y - windowSize_.height ) / scale_,
                            windowSize_.width / scale_,
                   windowSize_.height / scale_ );
  }

  public void center()
  {
         computeBounds();
         // This is the same centring as the first paint: the bounds' centre, which is the origin,
         // goes to the window centre.
         setOffset( 0.5 * ( windowSize_.width - ( minx_ + maxx_ ) * scale_ ),
                    0.5 * ( windowSize_.height - ( miny_ + maxy_ ) * scale_ ) );
         this.repaint();
      this.fireStateChanged();
  }

  /**
  * getContentSize - get the size of the drawing including window margins
  */
  public DDimension getContentSize()
  {
    // Example: width_ 100 at scale 2 in a 400-pixel window gives 200 + 800 = 1000.
    double w = ( width_ * scale_ + windowSize_.width * 2.0 );
    double h = ( height_ * scale_ + windowSize_.height * 2.0 );

    return new DDimension( w, h );
  }

  /**
  * changeNodeClass - Change the class of the selected node into an instance of the
  * newClassName object
  */
   public void changeNodeClass( String newClassName ) throws CoComposeException
   {
      //  Find the node 
      AbstractConcept newConcept;
      Node node = this.getSelectedNode();
      if ( ! ( node instanceof AbstractConcept ) )
      {
         throw new CoComposeException( "Nothing selected" );
      }
      try
      {
         // This needs a public no-argument constructor. Any failure, including a class that is not
         // an AbstractConcept, becomes a CoComposeException with the original message.
         newConcept = (AbstractConcept)Class.forName( newClassName ).newInstance();
         newConcept.copyAttributes( (AbstractConcept)node );
      }
      catch ( Exception e )
      {
         throw new CoComposeException( e.getMessage() );
      }
      this.changeNode( newConcept );
   }

   public void changeNode( AbstractConcept newConcept ) throws CoComposeException
   {
      //  Modify a given concept
      
      //  Find the node  
      Node node = this.getSelectedNode();
      if ( newConcept == null )
         throw new CoComposeException( "New concept may not be null" );
      // Only these three kinds can be replaced.
      if ( ( ! ( node instanceof SolutionRole ) ) && ( ! ( node instanceof Concept ) ) && ( ! ( node instanceof Composite ) ) )
      {
         throw new CoComposeException( "No solution role, concept or composite selected" );
      }
      
      //  Replace the node in the model
      updateUndo();
      // The new concept takes the old node's index and position.
      model_.replaceNode( node.getIndex(), newConcept );
      newConcept.setPosition( node.getPosition3() );
      if ( newConcept instanceof Composite )
         ( (Composite) newConcept ).restoreOffsets();
      // selectNode looks the node up by id, so the replacement must already be in the model.
      this.selectNode( newConcept.getId() );
      
      //  Repaint 
      repaint();
        
   }

   /**
    * Set the repository container from which to extract compositional features
    */
   public void setRepositoryContainer(RepositoryContainer repositoryContainer)  {
       this.repository_ = repositoryContainer;
   }  

   /**
    * Set the mouse mode for actions on the canvas.
    */
   public void setMouseMode(int mode)  {
       mouseMode_ = mode;
   }

    public int getMouseMode() {
	return mouseMode_;
    }

  /**
   *  Create dialog and display selected object.
   */
  public void setNodeProperties()
  {
     Node which = getSelectedNode();
     if ( which == null )
        return;
     String classname = which.getClass().getName();
     int dotindex;
     if ( ( dotindex = classname.lastIndexOf( '.' ) ) != -1 )
        classname = classname.substring( dotindex + 1 );
     if ( which instanceof AbstractConcept )
     {
        // The dialog is modal, so show() returns only after it closes, and the repaint then shows
        // the edits.
        new ConceptPropertiesDialog( frame_,
                              "Edit " + classname + " properties", true, (AbstractConcept)which ).show();
     this.repaint();
     return;
     }
  }

   /**
   * Report an error in the operation of tool
   */
   public void reportError( CoComposeException error )
   {
      AbstractConcept concept = error.getConcept();
      String type = error.getType();
      String message = error.getMessage();
      // The concept stays red after the dialog closes.
      if ( concept != null )
        concept.setFillColor( Color.red );
        MessageDialog errDlg = new MessageDialog( frame_, type, true );
      // Types other than these three leave the icon unset.
      if ( type.equals( "Error" ) )
         errDlg.setIcon( 0 );
      else if ( type.equals( "Warning" ) )
         errDlg.setIcon( 1 );
      else if ( type.equals( "Info" ) )
         errDlg.setIcon( 2 );
      errDlg.setMessage( message );
      errDlg.show();
   }

   public void notify( Object sender )
   {
   }




  public Color getBackColor()
  {
        return backColor_;
  }

  public void setBackColor( Color color )
  {
        backColor_ = color;
  }




  public Color getLineColor()
  {
        return lineColor_;
  }

  public void setLineColor( Color color )
  {
        lineColor_ = color;
  }

     /**
     * Adds a <code>ChangeListener</code> to the canvas.
     * @param l the <code>ChangeListener</code> to be added
     */
    public void addChangeListener(ChangeListener l) {
        listenerList.add(ChangeListener.class, l);
    }

    
    /**
     * Removes a <code>ChangeListener</code> from the canvas.
     *
     * @param l the listener to be removed
     */
    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }    
    
  public Model getModel()
  {
        return model_;
  }

  public void setModel( Model model )
  {
        // The replaced model can be restored by undo.
        updateUndo();
        model_ = model;
        repaint();
      this.fireStateChanged();
  }


  public void undo()
  {
      if ( canUndo() )
      {
        // The current model moves onto the redo stack, so undo and redo swap the same model
        // objects back and forth.
        redoModels_.push( model_ );
           model_ = (Model) undoModels_.pop();
        // The model keeps the selection flags of its snapshot; pointing selectedNode_ into it
        // lets unselectItems clear them.
        selectedNode_ = model_.firstNode();
        unselectItems();
        computeBounds();


         this.repaint();
         this.fireStateChanged();
      }
  }

  public void redo()
  {
      if ( canRedo() )
      {
        undoModels_.push( model_ );
        model_ = (Model) redoModels_.pop();
        // The model keeps the selection flags of its snapshot; pointing selectedNode_ into it
        // lets unselectItems clear them.
        selectedNode_ = model_.firstNode();
        unselectItems();
        computeBounds();
         this.repaint();
         this.fireStateChanged();
      }
  }

  public boolean canUndo()
  {
      return !undoModels_.isEmpty();
  }

  public boolean canRedo()
  {
      return !redoModels_.isEmpty();
  }

    /**
     *  Returns the canvas contents as Encapsulated Postscript
     */
    public String toEPS() {
	Date creationDate = new Date();
	String result = new String();
	// Font size tracks the zoom: scale 1.5 gives ceil(19.5) = 20.
	int fontsize = (int) Math.ceil( 13.0 * scale_ );
	DPoint graphwidth = new DPoint();
	DPoint graphheight = new DPoint();

	getDrawBounds(graphwidth, graphheight);

	// The size is the content extent plus a 30-point margin.
	int width = (int)Math.ceil( ( graphwidth.y - graphwidth.x ) ) + 30;
	int height = (int)Math.ceil( ( graphheight.y - graphheight.x ) ) + 30;

	
	// output the PostScript headers (with indicated bounding box)
	result += "%!PS-Adobe-3.0 EPSF-3.0\n";
	result += "%%BoundingBox: 0 " + (792-height) + " " + width + " 792\n";
	result += "%%Creator: CoCompose " + "0.1.19" + "\n";
	result += "%%CreationDate: " + creationDate.toString() + "\n";
	result += "%%Title: " + frame_.getTitle() + "\n\n";


	// define additional PostScript functions for the output

	// define ellipse function for nodes
	result += "/ellipse\n" + 
	"{\n" + 
	"  gsave\n" + 
	"  newpath\n" +
	"  /h exch def\n" + 
	"  /w exch def\n" + 
	"  translate\n" + 
	"  1 h w div scale\n" + 
	"  0 0 w 2 div 0 360 arc\n" + 
	"  1 w h div scale\n" +
	"  setrgbcolor\n" +
	"  fill\n" +
	"  1 h w div scale\n" +
	"  0 0 w 2 div 0 360 arc\n" +
	"  1 w h div scale\n" +
	"  setrgbcolor\n" +
	"  stroke\n" + 
	"  grestore\n" +
	"  }\n" +
	"def\n\n";


	// rectangle, like ellipse above, takes from the bottom of the stack up: stroke r g b, fill r g
	// b, x, y, w, h, with (x, y) the centre. The fill colour is popped first. ellipse scales y by
	// h / w so that a circle of radius w / 2 becomes the ellipse. It then undoes the scale before
	// filling and stroking, so the line width stays even.
	result += "/rectangle\n" + 
	"{\n" + 
	"  gsave\n" + 
	"  newpath\n" + 
	"  /h exch def\n" +
	"  /w exch def\n" +
	"  /y exch def\n" +
	"  /x exch def" + 
	"  x y moveto\n" +
	"  w 2 div h 2 div rmoveto\n" +
	"  w neg 0 rlineto\n" +
	"  0 h neg rlineto\n" +
	"  w 0 rlineto\n" +
	"  closepath\n" +
	"  setrgbcolor\n" +
	"  fill\n" +
	"  x y moveto\n" +
	"  w 2 div h 2 div rmoveto\n" +
	"  w neg 0 rlineto\n" +
	"  0 h neg rlineto\n" +
	"  w 0 rlineto\n" +
	"  closepath\n" + 
	"  setrgbcolor\n" +
	"  stroke\n" +
	"  grestore\n" +
	"}\n" +
	"def\n\n";

	// define label function for nodes
	result += "/label\n" + 
	"{\n" + 
	"  gsave\n" + 
	"  newpath\n" + 
	"  setrgbcolor\n" + 
	"  /type exch def\n" + 
	"  type 2 eq\n" + 
	"  {  /h exch def  /w exch def  } if\n" + 
	"  translate\n" + 
	"  1 -1 scale\n" + 
	"  dup length /rows exch def\n" + 
	"  type 0 eq\n" + 
	"  { 0 0 moveto } if\n" + 
	"  type 1 eq\n" + 
	"  { 0 0 moveto } if\n" + 
	"  type 2 eq\n" +
	"  { 0 rows 2 sub fontsize mul 2 div fontsize descent mul add fontsize add moveto } if\n" + 
	"  {\n" + 
	"    currentpoint 3 2 roll\n" + 
	"    dup\n" + 
	"    stringwidth pop /csw exch def\n" + 
	"    /string exch def\n" + 
	"    /y exch def\n" + 
	"    /x exch def\n" + 
	"    csw 2 div neg y fontsize sub moveto\n" + 
	"    string show\n" + 
	"  } forall\n" + 
	"  stroke\n" + 
	"  grestore\n" +
	"}\n" +
	"def\n\n";

	// modelimage takes x, y, w, h, then the red, green and blue sample data, then the image size
	// iw by ih. It paints the 8-bit image into a w by h box centred on (x, y). The matrix maps the
	// unit square around the origin onto the image.
	result = result + "/modelimage\n" +
	"{\n" +
	"  gsave\n" +
	"  /ih exch def\n" +
	"  /iw exch def\n" +
	"  /imagedataB exch def\n" +
	"  /imagedataG exch def\n" +
	"  /imagedataR exch def\n" +
	"  /h exch def\n" +
	"  /w exch def\n" +
	"  translate\n" +
	"  w h scale\n" +
	"  iw ih 8 [iw 0 0 ih iw 2 div ih 2 div] { imagedataR } { imagedataG } { imagedataB } true 3 colorimage\n" +
	"  grestore\n" +
	"}\n" +
	"def\n\n";
	Composite tmpfeat;
	// Composite image data is written outside the model procedure, before that procedure is
	// defined.
	tmpfeat = model_.firstComposite();
	while (tmpfeat != null) {
	    result += tmpfeat.imagePS();
	    tmpfeat = model_.nextComposite(tmpfeat);
	}

	// OK now start definition of the procedure that draws everything
	result += "/model\n" +
	    "{\n";
	// output the code which flips the model vertically
	result += "0 396 translate\n" +
	"1 1 neg scale\n" +
	"0 neg 396 neg translate\n\n";
	    

	// define the line-width
	result += "0.6 setlinewidth\n";

	// define the font to use
	result += "/fontsize " + fontsize + " def\n";
	result += "/Helvetica findfont fontsize scalefont setfont\n";

	// define the descent for the requested font
	result += "/Helvetica findfont\n" +
	"begin\n" +
	"FontType 1 eq\n" +
	"{ FontBBox }\n" +
	"{ -2 -2 8 8 } ifelse\n" +
	"end\n" +
	"/descent 0 def\n";

	// This maps the minimum corner of the bounds to (20, 10).
	result += PSnum_( -graphwidth.x + 20 ) + PSnum_( -graphheight.x + 10 ) + "translate\n\n";


	Node tmpnode;
	// output list of nodes
	tmpnode = model_.firstFreeNode();
	// Free nodes go first, then composite images, links and part concepts, so later items are
	// painted over earlier ones.
	while (tmpnode != null) {
	    result += tmpnode.toPS(viewTransform);
	    tmpnode = model_.nextFreeNode(tmpnode);
	}

	// output list of feature images
	for (tmpfeat = model_.firstComposite(); tmpfeat != null; 
	     tmpfeat = model_.nextComposite(tmpfeat)) {
	    result += tmpfeat.toPSimage(viewTransform);
	}

	// model_ edges
	Link edge;
	Enumeration edges = model_.getLinks();
	while (edges.hasMoreElements()) {
	    edge = (Link) edges.nextElement();
	    Node head = edge.head();
	    Node tail = edge.tail();
	    // Only links whose tail index is not above their head index are written.
	    if (tail.getIndex() <= head.getIndex()) {
		result += edge.toPS(viewTransform, xyPlane_);
	    }
	}

	// model_ composite part concepts
	for (CompositePartConcept tmpconcept = model_.firstCompositePartConcept(); 
	     tmpconcept != null; tmpconcept = model_.nextCompositePartConcept(tmpconcept)) {
	    result += tmpconcept.toPS(viewTransform);
	}

	// The whole drawing is one procedure, called once at the end.
	result = result + "}\n" +
	"def\n\n";

	// finish procedure
	result = result + "model\n";

	return result;
    }





}
