public final class PathFinder {


	/* output - pathfinder must have been run first 
	 * pathEnd is index of path in pathX and pathY working 
	 * back from position of destination pathEnd = pathlength -1 
	 * so next point to get to = pathX[pathEnd- 1] ect
	 * 
	 */
	public    short pathLength; 
	public    short pathEnd;   
	public    short []  pathX;  
	public    short []  pathY;  
	public    byte []  pathDir;	/* walking direction on each step of path*/
	public    byte variant = 0;

	public boolean searchIncomplete = false;
	/* these arrays define the list of available moves.
	 * they are in arrays according to the order that they should be tried
	 */
	private static final int dx[] = { -1, 1, 0,   -3,  3, -1,  1, 0, 0 };
	/**
	 * dx and dy are paired by index: move d shifts by (dx[d], dy[d]), so move 3 goes from (10,4)
	 * to (7,4). search tries moves 0 to 8 in this order, and canMove uses the same indices.
	 */
	private static final int dy[] = {  0, 0, 1,    0,  0, -1, -1, -1, 1 };

	/* variables used by search algorithm */

	private short startX;     
	private short startY;    
	private short goalX;   
	private short goalY;   

	short [] openCost;  /* cost from start to this point */
	short [] openX;     /* positions on open list */
	short [] openY;
	short [] openParent;    /* index of parent node */
	int [] visited; 
	byte [] openDir;    /* direction */
	private short openCount;
	private short openIndex;

	private int width, height;

	private short lastGoalX;
	private short lastGoalY;


	public final void setup( final int width, final int height , final byte variant)
	{

		/* defaults */
		pathLength = (short)0;
		// The path arrays hold at most 256 cells; the open list of the same size takes at most 255
		// nodes.
		pathX = new short[256];
		pathY = new short[256];
		pathDir = new byte[256] ;
		this.variant = variant;

		this.width = width;
		this.height = height;


		openCost   = new short[256];

		openX      = new short [256];
		openY      = new short [256];
		openParent = new short [256];
		// One int per grid cell, indexed y*width+x; with width 40, cell (3,2) is index 83. Only
		// bit 0 is used as the visited flag.
		visited = new int [width * height];
		openDir    = new byte  [256];

		lastGoalX = startX;
		lastGoalY = startY;
	}


	public final boolean findPath(final  short x,final short y,final  short gx,final short gy)
	{
		/* search for a path from start (x, y) to destination (gx, gy).
    	 * result is pathLength and path* arrays , as described above.
    	 * return false if the previous path can still be followed, true if a new search was run
		 */

		int index;
		boolean found;

		startX = x;
		startY = y;
		goalX = gx;
		goalY = gy;

		/* first check if previous path was successful */
		found = false;
		// The stored path runs from destination at index 0 back to start, so finding the current
		// position anywhere on it means the old path can be resumed from there.
		for (index = pathLength - 1 ; index >= 0 ; index--)
		{
			if (startX == pathX[index] && startY == pathY[index])
			{
				pathEnd = (short)index;
				found = true;
				break;
			}
		}

		// The tryStep calls are joined with | rather than ||, so all four always run; if any
		// returns true the old path is kept and no new search runs.
		if(found)
		{
			/* check if next move of previous path still available */
			if (tryStep(0,1)!=false|
					tryStep(1,1)!=false|
					tryStep(2,1)!=false|
					tryStep(3,1)!=false )return false;	
		}

		/* search for a new path */
		search();
		return true;
	}


	/**
	 * Walks from the last goal in direction dir for up to maxTries cells; returns false if a step
	 * is blocked or the tries run out before the new goal is reached.
	 */
	private boolean tryStep(final int  dir, final int maxTries)
	{
		/* return true if the goal is unchanged or the step reaches it without blocking */

		/* sanity check */
		if (lastGoalX == goalX && lastGoalY == goalY)
		{
			return true;
		}

		int i=lastGoalX;
		int j=lastGoalY;

		for (int step = 0 ; step < maxTries ; step++)
		{
			i += dx[dir];
			j += dy[dir];

			/* can we move as needed, from the cell before this step */
			if (canMove(i - dx[dir],j - dy[dir],dir))
			{
				/* have we finished */
				if (i == goalX && j == goalY)
				{
					return true;
				}
			}
			else
			{
				return false; // we have to search insted 
			}
		}

		return false;
	}


