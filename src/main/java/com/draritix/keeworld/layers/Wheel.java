/*
 * Builds and draws a vertical letter index for a pocket's action items, and lets the user step
 * through it by dragging or flinging. update(Pocketin) maps the first character of each titled
 * item through CHAR_MAP and CHARS into an ordered list of distinct letters. draw rebuilds that
 * list when needed, reloads the textures and draws the wheel image with the previous, current and
 * next letter stacked on it. onTouch passes touches to a GestureDetector, whose onFling drives a
 * VariableUpdater, or turns drags into single steps; each step changes mCurrentChar and notifies
 * WheelListeners. close() releases textures and clears state, and draw and getRect share one lock.
 */
package com.draritix.keeworld.layers;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.draritix.keeworldlstar.R;
import com.draritix.VariableUpdater;
import com.draritix.keeworld.ActionItem;
import com.draritix.keeworld.ThemeManager;
import com.draritix.keeworld.pocket.Pocket;
import com.draritix.keeworld.pocket.Pocketin;
import com.draritix.opengl.Plane;
import com.draritix.opengl.TextTexture;
import com.draritix.opengl.Texture;
import com.draritix.opengl.TextureLoader;

import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

/**
 * Implements the gesture listener so that its own onFling receives the flings detected in onTouch;
 * the other callbacks return false or do nothing.
 */
public class Wheel implements GestureDetector.OnGestureListener {
	/**
	 * Receives the new current letter and its position in the letter list, not an action item
	 * index, after each drag or fling step.
	 */
	interface WheelListener {
		void update(Character c, int index);
	}

	/**
	 * Letter used for any first character that is neither a key of CHAR_MAP nor in CHARS.
	 */
	static final Character CHAR_UNKNOWN = '#';

	/**
	 * Letter textures keyed by character and static, so every Wheel shares them; drawLetter fills
	 * it lazily, and reload and close remove and unload entries.
	 */
	static final HashMap<Character, TextTexture> textTextureCache = new HashMap<Character, TextTexture>();

