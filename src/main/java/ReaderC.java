/*
 * Pages a text file packed as a resource on a canvas, drawing each screen into the off-screen
 * image that MyCanvas paints. Key presses set xStep. redraw then decodes fileBytes from xOffset,
 * fits one page and records in xOffNext where the next page starts, moving to the next or previous
 * numbered part when a part runs out. getFileLen must run before loadFile, and loadFile ends by
 * calling redraw. fileop keeps the file name, the bookmark offset and the book length between
 * runs.
 */
import com.siemens.mp.game.Light;
import com.siemens.mp.io.File;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class ReaderC extends MIDlet implements CommandListener   

	{
	Command exitC = new Command ("Exit",Command.SCREEN,8);
	Command openC = new Command ("Open...",Command.SCREEN,0);
	Command gotoC = new Command ("GoTo...",Command.SCREEN,1);
	Command lightC = new Command ("Light On/Off",Command.SCREEN,7);
	Command infoC = new Command ("Info",Command.SCREEN,5);
	Command helpC = new Command ("Help",Command.SCREEN,6);
	Command bookmarkSaveC = new Command ("Bookmark Save",Command.SCREEN,3);
	Command bookmarkLoadC = new Command ("Bookmark Load",Command.SCREEN,4);
	Command okC = new Command ("OK",Command.SCREEN,0);
	Command cancelC = new Command ("Cancel",Command.SCREEN,1);

	MyCanvas myCanvas = null;
	/**
	 * Canvas-sized buffer; all drawing goes through graphics into it.
	 */
	Image image = null;
	Graphics graphics = null;
	Font font = null;
	TextBox textBox = null;

	/**
	 * Index into fileBytes of the page's first byte.
	 */
	int xOffset = 0;
	/**
	 * 1 steps forward, -1 back, 0 stays; a laid-out page resets it to 0.
	 */
	int xStep = 1;
	int xFileLen = 0;
	/**
	 * Whole book length from the size file; 0 makes the scroll marker use this part alone.
	 */
	int xBookLen = 0;
	/**
	 * Part number, taken from the file name's last two characters.
	 */
	int xBookNum = 1;
	String sText = "";
	String sFile = "";
	byte[] fileBytes;
	// Windows-1251 bytes 128 to 191: punctuation, signs and the Cyrillic letters outside the
	// alphabet. 152 is not used and shows as a space.
	String sHigh = "\u0402\u0403\u201A\u0453\u201E\u2026\u2020\u2021\u20AC\u2030\u0409\u2039\u040A\u040C\u040B\u040F"
		+"\u0452\u2018\u2019\u201C\u201D\u2022\u2013\u2014\u0020\u2122\u0459\u203A\u045A\u045C\u045B\u045F"
		+"\u00A0\u040E\u045E\u0408\u00A4\u0490\u00A6\u00A7\u0401\u00A9\u0404\u00AB\u00AC\u00AD\u00AE\u0407"
		+"\u00B0\u00B1\u0406\u0456\u0491\u00B5\u00B6\u00B7\u0451\u2116\u0454\u00BB\u0458\u0405\u0455\u0457";
	/**
	 * Characters of text the page on screen used; a forward step adds it to xOffset.
	 */
	int xOffNext = 0;
	
	/**
	 * 0 shows text, 1 the info screen, 2 help.
	 */
	int xMode = 0;
	int xLight = 0;
	
	int width = 0;
	int height = 0;
	
	/**
	 * Which command opened the text box: 1 Open, 2 GoTo.
	 */
	int xFmType = 0;
	
	public ReaderC() 
		{
		textBox = new TextBox ("","",32,TextField.ANY);	
		textBox.addCommand (okC);	
		textBox.addCommand (cancelC);	
		textBox.addCommand (exitC);	
		textBox.setCommandListener (this);
		
		myCanvas = new MyCanvas (this);
		myCanvas.setCommandListener (this);
		myCanvas.addCommand (exitC);
		myCanvas.addCommand (lightC);
		myCanvas.addCommand (infoC);
		myCanvas.addCommand (helpC);
		myCanvas.addCommand (bookmarkSaveC);
		myCanvas.addCommand (bookmarkLoadC);
		myCanvas.addCommand (openC);
		myCanvas.addCommand (gotoC);
		
		width = myCanvas.getWidth();
		height = myCanvas.getHeight();
		image = Image.createImage (width,height);
		graphics = image.getGraphics();
		// The dotted stroke is used for the scroll line at the right edge.
		graphics.setStrokeStyle (Graphics.DOTTED);
		font = Font.getFont (Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);	
		graphics.setFont (font);		
		
		Display.getDisplay (this).setCurrent (myCanvas);
		}

	protected void destroyApp (boolean unconditional) 
		{
		exitMIDlet();
		}

	private void exitMIDlet() 
		{
		// Saves the file name, then the offset, so startApp can reopen at the same place.
		fileop (1);
		fileop (2);
		this.notifyDestroyed();
		} 	    

	protected void pauseApp() 
		{
		}	

	public void fileop (int a) // 1-save last 2-save book offset 3-load last 4- load book offset 5 - load book size
		{
		try
		{
		File file = new File();
			// When a file to read is missing, the read returns early: no bookmark leaves xOffset
			// alone, no last file clears sFile, and no size file sets xBookLen to 0.
			if (a == 4)
				{
				int nExist = file.exists ("save");
				if (nExist < 0) {return;}
				}
			if (a == 3)
				{
				int nExist = file.exists ("last");
				if (nExist < 0) {sFile = ""; return;}
				}		
			if (a == 5)
				{
				int nSize = file.exists ("size");
				if (nSize < 0) {xBookLen = 0; return;}
				}		
			// Writes delete the old record, then open it again and write the new value.
			if (a == 1) {try {file.delete ("last");} catch (Exception e){}}		
			if (a == 2) {try {file.delete ("save");} catch (Exception e){}}		
			
			int retval = 0;
		
			if ((a == 1) || (a == 3)) {retval = file.open ("last");}
			if ((a == 2) || (a == 4)) {retval = file.open ("save");}
			if (a == 5) {retval = file.open ("size");}
											
			String sWork = "";																
			if ((a == 1) || (a == 2))
				{
				if (a == 1) {sWork = sFile;}
				if (a == 2) {sWork = Integer.toString (xOffset);}		
				file.write (retval,sWork.getBytes(),0,sWork.length());
				}
			// Reads take the whole stored file; a value that is not a number throws, and the outer
			// catch leaves the field unchanged.
			if ((a == 3) || (a == 4) || (a == 5))
				{
				int nLen = file.length (retval);
				byte[] bArr = new byte[nLen];		
				file.read (retval,bArr,0,nLen);
				if (a == 3) {sFile = new String (bArr);}
				if (a == 4) {xOffset = Integer.valueOf (new String (bArr)).intValue();}
				if (a == 5) {xBookLen = Integer.valueOf (new String (bArr)).intValue();}
				}							
			file.close (retval);
		}
		catch (Exception e){
		}
		}	
		
	protected void startApp() 
		{ 
		// When a last file is known, its bookmark and book length are restored, then it is
		// measured and loaded, which draws the first page.
		fileop (3);
		if (sFile != "") 
			{
			fileop (4);
			fileop (5);
			getFileLen();
			loadFile();
			}
		else { redraw(); }
		}
		
	public void commandAction (Command c,Displayable d) 
		{
		if (c == exitC)
			{
			exitMIDlet();
			}
		else if (c == infoC)
			{
			xMode = 1;
			redraw();
			}
		else if (c == lightC)
			{
			if (xLight == 1) {xLight = 0; Light.setLightOff();}
			else {xLight = 1; Light.setLightOn();}
			}
		else if (c == helpC)
			{
			xMode = 2;
			redraw();
			}
		else if (c == bookmarkSaveC)
			{
			fileop (2);
			}
		else if (c == bookmarkLoadC)
			{
			// Restores the saved offset into the file already open; xStep is 0 after a page, so
			// redraw shows that offset without stepping.
			fileop (4);
			fileop (5);
			redraw();
			}
		else if (c == openC)
			{
			// The text box is shared with GoTo; xFmType tells the OK handler which one asked.
			xFmType = 1;
			textBox.setString ("");
			Display.getDisplay (this).setCurrent (textBox);
			}
		else if (c == gotoC)
			{
			xFmType = 2;
			textBox.setString ("");
			Display.getDisplay (this).setCurrent (textBox);
			}
		else if (c == okC)
			{
			if (xFmType == 1) 
				{
				sFile = textBox.getString();
				xFileLen = 0;
				xOffset = 0;
				xOffNext = 0;
				textBox.setString ("Loading...");
				try
					{
					// Part 01 is tried first, so entering "book" opens "book01" when it exists and
					// numbered paging can follow; otherwise the name is used as typed.
					InputStream stream = getClass().getResourceAsStream (sFile+"01");
					if (stream != null)
						{
						stream.close();
						sFile = sFile+"01";
						}
					}
				catch (Exception e) {}
				
				getFileLen();						
				loadFile();
				}
			if (xFmType == 2) {try {xOffset = Integer.valueOf (textBox.getString()).intValue();}
							// Text that is not a number leaves the page where it was.
							catch (NumberFormatException e) {}
							// Clamps into the file; for a 1000-byte file, 5000 becomes 997.
							if (xOffset < 0) {xOffset = 0;}
							if (xOffset > xFileLen-3) {xOffset = xFileLen-3;}
							}
			xFmType = 0;
			Display.getDisplay (this).setCurrent (myCanvas);
			redraw();
			}
		else if (c == cancelC)
			{
			xFmType = 0;
			Display.getDisplay (this).setCurrent (myCanvas);
			}

		}

	public void redraw() 
		{
		graphics.setColor (255,255,255);
		graphics.fillRect (0,0,width,height);
		graphics.setColor (0,0,0);
		if (xMode == 1) 
			{
			drawLines ("File: "+sFile+"\nCurrent position:\n"+xOffset+"\nLength of file:\n"+xFileLen,true);
			myCanvas.repaint();
			return;
			}
		else if (xMode == 2) 
			{
			drawLines ("Rename .jar to .zip,\nadd text file to\narchive, rename\nback to .jar and\ncorrect size of\n.jar in .jad file.",true);
			myCanvas.repaint();
			return;
			}
		else if (sFile == "")
			{
			drawLines ("ReaderC v0.3\n\nPress Menu button\nand enter name of\nfile (max 15kb) in\n.jar archive...",true);
			myCanvas.repaint();
			return;
			}
		else
			{
			boolean bBack = false; // scrolling back within the current file
			int xOffPrev = 0;
			// xPageLen is how far one backward step moves, and also the most characters read for a
			// page. A page holds at most xLastLine+1 lines.
			int xPageLen = 150;
			int xLastLine = 5;
			String sWork = "";
			String sLast = "";
			int nS = 0;
			
			if (xStep == 1)
				{
				xOffset += xOffNext;
				// At the end of a part, the last two characters are read as a number and the next
				// part is tried, e.g. "book09" becomes "book10". If it exists it is measured and
				// loaded, which redraws; otherwise the step is undone.
				if (xOffset >= xFileLen-1)
					{
					nS = 0;
					sWork = "";
					String sEx = sFile.substring (sFile.length()-2,sFile.length());
					try {
						int nE = Integer.valueOf (sEx).intValue();
						nE++;
						String sNE = "";
						if (nE > 9) {sNE = Integer.toString (nE);}
						else sNE = "0"+nE;
						sEx = sFile.substring (0,sFile.length() - 2)+sNE;
						InputStream stream = getClass().getResourceAsStream (sEx);
						if (stream != null)
							{
							stream.close();
							xOffset = 0;
							xFileLen = 0;
							xOffNext = 0;
							sFile = sEx;
							getFileLen();						
							loadFile();
							return;
							}
						else {xOffset -= xOffNext;}
						}
					catch (Exception e) {xOffset -= xOffNext;}
					}
				}
			if (xStep == -1)
				{
				bBack = true;
				xOffPrev = xOffset;
				// Steps back 150 characters; the page is then fitted to end where the old page
				// began.
				xOffset -= xPageLen;
				// Before a part's start the previous part is tried, e.g. "book05" becomes
				// "book04", with 00 as the floor; without one the page starts at 0 and is laid out
				// forward.
				if (xOffset < 0)
					{
					nS = 0;
					sWork = "";
					String sEx = sFile.substring (sFile.length()-2,sFile.length());
					try {
						int nE = Integer.valueOf (sEx).intValue();
						nE--;
						if (nE < 0) {nE = 0;}
						String sNE = "";
						if (nE > 9) {sNE = Integer.toString (nE);}
						else sNE = "0"+nE;
						sEx = sFile.substring (0,sFile.length() - 2)+sNE;
						InputStream stream = getClass().getResourceAsStream (sEx);
						if (stream != null)
							{
							stream.close();
							xOffset = 0;
							xFileLen = 0;
							xOffNext = 0;
							sFile = sEx;
							getFileLen();						
							// Starts 15 characters (xPageLen/10) before the end. loadFile redraws with
							// xStep still -1, so the page is rebuilt backward and shows the end of
							// this part.
							xOffset = xFileLen-xPageLen/10;
							loadFile();
							return;
							}
						else {xOffset = 0; bBack = false; }
						}
					catch (Exception e) {xOffset = 0; bBack = false;}
					}
				}
			sText = "";
			int xBound = xOffset+xPageLen;
			if (xBound > xFileLen) 
				{xBound = xFileLen;}
			for (int i=xOffset;i<xBound;i++)
				{
				// Each byte gives one character, so positions in sText match byte offsets. Bytes 0
				// and LF become spaces, and CR becomes a line break.
				if (fileBytes[i] == 0) 		{sText += " ";}
				else if (fileBytes[i] == 10) 	{sText += " ";}
				else if (fileBytes[i] == 13)	{sText += '\n';}
				else
				{
				// Bytes at or above 128 are taken unsigned and mapped to Cyrillic. For example,
				// -64 becomes 192, and 192+0x350 gives U+0410. Those below 192 map from sHigh.
				if (fileBytes[i] < 0)
					{
					if (fileBytes[i] + 256 < 192) {sText += sHigh.charAt (fileBytes[i] + 256 - 128);}
					else sText += (char)(fileBytes[i] + 256 + 0x350);
					}
				if (fileBytes[i] > 0) {sText += (char)fileBytes[i];}
				}
				}
												
			// Going back lands mid-word, so text through the first space is dropped and xOffset
			// moves past it; if sText begins "rld is", 4 characters go.
			if ((xStep == -1) && (xOffset > 0))
				{
				nS = sText.indexOf (" ",0)+1;
				xOffset += nS;
				sText = sText.substring (nS,sText.length());
				}
				
			// Lays out up to xLastLine+1 lines word by word in sLast. nBrk counts +1 for each
			// inserted break and -1 for each skipped space, so sLast.length()-nBrk is the number
			// of sText characters used.
			int nBrk = 0;			
			int nCount = 0;
			int nCheck = 0;
			while (true)
				{
				nS = 0;
				nCount = 0;
				nBrk = 0;
				sLast = "";
				while (nCount <= xLastLine)
					{
					if (nS >= sText.length()) {break;}
					sWork = "";
					nCheck = sText.indexOf (" ",nS);
					while (nCheck == nS) 
						{
						nS++;
						nCheck = sText.indexOf (" ",nS);
						nBrk--;
						}
					// A word keeps its trailing space; the last word runs to the end of the text.
					if (nCheck != -1) {sWork = sText.substring (nS,nCheck+1);}
					else if (sWork == "") {sWork = sText.substring (nS,sText.length());}					
					if (sWork == "") {break;}
					// A word holding a line break ends at it, and the break counts as a line.
					if (sWork.indexOf ("\n") != -1) 
						{sWork = sWork.substring (0,sWork.indexOf ("\n")+1);}
					
					if (drawLines (sLast+sWork,false) <= width)
						{
						nS += sWork.length();						
						sLast += sWork;
						if (sWork.indexOf ("\n") != -1) {nCount += 1;}
						}
					else if (drawLines (sLast+sWork,false) > width)
						{
						// A word wider than the screen is cut one character at a time until it
						// fits the open line; the rest goes on the next line.
						if (drawLines (sWork,false) > width)
							{
							while (drawLines (sLast+sWork,false) > width)
								{
								sWork = sWork.substring (0,sWork.length()-1);
								} 
							nS += sWork.length();	
							sLast += sWork;
							sLast += '\n';
							nBrk++;	
							nCount++;
							}
						else
							{														
							// Otherwise the line breaks before the word, which is tried again on
							// the new line.
							sLast += '\n';
							nBrk++;
							nCount++;
							}
						}
					}
				// Going back, if the page falls short of the old page's start, the first word is
				// dropped and the layout runs again, so the page starts at the earliest word whose
				// page still reaches it.
				if (bBack)
					{
					if ((xOffset + sLast.length() - nBrk) >= xOffPrev) 
						{
						break;
						}
					else
						{
						nS = sText.indexOf (" ",0)+1;
						xOffset += nS;
						sText = sText.substring (nS,sText.length());
						}
					}
				else break;
				}			
			xStep = 0;
			xOffNext = sLast.length()-nBrk;
			drawLines (sLast,true);	
			graphics.drawLine (width-2,0,width-2,height);
			int yPos = 0;
			if (xBookLen == 0)
				{
				yPos = xOffset*(height-10) / xFileLen;
				}
			else
				{
				// Parts are counted as 15360 bytes each: part 03 at offset 1000 in a 40000-byte
				// book with height 80 gives (2*15360+1000)*70/40000 = 55.
				yPos = ((xBookNum-1)*15360+xOffset)*(height-10) / xBookLen;
				}
			graphics.fillRect (width-3,yPos,3,5);
			myCanvas.repaint();
			}
										
		}

	// MIDP neither breaks a String at '\n' nor measures it by its lines, as the phone did. Each line
	// is drawn (when bDraw) one font height below the one before; the widest line's width is
	// returned.
	int drawLines (String sDraw,boolean bDraw)
		{
		int nWidth = 0;
		int nStart = 0;
		int nEnd = 0;
		// An empty string skips the loop and returns 0; a trailing line break adds one empty line.
		for (int yPos = 0;nEnd < sDraw.length();yPos += font.getHeight())
			{
			nEnd = sDraw.indexOf ('\n',nStart);
			if (nEnd == -1) {nEnd = sDraw.length();}
			String sLine = sDraw.substring (nStart,nEnd);
			if (bDraw) {graphics.drawString (sLine,0,yPos,Graphics.TOP | Graphics.LEFT);}
			nWidth = Math.max (nWidth,font.stringWidth (sLine));
			nStart = nEnd+1;
			}
		return nWidth;
		}

	public void loadFile()
		{
		sText = "";
		fileBytes = null;				
		textBox.setString ("Loading...");
		Display.getDisplay (this).setCurrent (textBox);
		try
			{
			// A missing or unreadable resource clears sFile, so redraw shows the start screen.
			InputStream stream = getClass().getResourceAsStream (sFile);
			if (stream != null)
				{
				// getFileLen must run first. The buffer is sized from xFileLen. A read may return
				// fewer bytes, so reading goes on until the buffer is full.
				fileBytes = new byte[xFileLen];
				int nVal = stream.read (fileBytes);
				if (nVal == -1) {fileBytes = null;}
				for (int nPos = nVal;(nVal > 0) && (nPos < xFileLen);nPos += nVal)
					{nVal = stream.read (fileBytes,nPos,xFileLen-nPos);}
				stream.close();
				textBox.setTitle ("");
				}
			else {sFile = "";}
			}
		catch (Exception e) {sFile = "";}
		// "book07" gives part 7; a name without two trailing digits gives 1.
		try {xBookNum = Integer.valueOf (sFile.substring (sFile.length()-2,sFile.length())).intValue();}
		catch (Exception e) {xBookNum = 1;}
		Display.getDisplay (this).setCurrent (myCanvas);
		redraw();
		}

	public void getFileLen()
		{
		textBox.setString ("Loading...");
		Display.getDisplay (this).setCurrent (textBox);
		try
			{
			// Reads through in 1000-byte chunks. xFileLen starts one ahead and is lowered after
			// the loop, so chunks of 1000, 1000 and 500 take it 1, 1001, 2001, 2501, then 2500.
			xFileLen = 0;
			byte[] bArr = new byte[1000];
			int xLen = 1;
			InputStream stream = getClass().getResourceAsStream (sFile);
			if (stream != null)
				{
				while (xLen > 0) 
					{xFileLen += xLen; xLen = stream.read (bArr); textBox.setTitle ("Size: "+(xFileLen-1)/1024+"kb");}
				stream.close();
				}
			xFileLen--;
			}
		catch (Exception e) {}
		} 

	}
