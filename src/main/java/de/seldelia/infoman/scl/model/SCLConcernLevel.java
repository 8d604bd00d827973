package de.seldelia.infoman.scl.model;

public final class SCLConcernLevel
{
	private SCLConcernLevel()
	{}

	public static final int GREEN = 0;
	public static final int AMBER = 1;
	public static final int RED = 2;


	/**
	 * Compares two levels.
	 *
	 * @param level1
	 * @param level2
	 * @return <code>0</code> if both levels are equal. <code>1</code> if level1 is greater than level2. Or <code>-1</code> if level1 is lower than level2.
	 */
	public static int compareTo(int level1, int level2)
	{
		if(level1 > level2)
		{
			return 1;
		}
		
		if(level1 < level2)
		{
			return -1;
		}
		
		return 0;
	}

}
