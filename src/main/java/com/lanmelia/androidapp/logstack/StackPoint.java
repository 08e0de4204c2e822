/*
 * Integer point for the hull and volume calculations, ordered by x and then by y, which is the
 * order Arrays.sort gives ConvexHull's monotone chain. For example, (2,5) sorts before (2,9).
 */
package com.lanmelia.androidapp.logstack;

 class StackPoint implements Comparable {
	
	int x, y;
	
	public int compareCoords( StackPoint comp )
	{
	    if ( this.x == comp.x )
	        return this.y - comp.y;
	    else
	        return this.x - comp.x;
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////// Comparable implementation ////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////
	@Override
	public int compareTo( Object another ) 
	{
		return this.compareCoords( (StackPoint) another );
	}

	@Override
	public String toString() 
	{
		return "("+this.x+","+this.y+")";
	}
}
