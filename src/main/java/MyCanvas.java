/*
 * Paints the reader's off-screen page image and turns up and down keys into a scroll direction for
 * the next redraw.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MyCanvas extends Canvas 

	{
	ReaderC reader = null;

	public MyCanvas (ReaderC reader) 
		{
		this.reader = reader;
		} 

	protected void paint (Graphics g) {
		g.drawImage (reader.image,0,0,Graphics.TOP | Graphics.LEFT);
		} 

	protected void keyPressed(int keyCode) 
		{
		// Any key leaves the info or help screen; other keys keep the step as it was.
		reader.xMode = 0;
		if (getGameAction (keyCode) == Canvas.DOWN) {reader.xStep = 1;}
		else
		if (getGameAction (keyCode) == Canvas.UP) {reader.xStep = -1;}
		reader.redraw();
		}

	protected void keyReleased(int keyCode) 
		{
		}

	}