	/**
	 * Letters that stand for themselves: A to Z, the eleven hiragana row heads and CHAR_UNKNOWN,
	 * 38 entries in all; update uses this list only when CHAR_MAP has no entry for the character.
	 */
	static final ArrayList<Character> CHARS = new ArrayList<Character>();
	/**
	 * Folds many characters onto one wheel letter: each digit onto '0', and hiragana, katakana and
	 * half-width katakana, small and voiced forms included, onto the head of their row, e.g. 'ギ'
	 * and 'ｷ' both become 'か'; a mapped value need not be in CHARS.
	 */
	static final HashMap<Character, Character> CHAR_MAP = new HashMap<Character, Character>();
	static {
		// === Characters that are displayed onto the wheel with enlarged font
		// size.
		// English Alphabets (A-Z)
		CHARS.add('A');
		CHARS.add('B');
		CHARS.add('C');
		CHARS.add('D');
		CHARS.add('E');
		CHARS.add('F');
		CHARS.add('G');
		CHARS.add('H');
		CHARS.add('I');
		CHARS.add('J');
		CHARS.add('K');
		CHARS.add('L');
		CHARS.add('M');
		CHARS.add('N');
		CHARS.add('O');
		CHARS.add('P');
		CHARS.add('Q');
		CHARS.add('R');
		CHARS.add('S');
		CHARS.add('T');
		CHARS.add('U');
		CHARS.add('V');
		CHARS.add('W');
		CHARS.add('X');
		CHARS.add('Y');
		CHARS.add('Z');

		// Japanese Hiragana(あかさたな...わん)
		CHARS.add('あ');
		CHARS.add('か');
		CHARS.add('さ');
		CHARS.add('た');
		CHARS.add('な');
		CHARS.add('は');
		CHARS.add('ま');
		CHARS.add('や');
		CHARS.add('ら');
		CHARS.add('わ');
		CHARS.add('ん');

		// Default
		CHARS.add(CHAR_UNKNOWN);

		// === Char mapping to existing placeholder on the wheel
		// Number (0-9)
		CHAR_MAP.put('0', '0');
		CHAR_MAP.put('1', '0');
		CHAR_MAP.put('2', '0');
		CHAR_MAP.put('3', '0');
		CHAR_MAP.put('4', '0');
		CHAR_MAP.put('5', '0');
		CHAR_MAP.put('6', '0');
		CHAR_MAP.put('7', '0');
		CHAR_MAP.put('8', '0');
		CHAR_MAP.put('9', '0');

		// Japanese Hiragana
		CHAR_MAP.put('あ', 'あ');// あ
		CHAR_MAP.put('ぁ', 'あ');// ぁ
		CHAR_MAP.put('い', 'あ');// い
		CHAR_MAP.put('ぃ', 'あ');// ぃ
		CHAR_MAP.put('う', 'あ');// う
		CHAR_MAP.put('ぅ', 'あ');// ぅ
		CHAR_MAP.put('え', 'あ');// え
		CHAR_MAP.put('ぇ', 'あ');// ぇ
		CHAR_MAP.put('お', 'あ');// お
		CHAR_MAP.put('ぉ', 'あ');// ぉ
		CHAR_MAP.put('ア', 'あ');// あ
		CHAR_MAP.put('ァ', 'あ');// ぁ
		CHAR_MAP.put('イ', 'あ');// い
		CHAR_MAP.put('ィ', 'あ');// ぃ
		CHAR_MAP.put('ウ', 'あ');// う
		CHAR_MAP.put('ゥ', 'あ');// ぅ
		CHAR_MAP.put('エ', 'あ');// え
		CHAR_MAP.put('ェ', 'あ');// ぇ
		CHAR_MAP.put('オ', 'あ');// お
		CHAR_MAP.put('ォ', 'あ');// ぉ
		CHAR_MAP.put('ｱ', 'あ');// あ
		CHAR_MAP.put('ｧ', 'あ');// ぁ
		CHAR_MAP.put('ｲ', 'あ');// い
		CHAR_MAP.put('ｨ', 'あ');// ぃ
		CHAR_MAP.put('ｳ', 'あ');// う
		CHAR_MAP.put('ｩ', 'あ');// ぅ
		CHAR_MAP.put('ｴ', 'あ');// え
		CHAR_MAP.put('ｪ', 'あ');// ぇ
		CHAR_MAP.put('ｵ', 'あ');// お
		CHAR_MAP.put('ｫ', 'あ');// ぉ
		CHAR_MAP.put('か', 'か');// か
		CHAR_MAP.put('き', 'か');// き
		CHAR_MAP.put('く', 'か');// く
		CHAR_MAP.put('け', 'か');// け
		CHAR_MAP.put('こ', 'か');// こ
		CHAR_MAP.put('カ', 'か');// か
		CHAR_MAP.put('ヵ', 'か');// ヵ(Used for 'か' row.)
		CHAR_MAP.put('キ', 'か');// き
		CHAR_MAP.put('ク', 'か');// く
		CHAR_MAP.put('ケ', 'か');// け
		CHAR_MAP.put('ヶ', 'か');// ヶ(Used for 'け' row.)
		CHAR_MAP.put('コ', 'か');// こ
		CHAR_MAP.put('ｶ', 'か');// か
		CHAR_MAP.put('ｷ', 'か');// き
		CHAR_MAP.put('ｸ', 'か');// く
		CHAR_MAP.put('ｹ', 'か');// け
		CHAR_MAP.put('ｺ', 'か');// こ
		CHAR_MAP.put('ぎ', 'か');// ぎ(Dakuon)
		CHAR_MAP.put('ぐ', 'か');// ぐ(Dakuon)
		CHAR_MAP.put('げ', 'か');// げ(Dakuon)
		CHAR_MAP.put('ご', 'か');// ご(Dakuon)
		CHAR_MAP.put('ガ', 'か');// が(Dakuon)
		CHAR_MAP.put('ギ', 'か');// ぎ(Dakuon)
		CHAR_MAP.put('グ', 'か');// ぐ(Dakuon)
		CHAR_MAP.put('ゲ', 'か');// げ(Dakuon)
		CHAR_MAP.put('ゴ', 'か');// ご(Dakuon)
		CHAR_MAP.put('さ', 'さ');// さ
		CHAR_MAP.put('し', 'さ');// し
		CHAR_MAP.put('す', 'さ');// す
		CHAR_MAP.put('せ', 'さ');// せ
		CHAR_MAP.put('そ', 'さ');// そ
		CHAR_MAP.put('ざ', 'さ');// ざ(Dakuon)
		CHAR_MAP.put('じ', 'さ');// じ(Dakuon)
		CHAR_MAP.put('ず', 'さ');// ず(Dakuon)
		CHAR_MAP.put('ぜ', 'さ');// ぜ(Dakuon)
		CHAR_MAP.put('ぞ', 'さ');// ぞ(Dakuon)
		CHAR_MAP.put('サ', 'さ');// さ
		CHAR_MAP.put('シ', 'さ');// し
		CHAR_MAP.put('ス', 'さ');// す
		CHAR_MAP.put('セ', 'さ');// せ
		CHAR_MAP.put('ソ', 'さ');// そ
		CHAR_MAP.put('ザ', 'さ');// ざ(Dakuon)
		CHAR_MAP.put('ジ', 'さ');// じ(Dakuon)
		CHAR_MAP.put('ズ', 'さ');// ず(Dakuon)
		CHAR_MAP.put('ゼ', 'さ');// ぜ(Dakuon)
		CHAR_MAP.put('ゾ', 'さ');// ぞ(Dakuon)
		CHAR_MAP.put('ｻ', 'さ');// さ
		CHAR_MAP.put('ｼ', 'さ');// し
		CHAR_MAP.put('ｽ', 'さ');// す
		CHAR_MAP.put('ｾ', 'さ');// せ
		CHAR_MAP.put('ｿ', 'さ');// そ
		CHAR_MAP.put('た', 'た');// た
		CHAR_MAP.put('ち', 'た');// ち
		CHAR_MAP.put('つ', 'た');// つ
		CHAR_MAP.put('て', 'た');// て
		CHAR_MAP.put('と', 'た');// と
		CHAR_MAP.put('だ', 'た');// だ(Dakuon)
		CHAR_MAP.put('ぢ', 'た');// ぢ(Dakuon)
		CHAR_MAP.put('づ', 'た');// づ(Dakuon)
		CHAR_MAP.put('で', 'た');// で(Dakuon)
		CHAR_MAP.put('ど', 'た');// ど(Dakuon)
		CHAR_MAP.put('タ', 'た');// た
		CHAR_MAP.put('チ', 'た');// ち
		CHAR_MAP.put('ツ', 'た');// つ
		CHAR_MAP.put('テ', 'た');// て
		CHAR_MAP.put('ト', 'た');// と
		CHAR_MAP.put('ダ', 'た');// だ(Dakuon)
		CHAR_MAP.put('ヂ', 'た');// ぢ(Dakuon)
		CHAR_MAP.put('ヅ', 'た');// づ(Dakuon)
		CHAR_MAP.put('デ', 'た');// で(Dakuon)
		CHAR_MAP.put('ド', 'た');// ど(Dakuon)
		CHAR_MAP.put('ﾀ', 'た');// た
		CHAR_MAP.put('ﾁ', 'た');// ち
		CHAR_MAP.put('ﾂ', 'た');// つ
		CHAR_MAP.put('ﾃ', 'た');// て
		CHAR_MAP.put('ﾄ', 'た');// と
		CHAR_MAP.put('な', 'な');// な
		CHAR_MAP.put('に', 'な');// に
		CHAR_MAP.put('ぬ', 'な');// ぬ
		CHAR_MAP.put('ね', 'な');// ね
		CHAR_MAP.put('の', 'な');// の
		CHAR_MAP.put('ナ', 'な');// な
		CHAR_MAP.put('ニ', 'な');// に
		CHAR_MAP.put('ヌ', 'な');// ぬ
		CHAR_MAP.put('ネ', 'な');// ね
		CHAR_MAP.put('ノ', 'な');// の
		CHAR_MAP.put('ﾅ', 'な');// な
		CHAR_MAP.put('ﾆ', 'な');// に
		CHAR_MAP.put('ﾇ', 'な');// ぬ
		CHAR_MAP.put('ﾈ', 'な');// ね
		CHAR_MAP.put('ﾉ', 'な');// の
		CHAR_MAP.put('は', 'は');// は
		CHAR_MAP.put('ひ', 'は');// ひ
		CHAR_MAP.put('ふ', 'は');// ふ
		CHAR_MAP.put('へ', 'は');// へ
		CHAR_MAP.put('ほ', 'は');// ほ
		CHAR_MAP.put('ば', 'は');// ば(Dakuon)
		CHAR_MAP.put('び', 'は');// び(Dakuon)
		CHAR_MAP.put('ぶ', 'は');// ぶ(Dakuon)
		CHAR_MAP.put('べ', 'は');// べ(Dakuon)
		CHAR_MAP.put('ぼ', 'は');// ぼ(Dakuon)
		CHAR_MAP.put('ぱ', 'は');// ぱ(Handakuon)
		CHAR_MAP.put('ぴ', 'は');// ぴ(Handakuon)
		CHAR_MAP.put('ぷ', 'は');// ぷ(Handakuon)
		CHAR_MAP.put('ぺ', 'は');// ぺ(Handakuon)
		CHAR_MAP.put('ぽ', 'は');// ぽ(Handakuon)
		CHAR_MAP.put('ハ', 'は');// は
		CHAR_MAP.put('ヒ', 'は');// ひ
		CHAR_MAP.put('フ', 'は');// ふ
		CHAR_MAP.put('ヘ', 'は');// へ
		CHAR_MAP.put('ホ', 'は');// ほ
		CHAR_MAP.put('バ', 'は');// ば(Dakuon)
		CHAR_MAP.put('ビ', 'は');// び(Dakuon)
		CHAR_MAP.put('ブ', 'は');// ぶ(Dakuon)
		CHAR_MAP.put('ベ', 'は');// べ(Dakuon)
		CHAR_MAP.put('ボ', 'は');// ぼ(Dakuon)
		CHAR_MAP.put('パ', 'は');// ぱ(Handakuon)
		CHAR_MAP.put('ピ', 'は');// ぴ(Handakuon)
		CHAR_MAP.put('プ', 'は');// ぷ(Handakuon)
		CHAR_MAP.put('ペ', 'は');// ぺ(Handakuon)
		CHAR_MAP.put('ポ', 'は');// ぽ(Handakuon)
		CHAR_MAP.put('ﾊ', 'は');// は
		CHAR_MAP.put('ﾋ', 'は');// ひ
		CHAR_MAP.put('ﾌ', 'は');// ふ
		CHAR_MAP.put('ﾍ', 'は');// へ
		CHAR_MAP.put('ﾎ', 'は');// ほ
		CHAR_MAP.put('ま', 'ま');// ま
		CHAR_MAP.put('み', 'ま');// み
		CHAR_MAP.put('む', 'ま');// む
		CHAR_MAP.put('め', 'ま');// め
		CHAR_MAP.put('も', 'ま');// も
		CHAR_MAP.put('マ', 'ま');// ま
		CHAR_MAP.put('ミ', 'ま');// み
		CHAR_MAP.put('ム', 'ま');// む
		CHAR_MAP.put('メ', 'ま');// め
		CHAR_MAP.put('モ', 'ま');// も
		CHAR_MAP.put('ﾏ', 'ま');// ま
		CHAR_MAP.put('ﾐ', 'ま');// み
		CHAR_MAP.put('ﾑ', 'ま');// む
		CHAR_MAP.put('ﾒ', 'ま');// め
		CHAR_MAP.put('ﾓ', 'ま');// も
		CHAR_MAP.put('や', 'や');// や
		CHAR_MAP.put('ゆ', 'や');// ゆ
		CHAR_MAP.put('よ', 'や');// よ
		CHAR_MAP.put('ゃ', 'や');// や(Small character)
		CHAR_MAP.put('ゅ', 'や');// ゆ(Small character)
		CHAR_MAP.put('ょ', 'や');// よ(Small character)
		CHAR_MAP.put('ヤ', 'や');// や
		CHAR_MAP.put('ユ', 'や');// ゆ
		CHAR_MAP.put('ヨ', 'や');// よ
		CHAR_MAP.put('ャ', 'や');// や(Small character)
		CHAR_MAP.put('ュ', 'や');// ゆ(Small character)
		CHAR_MAP.put('ョ', 'や');// よ(Small character)
		CHAR_MAP.put('ﾔ', 'や');// や
		CHAR_MAP.put('ﾕ', 'や');// ゆ
		CHAR_MAP.put('ﾖ', 'や');// よ
		CHAR_MAP.put('ｬ', 'や');// や
		CHAR_MAP.put('ｭ', 'や');// ゆ
		CHAR_MAP.put('ｮ', 'や');// よ
		CHAR_MAP.put('ら', 'ら');// ら
		CHAR_MAP.put('り', 'ら');// り
		CHAR_MAP.put('る', 'ら');// る
		CHAR_MAP.put('れ', 'ら');// れ
		CHAR_MAP.put('ろ', 'ら');// ろ
		CHAR_MAP.put('ラ', 'ら');// ら
		CHAR_MAP.put('リ', 'ら');// り
		CHAR_MAP.put('ル', 'ら');// る
		CHAR_MAP.put('レ', 'ら');// れ
		CHAR_MAP.put('ロ', 'ら');// ろ
		CHAR_MAP.put('ﾗ', 'ら');// ら
		CHAR_MAP.put('ﾘ', 'ら');// り
		CHAR_MAP.put('ﾙ', 'ら');// る
		CHAR_MAP.put('ﾚ', 'ら');// れ
		CHAR_MAP.put('ﾛ', 'ら');// ろ
		CHAR_MAP.put('わ', 'わ');// わ
		CHAR_MAP.put('を', 'わ');// を
		CHAR_MAP.put('ヲ', 'わ');// を(Used for 'を' row)
		CHAR_MAP.put('ゎ', 'わ');// ゎ
		CHAR_MAP.put('ワ', 'わ');// わ
		CHAR_MAP.put('ヮ', 'わ');// ヮ(Used for 'わ' row)
		CHAR_MAP.put('ゐ', 'わ');// ゐ
		CHAR_MAP.put('ヰ', 'わ');// ゐ(Used for 'ゐ' row)
		CHAR_MAP.put('ゑ', 'わ');// ゑ
		CHAR_MAP.put('ヱ', 'わ');// ゑ(Used for 'ゑ' row)
		CHAR_MAP.put('ん', 'ん');// ん
		CHAR_MAP.put('ン', 'ん');// ん

	}

