/**
 * Draws the heads-up display each frame from static state: the player's HP, MP and experience
 * bars, the money counter, skill slots with cooldown shading, stacked player messages, a scrolling
 * ticker, a retry caption and a minimap of the player, tasks, monsters and deferred objects. The
 * top and bottom bars slide with one shared offset, nBarX, which update animates before it draws
 * anything. update reads frame indices from ui, so loadLayout should run before it. setMessage and
 * refreshRetryText supply text that update paints later. reset clears the cached sprite bank and
 * slot renderer so that update fetches or creates them again.
 */
public class Hud
{
	private static Renderer canvas;
	private static Renderer barText;

	/**
	 * Layout values from the HUD HEAD entry, as update uses them: index 0 is the sprite id, 1 to 4
	 * are the background, HP, MP and experience frames, and 5 and 6 are the bar position.
	 */
	private static int[] ui;

	/**
	 * Height of the top strip that is cleared before the bars are redrawn (the first BARS value);
	 * 0 turns off the clearing and the redraw gating.
	 */
	static int bw;
	static int bh;

	private static int mungshi=0;

	/**
	 * Slide offset shared by the top and bottom bars: 0 means shown and nLimitX means hidden;
	 * during the hold wobble it swings between -2 and 2.
	 */
	private static int nBarX=0;
	static boolean flagBarHide=false;
	static boolean flagBarHold=false;
	private static int nBarHoldCnt=0;
	private static int nFlatTime=1;
	private static int nBarStep=1;
	private static boolean flag=false;
	private static int step=40;
	private static int step2=5;
	private static int plus=1;
	private static int mungshi_x=80;
	private static int mungshi_tx=GameUtil.screenWidth;
	private static int nLimitX=60;

	private static SpriteBank uiLayer;
	private static int slotAnim=0;
	private static int slotMax=0;
	private static int slotCount=0;
	private static int messageY=GameUtil.screenHeight-50;
	private static int messageWidth=GameUtil.screenWidth;
	private static ScrollText messageBox;

	private static int messageX=680;
	static String[] messages;
	private static int messageIndex=0;
	static boolean s_nFlash=false;
	private static int flashCount=0;

	private static int[] clp;
	private static int[] clp1;
	private static int[] clp2;
	private static int RsrcIdOld=0;
	private static boolean UpdateFlag=false;
	static boolean status_redraw;

	private static StringBuffer month_buf=new StringBuffer();

	/**
	 * Runs only once, because a non-null ui returns at once; a missing BARS entry gives 0 for both
	 * sizes, negative sizes are clamped to 0, and the section is released after parsing.
	 */
	static void loadLayout()
	{ 
		if (ui != null)
			return;
		ResourceLoader2 loader = ResourceLoader2.getInstance();
		String s = loader.getValue("HUD", "HEAD");
		ui = ResourceLoader2.parseInts(s, 0, ",", 0);
		s = loader.getValue("HUD", "BARS");
		if (s == null)
		{
			bh = bw = 0;
		} else
		{
			int i[] = ResourceLoader2.parseInts(s, 0, ",", 2);
			bw = i[0];
			bh = i[1];
			if (bw < 0)
				bw = 0;
			if (bh < 0)
				bh = 0;
		}
		loader.release("HUD");
	}