	/**
	 * Every move costs 1, and each cell enters the open list at most once because it is marked
	 * visited when inserted, not when expanded. Entries before openIndex are already expanded and
	 * are never moved.
	 */
	private void search()
	{
		/* search for path */
		/* insert start node into open list */
		int index;
		short parent, cost;
		short x, y;
		int i, j;

		for (index=width*height-1; index >= 0 ; index--)
			visited[index] =0;


		openCount = 0;
		openIndex = 0;
		openCost[openCount] = 0;
		openX[openCount] = startX;
		openY[openCount] = startY;
		openParent[openCount] = 0;
		markVisited(startX, startY);
		openCount++;

		cost = 0; //keeps the compiler happy
		parent = 0;
		/* while not found and open list is not empty */
		while ( true) 
		{
			x = openX[openIndex];
			y = openY[openIndex];
			cost = openCost[openIndex];
			parent = openIndex;  
			if (x == goalX && y == goalY ) break;  
			 openIndex++;

			/* expand node */
			for (int dir = 0 ; dir < 9 ; dir++) 
			{

				if (canMove(x,y,dir))
				{
					i = x + dx[dir];
					j = y + dy[dir];
					if ( !isVisited(i,j))
					{
						insertOpen(i, j, dir, parent, (short)(cost+1));
						markVisited(i, j);
					} 
					searchIncomplete = true;
				}
			}

			// When the open list is used up or full, the path leads to the open node nearest the
			// goal by Manhattan distance; goal (10,5) and node (7,9) give 3+4=7. Ties keep the
			// lower index because the test is strict.
			if (openIndex == openCount || openCount >= 256)
			{
				/* open list exhausted or full: fall back to the node nearest the goal */
				if (openCount >= 256)
				{
					openCount = 255;
				}

				int nearest;
				nearest = -1;
				for (int node=0 ; node < openCount ; node++) 
				{
					int distance = Math.abs(goalX - openX[node]) + Math.abs(goalY - openY[node]);
					if (distance < nearest || nearest == -1) 
					{
						x = openX[node];
						y = openY[node];
						nearest = distance;
						parent = (short) node;
					}
				}
				searchIncomplete = false;

				break;
			}
		}


		/* from destination back to start collect the path */
		pathLength = 0;
		// Following openParent back from the chosen node writes the path goal-first, so pathEnd =
		// pathLength-1 is the start position.
		for (;x != startX || y != startY; x = openX[parent],y=openY[parent]) 
		{
			pathX[pathLength] = x;
			pathY[pathLength] = y;
			pathDir[pathLength] = openDir[parent];
			pathLength++;
			parent = openParent[parent];
		}
		pathX[pathLength] = x;
		pathY[pathLength] = y;
		pathDir[pathLength] = openDir[parent];
		pathLength++;
		pathEnd = (short)(pathLength-1);  
		// tryStep compares later goals with these.
		lastGoalX = goalX;
		lastGoalY = goalY;


		return;
	}

	/**
	 * Keeps entries from openIndex to openCount sorted by ascending cost. scan stops after any
	 * entry of equal cost, so equal costs stay first in, first out: costs 2,3,3,4 plus a new 3
	 * puts the new node just before the 4. Once 255 entries are held, new nodes are dropped.
	 */
	private final void insertOpen(final int x, final int y,final int dir,final short  parent,final short  cost)
	{
		int scan = openCount;

		/* insert node */

		/* insert node in correct position */
		if (openCount < 255) 
		{

			if (openIndex < openCount)	
			{
				while (scan > openIndex && cost < openCost[scan-1])scan--;
			}

			/* shuffle nodes up to open the position */
			int index = openCount-1;
			while (index >= scan) 
			{
				openX[index+1] = openX[index];
				openY[index+1] = openY[index];
				openParent[index+1] = openParent[index];
				openCost[index+1] = openCost[index];
				openDir[index+1] = openDir[index];
				index--;
			}
			/* place node */
			openX[scan] = (short)x;
			openY[scan] = (short)y;
			openParent[scan] = parent;
			openCost[scan] = cost;
			openDir[scan] = (byte)dir;
			openCount++;
		}
	}



	private final void markVisited(final int x, final int y)
	{
		if(visited.length<y*width+x){
			System.out.println("Some Thing has made a huge fuckup!!!");
		}
		try{
			visited[y*width+x]|=1;
			return;
		} catch(Exception e){
			System.out.println(x+" , "+y+" WH: "+width+" , " + height+ " length: "+openCount);
			e.printStackTrace();
		}
		return;

	}



	private final boolean isVisited(final int x, final int y)
	{
		if(visited.length<y*width+x){
			System.out.println("Some Thing has made a huge fuckup!!!");
			return true;
		}
		
		try{
			if((visited[y*width+x] & 1) != 0){
				return true;
			}
		} catch(Exception e){
			System.out.println(x+" , "+y+" WH: "+width+" , " + height + " length: "+openCount);
			e.printStackTrace();
		}
		return false;
	}



