/*
 * Vertical scroll bar for a list scrolled by whole items. offset is the list's pixel shift: 0 at
 * the top, falling to the negative minOffset at the bottom. recalculate derives the thumb size and
 * per-item step from the item counts and track height, and updateThumb turns offset into a thumb
 * position. setItems and setSize recompute at once, while draw does it first only if nothing has
 * yet. The thumb is drawn only when some items are hidden.
 */
package prilavel.com;

import javax.microedition.lcdui.Graphics;

public final class ScrollBar
{
	private int x = 0;
	private int y = 20;
	private int width = 4;
	private int height = 100;
	/**
	 * Thumb top relative to y, kept within 0..height - thumbSize.
	 */
	private int thumbPos;
	private int borderColor = AppConfig.colorNone;
	private int thumbColor = AppConfig.colorGray;
	private boolean dirty = true;
	private int offset = 0;
	private int minOffset;
	private int totalItems = 20;
	private int visibleItems = 10;
	private int itemHeight = 20;
	private int hiddenItems;
	private int contentHeight;
	private int viewHeight;
	private int ratio;
	private int thumbSize;
	/**
	 * Content-to-track scale, rounded by divRound. Values up to 2 and above 2 use different step
	 * rules.
	 */
	private int ratioInit = 1;
	/**
	 * Thumb pixels per hidden item when ratioInit is at most 2. Otherwise it is a pixel interval
	 * used to trim thumbPos.
	 */
	private int step = 0;
	private boolean showBorder = false;

	/**
	 * Example: 15 items, 10 visible, 10 px each, height 100 give ratioInit 1, v 50, correction 34,
	 * thumbSize 66 and step 6. Example: 20 items, 10 visible, 20 px, height 100 give ratioInit 4,
	 * thumbSize 50 and step 0.
	 */
	private void recalculate()
	{
		this.hiddenItems = this.totalItems - this.visibleItems;
		if( this.hiddenItems > 0 )
		{
			int correction = 0;
			this.minOffset = -( this.itemHeight * this.hiddenItems );
			this.contentHeight = ( this.itemHeight * this.totalItems );
			this.viewHeight = ( this.itemHeight * this.visibleItems );
			this.ratioInit = divRound( this.contentHeight, this.height );
			int v = divRound( this.contentHeight - this.height * this.ratioInit, this.ratioInit );
			if( v != 0 )
			{
				int y = Math.abs( this.viewHeight / v );
				// A floor of 3 keeps v / y from dividing by zero and bounds the correction.
				if( y < 3 )
					y = 3;
				correction = ( v - ( v / y ) ) / this.ratioInit;
			}
			this.thumbSize = ( divRound( this.viewHeight, this.ratioInit ) - correction );
			this.thumbSize = ( this.thumbSize < 3 ? 3 : this.thumbSize );
			if( this.ratioInit <= 2 )
				this.step = ( ( this.height - this.thumbSize ) / this.hiddenItems );
			else
			{
				// Track length left over after scaling, halved. Its ratio to hiddenItems sets the
				// step.
				v = divRound( this.height * this.ratioInit - this.contentHeight, this.ratioInit << 1 );
				if( v != 0 )
				{
					this.step = divRound( this.hiddenItems, v );
					this.step *= this.itemHeight;
				}
				else
					this.step = 0;
			}
		}
		else
		{
			// Nothing is hidden, so the list stays at the top.
			this.minOffset = 0;
			this.offset = 0;
		}
		this.dirty = false;
	}

	public final void draw( Graphics g )
	{
		if( this.dirty )
			recalculate();
		if( this.hiddenItems > 0 )
		{
			g.setColor( this.thumbColor );
			g.fillRect( this.x, this.thumbPos + this.y, this.width, this.thumbSize );
			if( this.showBorder )
			{
				g.setColor( this.borderColor );
				g.drawRect( this.x, this.y, this.width, this.height );
			}
		}
	}

	public final void setBorderVisible( boolean visible )
	{
		this.showBorder = visible;
	}

	/**
	 * Returns false when already at the top. A move that would pass the top snaps offset to 0 and
	 * the thumb to the top.
	 */
	public final boolean scrollUp()
	{
		if( this.offset == 0 )
			return false;
		if( this.offset + this.itemHeight < 0 )
		{
			this.offset += this.itemHeight;
			updateThumb();
		}
		else
		{
			this.offset = 0;
			this.thumbPos = 0;
		}
		return true;
	}

	/**
	 * Returns false when already at the bottom. A move that would pass minOffset snaps there, with
	 * the thumb pinned to the bottom.
	 */
	public final boolean scrollDown()
	{
		if( this.offset == this.minOffset )
			return false;
		if( this.offset - this.itemHeight > this.minOffset )
		{
			this.offset -= this.itemHeight;
			updateThumb();
		}
		else
		{
			this.offset = this.minOffset;
			this.thumbPos = ( this.height - this.thumbSize );
		}
		return true;
	}

	public final void setLocation( int x, int y )
	{
		this.x = x;
		this.y = y;
	}

	/**
	 * The thumb size and step follow the new height, then the thumb position.
	 */
	public final boolean setSize( int w, int h )
	{
		this.width = w;
		this.height = h;
		recalculate();
		updateThumb();
		return true;
	}

	public final void setThumbColor( int thumbColor )
	{
		this.thumbColor = thumbColor;
	}

	public final boolean setItems( int total, int visible, int itemHeight )
	{
		this.totalItems = total;
		this.visibleItems = visible;
		this.itemHeight = itemHeight;
		recalculate();
		updateThumb();
		return true;
	}

	/**
	 * y is an item index. It is clamped to hiddenItems, and negative values are rejected. Example:
	 * 10 hidden items, y 12 and itemHeight 20 give offset -200.
	 */
	public final boolean scrollTo( int y )
	{
		if( y > this.hiddenItems )
			y = this.hiddenItems;
		if( y < 0 )
			return false;
		this.offset = -( y * this.itemHeight );
		updateThumb();
		return true;
	}

	private void updateThumb()
	{
		if( this.ratioInit <= 2 )
		{
			int value = this.offset / this.itemHeight;
			this.thumbPos = -( this.step * value );
		}
		else
		{
			// With the 20-item example, offset -100 gives thumbPos 25.
			this.thumbPos = divRound( -this.offset, this.ratioInit );
			if( this.step != 0 )
			{
				int value = this.offset / this.step;
				this.thumbPos -= value;
			}
		}
		// Pins the thumb to the bottom when it would overflow the track or the list is at its end.
		if( this.thumbPos + this.thumbSize > this.height || this.offset == this.minOffset )
			this.thumbPos = ( this.height - this.thumbSize );
	}

	// Integer division rounded to the nearest value; 0 when dividing by zero.
	private static int divRound( int numerator, int denominator )
	{
		if( denominator == 0 )
			return 0;
		int result = numerator / denominator;
		int remainder = numerator % denominator;
		// Rounds away from zero only when the remainder is more than half, so 150/100 gives 1 and
		// 151/100 gives 2. A negative remainder keeps the truncated result.
		if( remainder > Math.abs( denominator ) / 2 )
			if( denominator > 0 )
				result++;
			else
				result--;
		return result;
	}
}