	static void update()
	{
		if(GameFlow.player==null)
			return;
		// Hold wobble: nBarX steps by nBarStep, turning at -2 and 2, and each turn is counted;
		// from 0 it goes -1, -2 (count 1), then up to 2 (count 2), and because 2 exceeds nFlatTime
		// the wobble ends at 0. The turn checks use equality, so each step has to land exactly on
		// ±2.
		if (flagBarHold)
		{
			if (flag)
			{
				if ((nBarX += nBarStep) == 2)
				{
					flag = false;
					nBarHoldCnt += 1;
				}
			} else
			{
				if ((nBarX -= nBarStep) == -2)
				{
					flag = true;
					nBarHoldCnt += 1;
				}
			}
			if (nBarHoldCnt > nFlatTime)
			{
				nBarHoldCnt = 0;
				flagBarHold = false;
				nBarX = 0;
			}
		} else
		{
			// While showing, the offset shrinks by an accelerating step2 (5, 6, 7 and so on),
			// snaps to 0 and then starts the hold wobble; while hiding, step2 grows before each
			// addition and the offset is clamped to nLimitX.
			if (!flagBarHide)
			{
				if (nBarX > 0)
				{
					nBarX -= step2;
					if (nBarX <= 0)
					{
						nBarX = 0;
						step2 = 5;
						flagBarHold = true;
					}
				} else
				{
					nBarX = 0;
					step2 = 5;
				}

				if (mungshi > 0)
					mungshi -= step;
				step2 += plus;
			} else
			{
				step2 += plus;
				if (nBarX < nLimitX)
					nBarX += step2;
				else
				{
					nBarX = nLimitX;
					step2 = 5;
				}
				if (mungshi < mungshi_tx)
					mungshi += step;
			}
		}

		// Once the bars are fully hidden, nothing is drawn this frame, not even the slots,
		// messages or minimap.
		if (nBarX >= nLimitX)
			return;
		int i=GameUtil.frameTime;
		if(canvas!=null) {
			canvas.update(i);
		}

		i = -nBarX;
		boolean statusVisible = true;
		if (bw > 0)
		{
			// With a strip height set, the bars and money are drawn only on frames where a redraw
			// is requested; on other frames the earlier pixels are left in place.
			if(status_redraw || GameFlow.barDirty)
			{
				status_redraw=false;
				GameUtil.graphics.setClip(0, 0, GameUtil.screenWidth, bw);
				GameUtil.graphics.setColor(0);
				GameUtil.graphics.fillRect(0, 0, GameUtil.screenWidth, bw);
			} else
			{
				// the status bars are only drawn when a redraw is requested
				statusVisible = false;
			}
		}
		if (statusVisible && ui != null)
		{
			if (uiLayer == null)
				uiLayer = ResourceLoader.getSprite(ui[0]);
			if (barText == null)
			{
				barText = new Renderer();
				barText.setLayer(ResourceLoader.getSprite(72));
			}

			int cur_hp = 0;
			int max_hp = 0;
			int l = ui[5];
			int i1 = ui[6] + i;

			if (uiLayer != null)
			{
				uiLayer.drawFrame(GameUtil.graphics, ui[1], l, i1, 0, 0, 0);

				cur_hp = PlayerActor.hp;
				max_hp = PlayerActor.maxHp;


				if (clp == null)
				{
					clp = new int[4];
					uiLayer.getFrameBounds(clp, ui[2], 0, 0, 0);
				}
				// Fill width is the frame width scaled by hp/maxHp, so maxHp must be nonzero. For
				// example, a 100 px frame with 30 of 120 HP clips the HP frame to 25 px.
				int l1 = (clp[2] - clp[0]) * cur_hp / max_hp;
				int i2 = clp[3] - clp[1];
				int i3 = l + clp[0];
				int j3 = i1 + clp[1];
				GameUtil.graphics.setClip(i3, j3, l1, i2);
				uiLayer.drawFrame(GameUtil.graphics, ui[2], l, i1, 0, 0, 0);


				cur_hp = PlayerActor.mp;
				max_hp = PlayerActor.maxMp;
				if (clp1 == null)
				{
					clp1 = new int[4];
					uiLayer.getFrameBounds(clp1, ui[3], 0, 0, 0);
				}
				l1 = (clp1[2] - clp1[0]) * cur_hp / max_hp;
				i2 = clp1[3] - clp1[1];
				i3 = l + clp1[0];
				j3 = i1 + clp1[1];
				// Under the MP clip, the ui[2] frame is drawn and then the ui[3] frame.
				GameUtil.graphics.setClip(i3, j3, l1, i2);
				uiLayer.drawFrame(GameUtil.graphics, ui[2], l, i1, 0, 0, 0);
				uiLayer.drawFrame(GameUtil.graphics, ui[3], l, i1, 0, 0, 0);


				int k2 = PlayerActor.exp;
				// A change in experience sets UpdateFlag, so the text animation below plays until
				// it reports finished.
				if (RsrcIdOld != k2)
				{
					UpdateFlag = true;
					RsrcIdOld = k2;
				}
				max_hp = PlayerActor.nextExp;
				cur_hp = PlayerActor.levelExp;
				if (clp2 == null)
				{
					clp2 = new int[4];
					uiLayer.getFrameBounds(clp2, ui[4], 0, 0, 0);
				}
				// Progress is measured within the current level: with levelExp 100, nextExp 200,
				// exp 150 and an 80 px frame, the fill is 40 px. A zero or negative span draws the
				// bar full.
				if (max_hp - cur_hp > 0)
					l1 = (clp2[2] - clp2[0]) * (k2 - cur_hp) / (max_hp - cur_hp);
				else
					l1 = clp2[2] - clp2[0];
				i2 = clp2[3] - clp2[1];
				i3 = l + clp2[0];
				j3 = i1 + clp2[1];
				GameUtil.graphics.setClip(i3, j3, l1, i2);
				uiLayer.drawFrame(GameUtil.graphics, ui[4], l, i1, 0, 0, 0);


				GameUtil.graphics.setClip(0, 0, 240, 320);
				if (barText != null && UpdateFlag)
				{
					barText.setAction(0, 1);
					// The experience text sits 4 px right of the filled end of the bar and 10 px
					// below the bar's bottom edge.
					barText.setPosition(l + clp2[0] + l1 + 4, i1 + clp2[1] + 10 + i2);
					barText.update(GameFlow.lastFrameTime);
					barText.draw();
					if (barText.isFinished())
						UpdateFlag = false;
				}
			}



			GameUtil.graphics.setClip(0, 0, 240, 320);
			int j2 = PlayerActor.money;
			int j1 = l + 72;
			int l2 = i1;

			String s = String.valueOf(j2);
			int len = s.length();
			int x = 0;
			SpriteBank layer;
			if ((layer = ResourceLoader.getSprite(ui[0])) != null && len !=  0)
			{
				int digitWidth = 0;
				// digit frames start at frame 78
				for (int i3 = 0; i3 < len; i3++)
				{
					// Subtracting 48 (the code of '0') maps each digit d to frame 78+d, so 305
					// draws frames 81, 78 and 83. The first digit's width is reused for every
					// digit, with a 1 px gap.
					int k = 78 + s.charAt(i3) - 48;
					layer.drawFrame(GameUtil.graphics, k, j1 + x, l2, 0, 0, 0);
					if (digitWidth == 0)
						digitWidth = layer.getFrameWidth(k);
					x += digitWidth + 1;
				}

			}
			GameFlow.refreshBar();
		}

		GameFlow.player.drawOverlay();
		// The bottom bar moves down as the bars hide. The slots below are drawn at 296 + 2*nBarX,
		// because top already includes nBarX once.
		i = 320 + nBarX;
		if (uiLayer == null)
			uiLayer = ResourceLoader.getSprite(ui[0]);
		SpriteBank layer1=ResourceLoader.getSprite(5);
		if (layer1 != null)
		{
			if (canvas == null)
				canvas = new Renderer();
			canvas.setLayer(layer1);
		}
		if(uiLayer!=null){
			uiLayer.drawFrame(GameUtil.graphics, 92, 0, i, 0, 0, 0);
		}
		int m = 0;

		slotCount = GameFlow.player.getSlotCount();
		for (int k = 0; k < slotCount; k++)
		{
			// Skill data index 22 gives the slot's animation action and index 3 its full cooldown.
			int[] p = Creature.getSkillData(PlayerActor.slotIds[k]);
			slotAnim = p[22];
			slotMax = p[3];
			int l = 59 + k * 34;
			int top = i - 24;
			if(canvas!=null){
				canvas.setAction(slotAnim, -1, true);
				canvas.setPosition(l, top + nBarX);
				canvas.draw();
			}
			if(uiLayer!=null){
				uiLayer.drawFrame(GameUtil.graphics, k + 93, l, top + nBarX, 0, 0, 0);
			}

			int i4;
			// The shaded height is the part of an 18 px slot given by (slotMax - cooldown) /
			// slotMax; with slotMax 60 and cooldown 15, 45*18/60 shades 13 px.
			if ((i4 = slotMax - GameFlow.player.getSlotCooldown(k)) > 0)
			{
				int j4 = 0;
				j4 = i4 * 18 / slotMax;


				// darken the part of the slot still cooling down
				GameUtil.setAlphaColor(0xaf000000);
				GameUtil.fillAlphaRect( GameUtil.graphics, l, top + nBarX, 18, j4);
			}

		}

		int l3 = 0;
		int k = 0;
		int j5 = 14;

		// Both message lists are walked from the last index down, skipping nulls. The first entry
		// found gets 0 as its third argument and the rest get 14. Bottom messages stack upward 16
		// px at a time from y 240, and top messages stack downward 20 px at a time from y 70, all
		// at x 5.
		if (PlayerActor.bottomMessages != null)
		{
			m = 0;
			for (k = PlayerActor.bottomMessages.length - 1; k >= 0; k--)
			{
				if (PlayerActor.bottomMessages[k] == null)
					continue;
				if (l3 < 1)
				{
					l3 = 1;
					j5 = 0;
				} else
				{
					j5 = 14;
				}
				ScrollText.drawTextWithFont( GameUtil.graphics, PlayerActor.bottomMessages[k], j5,5,  320 - mungshi_x - (m << 4), 20);
				m++;
			}

		}

		if (PlayerActor.topMessages != null)
		{
			l3 = 0;
			m = 0;
			for (k = PlayerActor.topMessages.length - 1; k >= 0; k--)
			{
				if (PlayerActor.topMessages[k] == null)
					continue;
				if (l3 < 1)
				{
					l3 = 1;
					j5 = 0;
				} else
				{
					j5 = 14;
				}
				ScrollText.drawTextWithFont( GameUtil.graphics, PlayerActor.topMessages[k], j5,5,  70 + m * 20, 20);
				m++;
			}

		}
		int k4 =  0 -  mungshi;
		int j3 = messageY;
		GameUtil.graphics.setClip(0, j3, GameUtil.screenWidth, 22);
		// While flashing, every second call fills the ticker white; flashCount reaches 2, 4 and 6,
		// and at 6 the flash ends, so three white frames are drawn.
		if (s_nFlash)
		{
			if ((++flashCount) % 2 == 0)
			{
				if (flashCount > 4)
				{
					flashCount = 0;
					s_nFlash = false;
				}
				GameUtil.graphics.setColor(0xffffff);
				GameUtil.graphics.fillRect(k4, j3, messageWidth, 22);
			}
		} else
		{
			ScriptPlayer.drawFrame(k4, j3, messageWidth, 22, 1, false);
		}
		int i5 =  0 +  mungshi;

		// Uses text messageX when no message is set or the first message is empty.
		if (messages == null)
			setMessage(ResourceLoader.getText(messageX));

		if ((messages != null) && (messages[0] == null || messages[0].length() == 0))
			setMessage(ResourceLoader.getText(messageX));

		if (messageBox == null)
		{
			messageBox = ScrollText.create(messages[0], i5, j3 + 3, messageWidth, 22, 3, 2, 20);
			messageBox.setForceScroll(true);
		} else
		{
			// The box is built once from messages[0]; after that it is rebuilt only when the
			// current message's text differs from what it shows.
			if (!messageBox.getText().equals(messages[messageIndex]))
			{
				if (messages[messageIndex] != null)
					messageBox.setText(messages[messageIndex]);
			}
		}
		messageBox.setPosition(i5, j3 + 3);
		messageBox.update();

		// when the text has scrolled out, move on to the next message
		if (messageBox.getScrollX() + messageBox.getTextExtent() < 0)
		{
			messageIndex++;
			messageBox.setScrollX( messageBox.getWidth());
			if (messageIndex >= messages.length ||
					(messages[messageIndex] == null))
			{
				messageIndex = 0;
			}
		}
		ScrollText.setColorIndex(15);
		messageBox.paint();
		// The retry caption is centred at x 235 and rises with the top bar; the minimap below is a
		// 40x20 box at x 195, with y 16 px under the caption.
		int j7 = 3 - nBarX;
		int i7 = 235;
		int i6 = 40;
		l3 =  20;
		int i3 = j7 + 16;
		if (month_buf.length() != 0)
		{
			ScrollText.setColorIndex(0);
			ScrollText.drawTextCentered(GameUtil.graphics, 
					month_buf.toString(), i7, j7, 24);
		}
		//miniMap
		i7 = 195;
		j5 = i3;
		GameUtil.setAlphaColor(0xaf000000);
		GameUtil.fillAlphaRect(GameUtil.graphics, i7, j5, i6, l3);
		//miniBox
		GameUtil.graphics.setColor(0);
		GameUtil.graphics.drawRect(i7 - 1, j5 - 1, i6 + 2, l3 + 2);
		GameUtil.graphics.setColor(0xffffff);
		GameUtil.graphics.drawRect(i7 - 1, j5 - 1, i6 + 1, l3 + 1);
		//player
		if (GameFlow.player != null)
		{
			// Each minimap pixel stands for 16 world pixels (>> 4), with y shifted up by 5. The
			// 2x2 marker size set here is also used by the task squares below.
			int px = i7 + (GameUtil.toPixel(GameFlow.player.posX) >> 4);
			j7 = j5 + (GameUtil.toPixel(GameFlow.player.posY) >> 4) - 5;
			i6 = l3 = 2;

			GameUtil.graphics.setColor(0xff00);
			GameUtil.graphics.fillRect(px, j7, i6, l3);
			GameUtil.graphics.setColor(0xffffff);
			GameUtil.graphics.drawRect(px - 1, j7 - 1, i6 + 1, l3 + 1);
		}

		//Task
		if (GameStage.lateList != null)
			for (m = 0; m < GameStage.lateList.length; m++)
			{
				TaskActor task;
				if ((task = (TaskActor) GameStage.lateList[m]) == null)
					break;

				if (task != null && task.type == 7)
				{
					continue;
				}
				int xx=GameUtil.toPixel(task.posX);
				int yy=GameUtil.toPixel(task.posY);
				if(MapLoader.isInside(xx,yy))
				{
					int x = i7 + (GameUtil.toPixel(task.posX) >> 4);
					int y = j5 + (GameUtil.toPixel(task.posY) >> 4) - 5;
					SpriteBank spr_task = ResourceLoader.getSprite(41);

					if (task.badge != null)
					{
						int l8 = task.badge.getAction();
						if (l8 == 11)
						{
							if (spr_task != null)
								spr_task.drawFrame(GameUtil.graphics, 44, x, y, 0, 0, 0);
							else
								ScrollText.drawTextWithFont( GameUtil.graphics, "?", 14, x, y, 6);
						} else if (l8 == 10)
						{
							if (spr_task != null)
								spr_task.drawFrame(GameUtil.graphics, 45, x, y, 0, 0, 0);
							else
								ScrollText.drawTextWithFont(GameUtil.graphics, "?", 1, x, y, 6);
						} else if (l8 == 9)
						{
							if (spr_task != null)
								spr_task.drawFrame(GameUtil.graphics, 46, x, y, 0, 0, 0);
							else
								ScrollText.drawTextWithFont(GameUtil.graphics, "!", 1, x, y,  6);
						}
					} else
					{
						GameUtil.graphics.setColor(0xf26521);
						GameUtil.graphics.fillRect(x, y, i6, l3);
					}
				}
			}

		if (GameStage.hotList != null)
			for (m = 0; m < GameStage.hotList.length && GameStage.hotList[m] != null; m++)
			{
				if (GameStage.hotList[m].isHidden())
				{
					continue;
				}
				Actor2 actor2=GameStage.hotList[m];
				int xx=GameUtil.toPixel(actor2.posX);
				int yy=GameUtil.toPixel(actor2.posY);
				if (MapLoader.isInside(xx,yy))
				{
					int x = i7 + (GameUtil.toPixel(actor2.posX) >> 4);
					int y = j5 + (GameUtil.toPixel(actor2.posY) >> 4) - 5;
					// A boss gets a 4x4 square whose yellow outline shows on four of every ten
					// frames; other monsters get 2x2 squares. These sizes carry over into i6 and
					// l3 for the loop below.
					if (((Monster) actor2).isBoss)
					{
						i6 = l3 = 4;
						GameUtil.graphics.setColor(0xff0000);
						GameUtil.graphics.fillRect(x, y, i6, l3);
						if (GameUtil.frameCount % 10 > 5)
						{
							GameUtil.graphics.setColor(0xffff00);
							GameUtil.graphics.drawRect(x - 1, y - 1, i6 + 1, l3 + 1);
						}
					} else
					{
						i6 = l3 = 2;
						GameUtil.graphics.setColor(0xff0000);
						GameUtil.graphics.fillRect(x, y, i6, l3);
					}
				}
			}


		if (GameStage.deferredList != null)
			for (m = 0; m < GameStage.deferredList.length; m++)
			{
				if (GameStage.deferredList[m] != null)
				{

					int xx=GameUtil.toPixel(GameStage.deferredList[m].posX);
					int yy=GameUtil.toPixel(GameStage.deferredList[m].posY);
					if (MapLoader.isInside(xx,yy))
					{
						// The x centring uses whatever i6 the earlier markers left (2 or 4) before
						// i6 is set to 4, and the height l3 is carried over in the same way. The
						// cyan square shows on 7 of every 16 frames.
						int i9 = i7 + (GameUtil.toPixel(GameStage.deferredList[m].posX) >> 4) - (i6 >> 1);
						int j9 = j5 + (GameUtil.toPixel(GameStage.deferredList[m].posY) >> 4) - 5;
						i6 = 4;
						if (GameUtil.frameCount % 16 > 8)
						{
							GameUtil.graphics.setColor(0x27dbef);
							GameUtil.graphics.fillRect(i9, j9, i6, l3);
						}
					}
				}
			}
	}

