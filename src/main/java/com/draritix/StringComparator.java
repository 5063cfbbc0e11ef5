/*
 * Orders strings for sorting by ranking only the first trimmed character against a fixed table,
 * then falling back to String.compareTo. The static block fills CHARS once when the class loads.
 * compare looks up each first character's position there, so the table's insertion order is the
 * sort order: Latin letters, then kana grouped by row, then digits, with unlisted characters after
 * all of them. Nulls sort last, whitespace-only strings just before them, and strings that are
 * equal after trimming compare as 0.
 */
package com.draritix;

import java.util.ArrayList;
import java.util.Comparator;

public class StringComparator implements Comparator<String> {
  /**
   * Position in this list is a character's rank, and the first entry ranks highest. The list is
   * public, static and mutable, so adding or reordering entries changes the order every
   * StringComparator produces. indexOf scans it linearly for each comparison of differing first
   * characters.
   */
  public static final ArrayList<Character> CHARS = new ArrayList<Character>();

  static {
    // Upper and lower case alternate, so A is 0, a is 1, B is 2 and z is 51. That puts "apple"
    // before "Banana" (1 < 2), whereas plain String ordering puts "Banana" first because 'B' is 66
    // and 'a' is 97.
    CHARS.add('A');
    CHARS.add('a');
    CHARS.add('B');
    CHARS.add('b');
    CHARS.add('C');
    CHARS.add('c');
    CHARS.add('D');
    CHARS.add('d');
    CHARS.add('E');
    CHARS.add('e');
    CHARS.add('F');
    CHARS.add('f');
    CHARS.add('G');
    CHARS.add('g');
    CHARS.add('H');
    CHARS.add('h');
    CHARS.add('I');
    CHARS.add('i');
    CHARS.add('J');
    CHARS.add('j');
    CHARS.add('K');
    CHARS.add('k');
    CHARS.add('L');
    CHARS.add('l');
    CHARS.add('M');
    CHARS.add('m');
    CHARS.add('N');
    CHARS.add('n');
    CHARS.add('O');
    CHARS.add('o');
    CHARS.add('P');
    CHARS.add('p');
    CHARS.add('Q');
    CHARS.add('q');
    CHARS.add('R');
    CHARS.add('r');
    CHARS.add('S');
    CHARS.add('s');
    CHARS.add('T');
    CHARS.add('t');
    CHARS.add('U');
    CHARS.add('u');
    CHARS.add('V');
    CHARS.add('v');
    CHARS.add('W');
    CHARS.add('w');
    CHARS.add('X');
    CHARS.add('x');
    CHARS.add('Y');
    CHARS.add('y');
    CHARS.add('Z');
    CHARS.add('z');

    // hiragana
    CHARS.add('あ');
    // Each full-size hiragana is followed by its small hiragana, full-width katakana, half-width
    // katakana and small forms, so あ, ぁ, ア, ｱ, ァ, ｧ take ranks 52 to 57.
    CHARS.add('ぁ');
    // katakana
    CHARS.add('ア');
    CHARS.add('ｱ');
    CHARS.add('ァ');
    CHARS.add('ｧ');

    CHARS.add('い');
    CHARS.add('ぃ');
    // katakana
    CHARS.add('イ');
    CHARS.add('ｲ');
    CHARS.add('ィ');
    CHARS.add('ｨ');

    CHARS.add('う');
    CHARS.add('ぅ');
    // katakana
    CHARS.add('ウ');
    CHARS.add('ｳ');
    CHARS.add('ゥ');
    CHARS.add('ｩ');

    // hiragana
    CHARS.add('え');
    CHARS.add('ぇ');
    // katakana
    CHARS.add('エ');
    CHARS.add('ｴ');
    CHARS.add('ェ');
    CHARS.add('ｪ');

    // hiragana
    CHARS.add('お');
    CHARS.add('ぉ');
    // katakana
    CHARS.add('オ');
    CHARS.add('ｵ');
    CHARS.add('ォ');
    CHARS.add('ｫ');

    // hiragana
    CHARS.add('か');
    // katakana
    CHARS.add('カ');
    CHARS.add('ヵ');
    CHARS.add('ｶ');
    // Voiced forms follow their base kana and its katakana variants, so が ranks after か, カ, ヵ and
    // ｶ but before き.
    CHARS.add('が');
    CHARS.add('ガ');
    // hiragana
    CHARS.add('き');
    // katakana
    CHARS.add('キ');
    CHARS.add('ｷ');
    CHARS.add('ぎ');
    CHARS.add('ギ');
    // hiragana
    CHARS.add('く');
    // katakana
    CHARS.add('ク');
    CHARS.add('ｸ');
    CHARS.add('ぐ');
    CHARS.add('グ');
    // hiragana
    CHARS.add('け');
    // katakana
    CHARS.add('ケ');
    CHARS.add('ヶ');
    CHARS.add('ｹ');
    CHARS.add('げ');
    CHARS.add('ゲ');
    // hiragana
    CHARS.add('こ');
    // katakana
    CHARS.add('コ');
    CHARS.add('ｺ');
    CHARS.add('ご');
    CHARS.add('ゴ');

    // hiragana
    CHARS.add('さ');
    // katakana
    CHARS.add('サ');
    CHARS.add('ｻ');
    CHARS.add('ざ');
    CHARS.add('ザ');
    // hiragana
    CHARS.add('し');
    // katakana
    CHARS.add('シ');
    CHARS.add('ｼ');
    CHARS.add('じ');
    CHARS.add('ジ');
    // hiragana
    CHARS.add('す');
    // katakana
    CHARS.add('ス');
    CHARS.add('ｽ');
    CHARS.add('ず');
    CHARS.add('ズ');
    // hiragana
    CHARS.add('せ');
    // katakana
    CHARS.add('セ');
    CHARS.add('ｾ');
    CHARS.add('ぜ');
    CHARS.add('ゼ');
    // hiragana
    CHARS.add('そ');
    // katakana
    CHARS.add('ソ');
    CHARS.add('ｿ');
    CHARS.add('ぞ');
    CHARS.add('ゾ');

    // hiragana
    CHARS.add('た');
    // katakana
    CHARS.add('タ');
    CHARS.add('ﾀ');
    CHARS.add('だ');
    CHARS.add('ダ');
    // hiragana
    CHARS.add('ち');
    // katakana
    CHARS.add('チ');
    CHARS.add('ﾁ');
    CHARS.add('ぢ');
    CHARS.add('ヂ');
    // hiragana
    CHARS.add('つ');
    // katakana
    CHARS.add('ツ');
    CHARS.add('ﾂ');
    CHARS.add('づ');
    CHARS.add('ヅ');
    // hiragana
    CHARS.add('て');
    // katakana
    CHARS.add('テ');
    CHARS.add('ﾃ');
    CHARS.add('で');
    CHARS.add('デ');
    // hiragana
    CHARS.add('と');
    // katakana
    CHARS.add('ト');
    CHARS.add('ﾄ');
    CHARS.add('ど');
    CHARS.add('ド');

    // hiragana
    CHARS.add('な');
    // katakana
    CHARS.add('ナ');
    CHARS.add('ﾅ');
    // hiragana
    CHARS.add('に');
    // katakana
    CHARS.add('ニ');
    CHARS.add('ﾆ');
    // hiragana
    CHARS.add('ぬ');
    // katakana
    CHARS.add('ヌ');
    CHARS.add('ﾇ');
    // hiragana
    CHARS.add('ね');
    // katakana
    CHARS.add('ネ');
    CHARS.add('ﾈ');
    // hiragana
    CHARS.add('の');
    // katakana
    CHARS.add('ノ');
    CHARS.add('ﾉ');

    // hiragana
    CHARS.add('は');
    // katakana
    CHARS.add('ハ');
    CHARS.add('ﾊ');
    CHARS.add('ば');
    CHARS.add('バ');
    // In each ha-row group the semi-voiced p forms come after the voiced b forms.
    CHARS.add('ぱ');
    CHARS.add('パ');
    // hiragana
    CHARS.add('ひ');
    // katakana
    CHARS.add('ヒ');
    CHARS.add('ﾋ');
    CHARS.add('び');
    CHARS.add('ビ');
    CHARS.add('ぴ');
    CHARS.add('ピ');
    // hiragana
    CHARS.add('ふ');
    // katakana
    CHARS.add('フ');
    CHARS.add('ﾌ');
    CHARS.add('ぶ');
    CHARS.add('ブ');
    CHARS.add('ぷ');
    CHARS.add('プ');
    // hiragana
    CHARS.add('へ');
    // katakana
    CHARS.add('ヘ');
    CHARS.add('ﾍ');
    CHARS.add('べ');
    CHARS.add('ベ');
    CHARS.add('ぺ');
    CHARS.add('ペ');
    // hiragana
    CHARS.add('ほ');
    // katakana
    CHARS.add('ホ');
    CHARS.add('ﾎ');
    CHARS.add('ぼ');
    CHARS.add('ボ');
    CHARS.add('ぽ');
    CHARS.add('ポ');

    // hiragana
    CHARS.add('ま');
    // katakana
    CHARS.add('マ');
    CHARS.add('ﾏ');
    // hiragana
    CHARS.add('み');
    // katakana
    CHARS.add('ミ');
    CHARS.add('ﾐ');
    // hiragana
    CHARS.add('む');
    // katakana
    CHARS.add('ム');
    CHARS.add('ﾑ');
    // hiragana
    CHARS.add('め');
    // katakana
    CHARS.add('メ');
    CHARS.add('ﾒ');
    // hiragana
    CHARS.add('も');
    // katakana
    CHARS.add('モ');
    CHARS.add('ﾓ');

    // hiragana
    CHARS.add('や');
    // In the ya, yu and yo groups the small hiragana follows the full one, and the half-width
    // katakana precedes its small half-width form.
    CHARS.add('ゃ');
    // katakana
    CHARS.add('ヤ');
    CHARS.add('ャ');
    CHARS.add('ﾔ');
    CHARS.add('ｬ');
    // hiragana
    CHARS.add('ゆ');
    CHARS.add('ゅ');
    // katakana
    CHARS.add('ユ');
    CHARS.add('ュ');
    CHARS.add('ﾕ');
    CHARS.add('ｭ');
    // hiragana
    CHARS.add('よ');
    CHARS.add('ょ');
    // katakana
    CHARS.add('ヨ');
    CHARS.add('ョ');
    CHARS.add('ﾖ');
    CHARS.add('ｮ');

    // hiragana
    CHARS.add('ら');
    // katakana
    CHARS.add('ラ');
    CHARS.add('ﾗ');
    // hiragana
    CHARS.add('り');
    // katakana
    CHARS.add('リ');
    CHARS.add('ﾘ');
    // hiragana
    CHARS.add('る');
    // katakana
    CHARS.add('ル');
    CHARS.add('ﾙ');
    // hiragana
    CHARS.add('れ');
    // katakana
    CHARS.add('レ');
    CHARS.add('ﾚ');
    // hiragana
    CHARS.add('ろ');
    // katakana
    CHARS.add('ロ');
    CHARS.add('ﾛ');

    // hiragana
    CHARS.add('わ');
    CHARS.add('ゎ');
    // katakana
    CHARS.add('ワ');
    CHARS.add('ヮ');
    CHARS.add('ﾜ');
    // hiragana
    CHARS.add('ゐ');
    // katakana
    CHARS.add('ヰ');
    // hiragana
    CHARS.add('ゑ');
    // katakana
    CHARS.add('ヱ');
    // hiragana
    CHARS.add('を');
    // katakana
    CHARS.add('ヲ');
    // hiragana
    CHARS.add('ん');
    // katakana
    CHARS.add('ン');

    // Numbers
    CHARS.add('0');
    // Digits take the last ranks, so a string starting with 0 to 9 sorts after every listed letter
    // and kana but still before unlisted characters such as punctuation.
    CHARS.add('1');
    CHARS.add('2');
    CHARS.add('3');
    CHARS.add('4');
    CHARS.add('5');
    CHARS.add('6');
    CHARS.add('7');
    CHARS.add('8');
    CHARS.add('9');
  }

