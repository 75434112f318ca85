/*
 * Drives ReaderC inside MicroEmulator's headless runner and checks its state and its screen after
 * commands and keys. Each test starts the MIDlet with Headless.main and reaches the instance
 * through MIDletBridge. It then calls commandAction and the canvas's keyPressed directly, as the
 * phone would. The screen is judged from pixels of the MIDlet's image: rows counts the text lines
 * and dark reads one pixel. The stores last, save and size are real files in the working folder,
 * so they are deleted before each test to keep one test's stored place out of the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// ReaderC as the emulator runs it: started by MicroEmulator, then its commands and keys.
public class ReaderCTest
	{
	@Before
	public void clearStores()
		{
		// These are the stores that the exit and bookmark tests read back: last holds the file
		// name, save the position and size the book length. Deleting a file that is absent does no
		// harm.
		for (String sName : new String[] {"last","save","size"}) {new File (sName).delete();}
		}

	// Ends the MIDlet without its destroyApp, which the next start would call and so store its place.
	@After
	public void end()
		{
		MIDletBridge.getCurrentMIDlet().notifyDestroyed();
		}

	ReaderC start()
		{
		// The cast below only works if ReaderC is loaded by the same class loader as this test,
		// and the option names the system loader.
		Headless.main (new String[] {"--appclassloader","system","ReaderC"});
		return (ReaderC)MIDletBridge.getCurrentMIDlet();
		}

	// Open... or GoTo...: the command, the text typed, OK.
	void enter (ReaderC reader,Command c,String sText)
		{
		// Choosing the command from the canvas brings up the text box. Its string is then replaced
		// and OK is sent from the text box, so ReaderC reads the value as if it were typed.
		reader.commandAction (c,reader.myCanvas);
		reader.textBox.setString (sText);
		reader.commandAction (reader.okC,reader.textBox);
		}

	ReaderC open (String sName)
		{
		ReaderC reader = start();
		enter (reader,reader.openC,sName);
		return reader;
		}

	void key (ReaderC reader,int xAction)
		{
		// getKeyCode turns a game action such as Canvas.DOWN into the key code that keyPressed
		// expects.
		reader.myCanvas.keyPressed (reader.myCanvas.getKeyCode (xAction));
		}

	void goTo (ReaderC reader,String sPos)
		{
		enter (reader,reader.gotoC,sPos);
		}

	boolean dark (ReaderC reader,int x,int y)
		{
		int[] rgb = new int[1];
		reader.image.getRGB (rgb,0,1,x,y,1,1);
		// Only the lowest byte, the blue channel, is tested: below 128 counts as dark.
		return (rgb[0] & 0xFF) < 128;
		}

	// Text rows drawn left of the position marker: runs of pixel rows with a dark pixel.
	int rows (ReaderC reader)
		{
		int nRows = 0;
		boolean bLast = false;
		for (int y = 0;y < reader.height;y++)
			{
			boolean bDark = false;
			// The last four columns hold the position marker and are skipped. The next line counts
			// only where a run of dark rows begins, so a text line taller than one pixel still
			// counts once.
			for (int x = 0;x < reader.width-4;x++) {bDark |= dark (reader,x,y);}
			if (bDark && !bLast) {nRows++;}
			bLast = bDark;
			}
		return nRows;
		}

	String store (String sName) throws Exception
		{
		// Decoded with the platform's default charset; the stores hold digits or a file name.
		return new String (Files.readAllBytes (Paths.get (sName)));
		}

	@Test
	public void startShowsStartScreenThenReopensPlaceStoredAtExit()
		{
		assertEquals (5,rows (start()));
		ReaderC reader = open ("part");
		key (reader,Canvas.DOWN);
		// The exit command stores part01 and position 65, so the next start reopens there and not
		// on the start screen.
		reader.commandAction (reader.exitC,reader.myCanvas);
		reader = start();
		assertEquals ("part01",reader.sFile);
		assertEquals (65,reader.xOffset);
		}

	@Test
	public void openReadsFirstPartAndDrawsPageWithMarker()
		{
		ReaderC reader = open ("part");
		assertEquals ("part01",reader.sFile);
		assertEquals (308,reader.xFileLen);
		assertEquals (6,rows (reader));
		assertTrue (dark (reader,reader.width-1,0));
		}

	@Test
	public void openMapsWindows1251ToCyrillic()
		{
		assertTrue (open ("cyr").sText.startsWith ("\u0410\u0431\u0432 \u0401\u0436 \u0451\u044f\n"));
		}

	@Test
	public void openOfNameNotInJarShowsStartScreen()
		{
		ReaderC reader = open ("nosuch");
		assertEquals ("",reader.sFile);
		assertEquals (5,rows (reader));
		}

	@Test
	public void pageDownStartsWhereThePageEndedAndUpGoesBack()
		{
		ReaderC reader = open ("part");
		key (reader,Canvas.DOWN);
		// Six lines of 11 bytes; the next page skips the last line's LF itself.
		assertEquals (65,reader.xOffset);
		key (reader,Canvas.DOWN);
		key (reader,Canvas.DOWN);
		key (reader,Canvas.UP);
		// The page before, from its first word after the LF at 131.
		assertEquals (132,reader.xOffset);
		key (reader,Canvas.UP);
		key (reader,Canvas.UP);
		key (reader,Canvas.UP);
		assertEquals (0,reader.xOffset);
		}

	@Test
	public void pagingCrossesPartsAndStopsAtTheEnds()
		{
		ReaderC reader = open ("part");
		for (int i = 0;i < 5;i++) {key (reader,Canvas.DOWN);}
		assertEquals ("part02",reader.sFile);
		assertEquals (0,reader.xOffset);
		key (reader,Canvas.UP);
		assertEquals ("part01",reader.sFile);
		// Stepping back from the start of part02 must land on a page near the end of part01,
		// between 143 and 293 exclusive.
		assertTrue (reader.xOffset > 308-15-150 && reader.xOffset < 308-15);
		for (int i = 0;i < 12;i++) {key (reader,Canvas.DOWN);}
		int xEnd = reader.xOffset;
		// On the last page of the last part, DOWN leaves both the file and the offset unchanged.
		key (reader,Canvas.DOWN);
		assertEquals ("part02",reader.sFile);
		assertEquals (xEnd,reader.xOffset);
		goTo (reader,"0");
		key (reader,Canvas.UP);
		key (reader,Canvas.UP);
		assertEquals ("part01",reader.sFile);
		for (int i = 0;i < 4;i++) {key (reader,Canvas.UP);}
		assertEquals ("part01",reader.sFile);
		assertEquals (0,reader.xOffset);
		}

	@Test
	public void goToHoldsPositionInFileAndCancelOrTextKeepsPage()
		{
		ReaderC reader = open ("part");
		goTo (reader,"100");
		assertEquals (100,reader.xOffset);
		reader.commandAction (reader.gotoC,reader.myCanvas);
		reader.commandAction (reader.cancelC,reader.textBox);
		assertEquals (100,reader.xOffset);
		goTo (reader,"abc");
		assertEquals (100,reader.xOffset);
		goTo (reader,"5000");
		// A position past the end is held at 305 in this 308-byte file and a negative one at 0,
		// while text that is not a number left the page at 100.
		assertEquals (305,reader.xOffset);
		goTo (reader,"-5");
		assertEquals (0,reader.xOffset);
		}

	@Test
	public void infoShowsItsLinesUntilAKey()
		{
		ReaderC reader = open ("part");
		reader.commandAction (reader.infoC,reader.myCanvas);
		assertEquals (5,rows (reader));
		key (reader,Canvas.FIRE);
		// Any key leaves the info screen: mode 0 is the page again, drawn with its six rows.
		assertEquals (0,reader.xMode);
		assertEquals (6,rows (reader));
		}

	@Test
	public void helpShowsItsLinesUntilAKey()
		{
		ReaderC reader = open ("part");
		reader.commandAction (reader.helpC,reader.myCanvas);
		assertEquals (6,rows (reader));
		key (reader,Canvas.FIRE);
		assertEquals (0,reader.xMode);
		}

	@Test
	public void lightTurnsOnAndOff()
		{
		ReaderC reader = start();
		reader.commandAction (reader.lightC,reader.myCanvas);
		assertEquals (1,reader.xLight);
		reader.commandAction (reader.lightC,reader.myCanvas);
		assertEquals (0,reader.xLight);
		}

	@Test
	public void bookmarkLoadBringsBackSavedPositionAndBookLength() throws Exception
		{
		ReaderC reader = open ("part");
		key (reader,Canvas.DOWN);
		reader.commandAction (reader.bookmarkLoadC,reader.myCanvas);
		assertEquals (65,reader.xOffset);
		reader.commandAction (reader.bookmarkSaveC,reader.myCanvas);
		assertEquals ("65",store ("save"));
		key (reader,Canvas.DOWN);
		Files.write (Paths.get ("size"),"616".getBytes());
		reader.commandAction (reader.bookmarkLoadC,reader.myCanvas);
		assertEquals (65,reader.xOffset);
		assertEquals (616,reader.xBookLen);
		// The marker's y is offset*(height-10)/bookLen; with a height of 320 that is 65*310/616 =
		// 32.
		assertTrue (dark (reader,reader.width-1,65*(reader.height-10)/616));
		}

	@Test
	public void exitStoresNameAndPositionAndEnds() throws Exception
		{
		ReaderC reader = open ("part");
		key (reader,Canvas.DOWN);
		reader.commandAction (reader.exitC,reader.myCanvas);
		assertEquals ("part01",store ("last"));
		assertEquals ("65",store ("save"));
		// Exit ends the MIDlet, so the bridge no longer returns this instance.
		assertNotSame (reader,MIDletBridge.getCurrentMIDlet());
		}
	}
