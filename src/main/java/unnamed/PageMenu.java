/*
 * Runs a paged, animated text menu. open loads one row of layouts as the current page, places the
 * visible rows around a centre line and greys out items the game state rules out. paint draws the
 * rows, tests pointer hits and calls animate, which eases row positions and colours from mode 0
 * (slide in) to mode 1 (idle), or from mode 2 (slide out) to mode 3, where onSelect acts on
 * pendingAction. handleKey moves the cursor or picks an item, storing its id in pendingAction
 * before the slide-out starts. The prev fields let reopen return to the page shown before.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PageMenu {

	/**
	 * Each row is one page of item ids that getText turns into labels. The last entry is never
	 * selectable: most rows end in -1, and pages 8 and 9 end with an id that paint draws as a
	 * title above the rows.
	 */
	public final short[][] layouts = {
			{29, 30, 26, 220, 4, 6, 7, 8, -1},
			{5, 10, 6, 11, -1},
			{12, 13, -1},
			{38, 39, 40, -1},
			{27, 28, -1},
			{32, 33, -1},
			{51, 53, 54, 55, 56, 57, 59, 60, -1},
			{35, 36, 37, -1},
			{18, 17, 16},
			{20, 21, 11},
	};
	public int lineHeight;
	private int halfLine;
	private int cursor;
	/**
	 * Animation phase: 0 slide in, 1 idle and taking input, 2 slide out, 3 the step where the
	 * chosen action runs.
	 */
	private byte mode;
	/**
	 * Number of selectable items, one less than the row length, so {12, 13, -1} gives 2.
	 */
	private int lastIndex;
	private short[] items;
	/**
	 * Horizontal centre of even rows (pos[0]) and odd rows (pos[1]), which slide from opposite
	 * sides.
	 */
	private int[] pos = new int[2];
	/**
	 * Top y of each visible slot, indexed from scrollOffset, not by item index.
	 */
	private int[] itemY = new int[14];
	public boolean active;
	public int scrollOffset;
	public boolean scrolling = false;
	private int scrollBase;
	private int visibleCount;
	private int[] targetPos = new int[2];
	public boolean autoScroll = true;
	public int page = -1;
	/**
	 * open overwrites this on every call, so reopen goes back only one step, and a reopen makes
	 * the page it left the new prevPage.
	 */
	public int prevPage = -1;
	public int centerY;
	public int maxRows;
	public int prevCenterY;
	public int prevMaxRows;
	/**
	 * Item id the player picked. It is kept through the slide-out until onSelect acts on it and
	 * resets it to -1.
	 */
	public int pendingAction;
	/**
	 * Entries 0 to 2 hold red, green and blue, and entry 3 holds the packed colour that
	 * blendColors eases toward colorTo.
	 */
	public int[] colorFrom = new int[4];
	public int[] colorTo = new int[4];
	public static final int[] defaultColors = new int[]{0, 0x43262e};
	public Image[] images = new Image[2];
	private boolean inputEnabled;
	DeviceScreen owner;
	// one bit per item index; a set bit greys the item out and blocks selecting it
	public long disabledMask;
	int[] fromRgb = new int[4];
	int[] toRgb = new int[4];
	int accentColor = 0xadf101;
	int baseColor = 0x884ea;

	public PageMenu(DeviceScreen owner) {

		this.owner = owner;
		splitColors(accentColor, baseColor, fromRgb, toRgb);
	}

	/**
	 * Must run before open, which spaces rows by lineHeight; while it is still zero every row gets
	 * the same y.
	 */
	public void updateMetrics() {
		lineHeight = DeviceScreen.font.getHeight() + 2;
		halfLine = lineHeight >> 1;

		scrollBase = DeviceScreen.screenWidth * 3 >> 2;
	}

	public void reset() {
	}

	/**
	 * Unless force is set, a call for the page already active is ignored, so cursor and scroll
	 * stay as they are.
	 */
	public void open(int page, int centerY, int maxRows, boolean force, boolean immediate) {
		if (active && this.page == page && !force) {
			return;
		}
		if (!DeviceScreen.inputReleased()) {
			DeviceScreen.clearPointer();
		}

		DeviceScreen.clearKeys();
		enableInput();
		active = true;
		disabledMask = 0;
		// Page, centre and row count of the outgoing page are saved before being replaced, for
		// reopen.
		prevPage = this.page;
		this.page = page;
		items = layouts[page];
		lastIndex = items.length - 1;
		// Visible rows are the smaller of maxRows and the selectable count. At most 14 fit in
		// itemY, and item indices must stay below 64 for disabledMask.
		visibleCount = maxRows > lastIndex ? lastIndex : maxRows;
		cursor = 0;
		scrollOffset = 0;
		// Centres the block of rows on centerY, e.g. centerY 160, lineHeight 14 and 5 rows give y
		// 121, 135, 149, 163, 177.
		int y = centerY - (visibleCount * lineHeight >> 1) - 4;
		prevCenterY = this.centerY;
		prevMaxRows = this.maxRows;
		this.centerY = centerY;
		this.maxRows = maxRows;

		int idx;
		for (idx = 0; idx < visibleCount; ++idx) {
			itemY[idx] = y;
			y += lineHeight;
		}

		label147:
		switch (page) {
			case 2:
				// Puts the cursor on the current sound setting, since onSelect treats item 12 as
				// sound on; it then falls through to break.
				cursor = SoundPlayer.isSoundOn() ? 0 : 1;
			case 3:
			case 5:
			default:
				break;
			case 4:
				// Item 28 makes onSelect start level + 1, so it is greyed out when no level is set
				// or the last level is current. The loop finds it by id, not by position.
				if (GameScene.level < 0 || GameScene.level == GameScene.levelCount - 1) {
					idx = 0;

					while (true) {
						if (idx >= lastIndex) {
							break label147;
						}

						if (items[idx] == 28) {
							disableItem(idx);
							break label147;
						}

						++idx;
					}
				}
				break;
			case 6:
				BaseScreen.activate(2);
				// Zone indices double as item indices here: every zone more than one past the
				// current level's zone is disabled.
				idx = GameScene.zoneOf(GameScene.level);
				int limit = GameScene.zoneStarts.length;

				for (int zoneIndex = 0; zoneIndex < limit; ++zoneIndex) {
					if (zoneIndex > idx + 1) {
						disableItem(zoneIndex);
					}
				}
				break;
			case 7:
				// Item 37 maps to difficulty 2 in onSelect and stays disabled until that mode is
				// unlocked.
				if (!GameScene.hardUnlocked) {
					for (idx = 0; idx < lastIndex; ++idx) {
						if (items[idx] == 37) {
							disableItem(idx);
							break;
						}
					}
				}
		}

		// With immediate set, the slide-in mode 0 starts and the phone vibrates briefly. Otherwise
		// the menu goes straight to the idle mode 1.
		setMode(immediate ? 0 : 1);
		if (immediate) {
			GameScene.vibrateOnSelect();
		}

	}

	public void reopen() {
		if (prevPage >= 0) {
			open(prevPage, prevCenterY, prevMaxRows, false, true);
		}
	}

	public void paint(Graphics graphics) {
		if (active) {
			int end = scrollOffset + visibleCount;

			graphics.setClip(0, 0, DeviceScreen.screenWidth, DeviceScreen.screenHeight);
			int hoverIndex = -1;
			int currentItem = 0;

			for (int idx = scrollOffset; idx < end; ++idx) {

				// Even and odd rows take their x from different slots, so during a slide they move
				// in from opposite sides.
				int x = pos[idx % 2];
				int y = itemY[idx - scrollOffset];
				// Only in idle mode does the cursor row get a frame and the brighter colours;
				// disabled items are dimmed there.
				if (mode == 1 && idx == cursor) {
					ScreenDraw.resetClip(graphics);
					graphics.setColor(65280);
					graphics.drawRect(DeviceScreen.screenWidth - 127 >> 1, y, 127, DeviceScreen.fontHeight + 1);
					int itemColor = isDisabled(idx) ? 5592405 : 16777215;
					ScreenDraw.drawSplitText(owner.getText(items[idx]), graphics, x, itemY[idx - scrollOffset], items[idx] == 220 ? 16711680 : itemColor, 1618943, 17);
				} else {
					currentItem = colorFrom[3];
					int normal = GameScene.textColors[0];
					int other = GameScene.textColors[1];
					ScreenDraw.drawShadowText(owner.getText(items[idx]), graphics, x, itemY[idx - scrollOffset], items[idx] == 220 ? 16711680 : normal, other, 17);
				}

				// A hit box the width of the label, centred on x, is tested against the pointer;
				// the last row hit wins.
				if (acceptsInput()) {
					int stringWidth = DeviceScreen.font.stringWidth(owner.getText(items[idx]));
					if (DeviceScreen.isPointerIn(x - (stringWidth >> 1), y - 1, stringWidth, lineHeight)) {
						hoverIndex = idx;
					}
				}
			}

			// Pages 8 and 9 show their final entry as a heading above the first row.
			if (page == 8 || page == 9) {
				int y = itemY[0] - DeviceScreen.fontHeight - 6;
				currentItem = colorFrom[3];
				int normal = GameScene.textColors[0];
				int other = GameScene.textColors[1];
				ScreenDraw.drawShadowText(owner.getText(items[lastIndex]), graphics, DeviceScreen.centerX, y, normal, other, 17);
			}

			// Tapping the cursor row raises a command, while tapping another row only moves the
			// cursor there.
			if (hoverIndex >= 0) {
				if (hoverIndex == cursor) {
					DeviceScreen.fireCommand(16);
				} else {
					setCursor(hoverIndex);
				}
			}

			int arrowY;
			// Scroll arrows appear only while idle and only when rows are hidden above or below;
			// tapping one raises a command.
			if (mode == 1) {
				arrowY = centerY - (visibleCount * lineHeight >> 1) - 14;
				if (scrollOffset > 0) {
					ScreenDraw.drawWedgeUp(graphics, 16777215, DeviceScreen.centerX, arrowY);
					if (DeviceScreen.isPointerIn(DeviceScreen.centerX - 5, arrowY, 11, 6)) {
						DeviceScreen.fireCommand(4);
					}
				}

				if (end < lastIndex) {
					arrowY = centerY + (visibleCount * lineHeight >> 1);
					ScreenDraw.drawWedgeDown(graphics, 16777215, DeviceScreen.centerX, arrowY);
					if (DeviceScreen.isPointerIn(DeviceScreen.centerX - 5, arrowY, 11, 6)) {
						DeviceScreen.fireCommand(8);
					}
				}
			}


			// Animation advances once per paint, so slide speed follows the frame rate.
			animate();
		}
	}

	/**
	 * Unpacks 0xRRGGBB into channels and keeps the packed value in slot 3, e.g. 0x151515 gives 21,
	 * 21, 21.
	 */
	public void splitColors(int fromColor, int toColor, int[] from, int[] to) {
		from[0] = fromColor >> 16 & 255;
		from[1] = fromColor >> 8 & 255;
		from[2] = fromColor & 255;
		to[0] = toColor >> 16 & 255;
		to[1] = toColor >> 8 & 255;
		to[2] = toColor & 255;
		from[3] = fromColor;
		to[3] = toColor;
	}

	/**
	 * Steps each channel of a toward b, then repacks red, green and blue (shifts 16, 8, 0) into
	 * a[3].
	 */
	public void blendColors(int[] a, int[] b) {
		int v = 0;
		int shifter = 16;

		for (int i = 0; i < 3; ++i) {
			a[i] = ScreenDraw.approach(a[i], b[i], 2, 8, 22);
			v |= (a[i] & 255) << shifter;
			shifter -= 8;
		}

		a[3] = v;
	}

	public void setMode(int newMode) {
		mode = (byte) newMode;
		switch (newMode) {
			case 0:
				active = true;
				splitColors(0x151515, 0xffffff, colorFrom, colorTo);
				targetPos[0] = DeviceScreen.centerX;
				targetPos[1] = DeviceScreen.centerX;
				// Rows start centerX off screen on either side and ease in to centerX.
				pos = new int[]{targetPos[0] - DeviceScreen.centerX, targetPos[1] + DeviceScreen.centerX};
				break;
			case 1:
				targetPos[0] = DeviceScreen.centerX;
				targetPos[1] = DeviceScreen.centerX;
				pos[0] = targetPos[0];
				pos[1] = targetPos[1];
				// Snaps the drawn colour to its target, because idle mode skips blending.
				colorFrom[3] = colorTo[3];
				// Page 0 gets no right soft key, since it has no page to go back to.
				if (page == 0) {
					BaseScreen.setSoftKeys(0, -1);
				} else {
					BaseScreen.setSoftKeys(0, 1);
				}
				break;
			case 2:
				targetPos[0] = -60;
				targetPos[1] = DeviceScreen.screenWidth + 60;
				splitColors(0xffffff, 0x151515, colorFrom, colorTo);
				GameScene.vibrateOnSelect();
				break;
			case 3:
				onSelect();
		}

	}

	/**
	 * Only pos[0] is checked for arrival, after which mode 0 becomes 1 and mode 2 becomes 3, which
	 * runs onSelect.
	 */
	public final void animate() {
		switch (mode) {
			case 0:
			case 2:
				blendColors(colorFrom, colorTo);
				if (pos[0] != targetPos[0]) {
					for (int i = 0, length = pos.length; i < length; ++i) {
						pos[i] = ScreenDraw.approach(pos[i], targetPos[i], 2, 2, 28);
					}
				} else {
					setMode(mode + 1);
				}
			case 1:
			default:
		}
	}

	/**
	 * active is cleared before dispatch so that open calls below are not skipped by open's early
	 * return for an active page.
	 */
	public void onSelect() {
		if (active) {
			active = false;
			switch (pendingAction) {
				case 4:
					owner.menu.setState((byte) 1);
					break;
				case 5:
					owner.gameScene.stop();
					break;
				case 6:
					if (owner.activeScreen == owner.menu) {
						owner.menu.setState((byte) 3);
					} else {
						owner.menu.setState((byte) 3);
						owner.menu.enterState(2);
						owner.gameScene.resumePending = true;
					}
					break;
				case 7:
					owner.menu.setState((byte) 2);
					break;
				case 8:
					open(8, centerY, maxRows, false, true);
					break;
				case 9:
				case 14:
				case 15:
				case 16:
				case 19:
				case 22:
				case 23:
				case 24:
				case 25:
				case 32:
				case 33:
				case 34:
				case 41:
				case 42:
				case 43:
				case 44:
				case 45:
				case 46:
				case 47:
				case 48:
				case 49:
				case 50:
				default:
					break;
				case 10:
					owner.gameScene.restart();
					break;
				case 11:
					open(9, centerY, maxRows, false, true);
					break;
				case 12:
				case 13:
					// Items 12 and 13 share code, and the id decides whether sound is switched on
					// or off.
					boolean soundOn = pendingAction == 12;
					SoundPlayer.setSoundOn(soundOn);
					if (owner.activeScreen == owner.menu) {
						if (soundOn) {
							SoundPlayer.play(0, -1);
						}

						owner.menu.setState((byte) 0);
					} else {
						open(1, prevCenterY, prevMaxRows, false, true);
					}
					break;
				case 17:
					onSelect();
					owner.menu.setState((byte) 13);
					break;
				case 18:
				case 20:
					reopen();
					break;
				case 21:
					owner.gameScene.stop();
					owner.switchScreen(owner.gameScene, owner.menu, false);
					break;
				case 26:
					owner.menu.setState((byte) 5);
					break;
				case 27:
					owner.menu.setState((byte) 11);
					break;
				case 28:
					owner.gameScene.startLevel(GameScene.level + 1);
					break;
				case 29:
					open(4, centerY, maxRows, false, true);
					break;
				case 30:
					open(6, centerY, maxRows, false, true);
					break;
				case 31:
					open(5, centerY, maxRows, false, true);
					break;
				case 35:
				case 36:
				case 37:
					// Items 35, 36 and 37 map to difficulty 0, 1 and 2.
					BaseScreen.difficulty = pendingAction - 35;
					GameScene.setState(1);
					GameScene.newGame();
					owner.gameScene.startLevel(0);
					break;
				case 38:
				case 39:
				case 40:
					owner.menu.setState((byte) 4);
					break;
				case 51:
				case 52:
				case 53:
				case 54:
				case 55:
				case 56:
				case 57:
				case 58:
				case 59:
				case 60:
					// The zone comes from the cursor position, not from the item id, so row order
					// on page 6 must match zone order.
					int zone = cursor;
					owner.gameScene.startLevel(GameScene.firstLevelOf(zone));
					break;
				case 220:
					onSelect();
					owner.menu.setState((byte) 0);
					openMoreGames();
			}

			// Cleared after every dispatch, so a stale pick cannot run twice.
			pendingAction = -1;
		}
	}

	/**
	 * Tests bit index, e.g. index 3 checks mask bit value 8.
	 */
	public boolean isDisabled(int index) {
		return (disabledMask & 1L << index) != 0L;
	}

	public void disableItem(int index) {
		disabledMask |= 1L << index;
	}

	public void disableInput() {
		inputEnabled = false;
	}

	public void enableInput() {
		inputEnabled = true;
	}

	public boolean isInputEnabled() {
		return inputEnabled;
	}

	/**
	 * Acts only in idle mode with input enabled, handling one key per call in the order up, down,
	 * select, back.
	 */
	public void handleKey() {
		if (acceptsInput()) {
			if (DeviceScreen.isKeyPressed(516)) {
				setCursor(ScreenDraw.prevIndex(cursor, lastIndex));
			} else if (DeviceScreen.isKeyPressed(32776)) {
				setCursor(ScreenDraw.nextIndex(cursor, lastIndex));
			} else if (DeviceScreen.isKeyPressed(4144)) {
				// A disabled item ignores selection and no slide-out starts.
				if (!isDisabled(cursor)) {
					pendingAction = itemAt(cursor);
					// Item 27 opens a popup instead of sliding out while a level is set.
					if (pendingAction == 27 && GameScene.level >= 0) {
						owner.menu.openPopup();
					} else {
						setMode(2);
					}
				}
			} else if (DeviceScreen.isKeyPressed(64)) {
				// The back action depends on the page: some return with reopen, some leave for the
				// main menu state, page 4 opens page 0.
				switch (page) {
					case 0:
					case 1:
					default:
						break;
					case 6:
					case 8:
						reopen();
						break;
					case 2:
					case 3:
					case 7:
						onSelect();
						owner.menu.setState((byte) 0);
						break;
					case 4:
						open(0, centerY, maxRows, false, true);
						break;
					case 5:
						reopen();
				}

			}
		}
	}

	/**
	 * Without scrolling mode the window moves just enough to show the cursor, e.g. 5 visible rows,
	 * offset 0, cursor 6 gives offset 2.
	 */
	public void setCursor(int pCursor) {
		cursor = pCursor;
		if (scrolling) {
			scrollOffset = ScreenDraw.scrollOffset(cursor, visibleCount, lastIndex);
		} else if (scrollOffset > cursor) {
			scrollOffset = cursor;
		} else if (scrollOffset + visibleCount - 1 < cursor) {
			scrollOffset = cursor - visibleCount + 1;
		}

	}

	public boolean acceptsInput() {
		return mode == 1 && isInputEnabled();
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Accepts only selectable indices; the trailing sentinel or title index throws.
	 */
	public int itemAt(int pindex) {
		if (pindex >= 0 && pindex < lastIndex) {
			return items[pindex];
		} else {
			throw new ArrayIndexOutOfBoundsException();
		}
	}

	public int getCursor() {
		return cursor;
	}

	/**
	 * If platformRequest reports that the request needs the app to exit first, the app exits; a
	 * failure is only logged.
	 */
	public void openMoreGames() {
		try {
			if (DeviceScreen.midlet.platformRequest("http://wap.games.example/?from=game")) {
				DeviceScreen.exit();
			}
		} catch (Exception e) {
			System.out.println("GamePlay.menuLogic() GET_MORE_GAME: connection not found");
		}

	}
}
