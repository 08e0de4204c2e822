package com.lanmelia.androidapp.logstack;

import com.lanmelia.androidapp.DebugLog;

import java.util.Arrays;

/**
 * Convex hull of a point set using the monotone chain algorithm with complexity
 * O(n log n), dominated by the initial sort of the points by x,y.
 */
public abstract class ConvexHull {

	/**
	 * Sorts p in place. For n > 1 it returns the hull counter-clockwise with no repeated endpoint,
	 * and collinear points are dropped. For n <= 1 it returns p itself.
	 */
	public static StackPoint[] convexHull( StackPoint[] p )
	{

		DebugLog.log( "", "Convex hull incoming points length:"+p.length );
		
	    int n = p.length, k = 0;
	    
	    if ( n > 1 ) {
		    // Sized 2n because the lower and upper chains together can hold at most 2n entries.
		    StackPoint[] H = new StackPoint[2*n];
	 
		    Arrays.sort(p);
	 
		    // Build lower hull
		    for (int i = 0; i < n; ++i) {
		        while (k >= 2 && crossProduct(H[k-2], H[k-1], p[i]) <= 0)
		            k--;
		        H[k++] = p[i];
		    }
	 
		    // Build upper hull
		    for (int i = n-2, t = k+1; i >= 0; i--) {
		        while (k >= t && crossProduct(H[k-2], H[k-1], p[i]) <= 0)
		            k--;
		        H[k++] = p[i];
		    }
	 
		    if (k > 1)
		        H = Arrays.copyOfRange(H, 0, k-1); // remove non-hull vertices after k; remove k - 1 which is a duplicate
		    	
		    return H;
	    }
	    else if ( p.length <= 1 ) {
	        return p;
	    }
	    else {
	    	return null;
	    }    
	}

    // 2D cross product of OA and OB vectors, i.e. z-component of their 3D cross product.
    // Returns a positive value, if OAB makes a counter-clockwise turn,
    // negative for clockwise turn, and zero if the points are collinear.
    public static long crossProduct( StackPoint O, StackPoint A, StackPoint B )
    {
        // The arithmetic is done in int before the cast to long, so very large coordinates could
        // wrap.
        return (long)((A.x - O.x) * (B.y - O.y) - (A.y - O.y) * (B.x - O.x) );
    }

}
