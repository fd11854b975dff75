/*
 * Supplies one shared Runtime instance whose totalMemory always reports the fixed value 2000000.
 */
package compat;

public class Runtime
{
	private static Runtime currentRuntime = new Runtime();
	private static final long TOTAL_MEMORY = 2000000L;

    public static Runtime getRuntime() {
        return currentRuntime;
    }

    public long totalMemory() {
    	return TOTAL_MEMORY;
    }
}
