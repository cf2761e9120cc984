/*
 * Reports whether a string holds any code point in a fixed set of emoji and symbol ranges. It
 * walks the text by code point, so a surrogate pair is tested as one character.
 */
package com.jalriza.healthtree.toolbox;

/**
 * 表情字符检测
 */
public class EmojiUtil {

	/**
	 * 文本中含有表情字符(emoji、杂项符号、变体选择符等)时返回 true
	 */
	public static boolean containsEmoji(String source) {
		if (source == null) {
			return false;
		}
		int i = 0;
		while (i < source.length()) {
			int codePoint = source.codePointAt(i);
			if (isEmoji(codePoint)) {
				return true;
			}
			// Advances by 2 chars for a supplementary code point such as U+1F600, which Java
			// stores as a surrogate pair, and by 1 otherwise.
			i += Character.charCount(codePoint);
		}
		return false;
	}

	private static boolean isEmoji(int codePoint) {
		return (codePoint >= 0x1F000 && codePoint <= 0x1FAFF) // 表情、交通、旗帜等
				|| (codePoint >= 0x2600 && codePoint <= 0x27BF) // 杂项符号、装饰符号
				|| (codePoint >= 0x2300 && codePoint <= 0x23FF) // 杂项技术符号(如 ⌚)
				|| (codePoint >= 0x2B00 && codePoint <= 0x2BFF) // 箭头、星形等
				|| codePoint == 0x200D // 零宽连接符
				|| codePoint == 0x20E3 // 组合键帽
				|| (codePoint >= 0xFE00 && codePoint <= 0xFE0F) // 变体选择符
				|| codePoint == 0x3030 || codePoint == 0x303D
				|| codePoint == 0x3297 || codePoint == 0x3299;
	}
}
