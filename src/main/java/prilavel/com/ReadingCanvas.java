/*
 * Shows a text entry on a full-screen MIDP canvas, drawing through objects shared by the
 * JameolAhkam midlet: the text layout font, scrollbar, mainMenu.buffer image, header/footer
 * painter and loading bar. openPage stores the entry path and raises the menu; the first paint
 * loads and lays out the entry while showing progress. render draws everything into
 * mainMenu.buffer, which paint copies to the screen. In landscape the buffer is made at swapped
 * size and rotated 90 degrees. Key presses, and pointer gestures turned into key codes, go through
 * keyPressed. isMenuUp and isMenuVisible decide whether keys drive the menu or scroll and page
 * through entries first to last.
 */
package prilavel.com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ReadingCanvas extends Canvas
{
	/**
	 * While true, the next paint loads the page instead of drawing it.
	 */
	private boolean preparing 	=	true;
	private boolean isMenuUp	=	false;
	/**
	 * Set during the load so a paint arriving meanwhile only draws the loading bar.
	 */
	private boolean isWorking	= 	false;
	
	private JameolAhkam vahdat;
	private SelectMenu menu;

	/**
	 * Values 5, 6, 7 and 14 pick the title, menu items and return screen.
	 */
	private byte screenType;

	//settings
	private int offset;
	/**
	 * Copied from AppConfig by updateMetrics; offset is the portrait text height left between
	 * header and footer.
	 */
	private int headerHeight	=	0;
	private int footerHeight	=	0;
	/**
	 * Visible text height for the current orientation, set by updateLayout.
	 */
	private int height;

	private NumberFormatter font;
	private Object aPage;

	/**
	 * True when the menu was opened as a chooser (openPage or keys -7/-22) rather than the options
	 * overlay.
	 */
	private boolean isMenuVisible;

	/**
	 * currentPage stays within first..last; the page counter is drawn only when they differ.
	 */
	private int first;
	private int last;
	private int currentPage;

	/**
	 * Passed to setLineWidth, so it is the text line width, not a scroll offset.
	 */
	private int yScrollPosition;
	
	private String path;
	
	/**
	 * Menu row selected when setupMenu rebuilds the menu.
	 */
	private short pageIndex;
	
	/**
	 * Shares the midlet's nFont and selectOption objects, so their state carries over between
	 * screens.
	 */
	public ReadingCanvas(JameolAhkam midletReference, Object page, byte type)
	{
		super();
		
		setFullScreenMode(true);
		
		this.vahdat			= midletReference;
		this.aPage				= page;
		this.font		= vahdat.nFont;

		screenType = type;
		
		menu	=	vahdat.selectOption;
	}

	protected final void sizeChanged(int width, int height) 
	{
		// Reacts only when this canvas is shown and the new size is AppConfig's dimensions
		// swapped.
		if (vahdat.getCurrentDisplay()==this && width==AppConfig.screenHeight && height==AppConfig.screenWidth)
		{
			if(!preparing)
			{
				vahdat.mainMenu.relayout(width, height, this, 1);
				updateMetrics();
				setupMenu();
				vahdat.loading.advance();
				isWorking	=	false;
				// Setting landscape to true right before toggleOrientation means the toggle always
				// leaves landscape false here.
				AppConfig.landscape	=	true;
				toggleOrientation();
			}
		}
	}

	public final void paint(Graphics g) 
	{
		if(preparing)
		{
			if(isWorking)
			{
				vahdat.loading.drawLoading(g);
				return;
			}

			// restart(this, 4) is followed by three advance calls, one per finished step.
			isWorking	=	true;
			vahdat.loading.restart(this, 4);
			vahdat.loading.advance();

			loadPage();
			vahdat.loading.advance();
			render();
			vahdat.loading.advance();

			isWorking	=	false;
			preparing	=	false;

			repaint();
			return;
		}
		
		// When the menu reports a change, only its selection is repainted, not the buffer.
		if(menu.isChanged()) 
		{
			menu.paintSelection(g);
		}
		else
		{//all drawn on Main class
			g.drawImage(vahdat.mainMenu.buffer, 0, 0, 0);
			
			if(isMenuUp) 
			{
				menu.paint(g);
			}
		}
		
	}

	protected final void keyPressed(int keyCode)
	{
		// Keys are ignored until the first paint has loaded the page.
		if (preparing)
			return;

		//---------------------------- numbers
		switch (keyCode) 
		{
		// This switch does not return, so the same key still goes on to the menu and main
		// handling below.
		case KEY_NUM1://font size bigger
			// Keeps the current line in view after relayout, stepping back one line when past the
			// first.
			if (vahdat.nFont.increaseFontSize()) 
			{
				if (font.currentLine > 1)
				{
					vahdat.scrollbar.scrollTo(font.currentLine - 1);
					render();
					repaint();
				}
				else
				{
					vahdat.scrollbar.scrollTo(0);
					render();
					repaint();
				}
			}
			break;

		case KEY_NUM3://font size smaller
			if (vahdat.nFont.decreaseFontSize()) 
			{
				vahdat.scrollbar.scrollTo(font.currentLine - 1);
				render();
				repaint();
			}
			break;

		case KEY_STAR://restore page
			isMenuUp = false;//to exit from the menu if is up
			restorePage();
			break;

		case KEY_POUND://landscape setting
			isMenuUp = false;//to exit from the menu if is up
			toggleOrientation();
			break;
		}

		//--------------------------------------------

		//--------------------- our menu
		if (isMenuUp) 
		{
			switch (keyCode) 
			{
			case -1:
				menu.moveUp();
				repaint();
				return;

			case -2:
				menu.moveDown();
				repaint();
				return;

			case -5:
			case -6:
			case -21:
				short optionSelected = menu.getSelectedIndex();
				menu.cancelScrollTask();

				isMenuUp = false;
				// In a chooser for types 5 and 6, the chosen row becomes a single page: row 2 sets
				// first, last and currentPage to 3.
				if((screenType == 6 || screenType == 5) && (isMenuVisible))
				{
					isMenuVisible = false;
					pageIndex = optionSelected;
					first = optionSelected + 1;
					last = first;
					currentPage = first;
					
					setupMenu();
					loadPage();
					render();
					repaint();
					return;
				}

				// Rows of the options overlay: 0 restores the page, 1 toggles orientation.
				switch (optionSelected) 
				{
				case 0:
					restorePage();
					break;
				case 1:
					toggleOrientation();
					break;
				}
				return;
			}

			// Any other key closes the menu: a chooser goes back to the calling grid screen, an
			// overlay is just hidden.
			menu.cancelScrollTask();
			// For types 5, 6 and 14, aPage must be an ImageGridCanvas or this cast throws.
			if(isMenuVisible) 
			{
				switch (screenType)
				{
				case 5:
				case 6:
				case 14:
					vahdat.setCurrent((ImageGridCanvas) aPage);
					break;
				}
				return;
			}
			isMenuUp = false;
			setupMenu();
			render();
			repaint();
			return;
		}
		//--------------------------------------------

		//-------------------------------------Main keys
		switch (keyCode)
		{
		// The buffer is rotated when landscape is true, so up/down change page and left/right
		// scroll; in the other orientation the roles are swapped.
		case -1:
			if(AppConfig.landscape)
			{
				previousPage();
			}
			else
			{
				scrollPrevious();
			}
			return;

		case -2:
			if(AppConfig.landscape)
			{
				nextPage();
			}
			else
			{
				scrollNext();
			}
			return;

		case -3:
			
			if(AppConfig.landscape)
			{
				scrollNext();
			}
			else
			{
				previousPage();
			}
			return;

		case -4:
			if(AppConfig.landscape)
			{
				scrollPrevious();
			}
			else
			{
				nextPage();
			}
			return;

		case -5:
		case -6:
		case -21:
			if (!isMenuUp) 
			{
				isMenuUp = true;
				render();
				repaint();
			}
			return;
			

		case -7:
		case -22:
			if (!isMenuUp) 
			{
				menu.cancelScrollTask();
				isMenuVisible = true;
				isMenuUp	=	true;
	
				// Clears the text so no page shows behind the chooser.
				byte[] tmptext = new byte[0];
				font.setText(tmptext, 0, tmptext.length);
				setupMenu();
				render();
				repaint();
			}
			else 
			{
				isMenuUp = false;
				repaint();
			}
			return;
		}
		//-------------------------------------
	}
	
	private void restorePage()
	{
		// Take the state code before reset and loadPage overwrite the position, so setOffset
		// can put it back afterwards.
		int poemCode = font.getPosition();
		font.reset();
		loadPage();
		font.setOffset(poemCode);
		vahdat.scrollbar.scrollTo(font.currentLine);
		render();
		repaint();
	}

	private void loadPage() 
	{
		// Uses the width and height from updateLayout, so updateMetrics must have run first.
		font.setLineWidth(yScrollPosition);
		font.setTextHeight(height);

		// Reads entry number currentPage from the path stored by openPage.
		byte[] input = vahdat.dataReader.readEntry(currentPage, path);
		
		font.setText(input, 0, input.length);
		
		
		font.layout();
		font.setOffset(0);
		
		vahdat.scrollbar.scrollTo(0);
		
		if(AppConfig.landscape)
		{
			vahdat.scrollbar.setThumbColor(AppConfig.colorDeep);
			vahdat.scrollbar.setBorderVisible(false);
			vahdat.scrollbar.setLocation(0, AppConfig.margin);
			// Example: screenWidth 240 and margin 20 give a bar 200 px tall.
			vahdat.scrollbar.setSize(4, AppConfig.screenWidth - (AppConfig.margin << 1));
			// Visible line count is height / lineHeight; 200 px with 20 px lines shows 10.
			vahdat.scrollbar.setItems(font.lineCount, height / font.lineHeight, font.lineHeight);
			vahdat.scrollbar.scrollTo(font.currentLine);
		}
		else
		{
			vahdat.scrollbar.setThumbColor(AppConfig.colorDeep);
			vahdat.scrollbar.setBorderVisible(false);
			// Example: margin 20 puts the 4 px bar at x = 8 + 3 = 11.
			vahdat.scrollbar.setLocation(((AppConfig.margin - 4) / 2) + 3, AppConfig.headerHeight);
			vahdat.scrollbar.setSize(4, offset);
			vahdat.scrollbar.setItems(font.lineCount, height / font.lineHeight, font.lineHeight);
			vahdat.scrollbar.scrollTo(font.currentLine);
		}
	}

	private void toggleOrientation() 
	{
		// The position code survives the relayout and is restored after loadPage resets it to 0.
		int poemCode = font.getPosition();
		
		AppConfig.landscape = !AppConfig.landscape;

		updateLayout();
		loadPage();
		font.setOffset(poemCode);
		vahdat.scrollbar.scrollTo(font.currentLine);
		render();
		repaint();
	}
	
	private void updateLayout()
	{
		if(AppConfig.landscape)
		{
			// Landscape lines run across the portrait text height; offset 240 and header 30 give
			// 240 + 30 - 9 = 261, leaving 4 px for the bar and the 5 px text origin.
			yScrollPosition	=	offset + headerHeight - 4 - 5;
			height	=	AppConfig.screenWidth - (AppConfig.margin << 1);
		}
		else
		{
			// Portrait width leaves both margins and the 4 px bar; screenWidth 240 and margin 20
			// give 196.
			yScrollPosition	=	AppConfig.screenWidth - (AppConfig.margin << 1) - 4;
			height	=	offset;
		}
	}

	private void render()
	{
		int offsetCurve	=	0;
		
		if(!font.isEmpty())
		{
			// Half the spacing between line height and glyph height centres glyphs in each line;
			// 20 and 16 give 2.
			offsetCurve = (font.lineHeights[AppConfig.fontSizeIndex] - font.fontHeights[AppConfig.fontSizeIndex]) / 2;
		}
		
		if(AppConfig.landscape)
		{
			vahdat.mainMenu.buffer		=	null;
			// Drawn at swapped size so rotating by 90 degrees yields a buffer the size of the
			// screen.
			vahdat.mainMenu.buffer		=	Image.createImage(AppConfig.screenHeight, AppConfig.screenWidth);
		}
		
		Graphics g	=	vahdat.mainMenu.buffer.getGraphics();
		
		vahdat.mainMenu.drawBackground(g, AppConfig.landscape);

		if(AppConfig.landscape)
		{
			font.setOrigin(5, AppConfig.margin - offsetCurve);
		}
		else
		{
			font.setOrigin(AppConfig.margin, headerHeight - offsetCurve);
		}

		vahdat.scrollbar.draw(g);

		font.paint(g);
		
		// Restores the full clip after font.paint, which may narrow it.
		g.setClip(0, 0, vahdat.mainMenu.buffer.getWidth(), vahdat.mainMenu.buffer.getHeight());

		font.finishPaint();
		
		if(AppConfig.landscape)
		{
			vahdat.mainMenu.buffer	=	ByteUtil.rotate(vahdat.mainMenu.buffer, Sprite.TRANS_ROT90);
		}
		
		// Header, footer and counter are drawn after rotation, so they stay upright on screen.
		g	=	vahdat.mainMenu.buffer.getGraphics();

		// The title is drawn only in portrait.
		if(!AppConfig.landscape)
		{
			switch(screenType) 
			{
				case 5:
					vahdat.headerfooter.drawTitle(g, 4);
					break;
				case 6:
					vahdat.headerfooter.drawTitle(g, 5);
					break;

				case 7:
					vahdat.headerfooter.drawTitle(g, 9);
					break;
					
				case 14:
					vahdat.headerfooter.drawTitle(g, 12);
					break;
			}
		}

		int backWidth	=	(screenType == 7 || isMenuUp) ? 
									 vahdat.headerfooter.drawLabels(g, (byte) 5, (byte) 0, (byte) 3) :
											 vahdat.headerfooter.drawLabels(g, (byte) 4, (byte) 0, (byte) 3);

		if(first != last) 
		{
			int curPageLength 		=	last - first;
			// Tested with the widest form, total/total; if it does not fit beside the labels and
			// arrows, only the current number is shown.
			String sTextPage		=	(curPageLength + 1) + "/" + (curPageLength + 1);
			String pageController	=	"";
			int fwidth;

			if ((backWidth + vahdat.numFont.stringWidth(sTextPage) + vahdat.headerfooter.getArrowWidth()) > AppConfig.screenWidth)
			{
				pageController	=	(currentPage - first + 1) + "";
				fwidth	=	vahdat.numFont.stringWidth(pageController);
			}
			else
			{
				// With first 1, last 4 and currentPage 2 this shows "2/4".
				pageController	=	(currentPage - first + 1) + "/" + ((last - first) + 1);
				fwidth	=	vahdat.numFont.stringWidth(pageController) + 4;
			}//paging controller

			// Disables the back arrow on the first page and the forward arrow on the last.
			if (currentPage == first)
			{
				vahdat.headerfooter.drawArrows(g, false, true, fwidth);
			}
			else if(currentPage == last)
			{
				vahdat.headerfooter.drawArrows(g, true, false, fwidth);
			}
			else
			{
				vahdat.headerfooter.drawArrows(g, true, true, fwidth);
			}

			int sx	=	(AppConfig.screenWidth 
							- vahdat.numFont.stringWidth(pageController)) / 2;
			
			// Centres the counter vertically in the footer at the bottom of the screen.
			int sy	=	AppConfig.screenHeight - ((AppConfig.footerHeight 
									- vahdat.numFont.getHeight()) / 2) - vahdat.numFont.getHeight();
			
			if(AppConfig.plainGlyphs)
			{
				vahdat.numFont.drawString(g, pageController, sx, sy, (byte) 1, (byte) 0);
			}
			else 
			{
				vahdat.numFont.drawString(g, pageController, sx, sy, (byte) 1, (byte) 2);
			}
		}
	}

	private void previousPage() 
	{
		// Stops at first, so no read happens outside first..last.
		if (currentPage <= first) 
		{
			return;
		}
	
		--currentPage;
		loadPage();
		render();
		repaint();
	}

	private void nextPage() 
	{	
	   if (currentPage >= last) 
	   {
		   return;
	   }
	
	   ++currentPage;
	   loadPage();
	   render();
	   repaint();
	}

	private void scrollPrevious()
	{
		// Text and scrollbar move together to stay in step.
		font.scrollUp();
		vahdat.scrollbar.scrollUp();
		render();
		repaint();
	}

	private void scrollNext()
	{
		font.scrollDown();
		vahdat.scrollbar.scrollDown();
		render();
		repaint();
	}

	protected final void keyRepeated(int keyCode)
	{
		// A held key repeats the same action as a press.
		keyPressed(keyCode);
	}

	protected final void pointerPressed(int x, int y) 
	{
		vahdat.pointerManager.pressed(x, y);
	}

	protected final void pointerReleased(int x, int y)
	{
		// A press already handled by the pointer manager is not treated as a release gesture.
		if(vahdat.pointerManager.isConsumed())
		{
			return;
		}
		
		vahdat.pointerManager.released(x, y);

		// Gestures 31, 32 and 33 act as keys -6, -5 and -7; a tap (20) on the menu's selected row
		// acts as select, on another row it only repaints.
		switch(vahdat.pointerManager.getGesture()) 
        {
			case 31:
				keyPressed(-6);
				break;
	
			case 32:
				keyPressed(-5);
				break;
	
			case 33:
				keyPressed(-7);
				break;
	
			case 20:
	
				if(isMenuUp)
				{
					short previousSelected	=	menu.getSelectedIndex();
					int in	=	menu.indexAt(x, y);
	
					if(in != -1)
					{
						if(in == previousSelected)
						{
							keyPressed(-5);
						}
						else 
						{
							repaint();
						}
					}
				}
				break;
        }
	}

	protected final void pointerDragged(int x, int y) 
	{
		vahdat.pointerManager.dragged(x, y);

		// Drag gestures 21 to 24 map to the four direction keys, so orientation handling applies
		// to them too.
		switch(vahdat.pointerManager.getGesture()) 
        {
	        case 22:
	        	keyPressed(-4);
				break;    
	        case 24:
	        	keyPressed(-3);
				break;
	        case 23:
	        	keyPressed(-1);
				break;
	        case 21:
	        	keyPressed(-2);
				break;
        }
	}

	private void updateMetrics()
	{
		headerHeight = AppConfig.headerHeight;
		footerHeight = AppConfig.footerHeight;
		// Computes the portrait text height first; updateLayout depends on it.
		offset = AppConfig.screenHeight - headerHeight - footerHeight;
		updateLayout();
	}

	private void setupMenu()
	{
		menu.setBackColor(AppConfig.colorWarm);
		menu.setBorderColor(AppConfig.colorTint);
		
		byte[][] menuItems;
		
		// The chooser shows type-specific items only for screen types 6 and 5; everything else
		// gets the two option rows matching keyPressed's 0 and 1.
		if(isMenuVisible && (screenType == 6))
		{
			byte[][] sureMenu = {
				{10, 18, 6, 13, -33, 98, 111},
				{3, 1, 15, 58, 107, 27, 32, 31, -33, 2, 113, -33, 15, 27, 0, 19, 1, 4},
				{0, 54, 103, 1, 20, -33, 29, 22, 13, 0, 28},
				{-94, -103, -51, -99, -107, -94, -111, -101, -111, -99, -51, -89, -89, -89},
			};
			
			menuItems	=	sureMenu;
		}
		else if(isMenuVisible && (screenType == 5)) 
		{
			byte[][] ayeMenu = {
				{21, 25, 27, 30, -33, 0, 72, 110, 31},
				{18, 114, 13, 15, 41},
				{24, 22, 1, 32, 16, -33, 21, 6, 112},
				{32, 1, 10, 34, 26, 12, 30, -33, -57, 29, 1, -58},
				{18, 114, 13, 15, 41, -33, 21, 25, 6, 58, 36},
				{2, 13, 26, -33, 2, 113, -33, 21, 66, -26, 19, 113},
				{8, 66, 6, 47, 27},
				{5, 25, 17, 33, 22, 1, 4}
			};
			
			menuItems	=	ayeMenu;
		}
		else 
		{
			byte[][] defaultMenu = {
				{5, 92, 33, 33, 13, -33, 18, 27, 24, 41, -33, -57, -56, -58},
				{50, 13, 9, 16, -33, 21, 6, 112, -33, -57, -63, -58}
			};
			
			menuItems	=	defaultMenu;
		}
		
		// The grid size follows the chosen list, and pageIndex restores the last selection.
		menu.initGrid(this, menuItems.length, false, true, false);
		menu.setItemBytes(menuItems);
		menu.setSelected(pageIndex);
	}

	/**
	 * The page itself is loaded on the first paint; path is kept for readEntry.
	 */
	public final void openPage(String pageKey) 
   	{
		// Starts with the chooser open at row 0; updateMetrics runs here so the first paint's
		// loadPage has its sizes.
		this.path	=	pageKey;
		
		isMenuUp 		= 	true;
		isMenuVisible	= 	true;
		pageIndex		=	0;

		updateMetrics();
		setupMenu();
    }
}
