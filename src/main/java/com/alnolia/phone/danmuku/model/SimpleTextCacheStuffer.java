/*
 * Draws a danmaku as a single line of text, with padding on every side, in fill, stroke-then-fill
 * or shadow style.
 */
package com.alnolia.phone.danmuku.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

/**
 * 单行文字弹幕
 */
public class SimpleTextCacheStuffer extends BaseCacheStuffer {

	@Override
	public void measure(BaseDanmaku danmaku, TextPaint paint) {
		Paint.FontMetrics fm = paint.getFontMetrics();
		// The width is the text advance plus padding on both sides; for example, 100 px of text
		// with padding 4 gives 108.
		danmaku.paintWidth = paint.measureText(danmaku.text, 0, danmaku.text.length()) + 2 * danmaku.padding;
		// ascent is negative, so descent − ascent is the full line height, to which padding is
		// added top and bottom.
		danmaku.paintHeight = fm.descent - fm.ascent + 2 * danmaku.padding;
	}

	@Override
	public void drawDanmaku(BaseDanmaku danmaku, Canvas canvas, float left, float top, TextPaint paint, DanmakuContext config) {
		float x = left + danmaku.padding;
		// Subtracting the negative ascent places the baseline so that the top of the glyphs sits
		// at top + padding.
		float y = top + danmaku.padding - paint.getFontMetrics().ascent;
		int end = danmaku.text.length();
		// The stroke pass draws the outline in the shadow colour first; the fill pass below then
		// paints the text colour inside it.
		if (config.danmakuStyle == DanmakuContext.STYLE_STROKE) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(config.styleValue);
			paint.setColor(danmaku.textShadowColor);
			paint.setAlpha(255);
			canvas.drawText(danmaku.text, 0, end, x, y, paint);
			paint.setStyle(Paint.Style.FILL);
		} else if (config.danmakuStyle == DanmakuContext.STYLE_SHADOW) {
			// The OR forces the shadow to full opacity.
			paint.setShadowLayer(config.styleValue, 0, 0, danmaku.textShadowColor | 0xFF000000);
		}
		paint.setColor(danmaku.textColor);
		// The text is always opaque, whatever alpha textColor carries.
		paint.setAlpha(255);
		canvas.drawText(danmaku.text, 0, end, x, y, paint);
		// The paint is shared across danmakus, so the shadow is cleared so that it does not carry
		// over to the next one.
		paint.clearShadowLayer();
	}
}
