/*
 * Contract each screen implements: painting, timed ticks, start, stop and a finished check.
 */
package app.audio;

import javax.microedition.lcdui.Graphics;

public interface Screen {
	public abstract void paint(Graphics g);

	public abstract void tick(int elapsed);

	public abstract void start();

	public abstract void stop();

	public abstract boolean isFinished();
}
