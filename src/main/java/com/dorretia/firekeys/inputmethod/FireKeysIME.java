package com.dorretia.firekeys.inputmethod;

import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorretia.R;
import com.dorretia.firekeys.dictionary.Dictionary;
import com.dorretia.firekeys.dictionary.FireKeysDictionary;
import com.dorretia.firekeys.dictionary.LanguageDictionary;
import com.dorretia.firekeys.dictionary.LanguageDictionaryManager;
import com.dorretia.firekeys.dictionary.UserDictionary;
import com.dorretia.firekeys.inputmethod.helper.FireKeysSettingsStateHelper;
import com.dorretia.firekeys.inputmethod.helper.KeyClickFeedbackHelper;
import com.dorretia.firekeys.tools.LoggerManager;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The keyboard. The word being typed is composing text; the candidates line offers, highest rank
 * first, what the shortcut, language and user dictionaries give for it, and the top-line
 * characters while no word is typed.
 */
public class FireKeysIME extends InputMethodService implements KeyboardView.OnKeyboardActionListener,
		Dictionary.WordCallback, View.OnClickListener {

	/**
	 * Frequency given to a word that the user adds to the user dictionary by picking it.
	 */
	private static final int PICKED_WORD_FREQUENCY = 128;

	private FireKeysSettingsStateHelper mSettings;
	private KeyClickFeedbackHelper mFeedback;
	private FireKeysDictionary mFireKeysDictionary;
	private LanguageDictionary mLanguageDictionary;
	private UserDictionary mUserDictionary;
	private Locale mLocale;
	private String mWordSeparators;

	private final WordComposer mWord = new WordComposer();
	/**
	 * The candidates shown, in order, and the ranks of the dictionaries' suggestions among them.
	 */
	private final ArrayList<CharSequence> mCandidates = new ArrayList<CharSequence>();
	private final ArrayList<Integer> mRanks = new ArrayList<Integer>();

	private KeyboardView mInputView;
	private LinearLayout mCandidatesLine;
	private boolean mShifted;
	private boolean mCapsLock;

	@Override
	public void onCreate() {
		super.onCreate();
		mSettings = new FireKeysSettingsStateHelper(this);
		mFeedback = new KeyClickFeedbackHelper(this);
		mLocale = getResources().getConfiguration().locale;
		mFireKeysDictionary = new FireKeysDictionary(this);
		mLanguageDictionary = new LanguageDictionary(this, mLocale);
		mUserDictionary = new UserDictionary(this, mLocale.toString());
		mWordSeparators = getString(R.string.word_separators);
		LanguageDictionaryManager.startLoading(this, mLocale);
	}

	@Override
	public View onCreateInputView() {
		mInputView = new KeyboardView(this, null);
		mInputView.setKeyboard(new Keyboard(this, R.xml.qwerty));
		mInputView.setOnKeyboardActionListener(this);
		updateShiftView();
		return mInputView;
	}

	@Override
	public View onCreateCandidatesView() {
		HorizontalScrollView scroll = new HorizontalScrollView(this);
		mCandidatesLine = new LinearLayout(this);
		scroll.addView(mCandidatesLine);
		showCandidates();
		return scroll;
	}

	/**
	 * Keeps the candidates' area visible, so that it shows whenever the line holds candidates: out
	 * of fullscreen mode the framework sets the area's visibility from this value and from the
	 * line's when it applies the mode, which it does before the line exists. An empty line takes
	 * no room.
	 */
	@Override
	public int getCandidatesHiddenVisibility() {
		return View.VISIBLE;
	}

	@Override
	public boolean onEvaluateInputViewShown() {
		return !mSettings.isKeyboardHidden() && super.onEvaluateInputViewShown();
	}

	@Override
	public void onStartInput(EditorInfo attribute, boolean restarting) {
		super.onStartInput(attribute, restarting);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		mSettings.loadSettings(sp);
		mFeedback.updateSettings(sp);
		LanguageDictionaryManager.reloadIfNeeded(this, mLocale);
		mFireKeysDictionary.setCombineShortcuts(sp.getBoolean("combine_shortcuts", false));
		mWord.reset();
		updateShiftState();
		updateCandidates();
	}

	/**
	 * A selection moved away from the word being typed ends the word, so that the next key types
	 * at the cursor.
	 */
	@Override
	public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd,
			int candidatesStart, int candidatesEnd) {
		super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
		if (mWord.size() > 0 && (newSelStart != candidatesEnd || newSelEnd != candidatesEnd)) {
			mWord.reset();
			getCurrentInputConnection().finishComposingText();
			updateCandidates();
		}
	}

	@Override
	public void onDestroy() {
		LoggerManager.getInstance(this).finishLoggerManager();
		mFeedback.onDestroy();
		mFireKeysDictionary.close();
		mLanguageDictionary.close();
		mUserDictionary.close();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int association = mSettings.processHardKeyAssociation(keyCode, event.isAltPressed(), event.isShiftPressed());
		switch (association) {
			case 0:
				return super.onKeyDown(keyCode, event);
			case KeyEvent.KEYCODE_DEL:
				onKey(Keyboard.KEYCODE_DELETE, null);
				break;
			case KeyEvent.KEYCODE_ENTER:
				onKey('\n', null);
				break;
			case KeyEvent.KEYCODE_TAB:
				onKey('\t', null);
				break;
			case KeyEvent.KEYCODE_SHIFT_LEFT:
				onKey(Keyboard.KEYCODE_SHIFT, null);
				break;
			case KeyEvent.KEYCODE_CAPS_LOCK:
				mCapsLock = !mCapsLock;
				updateShiftState();
				break;
			case 111:
				// Voice input: this keyboard has no recognizer.
				break;
			default:
				onKey(association, null);
		}
		return true;
	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		if (primaryCode == Keyboard.KEYCODE_DELETE) {
			handleBackspace();
		} else if (primaryCode == Keyboard.KEYCODE_SHIFT) {
			mShifted = !mShifted;
			updateShiftView();
		} else if (mWordSeparators.indexOf(primaryCode) >= 0) {
			handleSeparator(primaryCode);
		} else {
			handleCharacter(primaryCode);
		}
	}

	private void handleCharacter(int primaryCode) {
		char c = (char) primaryCode;
		if (mShifted || mCapsLock) {
			c = Character.toUpperCase(c);
		}
		mWord.add(c);
		getCurrentInputConnection().setComposingText(mWord.getTypedWord(), 1);
		mShifted = false;
		updateShiftView();
		updateCandidates();
	}

	private void handleBackspace() {
		InputConnection ic = getCurrentInputConnection();
		if (mWord.size() > 0) {
			mWord.deleteLast();
			ic.setComposingText(mWord.size() > 0 ? mWord.getTypedWord() : "", 1);
			updateCandidates();
		} else {
			sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
		}
		updateShiftState();
	}

	/**
	 * Ends the word. With auto-correct on, the top suggestion replaces a word that no dictionary
	 * holds as valid, keeping the typed word's capital.
	 */
	private void handleSeparator(int primaryCode) {
		if (mWord.size() > 0) {
			CharSequence typed = mWord.getTypedWord();
			// Behind the typed word, the top-ranked suggestion comes first.
			boolean correct = mSettings.isAutoCorrectEnabled() && mCandidates.size() > 1 && !isValidWord(typed);
			String word = (correct ? mCandidates.get(1) : typed).toString();
			if (Character.isUpperCase(typed.charAt(0)) && word.length() > 0) {
				word = Character.toUpperCase(word.charAt(0)) + word.substring(1);
			}
			getCurrentInputConnection().commitText(word, 1);
			mWord.reset();
		}
		sendKeyChar((char) primaryCode);
		updateShiftState();
		updateCandidates();
	}

	private boolean isValidWord(CharSequence word) {
		return mFireKeysDictionary.isValidWord(word) || mLanguageDictionary.isValidWord(word)
				|| mUserDictionary.isValidWord(word);
	}

	/**
	 * Commits the chosen candidate in place of the typed word. The typed word itself, offered
	 * first, goes to the user dictionary when no dictionary knows it.
	 */
	private void pickSuggestion(int index) {
		CharSequence picked = mCandidates.get(index);
		if (mWord.size() > 0 && index == 0 && !isValidWord(picked)) {
			mUserDictionary.addWord(picked.toString(), PICKED_WORD_FREQUENCY);
		}
		getCurrentInputConnection().commitText(picked, 1);
		mWord.reset();
		updateShiftState();
		updateCandidates();
	}

	private void updateCandidates() {
		mCandidates.clear();
		mRanks.clear();
		if (mWord.size() == 0) {
			mCandidates.addAll(mSettings.getSuggestPuncList());
		} else if (mSettings.isShowSuggestions()) {
			mCandidates.add(mWord.getTypedWord());
			mRanks.add(Integer.MAX_VALUE);
			mFireKeysDictionary.getWords(mWord, this, null);
			mUserDictionary.getWords(mWord, this, null);
			mLanguageDictionary.getWords(mWord, this, null);
		}
		showCandidates();
	}

	/**
	 * Puts a dictionary's suggestion in its place by rank, after the typed word; a word already
	 * offered is skipped.
	 */
	@Override
	public void addWord(char[] word, int wordOffset, int wordLength, int frequency) {
		String suggestion = new String(word, wordOffset, wordLength);
		for (CharSequence candidate : mCandidates) {
			if (TextUtils.equals(candidate, suggestion)) {
				return;
			}
		}
		int position = 1;
		while (position < mRanks.size() && mRanks.get(position) >= frequency) {
			position++;
		}
		mCandidates.add(position, suggestion);
		mRanks.add(position, frequency);
	}

	private void showCandidates() {
		if (mCandidatesLine == null) {
			return;
		}
		mCandidatesLine.removeAllViews();
		for (int i = 0; i < mCandidates.size(); i++) {
			TextView candidate = new TextView(this);
			candidate.setText(mCandidates.get(i));
			candidate.setPadding(20, 10, 20, 10);
			candidate.setTag(i);
			candidate.setOnClickListener(this);
			mCandidatesLine.addView(candidate);
		}
		setCandidatesViewShown(!mCandidates.isEmpty());
	}

	@Override
	public void onClick(View v) {
		pickSuggestion((Integer) v.getTag());
	}

	/**
	 * With auto-cap on, shifts where the field's caps mode asks for a capital.
	 */
	private void updateShiftState() {
		InputConnection ic = getCurrentInputConnection();
		mShifted = mSettings.isAutoCap() && ic != null
				&& ic.getCursorCapsMode(getCurrentInputEditorInfo().inputType) != 0;
		updateShiftView();
	}

	private void updateShiftView() {
		if (mInputView != null) {
			mInputView.setShifted(mShifted || mCapsLock);
		}
	}

	@Override
	public void onPress(int primaryCode) {
		mFeedback.onPress(primaryCode);
	}

	@Override
	public void onRelease(int primaryCode) {
	}

	@Override
	public void onText(CharSequence text) {
		getCurrentInputConnection().commitText(text, 1);
	}

	@Override
	public void swipeLeft() {
	}

	@Override
	public void swipeRight() {
	}

	@Override
	public void swipeDown() {
	}

	@Override
	public void swipeUp() {
	}
}
