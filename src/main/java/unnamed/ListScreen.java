/*
 * Provides a scrollable list screen that is drawn on one shared canvas. Subclasses supply the item
 * count and fill a shared CellData for each row. This base class works out row heights, the
 * visible count and the scroll position, and paints the title bar, rows, highlight, scroll bar,
 * soft-key bar and an optional pop-up menu. It maps raw key codes to focus moves, menu actions or
 * soft-key callbacks. Every focus change follows saveFocus, then a change to focusIndex or
 * scrollTop, then updateScroll and notifyIfChanged, so the listener hears only real changes. Menu
 * position and selection are static, so all screens share them.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import midlettocoreletlib.lcdui.Alert;
import midlettocoreletlib.lcdui.Display;

import mip.MIP;

public abstract class ListScreen {
	/**
	 * One canvas serves every screen; the instance stored in its screen field is the one painted
	 * and fed keys, and isActive compares against it.
	 */
	private static ScreenCanvas canvas = new ScreenCanvas();
	private Font plainFont;
	private Font boldFont;
	private Font italicFont;
	/**
	 * Assigned in the static initializer; used for the title text, the soft-key bar and title
	 * height.
	 */
	private static Font labelFont;
	private ScreenListener listener;
	private String label;
	/**
	 * Soft-key captions shared by all screens; setSoftKeyLabels replaces both through Strings.get.
	 */
	private static String leftText = "Left";
	private static String rightText = "Right";
	private static Image backImage;
	/**
	 * While true, paint and requestRepaint return at once; resume clears it.
	 */
	private boolean paused;
	/**
	 * When set, every row is at least headerInfo.height + 1 pixels tall.
	 */
	private ImageStrip headerInfo;
	protected int focusIndex;
	/**
	 * A single instance is reset and refilled for each painted row, so fillItem implementations
	 * must not keep a reference to it.
	 */
	private static CellData cellData;
	/**
	 * Snapshot written by saveFocus and compared by notifyIfChanged to detect a real move.
	 */
	private int savedFocus;
	private int savedScrollTop;
	/**
	 * Set by attach; until then setFullScreen only records the flag without touching the canvas.
	 */
	private static ListScreen currentScreen;
	private static boolean fullScreen = true;
	private Image leftIcon;
	private Image rightIcon;
	/**
	 * True places the pop-up menu at the left edge, false at the right; written only while the
	 * menu is closed.
	 */
	private static boolean menuAlignLeft;
	/**
	 * Index of the first row drawn; updateScroll keeps it in 0..itemCount-visibleCount.
	 */
	private int scrollTop;
	private int fontSize;
	private int backColor;
	private int borderColor;
	private int textColor;
	/**
	 * Starts at 2; markClosed sets 3, after which no row shows as focused and a scrollOnly
	 * moveFocus also shifts scrollTop.
	 */
	private int state;
	/**
	 * Pixel bounds of the scroll thumb from the last paintScrollBar that needed one; -1 before
	 * that.
	 */
	private static int thumbTop;
	private static int thumbBottom;
	/**
	 * Index into items of the highlighted menu entry; static, so it survives switching screens.
	 */
	public static int selectedIndex;
	/**
	 * 1 means the pop-up menu is open and takes UP, DOWN and FIRE; 0 means closed.
	 */
	private int menuMode;
	/**
	 * MenuItem entries listed in the pop-up menu; executeSelected casts each element to MenuItem.
	 */
	public Vector items;
	private static Font menuFont;
	/**
	 * Number of menu rows drawn and the index of the first, computed by updateMenuLayout and moved
	 * by moveMenuSelection.
	 */
	private static int menuVisibleRows;
	private static int menuScrollTop;
	/**
	 * Created once, at the screen size of the first unbuffered paint, and reused afterwards.
	 */
	private static Image offscreenBuffer;
	/**
	 * -1 means take the size from the canvas; attach resets both to -1.
	 */
	private int widthOverride;
	private int heightOverride;
	public static boolean backlightOn;
	private static Timer backlightTimer;

	public static void setScreenTitle(final String title) {
		ListScreen.canvas.setTitle(title);
	}

	public static ListScreen getActiveScreen() {
		// Returns the attached screen only while the canvas is on the display, otherwise null.
		if (ListScreen.canvas.isShown()) {
			return ListScreen.canvas.screen;
		}
		return null;
	}

	public static void setSoftKeyLabels(final String left, final String right) {
		ListScreen.leftText = Strings.get(left);
		ListScreen.rightText = Strings.get(right);
	}

	public static void enableFullScreen(final boolean enabled) {
		setFullScreen(enabled);
	}

	public static void setFullScreen(final boolean enabled) {
		// Returns early so an unchanged flag does not re-apply the canvas mode.
		if (ListScreen.fullScreen == enabled) {
			return;
		}
		ListScreen.fullScreen = enabled;
		// Before any screen has been attached only the flag is stored; attach applies it later.
		if (ListScreen.currentScreen != null) {
			ListScreen.canvas.setFullScreenMode(ListScreen.fullScreen);
		}
	}

	public static int gameActionOf(final int keyCode) {
		return ListScreen.canvas.getGameAction(keyCode);
	}

	public final void refresh() {
		if (this.isActive()) {
			ListScreen.canvas.repaint();
		}
	}

	/**
	 * Sets white background and black text and border, state 2 and font size 0 before building
	 * fonts. The final setFullScreen(true) changes the static flag for every screen.
	 */
	public ListScreen(final String label) {
		this.paused = false;
		this.headerInfo = null;
		this.focusIndex = 0;
		this.savedFocus = 0;
		this.savedScrollTop = 0;
		this.scrollTop = 0;
		this.fontSize = 0;
		this.backColor = 16777215;
		this.borderColor = 0;
		this.textColor = 0;
		this.state = 2;
		this.items = new Vector();
		this.widthOverride = -1;
		this.heightOverride = -1;
		this.setLabel(label);
		this.fontSize = 0;
		this.createFonts();
		this.state = 2;
		setFullScreen(true);
	}

	protected abstract int getItemCount();

	protected abstract void fillItem(final int index, final CellData data);

	/**
	 * Plain, bold and italic come from cached fonts; any other style value, such as bold plus
	 * italic, builds a new font on each call at the current size.
	 */
	final Font getFontOfStyle(final int style) {
		switch (style) {
		case Font.STYLE_PLAIN: {
			return this.plainFont;
		}
		case Font.STYLE_BOLD: {
			return this.boldFont;
		}
		case Font.STYLE_ITALIC: {
			return this.italicFont;
		}
		default: {
			return Font.getFont(Font.FACE_SYSTEM, style, this.fontSize);
		}
		}
	}

	/**
	 * Screen height minus the title bar; the soft-key bar is subtracted later by the callers.
	 */
	private int getListHeight() {
		return this.getHeight() - this.getTitleHeight();
	}

	/**
	 * Font size changes row heights, so the scroll position is recomputed before the repaint.
	 */
	public final void setFontSize(final int fontSize) {
		if (this.fontSize == fontSize) {
			return;
		}
		this.fontSize = fontSize;
		this.createFonts();
		this.updateScroll();
		this.requestRepaint();
	}

	public final void setIcons(final Image leftIcon, final Image rightIcon) {
		if (this.leftIcon == leftIcon && this.rightIcon == rightIcon) {
			return;
		}
		this.leftIcon = leftIcon;
		this.rightIcon = rightIcon;
		this.requestRepaint();
	}

	public final void setListener(final ScreenListener listener) {
		this.listener = listener;
	}

	/**
	 * Stores text, background and border colours and repaints at once when this screen is showing.
	 */
	public void setColors(final int textColor, final int headerColor1, final int backColor, final int headerColor2, final int borderColor) {
		this.textColor = textColor;
		this.backColor = backColor;
		this.borderColor = borderColor;
		if (this.isActive()) {
			ListScreen.canvas.repaint();
		}
	}

	private void createFonts() {
		this.plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, this.fontSize);
		this.boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, this.fontSize);
		this.italicFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, this.fontSize);
	}

	public final int getFontSize() {
		return this.fontSize;
	}

	public final boolean isActive() {
		if (ListScreen.canvas.screen == this && ListScreen.canvas.isShown()) {
			return true;
		}
		return false;
	}

	/**
	 * Does nothing if already showing; otherwise it closes the menu, attaches this screen to the
	 * canvas and makes the canvas current.
	 */
	public final void show(final Display display) {
		if (this.isActive()) {
			return;
		}
		ListScreen.canvas.screen = this;
		this.setMenuMode(0);
		display.setCurrent(ListScreen.canvas);
		this.refresh();
	}

	/**
	 * Unlike show, it neither checks whether the screen is already active nor closes the menu.
	 */
	public final void showAgain(final Display display) {
		ListScreen.canvas.screen = this;
		display.setCurrent(ListScreen.canvas);
		this.refresh();
	}

	/**
	 * setCurrent(alert, canvas) shows the alert first and returns to the canvas when it is
	 * dismissed.
	 */
	public final void showAlert(final Display display, final Alert alert) {
		if (this.isActive()) {
			return;
		}
		ListScreen.canvas.screen = this;
		display.setCurrent(alert, ListScreen.canvas);
		this.refresh();
	}

	public final int getBorderColor() {
		return this.borderColor;
	}

	/**
	 * Counts the rows that fit in the list area, leaving 17 pixels for the soft-key bar. It walks
	 * forward from scrollTop over every row except the last. If the height runs out it returns the
	 * rows counted so far; otherwise it counts how many rows fit backwards from the last item.
	 * Example with rows of 10 and maxHeight 45: from scrollTop 0 the sums are 10, 20, 30, 40 and
	 * then 50, which exceeds 45, so it returns 4. From scrollTop 17 of 20 the backward pass leaves
	 * 35, 25, 15, 5 and then -5, which also gives 4.
	 */
	public final int getVisibleCount() {
		final int itemCount = this.getItemCount();
		int itemsDrawn = 0;
		int usedHeight = 0;
		final int maxHeight = this.getListHeight() - 17;
		int nextItemToDraw = this.scrollTop;
		if (itemCount == 0) {
			return 0;
		}
		// Clamps a local copy only; scrollTop itself is not changed here.
		if (nextItemToDraw < 0) {
			nextItemToDraw = 0;
		}
		if (nextItemToDraw >= itemCount) {
			nextItemToDraw = itemCount - 1;
		}
		for (int i = nextItemToDraw; i < itemCount - 1; ++i) {
			usedHeight += this.getItemHeight(i);
			if (usedHeight > maxHeight) {
				return itemsDrawn;
			}
			++itemsDrawn;
		}
		int heightLeft = maxHeight;
		int rowsFromEnd = 0;
		for (int i = itemCount - 1; i >= 0 && (heightLeft -= this.getItemHeight(i)) >= 0; --i) {
			++rowsFromEnd;
		}
		return rowsFromEnd;
	}

	/**
	 * Moves to state 3 once and repaints; further calls return early.
	 */
	public final void markClosed(final int n) {
		if (this.state == 3) {
			return;
		}
		this.state = 3;
		this.requestRepaint();
	}

	public final int getState() {
		return this.state;
	}

	/**
	 * Registers this screen as the current one, applies the stored full-screen flag and drops any
	 * size override.
	 */
	protected final void attach() {
		ListScreen.currentScreen = this;
		ListScreen.canvas.setFullScreenMode(ListScreen.fullScreen);
		this.widthOverride = -1;
		this.heightOverride = -1;
	}

	/**
	 * Takes the larger of the plain font height and the header strip height plus 1; for example, a
	 * font of 14 and a strip of 16 give 17.
	 */
	public int getItemHeight(final int index) {
		final int textHeight = this.getDefaultItemHeight();
		int headerHeight = 0;
		if (this.headerInfo != null) {
			headerHeight = this.headerInfo.height + 1;
		}
		if (textHeight > headerHeight) {
			return textHeight;
		}
		return headerHeight;
	}

	public final void requestRepaint() {
		if (this.paused) {
			return;
		}
		if (this.isActive()) {
			ListScreen.canvas.repaint();
		}
	}

	public final void setHeaderInfo(final ImageStrip headerInfo) {
		this.headerInfo = headerInfo;
		this.requestRepaint();
	}

	/**
	 * Wraps instead of clamping: any negative index goes to the last item, and any index at or
	 * past the end goes to 0. With 5 items, -1 becomes 4 and 7 becomes 0.
	 */
	protected void clampFocus() {
		if (this.focusIndex < 0) {
			this.focusIndex = this.getItemCount() - 1;
		}
		if (this.focusIndex >= this.getItemCount()) {
			this.focusIndex = 0;
		}
	}

	/**
	 * visibleCount is measured against the old scrollTop before any adjustment.
	 */
	protected final void updateScroll() {
		final int itemCount = this.getItemCount();
		final int visibleCount = this.getVisibleCount();
		if (itemCount == 0) {
			this.scrollTop = 0;
			return;
		}
		// If the focus is on or past the last visible row, scroll so the focus becomes the last
		// visible row: with 4 visible and scrollTop 0, focus 4 gives scrollTop 1.
		if (this.focusIndex >= this.scrollTop + visibleCount - 1) {
			this.scrollTop = this.focusIndex - visibleCount + 1;
		}
		if (this.focusIndex < this.scrollTop) {
			this.scrollTop = this.focusIndex;
		}
		// When the remaining rows fit, pin to the final page: with 20 items, 4 visible and
		// scrollTop 17, only 3 remain, so scrollTop becomes 16.
		if (itemCount - this.scrollTop <= visibleCount) {
			this.scrollTop = ((itemCount > visibleCount) ? (itemCount - visibleCount) : 0);
		}
		// Covers a visibleCount of 0, which can push the earlier arithmetic below zero.
		if (this.scrollTop < 0) {
			this.scrollTop = 0;
		}
	}

	protected final boolean isItemVisible(final int index) {
		// The upper bound is inclusive, so the row just after the last counted one also reports as
		// visible.
		if (index >= this.scrollTop && index <= this.scrollTop + this.getVisibleCount()) {
			return true;
		}
		return false;
	}

	protected final void saveFocus() {
		this.savedFocus = this.focusIndex;
		this.savedScrollTop = this.scrollTop;
	}

	/**
	 * Repaints and notifies the listener only when the focus or the scroll changed since
	 * saveFocus.
	 */
	protected final void notifyIfChanged() {
		if (this.savedFocus != this.focusIndex || this.savedScrollTop != this.scrollTop) {
			this.requestRepaint();
			if (this.listener != null) {
				this.listener.onItemChanged(this);
			}
		}
	}

	/**
	 * Runs the beforeInput hook, snapshots the state, then applies the delta; clampFocus wraps
	 * out-of-range results.
	 */
	public void moveFocus(final int delta, final boolean scrollOnly) {
		this.beforeInput();
		this.saveFocus();
		if (scrollOnly && this.state == 3) {
			this.scrollTop += delta;
		}
		this.focusIndex += delta;
		this.clampFocus();
		this.updateScroll();
		this.notifyIfChanged();
	}

	/**
	 * Hook run on FIRE with the menu closed, just before listener.onSelect.
	 */
	protected void onCancel() {
	}

	// Returns a game action, or 1000001 (left soft key), 1000002 (right soft key),
	// 1000003 (on/off key) or 1000004 (anything else).
	private static int mapKeyCode(final int keyCode) {
		// Tries the key name first, then the game action, then fixed lists of raw codes.
		String keyName;
		try {
			// getKeyName throws IllegalArgumentException for a code it does not know, and that
			// case falls through to the later checks.
			keyName = ListScreen.canvas.getKeyName(keyCode).toLowerCase();
		} catch (IllegalArgumentException ex) {
			keyName = null;
		}
		
		// Names are lower-cased before matching, so the soft-key checks ignore case.
		if (keyName != null) {
			if ("soft1".equals(keyName) 
					|| "soft 1".equals(keyName) 
					|| "soft_1".equals(keyName)
					|| "softkey 1".equals(keyName)
					|| keyName.startsWith("left soft")) {
				return 1000001;
			}
			if ("soft2".equals(keyName)
					|| "soft 2".equals(keyName)
					|| "soft_2".equals(keyName)
					|| "softkey 4".equals(keyName)
					|| keyName.startsWith("right soft")) {
				return 1000002;
			}
			if ("on/off".equals(keyName)
					|| "J0".equalsIgnoreCase(keyName)
					) {
				return 1000003;
			}
		}
		
		try {
			final int action;
			// getGameAction returns 0 when the key has no game action; only positive results are
			// used, and exceptions are ignored.
			if ((action = ListScreen.canvas.getGameAction(keyCode)) > 0) {
				return action;
			}
		} catch (Exception ex) {}
		
		// Codes not resolved by name or game action are matched against fixed lists for the two
		// soft keys and the power key; anything else becomes 1000004, which handleKey ignores.
		switch (keyCode) {
		case -202:
		case -21:
		case -6:
		case 21:
		case 105:
		case 113:
		case 57345: {
			return 1000001;
		}
		case -203:
		case -22:
		case -7:
		case 22:
		case 106:
		case 112:
		case 57346: {
			return 1000002;
		}
		case -11: {
			return 1000003;
		}
		default: {
			return 1000004;
		}
		}
	}

	public static int getScreenWidth() {
		return ListScreen.canvas.getWidth();
	}

	/**
	 * Hook run before each handled key and each moveFocus.
	 */
	public void beforeInput() {
	}

	/**
	 * Closes the menu first, then passes the chosen MenuItem's action to MainScreen.handleAction.
	 */
	public final void executeSelected() {
		this.menuMode = 0;
		final MenuItem item = (MenuItem) this.items.elementAt(selectedIndex);
		MainScreen.handleAction(item.action);
		this.requestRepaint();
	}

	/**
	 * Wraps the selection at both ends, then slides the menuScrollTop window to keep it in view.
	 * With 10 items and 5 rows, moving from 4 to 5 sets menuScrollTop to 1, and moving -1 from 0
	 * gives 9 and menuScrollTop 5.
	 */
	private static void moveMenuSelection(final int delta, final int itemsCount, final boolean wrapForwardOnly) {
		selectedIndex += delta;
		if (selectedIndex >= itemsCount) {
			selectedIndex = 0;
		}
		if (selectedIndex < 0) {
			selectedIndex = itemsCount - 1;
		}
		if (selectedIndex >= ListScreen.menuScrollTop + ListScreen.menuVisibleRows) {
			ListScreen.menuScrollTop = selectedIndex - ListScreen.menuVisibleRows + 1;
		}
		if (selectedIndex < ListScreen.menuScrollTop) {
			ListScreen.menuScrollTop = selectedIndex;
		}
	}

	/**
	 * Handles the mapped action first, inside a catch-all, then handles raw digit and star codes,
	 * so both stages see the same key code.
	 */
	private void handleKey(final int keyCode) {
		this.beforeInput();
		try {
			final int action = mapKeyCode(keyCode);
			// While the menu is open (menuMode 1), UP, DOWN and FIRE move or run the menu selection
			// instead of the list.
			switch (action) {
			case Canvas.UP: {
				if (this.menuMode == 1) {
					moveMenuSelection(-1, this.items.size(), false);
				} else {
					this.moveFocus(-1, false);
				}
				break;
			}
			case Canvas.DOWN: {
				if (this.menuMode == 1) {
					moveMenuSelection(1, this.items.size(), false);
				} else {
					this.moveFocus(1, false);
				}
				break;
			}
			case Canvas.FIRE: {
				if (this.menuMode == 1) {
					this.executeSelected();
				} else {
					this.onCancel();
					if (this.listener != null) {
						this.listener.onSelect(this);
					}
				}
				break;
			}
			// The menu side is recorded only while the menu is closed, so a menu opened from a
			// soft key appears on that key's side; MIP.onSoftKey gets false for left and true for
			// right.
			case 1000001: {
				if (this.menuMode == 0) {
					menuAlignLeft = true;
				}
				MIP.onSoftKey(false, this);
				break;
			}
			case 1000002: {
				if (this.menuMode == 0) {
					menuAlignLeft = false;
				}
				MIP.onSoftKey(true, this);
				break;
			}
			// With the menu open the power key only closes it; otherwise MIP.onPowerKey handles
			// it.
			case 1000003: {
				if (this.menuMode == 1) {
					this.menuMode = 0;
					this.requestRepaint();
				} else {
					MIP.onPowerKey(this);
				}
				break;
			}
			}
		} catch (Exception ex) {}
		// While the menu is open the shortcuts below are skipped, and a repaint shows the new menu
		// state.
		if (this.menuMode == 1) {
			this.requestRepaint();
			return;
		}
		// '*' toggles the backlight, '1' jumps to the top, '3' goes one
		// page up, '7' jumps to the last item and '9' goes one page down.
		switch (keyCode) {
		case Canvas.KEY_STAR: {
			setBacklight(!backlightOn);
			break;
		}
		case Canvas.KEY_NUM1: {
			// Sets focus and scroll to 0 directly, without updateScroll, since the top is always a
			// valid page.
			this.saveFocus();
			this.scrollTop = 0;
			this.focusIndex = 0;
			this.notifyIfChanged();
			break;
		}
		case Canvas.KEY_NUM3: {
			// Pages up by one screen; because clampFocus wraps, a focus of 2 with 5 visible
			// becomes -3 and lands on the last item.
			this.moveFocus(-this.getVisibleCount(), false);
			break;
		}
		case Canvas.KEY_NUM7: {
			this.saveFocus();
			// Focuses the last item, and updateScroll then pins scrollTop to the final page.
			this.focusIndex = this.getItemCount() - 1;
			this.updateScroll();
			this.notifyIfChanged();
			break;
		}
		case Canvas.KEY_NUM9: {
			this.moveFocus(this.getVisibleCount(), false);
			break;
		}
		}
	}

	// type: 1 pressed, 2 repeated, 3 released
	private void dispatchKey(final int keyCode, final int type) {
		// Type 3 has no case, so releases do nothing.
		switch (type) {
		case 1: {
			// On a press, unless setting 140 is on, the backlight stays on for setting 74 seconds,
			// converted to milliseconds.
			if (!Prefs.getBool(140)) {
				keepBacklightOn(Prefs.getInt(74) * 1000);
			}
			if (this.listener != null) {
				// The listener sees the raw key before the screen's own handling.
				this.listener.onKey(this, keyCode, type);
			}
			this.handleKey(keyCode);
			break;
		}
		case 2: {
			// Repeats of code -5 are ignored; presses of it still go through.
			if (keyCode == -5) {
				break;
			}
			if (this.listener != null) {
				this.listener.onKey(this, keyCode, type);
			}
			this.handleKey(keyCode);
			break;
		}
		}
	}

	protected final void firePressed(final int keyCode) {
		this.dispatchKey(keyCode, 1);
	}

	protected final void fireRepeated(final int keyCode) {
		this.dispatchKey(keyCode, 2);
	}

	protected final void fireReleased(final int keyCode) {
		this.dispatchKey(keyCode, 3);
	}

	public final void setLabel(final String label) {
		// An equal non-null label returns early; a new label, or null over null, is stored and
		// repainted.
		if (this.label != null && this.label.equals(label)) {
			return;
		}
		this.label = label;
		this.requestRepaint();
	}

	public final String getLabel() {
		return this.label;
	}

	/**
	 * Puts the focus and the first row at n; updateScroll may then pull scrollTop back to keep the
	 * last page full.
	 */
	public final void setScrollTop(final int n) {
		this.saveFocus();
		this.scrollTop = n;
		this.focusIndex = n;
		this.updateScroll();
		this.notifyIfChanged();
	}

	public final void setFocusIndex(final int focusIndex) {
		this.saveFocus();
		this.focusIndex = focusIndex;
		this.updateScroll();
		this.notifyIfChanged();
	}

	public final int getFocusIndex() {
		return this.focusIndex;
	}

	/**
	 * Height is the larger of the label font height plus 2 and the left icon height plus 2, plus
	 * 1. A 12-pixel font gives 15, and a 16-pixel left icon raises it to 19; the right icon is not
	 * counted.
	 */
	private int getTitleHeight() {
		int height = 0;
		if (this.label != null) {
			height = ListScreen.labelFont.getHeight() + 2;
		}
		if (this.leftIcon != null) {
			final int h = this.leftIcon.getHeight() + 2;
			if (h > height) {
				height = h;
			}
		}
		return height + 1;
	}

	public final void drawGradient(final Graphics g, final int color1, final int color2, final int x1, final int y1, final int x2, final int y2) {
		// Full-height variant: the fade covers the top half and the bottom half is solid color2.
		drawGradientImpl(g, color1, color2, x1, y1, x2, y2, true);
	}

	/**
	 * Always draws the variant that spreads the fade over the whole height.
	 */
	private void drawGradientWithFlag(final Graphics g, final int color1, final int color2, final int x1, final int y1, final int x2, final int y2,
			final boolean fullHeight) {
		drawGradientImpl(g, color1, color2, x1, y1, x2, y2, false);
	}

	/**
	 * Builds a 257-entry table interpolating alpha, red, green and blue in 256ths from color1 to
	 * color2, then draws one horizontal line per row. The index 257*i/range stays below 257
	 * because i < range; range 10 and i 9 give 231.
	 */
	private static void drawGradientImpl(final Graphics g, final int color1, final int color2, final int x1, final int y1, final int x2, final int y2,
			final boolean fullHeight) {
		final int range = fullHeight ? ((y2 - y1) / 2) : (y2 - y1);
		final int a1 = color1 >>> 24;
		final int r1 = color1 >> 16 & 0xFF;
		final int g1 = color1 >> 8 & 0xFF;
		final int b1 = color1 & 0xFF;
		final int dA = (color2 >>> 24) - a1;
		final int dR = (color2 >> 16 & 0xFF) - r1;
		final int dG = (color2 >> 8 & 0xFF) - g1;
		final int dB = (color2 & 0xFF) - b1;
		final int[] colors = new int[257];
		for (int i = 0; i <= 256; ++i) {
			colors[i] = (a1 + dA * i / 256 << 24) | (r1 + dR * i / 256 << 16) | (g1 + dG * i / 256 << 8) | (b1 + dB * i / 256);
		}
		if (fullHeight) {
			// Loops over twice the half-height: rows past the half use color2. With a height of
			// 15, range is 7, so rows 0 to 13 are drawn here and row 14 by the extra line below.
			for (int i = 0; i < range << 1; ++i) {
				if (i + 1 > range) {
					g.setColor(color2);
				} else {
					g.setColor(colors[colors.length * i / range]);
				}
				g.drawLine(x1, y1 + i, x2, y1 + i);
			}
			// Drawn even when range is 0, so a band of height 1 still shows color2.
			g.drawLine(x1, y2 - 1, x2, y2 - 1);
		} else {
			for (int i = 0; i < range; ++i) {
				g.setColor(colors[colors.length * i / range]);
				g.drawLine(x1, y1 + i, x2, y1 + i);
			}
		}
	}

	/**
	 * In state 3 no row is highlighted.
	 */
	protected boolean isFocused(final int i) {
		if (this.focusIndex == i && this.state != 3) {
			return true;
		}
		return false;
	}

	public final int getDefaultItemHeight() {
		return this.getFontOfStyle(Font.STYLE_PLAIN).getHeight();
	}

	/**
	 * Loads /back.png once and caches it; if loading fails it uses StatusCanvas.getLogo instead.
	 */
	private static Image getBackImage() {
		if (ListScreen.backImage == null) {
			try {
				ListScreen.backImage = Image.createImage("/back.png");
			} catch (Exception ex) {
				ListScreen.backImage = StatusCanvas.getLogo();
			}
		}
		return ListScreen.backImage;
	}

	public final void setMenuMode(final int mode) {
		this.menuMode = mode;
		this.requestRepaint();
	}

	public final int getMenuMode() {
		return this.menuMode;
	}

	/**
	 * Leaves 8 pixels of margin. If all rows do not fit, only whole rows are shown: with 100
	 * pixels available and 18-pixel rows, 8 items become 5 rows. The window is reset to the top,
	 * but selectedIndex is not.
	 */
	public final void updateMenuLayout() {
		final int available = this.getListHeight() - 8;
		final int count = this.items.size();
		if (getMenuHeight(count) > available) {
			ListScreen.menuVisibleRows = available / getMenuHeight(1);
			ListScreen.menuScrollTop = 0;
		} else {
			ListScreen.menuVisibleRows = count;
			ListScreen.menuScrollTop = 0;
		}
	}

	private static int getMenuHeight(final int rows) {
		int h = ListScreen.menuFont.getHeight();
		final boolean showIcons = Prefs.getBool(162);
		// With icons enabled by setting 162, rows are at least 18 pixels tall.
		if (showIcons && 18 > h) {
			h = 18;
		}
		return h * rows;
	}

	/**
	 * Adds the same amount to red, green and blue, clamps each to 0..255 and drops the top byte.
	 * For example, 0x10F080 plus 48 gives 0x40FFB0, with green clamped from 288.
	 */
	public static int adjustColor(final int c, final int amount) {
		int b = (c & 0xFF) + amount;
		int g = (c >> 8 & 0xFF) + amount;
		int r = (c >> 16 & 0xFF) + amount;
		if (b < 0) {
			b = 0;
		}
		if (b > 255) {
			b = 255;
		}
		if (g < 0) {
			g = 0;
		}
		if (g > 255) {
			g = 255;
		}
		if (r < 0) {
			r = 0;
		}
		if (r > 255) {
			r = 255;
		}
		return b | g << 8 | r << 16;
	}

	/**
	 * Order matters: the title returns the list's top edge, the rows may spill downward and are
	 * then covered by the soft-key bar, and the menu is drawn last so it overlays everything.
	 */
	private void paintContent(final Graphics g) {
		final int visibleCount = this.getVisibleCount();
		final int titleBottom = this.paintListPanel(g);
		this.paintListItems(g, titleBottom);
		this.paintScrollBar(g, titleBottom, visibleCount);
		this.paintSoftKeysBar(g);
		this.drawListMenu(g);
	}

	protected final void paint(final Graphics g) {
		if (this.paused) {
			return;
		}
		// Unbuffered canvases draw into the shared off-screen image and copy it in one step; any
		// failure there falls back to direct painting.
		if (ListScreen.canvas.isDoubleBuffered()) {
			this.paintContent(g);
		} else {
			try {
				if (ListScreen.offscreenBuffer == null) {
					ListScreen.offscreenBuffer = Image.createImage(this.getWidth(), this.getHeight());
				}
				this.paintContent(ListScreen.offscreenBuffer.getGraphics());
				g.drawImage(ListScreen.offscreenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			} catch (Exception ex) {
				this.paintContent(g);
			}
		}
	}

	/**
	 * Groups 0 to 4 choose an icon bank and other values use baseIcons; any exception, for example
	 * from a missing bank, yields null.
	 */
	private static Image getItemIcon(final int group, final int index) {
		try {
			switch (group) {
			case 0: {
				return ImageBank.icons.getImage(index);
			}
			case 1: {
				return MIP.resources.baseIcons.getImage(index);
			}
			case 2: {
				return IconBank.icons.getImage(index);
			}
			case 3: {
				return MIP.resources.secondaryIcons.getImage(index);
			}
			case 4: {
				return MIP.resources.tertiaryIcons.getImage(index);
			}
			}
			return MIP.resources.baseIcons.getImage(index);
		} catch (Exception ex) {
			return null;
		}
	}

	// Draws the title bar and returns its bottom line.
	private int paintListPanel(final Graphics g) {
		int topY = 0;
		if (this.label != null) {
			// The background fade runs from setting 116 to setting 114 and stops 4 pixels above
			// the bottom, leaving room for the two 114 lines, a grey line and a
			// background-coloured line.
			final int width = this.getWidth();
			g.setFont(ListScreen.labelFont);
			final int labelHeight = this.getTitleHeight();
			this.drawGradient(g, Prefs.getInt(116), Prefs.getInt(114), 0, topY, width, topY + labelHeight - 4);
			g.setColor(Prefs.getInt(114));
			g.drawLine(0, topY + labelHeight - 4, width, topY + labelHeight - 4);
			g.drawLine(0, topY + labelHeight - 3, width, topY + labelHeight - 3);
			g.setColor(9211020);
			g.drawLine(0, topY + labelHeight - 2, width, topY + labelHeight - 2);
			g.setColor(this.backColor);
			g.drawLine(0, topY + labelHeight - 1, width, topY + labelHeight - 1);
			int xPos = 2;
			// When setting 182 is on, the title content is shifted right by setting 103.
			if (Prefs.getBool(182)) {
				xPos += Prefs.getInt(103);
			}
			if (this.leftIcon != null) {
				g.drawImage(this.leftIcon, xPos, topY + (labelHeight - this.leftIcon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
				xPos += this.leftIcon.getWidth() + 1;
			}
			if (this.rightIcon != null) {
				g.drawImage(this.rightIcon, xPos, topY + (labelHeight - this.rightIcon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
				xPos += this.rightIcon.getWidth() + 1;
			}
			g.setColor(this.textColor);
			g.drawString(this.label, xPos, topY + (labelHeight - ListScreen.labelFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			// Returns the title bottom less one, so the list starts on the title's last
			// (background-coloured) line.
			topY += labelHeight - 1;
		}
		return topY;
	}

	/**
	 * The list area is 6 pixels narrower than the screen to leave the scroll-bar strip, and ends
	 * 17 pixels above the bottom. The first pass finds the pixel span of the focused row, and the
	 * second draws the rows.
	 */
	private void paintListItems(final Graphics g, final int startY) {
		final int defaultHeight = this.getDefaultItemHeight();
		final int topY = startY + 1;
		int selTop = -1;
		int selBottom = -1;
		final int maxHeight = this.getHeight() - 17;
		final int itemCount = this.getItemCount();
		final int width = this.getWidth() - 6;
		g.setColor(this.backColor);
		g.fillRect(0, topY, width, maxHeight - topY);
		int y = topY;
		for (int i = this.scrollTop; i < itemCount; ++i) {
			final int itemH = this.getItemHeight(i);
			if (this.isFocused(i)) {
				if (selTop == -1) {
					selTop = y;
				}
				selBottom = y + itemH - 1;
			}
			y += itemH;
			// A row is drawn before the height check, so the last row may cross into the soft-key
			// area; that bar is painted later and covers it.
			if (y >= maxHeight) {
				break;
			}
		}
		// The highlight is widened by one pixel above and below and filled with a fade from
		// setting 124 darkened by 48 to setting 124, then framed in setting 124.
		if (selTop != -1) {
			--selTop;
			++selBottom;
			this.drawGradient(g, adjustColor(Prefs.getInt(124), -48), adjustColor(Prefs.getInt(124), 0), 0, selTop, width,
					selBottom - 2);
			g.setStrokeStyle(Graphics.SOLID);
			g.setColor(Prefs.getInt(124));
			boolean noTopBorder = false;
			if (this.scrollTop >= 1) {
				noTopBorder = this.isFocused(this.scrollTop - 1);
			}
			if (!noTopBorder) {
				g.drawLine(1, selTop, width - 2, selTop);
			}
			g.drawLine(0, selTop + 1, 0, selBottom - 3);
			g.drawLine(width - 1, selTop + 1, width - 1, selBottom - 3);
			g.drawLine(1, selBottom - 2, width - 2, selBottom - 2);
		}
		// The background image, when setting 163 is on, is centred on the canvas over the
		// highlight but under the row contents.
		if (Prefs.getBool(163)) {
			final Image bg = getBackImage();
			if (bg != null) {
				g.drawImage(bg, ListScreen.canvas.getWidth() / 2, ListScreen.canvas.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		ListScreen.cellData.reset();
		int listBottomY = topY;
		for (int j = this.scrollTop; j < itemCount; ++j) {
			final int itemH = this.getItemHeight(j);
			g.setStrokeStyle(Graphics.SOLID);
			this.paintItem(g, j, 1, listBottomY, width - 2, listBottomY + itemH, defaultHeight);
			listBottomY += itemH;
			if (listBottomY >= maxHeight) {
				break;
			}
		}
	}

	/**
	 * Draws a six-line track down the right edge to 18 pixels above the bottom, and a thumb only
	 * when there are more items than visible rows.
	 */
	private void paintScrollBar(final Graphics g, final int sbTop, final int visibleCount) {
		final int sbLeft = this.getWidth() - 1;
		final int sbBottom = this.getHeight() - 18;
		g.setStrokeStyle(Graphics.SOLID);
		g.setColor(0);
		g.drawLine(sbLeft, sbTop, sbLeft, sbBottom);
		g.drawLine(sbLeft - 5, sbTop, sbLeft - 5, sbBottom);
		g.setColor(5000268);
		g.drawLine(sbLeft - 4, sbTop, sbLeft - 4, sbBottom);
		g.setColor(9211020);
		g.drawLine(sbLeft - 3, sbTop, sbLeft - 3, sbBottom);
		g.setColor(13421772);
		g.drawLine(sbLeft - 2, sbTop, sbLeft - 2, sbBottom);
		g.setColor(15066597);
		g.drawLine(sbLeft - 1, sbTop, sbLeft - 1, sbBottom);
		final int totalCount = this.getItemCount();
		final boolean needScroll = totalCount > visibleCount && totalCount > 0;
		if (needScroll) {
			final int sbAvailable = this.getListHeight() - sbTop;
			// Thumb size is proportional with a minimum of 7 pixels. With 200 pixels, 10 visible
			// and 40 items, it is 51; at scrollTop 30 it starts at 30*149/30 = 149, so it reaches
			// the bottom on the last page.
			int thumbHeight = sbAvailable * visibleCount / totalCount + 1;
			if (thumbHeight < 7) {
				thumbHeight = 7;
			}
			final int thumbStart = this.scrollTop * (sbAvailable - thumbHeight) / (totalCount - visibleCount);
			ListScreen.thumbTop = thumbStart + sbTop;
			ListScreen.thumbBottom = ListScreen.thumbTop + thumbHeight;
			
			g.setColor(15043981);
			g.drawLine(sbLeft - 4, ListScreen.thumbTop, sbLeft - 4, ListScreen.thumbBottom);
			g.drawLine(sbLeft - 4, ListScreen.thumbTop + 1, sbLeft - 1, ListScreen.thumbTop + 1);
			
			g.setColor(10498096);
			g.drawLine(sbLeft - 3, ListScreen.thumbTop, sbLeft - 3, ListScreen.thumbBottom);
			
			g.setColor(10489872);
			g.drawLine(sbLeft - 2, ListScreen.thumbTop, sbLeft - 2, ListScreen.thumbBottom);
			
			g.setColor(7277323);
			g.drawLine(sbLeft - 1, ListScreen.thumbTop, sbLeft - 1, ListScreen.thumbBottom);
			g.drawLine(sbLeft - 1, ListScreen.thumbBottom - 1, sbLeft - 1, ListScreen.thumbBottom - 1);
			
			g.setColor(0);
			g.drawLine(sbLeft - 5, ListScreen.thumbTop, sbLeft - 5 + 5, ListScreen.thumbTop);
			g.drawLine(sbLeft - 5, ListScreen.thumbBottom, sbLeft - 5 + 5, ListScreen.thumbBottom);
		}
	}

	/**
	 * When setting 177 is on, the two soft key labels trade places.
	 */
	private void paintSoftKeysBar(final Graphics g) {
		final int width = this.getWidth();
		g.setFont(ListScreen.labelFont);
		final int height = this.getHeight();
		// The bar is the bottom 16 pixels, with the fade reversed from the title bar's.
		final int barTop = height - 16;
		this.drawGradient(g, Prefs.getInt(114), Prefs.getInt(116), 0, barTop, width, height);
		g.setColor(0);
		g.drawLine(0, barTop - 1, width, barTop - 1);
		g.setColor(9211020);
		g.drawLine(0, barTop - 2, width, barTop - 2);
		g.setColor(this.textColor);
		final String leftLabel = Prefs.getBool(177) ? ListScreen.rightText : ListScreen.leftText;
		g.drawString(leftLabel, 2, height - labelFont.getHeight(), Graphics.TOP | Graphics.LEFT);
		// The clock from Formatter.formatClock is centred between the two soft-key labels.
		final String centerLabel = Formatter.formatClock(true, false);
		g.drawString(centerLabel, width / 2, height - labelFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
		final String rightLabel = Prefs.getBool(177) ? ListScreen.leftText : ListScreen.rightText;
		g.drawString(rightLabel, width - 3, height - labelFont.getHeight(), Graphics.TOP | Graphics.RIGHT);
	}

	/**
	 * Expects menuVisibleRows and menuScrollTop to fit items, as updateMenuLayout sets them. Width
	 * is the widest label plus padding of a third of the font height on each side, plus 17 for
	 * icons, capped at the canvas width minus 4. The bottom sits 18 pixels above the screen
	 * bottom, just over the soft-key bar.
	 */
	private void drawListMenu(final Graphics g) {
		if (this.menuMode != 1) {
			return;
		}
		final Vector menuSrc = this.items;
		final int menuY = this.getHeight() - 18;
		final int fontHeight = menuFont.getHeight();
		final int padX = fontHeight / 3;
		final boolean showIcons = Prefs.getBool(162);
		int maxTextWidth = 0;
		final int totalRowsHeight = getMenuHeight(ListScreen.menuVisibleRows);
		final int rowHeight = getMenuHeight(1);
		for (int i = menuSrc.size() - 1; i >= 0; --i) {
			final MenuItem entry = (MenuItem) menuSrc.elementAt(i);
			final int width = ListScreen.menuFont.stringWidth(Strings.get(entry.label));
			if (width > maxTextWidth) {
				maxTextWidth = width;
			}
		}
		int menuWidth = maxTextWidth + (padX << 1);
		if (showIcons) {
			menuWidth += 17;
		}
		if (menuWidth > ListScreen.canvas.getWidth() - 4) {
			menuWidth = ListScreen.canvas.getWidth() - 4;
		}
		final int itemTop = menuY - totalRowsHeight - 1;
		final int menuX = ListScreen.menuAlignLeft ? 0 : (this.getWidth() - menuWidth - 1);
		g.setColor(adjustColor(this.backColor, 42));
		// Two half-height fades lighten from the background towards the middle and back again.
		this.drawGradientWithFlag(g, this.backColor, adjustColor(this.backColor, 42), menuX, itemTop, menuX + menuWidth, itemTop + totalRowsHeight / 2,
				false);
		this.drawGradientWithFlag(g, adjustColor(this.backColor, 42), this.backColor, menuX, itemTop + totalRowsHeight / 2, menuX + menuWidth,
				itemTop + totalRowsHeight, false);
		g.setFont(ListScreen.menuFont);
		int rowTop = itemTop;
		for (int i = ListScreen.menuScrollTop, position = 0; position < ListScreen.menuVisibleRows; ++position) {
			// Only the selected row gets a filled highlight from setting 124 darkened by 18,
			// framed in setting 116.
			if (i == ListScreen.selectedIndex) {
				g.setColor(adjustColor(Prefs.getInt(124), -18));
				g.fillRect(menuX, rowTop, menuWidth, rowHeight);
				g.setColor(Prefs.getInt(116));
				g.drawRect(menuX, rowTop, menuWidth, rowHeight);
			}
			rowTop += rowHeight;
			++i;
		}
		g.drawRect(menuX, itemTop, menuWidth, totalRowsHeight);
		int textTop = itemTop;
		for (int i = ListScreen.menuScrollTop, position = 0; position < ListScreen.menuVisibleRows; ++position) {
			final MenuItem entry = (MenuItem) menuSrc.elementAt(i);
			// The selected label uses setting 120 lightened by 48; the others use the text colour.
			g.setColor((i == ListScreen.selectedIndex) ? adjustColor(Prefs.getInt(120), 48) : this.textColor);
			// An icon lookup or drawing failure is swallowed so the label still draws.
			try {
				if (showIcons) {
					g.drawImage(getItemIcon(entry.iconGroup, entry.iconIndex), menuX + padX - 1, textTop + 1, Graphics.TOP | Graphics.LEFT);
				}
			} catch (Exception ex) {}
			g.drawString(Strings.get(entry.label), showIcons ? (menuX + padX + 17) : (menuX + padX), textTop + 2, Graphics.TOP | Graphics.LEFT);
			textTop += rowHeight;
			++i;
		}
	}

	/**
	 * Resets the shared cell, lets the subclass fill it, then lays items out left to right:
	 * indent, main icon, status icon, custom image, text. The side icon sits at a fixed 23 pixels
	 * from the display's right edge. Text is centred using the passed fontHeight, whatever the
	 * cell's font style.
	 */
	protected void paintItem(final Graphics g, final int index, final int x, final int y1, final int x2, final int y2, final int fontHeight) {
		int leftX = x;
		ListScreen.cellData.reset();
		this.fillItem(index, ListScreen.cellData);
		leftX += ListScreen.cellData.indent;
		final Image mainIcon = getItemIcon(ListScreen.cellData.iconGroup, ListScreen.cellData.iconIndex);
		// When getItemIcon returns null, drawImage throws, and the catch skips both the icon and
		// its spacing.
		try {
			g.drawImage(mainIcon, leftX, (y1 + y2 - mainIcon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			leftX += mainIcon.getWidth() + 1;
		} catch (Exception ex) {}
		// The status icon is drawn only when its index is inside the IconBank list, and it
		// advances by the bank width plus 3.
		if (IconBank.icons != null && ListScreen.cellData.statusIndex >= 0 && ListScreen.cellData.statusIndex < IconBank.icons.images.size()) {
			g.drawImage(IconBank.icons.getImage(ListScreen.cellData.statusIndex), leftX, (y1 + y2 - IconBank.icons.height) / 2, Graphics.TOP | Graphics.LEFT);
			leftX += IconBank.icons.width + 3;
		}
		if (ListScreen.cellData.image != null) {
			g.drawImage(ListScreen.cellData.image, leftX - 1, (y1 + y2 - ListScreen.cellData.image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			leftX += ListScreen.cellData.image.getWidth() + 1;
		}
		if (ImageBank.sideIcons != null && ListScreen.cellData.sideIndex >= 0 && ListScreen.cellData.sideIndex < ImageBank.sideIcons.images.size()) {
			g.drawImage(ImageBank.sideIcons.getImage(ListScreen.cellData.sideIndex), MIP.display.getCurrent().getWidth() - 23,
					(y1 + y2 - ImageBank.sideIcons.height) / 2, Graphics.TOP | Graphics.LEFT);
		}
		if (ListScreen.cellData.text != null) {
			g.setFont(this.getFontOfStyle(ListScreen.cellData.fontStyle));
			g.setColor(ListScreen.cellData.color);
			g.drawString(ListScreen.cellData.text, leftX, (y1 + y2 - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void pause() {
		this.paused = true;
	}

	protected void onResume() {
	}

	/**
	 * Clears the pause before the onResume hook, so the repaint that follows can run.
	 */
	public final void resume() {
		this.paused = false;
		this.onResume();
		this.requestRepaint();
	}

	protected final boolean isPaused() {
		return this.paused;
	}

	private int getHeight() {
		if (this.heightOverride == -1) {
			return ListScreen.canvas.getHeight();
		}
		return this.heightOverride;
	}

	protected final int getWidth() {
		if (this.widthOverride == -1) {
			return ListScreen.canvas.getWidth();
		}
		return this.widthOverride;
	}

	public static void setBacklight(final boolean on) {
		// Acts only on a change; the flag is updated even if MIP.setBacklightLevel fails.
		if (on != ListScreen.backlightOn) {
			ListScreen.backlightOn = on;
			try {
				MIP.setBacklightLevel(ListScreen.backlightOn ? 255 : 0);
			} catch (Exception ex) {
				System.out.println("bas");
			}
		}
	}

	/**
	 * Turns the light on and cancels any earlier timer, so only the latest press schedules
	 * BacklightTask(10), after durationMs. Exceptions, including the one Timer.schedule raises for
	 * a negative delay, are ignored.
	 */
	public static void keepBacklightOn(final int durationMs) {
		try {
			setBacklight(true);
			if (ListScreen.backlightTimer != null) {
				ListScreen.backlightTimer.cancel();
			}
			(ListScreen.backlightTimer = new Timer()).schedule(new BacklightTask(10), durationMs);
		} catch (Exception ex) {}
	}

	static {
		// Title, soft-key and menu text all use small proportional fonts; backlightOn starts true
		// to match the light being assumed on at start.
		ListScreen.labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		ListScreen.cellData = new CellData();
		ListScreen.thumbTop = -1;
		ListScreen.thumbBottom = -1;
		ListScreen.menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		ListScreen.offscreenBuffer = null;
		ListScreen.backlightOn = true;
	}
}