	/**
	 * Null before update(Pocketin) and after close(), which makes draw and contains do nothing.
	 */
	private Pocketin mPocketin;
	/* const */private static final int MIN_ITEMS = 8;
	private PocketLayerType mLayer;
	private Plane plane;
	private ThemeManager themeManager;

	private ArrayList<WheelListener> listeners = new ArrayList<WheelListener>();

	/* const */private static final int LETTER_TOP = 0;
	/* const */private static final int LETTER_MID = 1;
	/* const */private static final int LETTER_BOT = 2;
	/**
	 * Reusable planes for the previous, current and next letter; drawLetter resets their texture,
	 * size and position on every draw.
	 */
	private Plane planeLetterTop = new Plane();
	private Plane planeLetterMid = new Plane();
	private Plane planeLetterBot = new Plane();

	/**
	 * Created once in init; every cached letter texture is rendered with it on first use, so its
	 * size fixes the size of all letters.
	 */
	private TextPaint textPaint = null;

	/**
	 * Letter in the middle slot, null when there is no usable list; rotateTo may set a letter that
	 * is absent from mChars.
	 */
	Character mCurrentChar;
	private Texture texture = null;
	private GestureDetector gestureDetector;
	/**
	 * Distinct letters in the order the item walk first met them; null when the pocket has too few
	 * titled items or fewer than two letters.
	 */
	private ArrayList<Character> mChars = new ArrayList<Character>();
	/**
	 * Maps each letter to the index of the first item, in walk order, that produced it; cleared at
	 * each rescan and by close.
	 */
	private HashMap<Character, Integer> mTitles = new HashMap<Character, Integer>();
	/**
	 * True only while a fling animation runs; the updater listener ignores every event while it is
	 * false.
	 */
	private boolean isFlinging = false;
	private boolean isRight = true;
	/**
	 * Only close clears this, so the letter scan runs once per pocket.
	 */
	private boolean initialized = false;
	/**
	 * Guards draw and getRect, so the rectangle is never computed while draw has the wheel texture
	 * unloaded.
	 */
	private Object lock = new Object();
	/**
	 * Y of the last drag anchor, or -1 when no anchor is set.
	 */
	private float moveY = -1;
	/**
	 * Drag distance in pixels for one step, 8 dp once init has run.
	 */
	private float mMoveYLimit = -1;
	private VariableUpdater flingUpdater;