	/**
	 * Creates a one-element array if none exists and replaces only entry 0, leaving the array's
	 * length and any later entries as they are.
	 */
	static void setMessage(String s)
	{
		if (messages == null)
			messages = new String[1];
		messages[0] = s;
	}

	static void reset()
	{
		uiLayer = null;
		canvas = null;
	}

	public static boolean retryPending=false;
	public static void refreshRetryText()
	{
		// In round 0 the caption is text 17 in mode 7 and text 890 in any other mode.
		if (GameFlow.retryRound == 0)
		{
			month_buf.delete(0, month_buf.length());
			if (GameFlow.retryMode == 7)
				month_buf.append(ResourceLoader.getText(17));
			else
				month_buf.append(ResourceLoader.getText(890));

		} else if (GameFlow.pendingAction == 0 &&
				!retryPending)
		{
			month_buf.delete(0,  month_buf.length());
			retryPending = true;
			month_buf.append(ResourceLoader.getText(16 + GameFlow.retryRound - 1));
			month_buf.append("-");
			int l1;
			// Modes above 4 are folded by (mode-1)/2, so mode 6 becomes 2 and picks text 188,
			// while mode 3 picks text 189; round 2 picks text 17 for the first part.
			if ((l1 = GameFlow.retryMode ) > 4)
				l1 = (l1 - 1) / 2;
			month_buf.append(ResourceLoader.getText(187 - 1 + l1));
		}
	}
}