	/**
	 * (i,j) is the cell that move d lands on. Variant 0 allows moves 0 to 8, variant 1 only 0 to
	 * 2, variant 2 only 0 to 6; any other variant allows none.
	 */
	private final boolean canMove(final int x,final  int y,final int d)
	{
		int i,j;
		i = x + dx[d];
		j = y + dy[d];
		boolean result = false;

		if (variant ==0)
		{

			switch (d)
			{
			// Sideways steps need the target free and a blocked cell under the current one.
			case 0:
				if(!KGame.isSolid( i,j, -1, -1)
						&&  KGame.isSolid(x, y + 1, -1, -1))
				{
					result = true;
				} 
				break;

			case 1:
				if(!KGame.isSolid(i, j, -1, -1)
						&&  KGame.isSolid(x, y + 1, -1, -1))
				{
					result = true;
				}
				break;
			case 2:
				if(
						!KGame.isSolid(i, j, -1, -1))
				{
					result = true;
				}

				break;
			// The three-cell step needs blocked cells under both ends and a free cell below x-1.
			case 3:
				if(   
						KGame.isSolid( x, y+1, -1, -1)
						&&  !KGame.isSolid(x-1, y+1, -1, -1)
						&&   KGame.isSolid(i, y+1, -1, -1)
				)
				{
					result = true;
				} 
				break;
			case 4:
				if(   
						KGame.isSolid( x, y+1, -1, -1)
						&&  !KGame.isSolid(x+1, y+1, -1, -1)
						&&   KGame.isSolid(i, y+1, -1, -1)
				)
				{
					result = true;
				} 

				break;
			case 5:

				if(   
						KGame.isSolid( x, y+1, -1, -1)
						&&  !KGame.isSolid(i, y-1, -1, -1)
						&&   KGame.isSolid(i, y, -1, -1)
				)
				{
					result = true;
				} 

				break;
			case 6:

				if(   
						KGame.isSolid( x, y+1, -1, -1)
						&&  !KGame.isSolid(i, y-1, -1, -1)
						&&   KGame.isSolid(i, y, -1, -1)
				)
				{
					result = true;
				} 

				break;

			// The upward move needs the ladder bit on the current tile or the one above; the
			// downward move needs it on the tile below.
			case 7:	
				if(
						 (KGame.getTileType(x,y-1) & KGame.ladderTile ) == 0 && 
						 (KGame.getTileType(x, y) & KGame.ladderTile ) == 0   )  
				{}   else{
					result = true;
				}
				break;

			case 8:	
				if ((KGame.getTileType(x,y+1) & KGame.ladderTile) != 0)
				{  
					result = true;
				}
				break;
			}
			return result;

		} else if (variant ==1)
		{

			switch (d)
			{
			case 0:
				if(!KGame.isSolid( i,j, -1, -1)
						&&  KGame.isSolid(x, y + 1, -1, -1))
				{
					result = true;
				} 
				break;

			case 1:
				if(!KGame.isSolid(i, j, -1, -1)
						&&  KGame.isSolid(x, y + 1, -1, -1))
				{
					result = true;
				}
				break;
			case 2:
				if(
						!KGame.isSolid(i, j, -1, -1))
				{
					result = true;
				}

				break;
			}
			return result;
		}  else if (variant ==2)
		{

			switch (d)
			{
			case 0:
				if(!KGame.isSolid( i,j, -1, -1)
						&&  KGame.isSolid(x, y + 1, -1, -1))
				{
					result = true;
				} 
				break;

			case 1:
				if(!KGame.isSolid(i, j, -1, -1)
						&&  KGame.isSolid(x, y + 1, -1, -1))
				{
					result = true;
				}
				break;
			case 2:
				if(
						!KGame.isSolid(i, j, -1, -1))
				{
					result = true;
				}

				break;
			case 3:
				if(   
						KGame.isSolid( x, y+1, -1, -1)
						&&  !KGame.isSolid(x-1, y+1, -1, -1)
						&&   KGame.isSolid(i, y+1, -1, -1)
				)
				{
					result = true;
				} 
				break;
			case 4:
				if(   
						KGame.isSolid( x, y+1, -1, -1)
						&&  !KGame.isSolid(x+1, y+1, -1, -1)
						&&   KGame.isSolid(i, y+1, -1, -1)
				)
				{
					result = true;
				} 

				break;
			case 5:

				if(   
						KGame.isSolid( x, y+1, -1, -1)
						&&  !KGame.isSolid(i, y-1, -1, -1)
						&&   KGame.isSolid(i, y, -1, -1)
				)
				{
					result = true;
				} 

				break;
			case 6:

				if(   
						KGame.isSolid( x, y+1, -1, -1)
						&&  !KGame.isSolid(i, y-1, -1, -1)
						&&   KGame.isSolid(i, y, -1, -1)
				)
				{
					result = true;
				} 

				break;


			}
			return result;
		}
		return false;
	}




}