	Wheel(PocketLayerType layer) {
		mLayer = layer;
		gestureDetector = new GestureDetector(mLayer.getWorld(), this);
		gestureDetector.setIsLongpressEnabled(false);
		flingUpdater = new VariableUpdater();
		flingUpdater.finish = VariableUpdater.FINISH_FREEZE;
		flingUpdater.calcMode = VariableUpdater.CALCMODE_LINEAR;
		// Field initializers run before the constructor body, so flingUpdateListener is already
		// set here even though it is declared further down.
		flingUpdater.listener = flingUpdateListener;
	}

	private void updateSidePreference() {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mLayer.getApplication());
		// With no saved choice the wheel sits on the right edge.
		isRight = preferences.getBoolean("wheel.isRight", true);
	}

	private int getItemsSize() {
		return mPocketin.getActionItemCount();
	}

	/**
	 * Duplicate registrations are ignored, so each listener is told once per step.
	 */
	void addWheelListener(WheelListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	void removeWheelListener(WheelListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Listeners run synchronously on the thread that made the step; fling steps are posted to the
	 * world's UI thread.
	 */
	private void updateListeners(Character c, int index) {
		for (WheelListener wl : listeners)
			wl.update(c, index);
	}

	/**
	 * Called for a new pocket and also by every draw with the same pocket; the side preference is
	 * re-read each time, but the scan in update() runs only while not initialized.
	 */
	void update(Pocketin pocketin) {
		mPocketin = pocketin;
		updateSidePreference();
		update();
	}

	// Pocket location 3 walks the items in reverse order
	private int initLoopIndex() {
		if (mPocketin.getPocket().getLocation() == Pocket.LOCATION_BOTTOMLEFT) {
			return getItemsSize() - 1;
		} else {
			return 0;
		}
	}

	/**
	 * Paired with initLoopIndex and loopInc: bottom-left counts down to 0, other locations count
	 * up to size - 1.
	 */
	private boolean loopContinue(int index) {
		if (mPocketin.getPocket().getLocation() == Pocket.LOCATION_BOTTOMLEFT) {
			return index >= 0;
		} else {
			return index < getItemsSize();
		}
	}

	private int loopInc(int index) {
		if (mPocketin.getPocket().getLocation() == Pocket.LOCATION_BOTTOMLEFT) {
			return --index;
		} else {
			return ++index;
		}
	}

	/**
	 * For bottom-left the starting letter is the last entry of a list that was built walking the
	 * items backward.
	 */
	private int initCurrentCharIndex(ArrayList<Character> list) {
		if (mPocketin.getPocket().getLocation() == Pocket.LOCATION_BOTTOMLEFT) {
			return list.size() - 1;
		} else {
			return 0;
		}
	}

	/**
	 * Without a pocket, with fewer than MIN_ITEMS (8) items, or while the ribbon is loading or
	 * revolving, this returns without setting initialized, so a later draw retries.
	 */
	private void update() {
		if (initialized || mPocketin == null || getItemsSize() < MIN_ITEMS
				|| mPocketin.isRibbonLoading() || mPocketin.isRibbonRevolving()) {
			return;
		}
		final ArrayList<Character> cs = new ArrayList<Character>();
		final int size = getItemsSize();
		mTitles.clear();
		ActionItem ai;
		int isave = 0;
		Character mMappedChar;
		int iNoTitle = 0;
		for (int i = initLoopIndex(); loopContinue(i); i = loopInc(i)) {
			ai = mPocketin.getActionItem(i);
			final String title = ai.getTitle();
			// Blank or whitespace-only titles only add to iNoTitle; a title with leading spaces
			// still takes its raw first character, a space, which ends up as CHAR_UNKNOWN.
			if (title != null && title.trim().length() > 0) {
				final Character c = title.toUpperCase().charAt(0);
				// Example of a forward walk: "apple", "Banana", "avocado" and "7up" give 'A' from
				// CHARS, 'B', 'A' again, skipped below, and '0' from CHAR_MAP, so cs = [A, B, 0].
				mMappedChar = CHAR_MAP.get(c);
				if (mMappedChar == null) { // Chars that doesn't map to existing
											// char.
					if (CHARS.contains(c)) { // Chars that display character even
												// if it doesn't
												// exist in the char map
						mMappedChar = c;
					} else { // Default char
						mMappedChar = CHAR_UNKNOWN;
					}
				}
				// Only the first item for each letter is recorded, which keeps letters in
				// first-met order.
				if (!cs.contains(mMappedChar)) {
					if (mMappedChar != null) {
						cs.add(mMappedChar);
						mTitles.put(mMappedChar, i);
						isave = i;
					} else {
						mTitles.put(mMappedChar, isave);
					}
				}
			} else {
				iNoTitle++;
			}
		}
		// Needs at least MIN_ITEMS titled items and two distinct letters; e.g. 10 items with 3
		// blank titles leave 7, so the wheel stays empty.
		if (size - iNoTitle < MIN_ITEMS) {
			mChars = null;
			mCurrentChar = null;
		} else if (cs.size() > 1) {
			mChars = cs;
			mCurrentChar = cs.get(initCurrentCharIndex(cs));
			init(true);
		} else {
			mChars = null;
			mCurrentChar = null;
		}
		// This is set even when mChars is null, which stops later draws from rebuilding until
		// close() runs; draw and contains then treat the wheel as empty.
		initialized = true;
	}

	/**
	 * Loads what draw needs, each part only if missing: drag threshold, theme manager, wheel
	 * texture, a plane sized to that texture at getTopLeft, and the letter paint; init(false)
	 * closes the wheel instead.
	 */
	private void init(boolean isValid) {
		if (!isValid) {
			close();
			return;
		}
		if (mMoveYLimit < 0) {
			mMoveYLimit = 8 * mLayer.density;
		}

		if (themeManager == null) {
			themeManager = mLayer.getApplication().getThemeManager();
		}

		// Also reloads when the texture object exists but reports itself not loaded, handing the
		// old object back to TextureLoader.load.
		if (texture == null || !texture.isLoaded()) {
			texture = TextureLoader.load(texture, themeManager.getDrawable(
					"wheel", R.drawable.wheel), Bitmap.Config.ARGB_8888);
		}
		if (plane == null) {
			plane = new Plane();
			plane.setTexture(texture);
			plane.setDimensions(texture.getWidth(), texture.getHeight());
			PointF point = getTopLeft();
			plane.setPosition(point.x, point.y, 0);
		}
		if (textPaint == null) {
			textPaint = new TextPaint();
			textPaint.setAntiAlias(true);
			textPaint.setColor(Color.BLACK);
			// Letters are 1.3 times the layer's text height.
			textPaint.setTextSize(mLayer.getTextHeight() * 1.3f);
		}
	}

	/**
	 * Runs on every successful draw: unloads the wheel texture, drops the plane and unloads the
	 * cached textures of the current letters, then init(true) recreates them, so the plane's
	 * position follows the isRight value read earlier in the same draw.
	 */
	private void reload() {
		// Release Texture
		if (texture != null) {
			TextureLoader.unload(texture);
			texture = null;
		}

		// Release Plane
		if (plane != null) {
			plane = null;
		}

		// Release Chars
		ArrayList<Character> cpChars = new ArrayList<Character>(mChars);
		for (Character c : cpChars) {
			TextTexture tt = textTextureCache.remove(c);
			if (tt != null) {
				TextureLoader.unload(tt.getTexture());
			}
		}

		init(true);
	}

	/**
	 * Letter textures are removed for every CHARS entry, whichever wheel created them, and
	 * clearing mPocketin stops draw until update(Pocketin) supplies a pocket again.
	 */
	void close() {
		// Release Texture
		if (texture != null) {
			TextureLoader.unload(texture);
			texture = null;
		}

		// Release Plane
		if (plane != null) {
			plane = null;
		}

		// Release Chars
		for (Character c : CHARS) {
			TextTexture tt = textTextureCache.remove(c);
			if (tt != null) {
				TextureLoader.unload(tt.getTexture());
			}
		}
		clearCharArray();
		initialized = false;
		mPocketin = null;
		this.moveY = -1;
	}

	/**
	 * Vertically centred on the layer at the chosen edge; e.g. layer 480x800 with a 100x200
	 * texture on the right gives (380, 300, 480, 500). The wheel texture must be loaded, which
	 * contains only relies on once letters exist.
	 */
	public RectF getRect() {
		synchronized (lock) {
			float tlx = 0;
			float tly = mLayer.height / 2.0f - texture.getHeight() / 2.0f;
			float brx = 0;
			float bry = tly + texture.getHeight();

			if (isRight) {
				tlx = mLayer.width - texture.getWidth();
				brx = mLayer.width;
			} else {
				brx = texture.getWidth();
			}
			return new RectF(tlx, tly, brx, bry);
		}
	}

	public boolean contains(float x, float y) {
		// Touches are ignored until update() has built letters for a pocket.
		if (mPocketin == null || !initialized || mChars == null) {
			return false;
		}
		RectF r = getRect();
		if (r != null) {
			return r.contains(x, y);
		}
		return false;
	}

	@SuppressWarnings("unused")
	private PointF getTopLeftPocketBased() {
		if (mPocketin == null) {
			return null;
		}
		float x = 0, y = 0;
		switch (mPocketin.getPocket().getLocation()) {
		case Pocket.LOCATION_TOPLEFT:
			x = 0;
			y = 40 * mLayer.density;
			break;
		case Pocket.LOCATION_TOPRIGHT:
			x = mLayer.width - texture.getWidth();
			y = 40 * mLayer.density;
			break;
		case Pocket.LOCATION_BOTTOMLEFT:
			x = 0;
			y = mLayer.height - 30 * mLayer.density - texture.getHeight();
			break;
		default:
			return null;
		}
		return new PointF(x, y);
	}

	/**
	 * Same corner as getRect, so the drawn plane matches the touch rectangle.
	 */
	private PointF getTopLeft() {
		float x = 0;
		float y = mLayer.height / 2.0f - texture.getHeight() / 2.0f;
		if (isRight) {
			x = mLayer.width - texture.getWidth();
		} else {
			x = 0;
		}
		return new PointF(x, y);
	}

	/**
	 * An unsorted pocket draws nothing and does not trigger the letter scan either.
	 */
	public void draw(GL10 gl) {
		if (mPocketin != null && mPocketin.areActionItemsSorted()) {
			synchronized (lock) {
				// The first sorted frame may scan and build mChars; later frames only refresh
				// isRight.
				update(mPocketin);
				if (mPocketin == null || !initialized || mChars == null) {
					return;
				}
				reload();
				plane.draw();
				drawLetters(gl);
			}
		}
	}

	private void clearCharArray() {
		if (mChars != null) {
			mChars.clear();
		}
		mTitles.clear();
	}

	/**
	 * With t = texture height / 3 - 1.4 dp, the top slot gets 2t, the middle t and the bottom 0;
	 * e.g. height 300 at density 1.5 gives t = 97.9, so the offsets are 195.8, 97.9 and 0.
	 */
	private float getYLetterOffset(int position, TextTexture tt) {
		float t = texture.getHeight() / 3.0f - 1.4f * mLayer.density;
		switch (position) {
		case LETTER_TOP:
			t *= 2;
			break;
		case LETTER_MID:
			break;
		case LETTER_BOT:
			t = 0;
			break;
		default:
			t = -1;
			break;
		}
		return t;
	}

	private void drawLetter(GL10 gl, Character c, Plane letterPlane, int pos) {
		if (c == null) {
			return;
		}
		final TextTexture textTexture;
		if (textTextureCache.containsKey(c)) {
			textTexture = textTextureCache.get(c);
		} else {
			// Width is capped at the layer width; the text is centred, on one line, with no
			// background.
			textTexture = TextTexture.create(c + "", (int) mLayer.width, -1,
					textPaint, Layout.Alignment.ALIGN_CENTER);
			textTexture.setWidthIsMax(true);
			textTexture.setBorderRadiusX(7 * mLayer.density);
			textTexture.setBorderRadiusY(7 * mLayer.density);
			textTexture.setHasBackground(false);
			textTexture.setPadding(15 * mLayer.density, 5 * mLayer.density);
			textTexture.setMaxLines(1);
			textTexture.load();
			textTextureCache.put(c, textTexture);
		}
		// Subtracting this negative value shifts every letter by +3 dp in y.
		final float extraOffset = -3 * mLayer.density;
		PointF point = getTopLeft();
		// The plane spans the wheel's width, so the centred letter sits across the wheel.
		letterPlane.setDimensions(texture.getWidth(), textTexture.getHeight());
		letterPlane.setTexture(textTexture.getTexture());
		letterPlane.setPosition(point.x, point.y + getYLetterOffset(pos, textTexture) - extraOffset, 0);
		letterPlane.draw();
	}

	/**
	 * Out-of-range neighbours throw and are skipped, so the first and last letters show one
	 * neighbour. If the current letter is absent from mChars, idxMid is -1: the middle is skipped,
	 * get(-2) throws, and get(0) draws the first letter in the bottom slot.
	 */
	public void drawLetters(GL10 gl) {
		if (mCurrentChar == null) {
			return;
		}
		final int idxMid = mChars.indexOf(mCurrentChar);
		if (idxMid >= 0) {
			drawLetter(gl, mCurrentChar, planeLetterMid, LETTER_MID);
		}
		Character c = null;
		try {
			c = mChars.get(idxMid - 1);
			drawLetter(gl, c, planeLetterTop, LETTER_TOP);
		} catch (IndexOutOfBoundsException e) {
		}
		try {
			c = mChars.get(idxMid + 1);
			drawLetter(gl, c, planeLetterBot, LETTER_BOT);
		} catch (IndexOutOfBoundsException e) {
		}
	}

	/**
	 * Jumps to the letter of the item at index without notifying listeners; an empty title leaves
	 * the letter unchanged, and the result may be missing from mChars, e.g. '#' when no item
	 * produced it.
	 */
	void rotateTo(int index) {
		if (mPocketin == null) {
			return;
		}
		ActionItem ai = mPocketin.getActionItem(index);
		if (ai == null) {
			return;
		}
		final String title = ai.getTitle();
		if (title != null && title.length() > 0) {
			final char cTitle = title.toUpperCase().charAt(0);
			final Character gotoC;
			if (CHARS.contains(cTitle)) { // Chars shown on the wheel as they are
				gotoC = cTitle;
			} else {
				gotoC = CHAR_MAP.get(cTitle);
			}
			mCurrentChar = gotoC == null ? CHAR_UNKNOWN : gotoC;
		}
	}

	/**
	 * Clamps to the list ends and notifies even when the letter does not change; e.g. 5 letters,
	 * current index 3, offset 4 gives 7, clamped to 4. A current letter missing from the list
	 * makes this do nothing.
	 */
	private void rotateOffset(int offset) {
		int iCur = mChars.indexOf(mCurrentChar);
		if (iCur < 0) {
			return;
		}
		int iNext = iCur + offset;
		if (iNext < 0) {
			iNext = 0;
		} else if (iNext >= mChars.size()) {
			iNext = mChars.size() - 1;
		}
		mCurrentChar = mChars.get(iNext);
		updateListeners(this.mCurrentChar, iNext);
	}

	/**
	 * A down step goes to the previous letter and an up step to the next; an out-of-range index
	 * restores the old letter. If the current letter is missing from mChars, indexOf returns -1,
	 * so an up step lands on index 0 and a down step keeps the letter.
	 */
	private void rotate(boolean down) {
		if (mCurrentChar != null) {
			int add = 1;
			if (down) {
				add = -1;
			}
			Character store = mCurrentChar;
			try {
				int idx = mChars.indexOf(mCurrentChar);
				final int newIdx = idx + add;
				mCurrentChar = mChars.get(newIdx);
				updateListeners(this.mCurrentChar, newIdx);
			} catch (IndexOutOfBoundsException e) {
				mCurrentChar = store;
			}
		}
	}

	void onTouch(MotionEvent ev) {
		// A fling consumes the event here, so the drag code below does not run for it.
		boolean isGesture = gestureDetector.onTouchEvent(ev);
		if (isGesture) {
			return;
		}

		final int action = ev.getAction();
		if (action == MotionEvent.ACTION_MOVE) {
			// The first move after the anchor is cleared only records a position.
			if (moveY < 0) {
				moveY = ev.getY();
			} else {
				float ydif = ev.getY() - moveY;
				final boolean isDown = ydif > 0;
				boolean doRedraw = false;
				if (isDown) {
					// Each step needs more than mMoveYLimit pixels from the anchor, which then
					// moves to the current point; at density 2 the limit is 16, so going from y
					// 100 to 117 steps once and re-anchors at 117.
					if (Math.abs(ydif) > mMoveYLimit) {
						rotate(true);
						doRedraw = true;
					}
				} else {
					if (Math.abs(ydif) > mMoveYLimit) {
						rotate(false);
						doRedraw = true;
					}
				}
				if (doRedraw) {
					moveY = ev.getY();
					mLayer.getWorld().requestRender();
				}
			}
		} else if (action == MotionEvent.ACTION_UP) {
			// Lifting clears the anchor so the next gesture starts fresh.
			moveY = -1;
		} else if (action == MotionEvent.ACTION_DOWN) {
			moveY = ev.getY();
		}
	}

	// / Gesture Listener
	@Override
	public boolean onDown(MotionEvent e) {
		// Returning false makes the detector report ACTION_DOWN as unhandled, so onTouch's own
		// down branch sets the drag anchor.
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
		// With no density the fling is consumed without any movement.
		if (mLayer.density <= 0) {
			return true;
		}

		final boolean upwards = vY < 0;
		// Below 2 after scaling, i.e. under 133.2 px/s, a fling is a single step; an upward fling
		// moves to the next letter.
		final float velocity = vY / 66.6f;
		if (Math.abs(velocity) < 2) {
			rotate(!upwards);
		} else {
			isFlinging = true;
			// E.g. vY = -666 gives velocity -10, so the value runs from 10 toward 0 and its
			// positive values step forward through the list; a downward fling gives negative
			// values and steps backward.
			flingUpdater.from = (double) -velocity;
			flingUpdater.to = 0d;
			flingUpdater.by = upwards ? 1d : -1d;
			flingUpdater.reset();
			flingUpdater.start();
		}
		// Returning true also makes onTouch return before its ACTION_UP branch, so the anchor
		// stays until the next ACTION_DOWN replaces it.
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Returning false keeps move events flowing to onTouch's drag handling.
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	// / Fling variable Updater
	private VariableUpdater.VariableUpdaterListener flingUpdateListener = new VariableUpdater.VariableUpdaterListener() {
		@Override
		public void onVariableUpdate(int event, final VariableUpdater target) {
			if (!isFlinging) {
				return;
			}
			switch (event) {
			case VariableUpdater.EVENT_PAUSE:
			case VariableUpdater.EVENT_STOP:
			case VariableUpdater.EVENT_FINISH:
				// Any pause, stop or finish ends the fling, and later events are ignored until the
				// next fling.
				isFlinging = false;
				break;
			case VariableUpdater.EVENT_UPDATE:
				mLayer.getWorld().runOnUiThread(new Runnable() {
					public void run() {
						// Each update moves by the current value truncated toward zero, so steps
						// shrink as the value nears 0; values between -1 and 1 move nothing but
						// still notify listeners.
						double val = target.getValue();
						Wheel.this.rotateOffset((int) val);
						mLayer.getWorld().requestRender();
					}
				});
				break;
			default:
				break;
			}
		}
	};
}
