/*
 * Lays out a Model's free nodes on a background thread by minimising spring energy. Each pair of
 * nodes gets a spring whose rest length grows with their hop distance and whose stiffness falls
 * with the square of that distance. start stores the model and display and launches run, which
 * calls init to build the distance, length and stiffness tables and then repeats doPass until stop
 * clears running. Each pass separates nodes that sit on the same point, picks one node by its
 * energy gradient and by how rarely it has moved, and Newton-steps it until its gradient falls to
 * epsilon. All tables are indexed by a node's position in orderedList, so any change in node or
 * edge counts forces a fresh init.
 */
package EDU.pelrivia.CoCompose.algorithm;

import EDU.auburn.VGJ.algorithm.GraphAlgorithm;
import EDU.auburn.VGJ.algorithm.GraphUpdate;
import EDU.auburn.VGJ.algorithm.shawn.Queue;
import EDU.auburn.VGJ.graph.Graph;
import EDU.auburn.VGJ.graph.Node;
import EDU.auburn.VGJ.util.DRect;
import EDU.pelrivia.CoCompose.lang.Composite;
import EDU.pelrivia.CoCompose.lang.Model;
import EDU.pelrivia.CoCompose.util.CoComposeException;

import java.lang.reflect.Array;
import java.util.Enumeration;

/**
 * Implements GraphAlgorithm, but compute only returns a message; the layout runs only through
 * start and the Runnable thread.
 */
public class ModelSpring implements GraphAlgorithm, Runnable {

    /**
     * Caps the Newton steps the chosen node gets in one pass, so a node whose gradient never drops
     * to epsilon cannot hold the thread.
     */
    private static final int MAX_TIMES_REPOSITIONED=10;
    private Thread thread;
    private DRect rect;
    /**
     * Window bounds, re-read from the display at the start of every pass; only moveToNewPosition
     * and moveToNewPosition1 clip against them.
     */
    private double xmax, xmin, ymax, ymin;
    /**
     * Maps a table position to the model's node index, in free-node iteration order; enum_ does
     * the reverse lookup.
     */
    private int[] orderedList;
    private int N, EDGES;
    /**
     * Hop counts by table position: symmetric, zero on the diagonal, and Long.MAX_VALUE for pairs
     * with no path.
     */
    private long D[][];
    /**
     * Spring stiffness per pair is Ko squared over hop count squared, where Ko is the sum of
     * capped hop counts over all pairs divided by the node count.
     */
    private double K[][], Ko;
    private double L[][];
    /**
     * Gradient magnitude at or below which the chosen node stops being moved.
     */
    private double epsilon;
    private double delta[];
    private int numTimesRepositioned=0;
    private int NUM_TIMES_MOVED[];
    private int HY_SIZE = 10;
    /**
     * E_HY is a ring of the last HY_SIZE energies, written at slot COUNTER % HY_SIZE.
     */
    private double E, E_HY[];
    private int COUNTER =0;
    /**
     * Node picked in doPass and moved by the moveToNewPosition methods.
     */
    private Node mv = null;
    /**
     * Gradient and second derivatives of the energy at one node. findPartials writes them and its
     * callers read them right after, so no other findPartials call may come in between.
     */
    private double partial_x, partial_y, partial_xx, partial_xy, partial_yx, partial_yy;
    private boolean connected;
    private Model model;
    private GraphUpdate display;
    /**
     * Written by the caller's thread in start and stop, and read by the worker thread.
     */
    private volatile boolean running = false;

