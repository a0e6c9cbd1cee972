import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	private static Image splashImage;
	private static int timeLeft;
	private static int scriptPos;

	private static int[] keyHistory = new int[8];
	private static int stackTop = 0;
	
	private static boolean exiting = false;
	public static volatile boolean running;

	private static int frameDelta = 0;
	public static boolean fullScreen = false;

	public static Graphics graphics;
	
	private static Actor[] actors;
	
	public static Actor player;

	private static int battleState;
	private static Image backgroundImage;
	private static int animIndex;
	private static boolean needsRedraw;
	
	private static int cursor2;
	private static int cursorCol;
	private static byte[] cache;
	private static short[] durations;
	private static boolean hasBonus = false;
	private static boolean busy2 = false;
	private static boolean canUpgrade = false;
	private static boolean gameOver;

	private static short[] sceneIds;
	
	private static String[] labels3;
	private static byte[] mapHeader;
	private static short[] enemyStats;
	private static short bossHp;
	
	private static int currentValue;
	private static int bonusTimer;
	private static int targetIndex;
	private static int fadeLevel;
	private static boolean alertActive;
	/** Array to contain List/Menu Options **/
	private static String[] bannerTexts;
	private static int currentSlot;
	private static String currentMap; 
	private static String musicName; 
	
	/** Image for Drawing **/
	private static Image buffer;
	/** Graphics Context for Image Drawing **/
	private static Graphics bufferGraphics;
	private static TextRenderer cursor;
	private static TextRenderer dialogCache;
	/** While set, the in-game clock does not advance **/
	private static boolean busy;
	private static boolean dayEnded;
	private static boolean autoSave;
	private static TextRenderer dialogScreen; 

	private static int blinkTimer;

	private static int bonusTimer2;
	private static int confirmTimer;
	private static boolean canLoad; 
	
	/** Blink state, toggled while autoSave is set **/
	private static boolean blinkOn;
	private static boolean canBuy;
	private static boolean canEquip;
	private static boolean canUse;
	private static boolean animating;
	private static boolean canRest;

	// Minutes since midnight
	private static int minuteOfDay;

	private static int mpBonus;

	private static int atkBonus;
	private static int defBonus;
	private static int phase2;
	private static int luckBonus;
	private static int expBonus;
	private static Actor activeSprite;
	private static boolean active2;
	private static boolean hasMap;
	private static boolean allowInput;
	private static boolean introDone; 
	public static Actor[] allActors; 

	private static byte[][] frameTable;
	
	private static TextRenderer[] fontCache;
	public static byte[] commandBytes;

	private static int gridHeight;
	private static int gridRows;

	private static int originX;

	private static int originY;

	public static int commandIndex; 
	
	private static int missCount;
	private static byte[] glyphData;
	private static int dataPos;
	private static boolean cheatEnabled;
	public static boolean debugOverlay;
	private static int[] colorPalette;
	
	private static int[] paletteB;
	private static int[] paletteC;
	private static int[] paletteD;
	private static boolean[] doneFlags;
	private static TextRenderer textBox; 
	private static byte[] codes; 
	private static short[] baseStatValues; 
	private static short[][] bossFrames; 

	private static short[][] bossHitboxes; 

	private static long[] entryTimes;

	private static int eventIndex;
	private static Object[] resources; 
	
	private static void onMenuAction(final int keyEvent, final int gameState)
	{
		if(keyEvent == 0)
		{
			if(gameState == stackTop)
			{
				if(anyFlagSet())
					needsRedraw = true;
				final int menuKey;
				// -1 from the key handler leaves the page; a selection opens page 17 only when the
				// list is not empty.
				if((menuKey = handleMenuKeys(bannerTexts.length)) == -1)
					popPage(true);
				else if(menuKey >= 0 && fadeLevel > 0)
				{
					targetIndex = menuKey;
					pushPage(17);
				}
			}
		}
		else if(keyEvent == 4)
		{
			needsRedraw = true;
		}
		else if(keyEvent == 1)
		{
			if(gameState == stackTop && needsRedraw)
			{
				clearStatusBar();
				drawMenu(alertActive ? getString(3) : getString(2), bannerTexts, scriptPos, -10, 0, 121, 37, false);
				drawItemNames(textBox, 1, fadeLevel > 0 ?  0 : 15);
				needsRedraw = false;
			}
		}
		else if(keyEvent == 2)
		{
			// Count the entries to list
			final int count;
			// In alert mode only entries with an id in slot 3 are listed, and indexOfActiveEntry
			// maps list positions to them.
			if(alertActive)
			{
				int tmp = 0;
				for(int i = 0; i < eventIndex; i++)
					if(bossHitboxes[i][3] != -1)
						tmp++;
				count = tmp;
			}
			else
				count = eventIndex;
			fadeLevel = count;
			
			scriptPos = 0;
			needsRedraw = true;
			
			// Preselect the first entry in state 0; the list shows entries newest first
			for(int i = 0; i < eventIndex; i++)
			{
				// Example: with 5 entries, a state 0 entry at i = 1 is shown at list position 3.
				if(bossHitboxes[i][0] == 0)
				{
					scriptPos = eventIndex - 1 - i;
					break;
				}
			}
			
			bannerTexts = new String[fadeLevel];

			for(int i = 0; i < fadeLevel; i++)
			{
				final int index = alertActive ? indexOfActiveEntry(i) : eventIndex - 1 - i;
				
				if(bossHitboxes[index][3] != -1)
				{
					{
						// Allocated once per visit and cleared on exit; indexed by list position,
						// not entry index.
						if(doneFlags == null)
							doneFlags = new boolean[fadeLevel];
					}
					switch (codes[bossHitboxes[index][3]])
					{
						case 1:
							bossHitboxes[index][0] = 2;
							break;
						case 2:
							bossHitboxes[index][0] = 2;
						break;	
					}
					// The entry counts as done when its state is 2
					doneFlags[i] = (bossHitboxes[index][0] == 2);
				}
				bannerTexts[i] = formatDate(entryTimes[index]) + " " + labels3[bossFrames[index][1]];
			}
			
			currentSlot = scriptPos;
			targetIndex = scriptPos;
		}
		else if(keyEvent == 3)
		{
			gameOver = true;
			doneFlags = null;
		}

	}
	
	/** Moves back or forward through the pages of the current text **/
	private static boolean handleKeys()
	{
		if(hasFlag(131076))
		{
			if (bossHp - 1 >= 0)
			{
				// enemyStats holds the start offsets of earlier pages with bossHp as its top;
				// going back restores the last one.
				currentValue = enemyStats[--bossHp];
			}
			needsRedraw = true;
		}
		else if(hasFlag(1048832))
		{
			// bonusTimer is -1 when the current page reaches the end of the text.
			if (bonusTimer != -1)
			{
				enemyStats[bossHp++] = (short) currentValue;
				// Keep the page history within its 30 slots
				if (bossHp == 30)
				{
					// At 30 the top stays at 29, so further pages overwrite the last slot instead
					// of running past the array.
					bossHp--;
				}
				currentValue = bonusTimer;
			}
			
			needsRedraw = true;
		}
		
		return needsRedraw;
	}
	
	private static void updateSoftKeys()
	{
		if(needsRedraw || fullScreen)
		{
			// In alert mode the text starts one character past the marker from string 7, not at
			// currentValue.
			final String star = getString(7);

			drawMenu(musicName, null, -1, -10, 0, 119, 0, false);
            
            // Draw the text from the current position and remember where the next page starts
            bonusTimer = textBox.wrapText(graphics, currentMap, alertActive? (currentMap.indexOf(star) + star.length() + 1) : currentValue, currentMap.length(), 4, 11, 117, 106, 8, 0);
            
            needsRedraw = false;
		}

	    // Back arrow when not at the first page, forward arrow while more text remains.
	    drawArrows(currentValue != 0, bonusTimer != -1);
	}
	
	private static void setTitleAndText(final String title, final String text)
	{
		currentValue = 0;
		// Reset the page history to the 30 slots that handleKeys assumes.
		enemyStats = new short[30];
		bossHp = 0;
		musicName = title;
        currentMap = text;
        needsRedraw = true;
	}
	
	private static void handleStateEvent(final int keyEvent, final int gameState)
	{
		if(keyEvent == 0)
		{
			if(fullScreen)
			{
				// The fullScreen frame only pushes a page and returns, so no time passes on it;
				// pages 13, 16 and 27 on top are left in place.
				if (keyHistory[stackTop] != 13 
						&& keyHistory[stackTop] != 16
						&& keyHistory[stackTop] != 27)
					pushPage(13);
				fullScreen = false;
				return;
			}
			
			// Do not advance time when busy
			if(!busy)
			{
				mpBonus -= frameDelta;
	            
				if(autoSave)
				{
					if(blinkTimer <= 0)
					{
	                    blinkOn = !blinkOn;
	                    blinkTimer = 50;
					}
					else
						blinkTimer -= frameDelta;
	                
	                // Ends the blinking with the element visible.
	                if ((bonusTimer2 -= frameDelta) <= 0) 
					{
						autoSave = false;
	                    blinkOn = true;
					}
				}
				
				// Only one minute is added per update, so after a long frame mpBonus can stay
				// negative and the clock catches up over later frames; canRest forces one minute
				// even when no time is owed.
				if(mpBonus < 0 || canRest)
				{
					// One in-game minute = 1500ms
					mpBonus += 1500;
					
					setDate(0, 0, 1);
					// 分钟数 = Minute + 60 * Hour
					minuteOfDay = getCalendarField(0L, Calendar.HOUR_OF_DAY) * 60 + getCalendarField(0L, Calendar.MINUTE);
				    
	                // Example: 14:35 gives 875. The ranges overlap, so between 120 and 240 with
	                // canUse set the night block runs last and leaves sequence 1.
	                if (minuteOfDay >= 120 && minuteOfDay < 720) 
	                {
	                	Actor.isBoosted = true;
	                	if(player.effectWidget == null)
							player.selectWidget(4);
	                	if(player.effectWidget.sequenceIndex != 0)
	                		player.effectWidget.setSequence(0);
	                }	
	                if (minuteOfDay >= 240 && minuteOfDay < 720) 
	                {
	                	if (canEquip)
	                	{
	                		// canEquip is cleared here, so the stat drop happens once per set;
	                		// canUse below works the same way.
	                		setValue(2, baseStatValues[2] - 5);
			            	gameOver = true;
	                		canEquip = false;
	                		canLoad = true;
	                	
	                		busy = true;
	                		Actor.isBoss = true;
			            	confirmTimer = 2000;
	                	}
	                }
	                if (minuteOfDay >= 360 && minuteOfDay < 720) 
	                {
	                	// canLoad set by either penalty above blocks this reset for the current
	                	// day.
	                	if (dayEnded && !canLoad)
	                	{
		                	dayEnded = false;
		                	Actor.isBoosted = false;
	                		for(int i = 0; i < 29; i++)
	                			cache[i] = 0;
	                		atkBonus = 0;
	                		replacePage(9, true);
		                	introDone = true;
	                	}
	                }
	                
	                if ((minuteOfDay >= 1200 || minuteOfDay <= 240) && canUse)
	                {
	                	Actor.isScrolling = true;
	                	
	                	if(player.effectWidget == null)
							player.selectWidget(4);
	                	
	                	if(player.effectWidget.sequenceIndex != 1)
	                		player.effectWidget.setSequence(1);
	                }
	                if ((minuteOfDay >= 1380 || minuteOfDay <= 120) && canUse)
	                {
	            		setValue(1, baseStatValues[1] - 5);
	            		
	            		gameOver = true;
	            		canUse = false;
	            		canLoad = true;
	            	
	                	busy = true;
	            		Actor.isBoss = true;
	                	
		            	confirmTimer = 2000;
	                }
	            }
				
				canRest = false;
				
			}
			// The clock above runs whether or not this state is on top; only the page push depends
			// on it.
			if(gameState == stackTop)
				pushPage(9);
		}
		else if(keyEvent == 1)
		{
			if(buffer != null)
			{
				graphics.drawImage(buffer, 0, 24, 20);
	            // gameOver marks the status panel for one redraw.
	            if(gameOver)
	            {
	                drawStatusPanel();
	                gameOver = false;
	            }
			}
		}
		else if(keyEvent == 2)
		{
			gameOver = true;
			
			dayEnded = true;
			
			dialogScreen = new TextRenderer(4203228);

			cursor = new TextRenderer(4202788);

			retainResource(6);
			reloadResources();
			
			dialogScreen.posX = 8;
			dialogScreen.posY = 128;
			dialogScreen.setSequence(0);
			
			cursor.setSequence(1);
			
			autoSave = false;
			
			animating = false;
		}
		else if(keyEvent == 3)
		{
			releaseResources();
			
			dialogCache.release();
			// dialogCache must be set before this state exits.
			dialogCache = null;
			
			releaseResource(6);
			
			reloadResources();
		}
	}
	
	
	private static void handleSceneEvent(final int keyEvent, final int gameState)
	{
		if(keyEvent == 0)
		{
			timeLeft -= frameDelta;
			if(gameState == stackTop)
			{
				// Loading is spread over frames: phase 0 waits one frame, phase 1 runs one step
				// per update (header, room drawing, one object per step, then actors), phase 2
				// creates the player widgets, and phase 3 pops this page.
				switch (phase2)
				{
					case 0:
						phase2++;
					break;
					
					case 1:
						final int step = defBonus;
						final int sceneSlot = atkBonus;
						if(step == 0)
						{
							// Load the scene data and read its header
							missCount = 0;
							commandIndex = sceneSlot;
							Actor.slotMask = 0;
							
							retainResource(sceneIds[sceneSlot]);
							retainResource(1);
							reloadResources();
							
							// glyphData keeps the loaded bytes reachable after the resource is
							// released just below.
							glyphData = (byte[]) resources[sceneIds[sceneSlot]];
							releaseResource(sceneIds[sceneSlot]);
							
							reloadResources();
							System.gc();
							
							dataPos = 0;
							
							// Header bytes are read unsigned (0..255): grid height, grid rows,
							// origin x, origin y, then two start values.
							gridHeight = glyphData[dataPos ++] & 0xff;
							gridRows = glyphData[dataPos ++] & 0xff;
							
							originX = glyphData[dataPos ++] & 0xff;
							originY = glyphData[dataPos ++] & 0xff;
							
							if(introDone || canBuy)
							{
								// The two stored start values are skipped so dataPos stays aligned
								// with the object data that follows.
								expBonus = luckBonus = 4;
								dataPos += 2;
								canBuy = false;
							}
							else
							{
								expBonus = glyphData[dataPos ++] & 0xff;
								luckBonus = glyphData[dataPos ++] & 0xff;
								cheatEnabled = false;
							}
							
							frameTable = new byte[gridRows][gridHeight];
							
							// -1 marks every grid cell as empty.
							for(int i = 0; i < frameTable.length; i++)
								for(int j = 0; j < frameTable[i].length; j++)
									frameTable[i][j] = -1;
						}
						else if(step == 1)
						{
							// Draw the room into the off-screen buffer
							if(buffer == null)
								buffer = Image.createImage(128, 91);
							bufferGraphics = buffer.getGraphics();
							
							bufferGraphics.setColor(0);
							bufferGraphics.fillRect(0, 0, 128, 128);
							
							final int left = originX + 10;
							final int top = originY - 40 - 2 - 6 + 20;
							// Each grid unit is 16 pixels and half of that is used, e.g. 6 rows
							// give rowsHalf 48.
							final int rowsHalf = (gridRows << 4) / 2;
							final int colsHalf = (gridHeight << 4) / 2;
							fillScreen(0);
							
							// Floor
							bufferGraphics.setColor(paletteB[commandIndex]);
							bufferGraphics.fillRect(left - rowsHalf, 48 + top, rowsHalf + colsHalf, (rowsHalf + colsHalf) / 2);
							drawStripedBar(bufferGraphics, 0, colsHalf, left - rowsHalf - 6, top + 6 + 40 + rowsHalf / 2, 6 + colsHalf, true, false);
							drawStripedBar(bufferGraphics, 0, rowsHalf, left + colsHalf + 6 - 2, top + 6 + 40 + colsHalf / 2, 6 + rowsHalf, false, false);
							
							// Top edges of the walls
							if(commandIndex != 5)
							{
								if(commandIndex == 4)
									drawStripedBar(bufferGraphics, colorPalette[5], 6, left, top, colsHalf + 6, true, false);
								else
								{
									drawStripedBar(bufferGraphics, colorPalette[4], 6, left, top, colsHalf + 6, true, false);
									drawStripedBar(bufferGraphics, colorPalette[4], 6, left - 2, top, rowsHalf + 6, false, false);
								}
							}
							
							// Walls
							stripeBar(bufferGraphics, paletteD[commandIndex], left, top, colsHalf, true);
							stripeBar(bufferGraphics, paletteC[commandIndex], left, top, rowsHalf, false);
							
							if(commandIndex != 5)
							{
								drawStripedBar(bufferGraphics, 6579300, 2, left, top + 6 + 40, colsHalf, true, false);
								drawStripedBar(bufferGraphics, 6579300, 2, left - 2, top + 6 + 40, rowsHalf, false, false);
							}
							
							drawStripedBar(bufferGraphics, 6579300, 6, left - rowsHalf - 6, top + 6 + 40 + rowsHalf / 2, 6 + colsHalf, true, false);
							drawStripedBar(bufferGraphics, 6579300, 6, left + colsHalf + 6 - 2, top + 6 + 40 + colsHalf / 2, 6 + rowsHalf, false, false);
							
							drawStripedBar(bufferGraphics, colorPalette[4], 42, left - rowsHalf - 6, top + 4 + rowsHalf / 2, 6, true, false);
							drawStripedBar(bufferGraphics, colorPalette[4], 42, left + colsHalf, top + 6 + colsHalf / 2, 6, true, true);
							
							// This count byte fixes how many object steps follow, so it must be
							// read before any step >= 2.
							fontCache = new TextRenderer[glyphData[dataPos ++] & 0xff];
						}
						// Read one scene object per step
						else if(step >= 2 && step < 2 + fontCache.length)
						{
							final int fontIndex = step - 2;
							fontCache[fontIndex] = new TextRenderer();
							final TextRenderer sprite = fontCache[fontIndex];
							final byte[] aux = sprite.auxBytesA = new byte[4];
							
							dataPos = sprite.readState(glyphData, dataPos);
							
							// Example: object 0 gets 16, object 3 gets 64.
							sprite.extraValue = (fontIndex << 4) + 16;
							
							// Shift into the buffer's coordinates
							sprite.posY += 44;
							// The same +10 and +44 offsets are applied to the aux bytes and to the
							// player start.
							sprite.posX += 10;
							
							final byte mode = glyphData[dataPos ++];

							sprite.setFlag(512, mode == 0 ? false : true);
							// Objects with a nonzero mode are baked into the buffer 24 pixels up;
							// mode 1 objects are also flagged and released since only their drawn
							// image is needed. Mode 0 objects are counted in missCount.
							if (mode != 0)
							{
								final int frame = glyphData[dataPos ++] & 0xff;
								// The frame is left undrawn only for object 11 in scene 0 while
								// hasBonus is set.
								if ((!hasBonus || fontIndex != 11) || sceneSlot != 0) 
								    sprite.drawFrame(bufferGraphics, frame, sprite.posX, sprite.posY - 24, sprite.hasFlag(32) ? 1 : 0);
								
								 if (mode == 1) 
								 {
								     sprite.setFlag(1, true);
								     sprite.release();
								 }
							}
							else
								missCount ++;					 	
							
							++dataPos;
							
							final byte hasAux = glyphData[dataPos ++];
						 	if (hasAux != 0) 
						 	{
						 		final byte auxId = glyphData[dataPos ++];
						 		// The first byte holds the id, followed by mapHeader[auxId] data
						 		// bytes.
						 		final byte[] auxData = new byte[mapHeader[auxId] + 1];
						 		auxData[0] = auxId;
						 		for (int k = 1; k < auxData.length; k++)
						 		{
						 			auxData[k] = glyphData[dataPos ++];
						 		}
						 		sprite.auxBytesB = auxData;
						 	}
						 	
						 	try
						 	{
							 	// If these reads run past the data, the exception is printed and
							 	// the remaining aux bytes stay 0.
							 	aux[0] = (byte)(10 + glyphData[dataPos ++]);
							 	aux[1] = (byte)(44 + glyphData[dataPos ++]);
							 	
							 	aux[2] = glyphData[dataPos ++];
							 	aux[3] = glyphData[dataPos ++];
						 	}
						 	catch (Exception e)
						 	{
						 		e.printStackTrace();
						 	}
						}
						// Actor initialisation
						else
						{
							releaseResource(sceneIds[sceneSlot]);
							reloadResources();
							
							allActors = new Actor[actors.length];
							
							int counter = 0;
							debugOverlay = true;
							
							for (int i = 0; i < actors.length; i++)
							{
								// Each actor's task stack is emptied before state 2 is pushed.
								actors[i].taskTop = 0;
								actors[i].pushState(2);
							}
							
							if(hasMap)
							{
								activeSprite.setFlag(256, true);
								activeSprite.updatePosition();
							}
							
							if(sceneSlot == 5)
								actors[0].currentWidget.drawFrame(bufferGraphics, 106, 0, 50, 0);
							
							// Dropping the reference lets the scene bytes be collected after
							// loading.
							glyphData = null;
							
							phase2++;
						}
						defBonus ++;
					  break;
					
					case 2:
		                if (player.specialWidget == null) 
		                {
		                    player.specialWidget = new TextRenderer();
		                    player.specialWidget.configure(2724, null, null, null, 0);
		                }
		                
		                if (player.effectWidget == null) 
						{
		                    player.effectWidget = new TextRenderer();
				   		    player.effectWidget.initialize(4203520);
		                }
		                
		                phase2++;
					  break;
				}
				
				// Loading finished
				if(phase2 == 3)
				{
					fullScreen = false;
					popPage(true);
				}
			}
		}
		else if(keyEvent == 1)
		{
			fillScreen(0);

			if(introDone && timeLeft > 0)
			{
				if(introDone)
				{
					final String tips = getString(canBuy ? 22 : 23);

					textBox.drawString(graphics, tips, 64, 64, 8, 1);
					player.currentWidget.setFlag(1, true);
				}
			}
			else
			{
				graphics.setColor(16759452);
				final int totalFrames = (fontCache != null ? fontCache.length : 22) + 3;
				// Progress runs from half to full, e.g. with 10 objects totalFrames is 13 and the
				// bar shows (defBonus + 13) / 26, full once all 13 steps are done; 22 stands in
				// for the count until step 1 reads it.
				drawProgress(defBonus + totalFrames, totalFrames << 1, getString(24), 0, 104, true);
			}

		}
		else if(keyEvent == 2)
		{
			releaseResources();
			
			// Actor 0 keeps flag 256.
			for (int i = 1; i < actors.length; i++)
				actors[i].setFlag(256, false);
			
			FontData.closeAll();
			
			phase2 = defBonus = 0;
			
			gameOver = true;
			
			allowInput = false;
			
			// timeLeft, counted down every update, keeps the tip text on screen for 2000 ms before
			// the progress bar returns.
			if(introDone)
				timeLeft = 2000;
		}
		else if(keyEvent == 3)
		{
			active2 = true;
			
			fillScreen(0);
			
			drawProgress(10, 10, getString(24), 0, 104, true);
			
			// Place the player at the scene's start position
			player.posX = originX - (luckBonus << 3) + (expBonus << 3) + 10;
			// With both start values at 4 this places the player at originX + 10, originY + 76; x
			// shifts 8 per step of expBonus - luckBonus, y by 4 per step of their sum.
			player.posY = originY + (luckBonus << 2) + (expBonus << 2) + 44;

			FontData.closeAll();
		}
	}
	
	
}