  /**
   * Returns -1, 0 or 1 except where String.compareTo decides, which can return any magnitude with
   * the same sign meaning.
   */
  public int compare(String str1, String str2) {
    final int result;

    // Non-null strings come before null: compare("a", null) is -1 and compare(null, "a") is 1.
    if (str1 == null && str2 == null) {
      result = 0;
    }
    else if (str2 == null) {
      result = -1;
    }
    else if (str1 == null) {
      result = 1;
    }
    else {
      // Leading and trailing characters up to the space are removed before any test, so " abc" and
      // "abc " compare as 0.
      final String str1Trimmed = str1.trim();
      final String str2Trimmed = str2.trim();
      if (str1Trimmed.equals(str2Trimmed)) {
        result = 0;
      }
      else if (str2Trimmed.length() == 0) {
        result = -1;
      }
      else if (str1Trimmed.length() == 0) {
        result = 1;
      }
      else {
        // Only the first characters are ranked through CHARS. Later characters never consult the
        // table.
        final char char1 = str1Trimmed.charAt(0);
        final char char2 = str2Trimmed.charAt(0);
        if (char1 == char2) {
          // Equal first characters fall back to UTF-16 code unit order, so case matters again
          // after the first character: "aB" precedes "ab" because 'B' is 66 and 'b' is 98.
          result = str1Trimmed.compareTo(str2Trimmed);
        }
        else {
          final int index1 = CHARS.indexOf(char1);
          final int index2 = CHARS.indexOf(char2);

          // Two different first characters can only share an index when both are absent from
          // CHARS. In that case both give -1 and the plain String ordering decides, so "!x" comes
          // before "?y" and the order stays transitive.
          if (index1 == index2) {
            result = str1Trimmed.compareTo(str2Trimmed);
          }
          else if (index2 < 0) {
            result = -1;
          }
          else if (index1 < 0) {
            result = 1;
          }
          else if (index1 < index2) {
            result = -1;
          }
          else if (index1 > index2) {
            result = 1;
          }
          else {
            result = 0;
          }
        }
      }
    }
    return result;
  }
}