    // allocate the memory
    // determine the number of nodes and edges
    // setup ordered list
    // initialize the times moved array
    // compute epsilon
    // find distances
    // calculate l and k arrays
    // allocate delta array
    // allocate E space
    private void init (Model M) throws Exception {
        // Every table is sized by N, so this must run before any pass. With no free nodes,
        // find_l_and_k reads D[0][0] and throws, and run catches the error.
        N = M.getFreeNodeCount();
        makeOrderedList(M);
        NUM_TIMES_MOVED = new int[N];
        for (int i=0; i<N; i++) {
            NUM_TIMES_MOVED[i] = 0;
        }
        EDGES = 0;
        // Counts each pair once, looking only from an earlier node to a later one and only at
        // v.hasChild(u).
        for (Node v = M.firstFreeNode(); v != null ; v = M.nextFreeNode(v)) {
            for (Node u = M.nextFreeNode(v); u != null ; u = M.nextFreeNode(u)) {
                if (v.hasChild(u))
                    EDGES++;
            }
        }
        // For example, 4 free nodes and 3 counted edges give epsilon = 3.5.
        epsilon = 0.5*(N+EDGES);
        findDistances(M);
        find_l_and_k(M);
        delta = new double[N];
        E_HY = new double[HY_SIZE];
    }

