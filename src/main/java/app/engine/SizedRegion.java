/*
 * Abstract progress counter that also reports a width, height and plane.
 */
package app.engine;

public abstract class SizedRegion extends ProgressCounter{
	public abstract int getWidth();
	public abstract int getHeight();
	public abstract int getPlane();
	public SizedRegion(int progress,int total){
		super(progress,total);
	}
}