    /*
     * preforms a breadth first search of the graph
     * from every free node and stores the distances
     * between pairs of nodes.
     */
    private void findDistances(Model M) {

	// Entries go onto Q in pairs, a node index followed by the index of the node it was reached
	// from, and are taken off two at a time as node, then parent.
	Queue Q = new Queue();
	boolean done[] = new boolean[M.getFreeNodeCount()];
	D = new long[M.getFreeNodeCount()][M.getFreeNodeCount()];

        for (int i = 0; i < M.getFreeNodeCount(); i++) {
            for (int j = i; j < M.getFreeNodeCount(); j++) {
                D[i][j] = 0;
                D[j][i] = 0;
            }
        }
        int i,j;
        Node parent;
        Node v, u; 
        // One search per source s. Node y counts as next to node x if x has y as a child, if a
        // role of a Composite x has y as a child, or if x has a role of a Composite y as a child.
        for (Node s = M.firstFreeNode(); s != null ; s = M.nextFreeNode(s)) {
            // init
            for (i = 0; i < M.getFreeNodeCount(); i++)
                done[i] = false;
            int si = enum_(M.getIndexFromNode(s));
            done[si] = true;
            // add all children to queue
            for (v = M.firstFreeNode(); v != null; v = M.nextFreeNode(v)) {
                if (s.hasChild(v)) {
                    Q.push(M.getIndexFromNode(v));
                    Q.push(M.getIndexFromNode(s));
                    int vi = enum_(M.getIndexFromNode(v));
                    done[vi] = true;
                }
                if (s instanceof Composite) {
                    Composite s2 = (Composite)s;
                    Enumeration e = s2.getRoles();
                    while (e.hasMoreElements()) {
                        Node role = (Node)e.nextElement();
                        if (role.hasChild(v)) {
                            Q.push(M.getIndexFromNode(v));
                            Q.push(M.getIndexFromNode(s));
                            int vi = enum_(M.getIndexFromNode(v));
                            done[vi] = true;
                        }
                    }
                }
                if (v instanceof Composite) {
                    Composite v2 = (Composite)v;
                    Enumeration e = v2.getRoles();
                    while (e.hasMoreElements()) {
                        Node role = (Node)e.nextElement();
                        if (s.hasChild(role)) {
                            Q.push(M.getIndexFromNode(v));
                            Q.push(M.getIndexFromNode(s));
                            int vi = enum_(M.getIndexFromNode(v));
                            done[vi] = true;
                        }
                    }
                }
            }
            // BFS
            while (!Q.isEmpty()) {
                v = M.getNodeFromIndex(Q.pop());
                parent = M.getNodeFromIndex(Q.pop());
                int pi = enum_(M.getIndexFromNode(parent));
                int vi = enum_(M.getIndexFromNode(v));
                // A node's distance is its parent's distance from s plus one. For a first-ring
                // node the parent is s itself, so D[si][si] = 0 gives 1. Both halves are written,
                // so a later search from another source can overwrite values set here.
                D[si][vi] = D[pi][si] + 1;
                D[vi][si] = D[si][vi];
                for (u = M.firstFreeNode(); u != null; u = M.nextFreeNode(u)) {
                    if (v.hasChild(u)) {
                        int ui = enum_(M.getIndexFromNode(u));
                        if (!done[ui]) {
                            Q.push(M.getIndexFromNode(u));
                            Q.push(M.getIndexFromNode(v));
                            done[ui] = true;
                        }
                    }
                    if (v instanceof Composite) {
                        Composite v2 = (Composite)v;
                        Enumeration e = v2.getRoles();
                        while (e.hasMoreElements()) {
                            Node role = (Node)e.nextElement();
                            if (role.hasChild(u)) {
                                int ui = enum_(M.getIndexFromNode(u));
                                if (!done[ui]) {
                                    Q.push(M.getIndexFromNode(u));
                                    Q.push(M.getIndexFromNode(v));
                                    done[ui] = true;
                                }
                            }
                        }
                    }
                    if (u instanceof Composite) {
                        Composite u2 = (Composite)u;
                        Enumeration e = u2.getRoles();
                        while (e.hasMoreElements()) {
                            Node role = (Node)e.nextElement();
                            if (v.hasChild(role)) {
                                int ui = enum_(M.getIndexFromNode(u));
                                if (!done[ui]) {
                                    Q.push(M.getIndexFromNode(u));
                                    Q.push(M.getIndexFromNode(v));
                                    done[ui] = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // Pairs still at 0 were never reached from each other; Long.MAX_VALUE marks them so
        // find_l_and_k gives them zero stiffness and a finite stand-in distance.
        connected = true;
        for (i = 0; i < M.getFreeNodeCount(); i++) {
            for (j = i+1; j < M.getFreeNodeCount(); j++) {
                if (D[i][j] == 0) {
                    connected = false;
                    D[i][j] = Long.MAX_VALUE;
                    D[j][i] = Long.MAX_VALUE;
                }
            }
        }    
    }

    /**
     * Position i holds the i-th free node, and enum_ depends on this array being filled first.
     */
    private void makeOrderedList(Model M) {
	orderedList = new int[M.getFreeNodeCount()];
	int i = 0;
	for (Node v = M.firstFreeNode(); v != null; v = M.nextFreeNode(v)) {
	    orderedList[i] = M.getIndexFromNode(v);
	    i++;
	}
    }

    // enumerate the order of nodes
    private int enum_(int Index) {
	// Linear scan, so each lookup costs up to N steps; an index that is not a free node gives -1.
	for (int i=0; i<Array.getLength(orderedList); i++)
	    if (orderedList[i] == Index)
		return i;
	return -1;		// should never happen
    }

    // find the values for l and k
    private void find_l_and_k (Model M) {
	// find Ko

	Ko = 0;
	double Lo;
        double headArea, tailArea;

	L = new double[M.getFreeNodeCount()][M.getFreeNodeCount()];
	K = new double[M.getFreeNodeCount()][M.getFreeNodeCount()];
	Node Head, Tail;
        // diam starts from D[0][0], which is 0, and ends as the longest finite hop count.
        long diam=D[0][0];

        for (int i = 0; i < M.getFreeNodeCount(); i++) {
            for (int j = i+1; j < M.getFreeNodeCount(); j++) { 
                if ((diam < D[i][j])&&(D[i][j]<Long.MAX_VALUE))
                diam = D[i][j];
                // An unconnected pair counts as N hops, longer than any path among N nodes.
                Ko += Math.min(D[i][j], N);
            }
        }
	
	// For a path a-b-c the pair sum is 1+1+2 = 4, so Ko = 4/3. That gives K = 16/9 for adjacent
	// pairs and 4/9 for the two ends.
	Ko /= M.getFreeNodeCount();

	// compute l[][] and k[][]
	for (int i = 0; i < M.getFreeNodeCount(); i++) {
	    for (int j = i+1; j < M.getFreeNodeCount(); j++) { 
		Head = M.getNodeFromIndex(orderedList[i]);
		Tail = M.getNodeFromIndex(orderedList[j]);
                headArea = Head.getBoundingBox().height * Head.getBoundingBox().width;
                tailArea = Tail.getBoundingBox().height * Tail.getBoundingBox().width;
		// Ideal length of one hop is the sum of the square roots of both box areas, e.g. 20x20 and
		// 30x30 boxes give 20 + 30 = 50, and a 2-hop pair gets L = 100. An unconnected pair counts
		// as one hop more than the longest shortest path.
		Lo = Math.sqrt(headArea) + Math.sqrt(tailArea);
		L[i][j] = Lo*Math.min(D[i][j], diam+1);
		L[j][i] = L[i][j];
		// A stiffness of zero removes an unconnected pair from the energy and from every
		// derivative, so its L has no effect.
		if (D[i][j]<Long.MAX_VALUE)
                    K[i][j] = (Ko*Ko)/(D[i][j]*D[i][j]);
                else
                    K[i][j] = 0;
		K[j][i] = K[i][j];
	    }
	}
    }

    /**
     * Leaves v's derivatives in the shared fields as a side effect; doPass takes the square root
     * of the result to get the gradient magnitude.
     */
    private double findDelta2(Model M, Node v) {

	findPartials(M, v);
	// return the square of the magnitude of the vector (partial_x, partial_y)
	return (partial_x*partial_x + partial_y*partial_y);
    }

    /**
     * For node v, sums over every other free node the derivatives of K/2·(distance − L)² with
     * respect to v's x and y. Two nodes on the same point make dd zero and the terms divide by
     * zero, which is why doPass calls checkPositions first.
     */
    private void findPartials(Model M, Node v) {

	double dx, dy, dd;
	Node u;
        int vi = enum_(M.getIndexFromNode(v));
        int ui;
	partial_x = 0;
	partial_y = 0;
	partial_xx = 0;
	partial_xy = 0;
	partial_yx = 0;
	partial_yy = 0;
	for (u = M.firstFreeNode(); u != null ; u = M.nextFreeNode(u)) {
	    if (v == u)
		continue;
            ui = enum_(M.getIndexFromNode(u));
	    dx = v.getPosition().x - u.getPosition().x;
	    dy = v.getPosition().y - u.getPosition().y;
	    dd = Math.sqrt(dx*dx+dy*dy);

	    partial_x += K[vi][ui]*(dx-L[vi][ui]*dx/dd);
	    partial_y += K[vi][ui]*(dy-L[vi][ui]*dy/dd);

	    partial_xx += K[vi][ui]*(1-L[vi][ui]*dy*dy/(dd*dd*dd));
	    partial_xy += K[vi][ui]*(L[vi][ui]*dx*dy/(dd*dd*dd));
	    partial_yx += K[vi][ui]*(L[vi][ui]*dy*dx/(dd*dd*dd));
	    partial_yy += K[vi][ui]*(1-L[vi][ui]*dx*dx/(dd*dd*dd));
	}
    }

    /**
     * Equal-weight average of the two scores doPass combines when it picks a node.
     */
    private double tempFunction(double del, double times) {
	return 0.5*del+0.5*times;
    }

    /**
     * Sums K·(distance − L)² over each unordered pair of free nodes and halves it. doPass only
     * compares this value with earlier ones.
     */
    private double findE(Model M) {
	double total = 0;
	double dx, dy, dd;
	Node v, u;
        int vi, ui;
	for (v = M.firstFreeNode(); v != null; v = M.nextFreeNode(v)) {
            vi = enum_(M.getIndexFromNode(v));
	    for (u=M.nextFreeNode(v); u != null; u = M.nextFreeNode(u)) {
                ui = enum_(M.getIndexFromNode(u));
		dx=(v.getPosition().x - u.getPosition().x);
		dy=(v.getPosition().y - u.getPosition().y);
		dd = Math.sqrt(dx*dx+dy*dy);
		double dif = dd - L[vi][ui];
		total += K[vi][ui]*dif*dif;
	    }
	}
	return total/2;
    }

    /**
     * Newton step on mv that stays inside the window by bouncing off its edges. A selected node is
     * not moved.
     */
    private void moveToNewPosition(Model M) {
	double xfrac, yfrac;
	if (mv.getSelected())
	    return;
	double xpos = mv.getPosition().x;
	double ypos = mv.getPosition().y;
	findPartials(M, mv);
	double A = partial_xx;
	double B = partial_xy;
	double C = -partial_x;
	double D = partial_yx;
	double E = partial_yy;
	double F = -partial_y;
	// Solves the 2x2 system A·dx + B·dy = C, D·dx + E·dy = F by Cramer's rule, giving the step
	// that zeroes the linearised gradient.
	double dy = (A*F-C*D)/(A*E-B*D);
	double dx = (C*E-B*F)/(A*E-B*D);
	// Each turn moves as far as the nearest edge the step would cross, reverses the component that
	// hit it, and shrinks the other to what is left. For example, xpos 90, xmax 100 and dx 20 give
	// xfrac 0.5, so x reaches 100 and dx becomes −10; the next turn finds both fractions at 1 and
	// ends at x 90. If dx or dy is zero at the start, the loop does not run and the node keeps its
	// position.
	while((dy!=0)&&(dx!=0)) {
	    if (xpos+dx < xmin)
		xfrac = (xpos-xmin)/dx;
	    else if (xpos+dx > xmax)
		xfrac = (xmax-xpos)/dx;
	    else
		xfrac = 1;
	    if (ypos+dy < ymin)
		yfrac = (ypos-ymin)/dy;
	    else if (ypos+dy > ymax)
		yfrac = (ymax-ypos)/dy;
	    else
		yfrac = 1;
	    if (xfrac < yfrac) {
		xpos += dx*xfrac;
		dx *= (xfrac-1);
		ypos += dy*xfrac;
		dy *= (1-xfrac);
	    }
	    else if (yfrac < xfrac) {
		ypos += dy*yfrac;
		dy *= (yfrac-1);
		xpos += dx*yfrac;
		dx *= (1-yfrac);
	    }
	    else {  //  xfrac == yfrac
		xpos += dx;
		dx = 0;
		ypos += dy;
		dy = 0;
	    }
	}
        // Every position change in this class is bracketed by saveOffsets before setPosition and
        // restoreOffsets after it, whenever the node is a Composite.
        if (mv instanceof Composite) {
            Composite c = (Composite)mv;
            c.saveOffsets();
        }
	mv.setPosition(xpos,ypos);
        if (mv instanceof Composite) {
            Composite c = (Composite)mv;
            c.restoreOffsets();
        }
    }
 
    /**
     * Same Newton step, but both components are scaled by the smaller edge fraction, so the node
     * stops on the first edge it would cross, with no bounce. For example, xpos 90, xmax 100, dx
     * 20 with dy inside the window halves both components and lands at x 100.
     */
    private void moveToNewPosition1(Model M) {
	double xfrac, yfrac;
	if (mv.getSelected())
	    return;
	double xpos = mv.getPosition().x;
	double ypos = mv.getPosition().y;
	findPartials(M, mv);
	double A = partial_xx;
	double B = partial_xy;
	double C = -partial_x;
	double D = partial_yx;
	double E = partial_yy;
	double F = -partial_y;
	double dy = (A*F-C*D)/(A*E-B*D);
	double dx = (C*E-B*F)/(A*E-B*D);
	if (xpos+dx < xmin)
	    xfrac = (xpos-xmin)/dx;
	else if (xpos+dx > xmax)
	    xfrac = (xmax-xpos)/dx;
	else
	    xfrac = 1;
	if (ypos+dy < ymin)
	    yfrac = (ypos-ymin)/dy;
	else if (ypos+dy > ymax)
	    yfrac = (ymax-ypos)/dy;
	else
	    yfrac = 1;
	if (xfrac < yfrac)
	    yfrac = xfrac;
	else if (yfrac < xfrac)
	    xfrac = yfrac;
	xpos += dx*xfrac;
	dx = 0;
	ypos += dy*yfrac;
	dy = 0;
        if (mv instanceof Composite) {
            Composite c = (Composite)mv;
            c.saveOffsets();
        }
	mv.setPosition(xpos,ypos);
        if (mv instanceof Composite) {
            Composite c = (Composite)mv;
            c.restoreOffsets();
        }
    }

    // place the node at the full Newton step, without clipping to the window
    private void moveToNewPosition2(Model M) {
	if (mv.getSelected())
	    return;
	double xpos = mv.getPosition().x;
	double ypos = mv.getPosition().y;
	findPartials(M, mv);
	double A = partial_xx;
	double B = partial_xy;
	double C = -partial_x;
	double D = partial_yx;
	double E = partial_yy;
	double F = -partial_y;
	double dy = (A*F-C*D)/(A*E-B*D);
	double dx = (C*E-B*F)/(A*E-B*D);
        if (mv instanceof Composite) {
            Composite c = (Composite)mv;
            c.saveOffsets();
        }
	mv.setPosition(xpos+dx, ypos+dy);
        if (mv instanceof Composite) {
            Composite c = (Composite)mv;
            c.restoreOffsets();
        }
    }

    /**
     * Repeats until no two free nodes share exact coordinates. For each such pair it moves the
     * unselected node by a random amount on each axis between −L and 0.4·L of that pair, since
     * 1.4·random − 1 lies in [−1, 0.4).
     */
    private void checkPositions(Model M) {
        Node v, u;
        int vi, ui;
        double rand;
        boolean OK = false;
        while(!OK) {
            OK = true;
            for (v = M.firstFreeNode(); v != null; v = M.nextFreeNode(v)) {
                for (u = M.firstFreeNode(); u != null; u = M.nextFreeNode(u)) {
                    if ((u != v)&&(!u.getSelected())&&(v.getPosition().x == u.getPosition().x)&&(v.getPosition().y == u.getPosition().y)) {
                        if (u instanceof Composite) {
                            Composite c = (Composite)u;
                            c.saveOffsets();
                        }
                        vi = enum_(M.getIndexFromNode(v));
                        ui = enum_(M.getIndexFromNode(u));
                        rand = (1.4*Math.random()-1)*L[vi][ui];
                        u.setPosition(u.getPosition().x + rand, u.getPosition().y );
                        rand = (1.4*Math.random()-1)*L[vi][ui];
                        u.setPosition(u.getPosition().x, u.getPosition().y + rand);
                        OK = false;
                        if (u instanceof Composite) {
                            Composite c = (Composite)u;
                            c.restoreOffsets();
                        }
                    }
                }
            }
        }
        
    }

    // Find the node with the greatest gradient of energy
    // Move the node to a new position
    // Recompute the gradient
    // If the gradient is small enough, leave.
    // Otherwise, repeat the process. (up to some predetermined
    // number of times)
    //
    // Also, track the value of energy.
    // Return false if no changes have been made for a while
    // otherwise, return true.
    //
    protected boolean doPass() throws Exception {
	double maxDel = 0;
	int maxTimes = 0;
	Node v;
        int mvi;
        int vi;
	double maxValue = 0;
        double tempValue;
        boolean update;
        // Reading the bounds on every pass lets the clipping moves follow the current window size.
        rect= display.windowRect();
        xmin = rect.x;
        xmax = xmin+rect.width;
        ymin = rect.y;
        ymax = ymin+rect.height;
        // Separating nodes that share a point keeps the gradient sums below from dividing by zero.
        checkPositions(model);
	for (v = model.firstFreeNode(); v != null; v = model.nextFreeNode(v)) {
	    vi = enum_(model.getIndexFromNode(v));
	    delta[vi] = Math.sqrt(findDelta2(model, v));
	    if (delta[vi] > maxDel)
		maxDel = delta[vi];	    
	    if (NUM_TIMES_MOVED[vi] > maxTimes)
		maxTimes = NUM_TIMES_MOVED[vi];
	}

	mv = model.firstFreeNode();
	mvi = enum_(model.getIndexFromNode(mv));

	// A node's score is half its gradient relative to the largest plus half of how far its move
	// count is below the highest. A node with half the largest gradient that has never moved
	// scores 0.25 + 0.5 = 0.75, beating the steepest node at the highest count, 0.5 + 0 = 0.5. If
	// every gradient is zero, 0/0 makes every score NaN, none beats 0, and mv stays the first free
	// node.
	for (v = mv; v != null; v = model.nextFreeNode(v)) {
	    if (maxTimes!=0)
		tempValue = tempFunction(delta[enum_(model.getIndexFromNode(v))]/maxDel, 1-(double)NUM_TIMES_MOVED[enum_(model.getIndexFromNode(v))]/maxTimes);
	    else
		tempValue = delta[enum_(model.getIndexFromNode(v))]/maxDel;
	    if (tempValue > maxValue) {
		mv = v;
		mvi = enum_(model.getIndexFromNode(mv));
		maxValue = tempValue;
	    }
	}

        // After stop the pass ends here without moving anything; returning true makes run redraw
        // once before the loop exits.
        if (!running)
            return true;
        // decide whether the display needs an update
	if (COUNTER > HY_SIZE)
	    if (E_HY[COUNTER % HY_SIZE] == (E=findE(model)))
		update = false;
	    else
		update = true;
	else
	    update = true;
	E_HY[COUNTER % HY_SIZE] = E;
	COUNTER++;
	
	// place the vertex
	numTimesRepositioned = 0;
	// Repeats full Newton steps on the chosen node, recomputing its gradient after each one, until
	// the gradient drops to epsilon or ten steps are used.
	while ((delta[mvi]>epsilon)&&(numTimesRepositioned<MAX_TIMES_REPOSITIONED)) {
	    moveToNewPosition2(model);
	    delta[mvi] = Math.sqrt(findDelta2(model, mv));
	    numTimesRepositioned++;
	}
        // The count feeds the next pass's choice and steers later passes toward nodes moved less
        // often.
        NUM_TIMES_MOVED[mvi]++;
	return update;
    }

    public String compute(Graph G, GraphUpdate update) {
        return "This algorithm should be runned using the start() method";
    }

    /**
     * Rejects anything but a Model, keeps the display for redraws, and runs the worker at minimum
     * priority.
     */
    public void start(Graph G, GraphUpdate update) throws CoComposeException {
        if (!(G instanceof Model))
            throw new CoComposeException("This algorithm can only be applied to a Model");
        model = (Model)G;
        display = update;
        running = true;
        thread = new Thread(this);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Only clears the flag; the worker finishes its current iteration and then leaves run.
     */
    public void stop() {
        running = false;
    }

    public void run() {
        int nodeAmount = model.numberOfNodes();
        int edgeAmount = model.numberOfEdges();
        boolean reinit = true;
        do {
            try {
                if (reinit) {
                    nodeAmount = model.numberOfNodes();
                    edgeAmount = model.numberOfEdges();
                    init(model);
                    reinit = false;
                }
                // A pass that reports a change redraws at once; otherwise the thread sleeps 500 ms
                // before the next pass.
                if (doPass()) {
                    display.update(false);
                } else
                    Thread.sleep(500);
            } catch (Exception e) { // catch updates of the model
                reinit = true;
                // Waits before trying again, so an error that stays (a model without free nodes)
                // does not keep the thread busy.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                }
            } 
            // The counts of all nodes and edges are compared after every iteration, so adding or
            // removing any of them rebuilds the tables on the next turn.
            if ((model.numberOfNodes() != nodeAmount)||(model.numberOfEdges() != edgeAmount))
                reinit = true;
        } while (running);
    }
}
