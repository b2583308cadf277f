package app.media;

import javax.microedition.lcdui.Graphics;

/**
 * Displays a volume view with animated LEDs
 *
 */
public class EqualizerView {
	
	//position and size of the whole equalizer view
	private int originX = 40;
	private int originY = 64;
	private int width   = 104;
	private int height  = 44;
	private int centerX = originX + width  / 2;
	private int centerY = originY + height / 2;
	
	//position and size of the little bars in the middle of the view
	private int[] barHeights = {  5,  9, 13, 17, 21 };
	private int barWidth = 4;
	private int barGap   = 2;
	private int baseline = originY + 32;
	private final int thresholds[] = { 20, 40, 60, 80, 100 };
	
	//start position of the LED segment being drawn
	private int meterX;
	private int meterY;
	
	//colors of the LEDs, first color = lowest intensity, last color = highest intensity
	private int[] colors = { 0xff0000, 0x00ff00, 0x0000ff };
	
	//index of the LED that is lit next in every segment
	private int column = 0;
	
	//number of LEDs per segment
	private int columnCount = 10;
	
	//color indexes of all LEDs, -1 = off
	private int levels[][] = new int[4][columnCount];
	
	//layout of the LED segments: { LED count, LEDs before the corner, offset in LED steps }
	private int meterLayout[][] = {
			{ 10,   3,   7 },
			{ 10,   8,   2 },
			{ 10,   3,   7 },
			{ 10,   8,   2 }
	};
	
	public EqualizerView() {
		//start with all LEDs off
		setPosition( centerX, centerY );
	}
	
	/**
	 * Each call draws one animation frame and also advances the LED state, so the fade speed
	 * depends on how often this is called.
	 */
	public void draw( Graphics g, int volume ) {
		//draw outer rectangle
		g.setColor( 0x000000 );
		g.fillRoundRect( originX, originY, width, height, 13, 13 );
		
		//draw the five volume bars
		for ( int i = 0; i < barHeights.length; i++ ) {
			//bar outline
			g.setColor( 0x8A8A8A );
			// Bars are centred on the view: 5 bars of 4 px plus 4 gaps of 2 px make 28 px, so bar
			// i starts at originX + 52 - 14 + 6 * i.
			g.drawRect(
					originX + width / 2 - (barWidth * barHeights.length + barGap * (barHeights.length - 1)) / 2 + i * (barWidth + barGap),
					baseline + 1 - barHeights[i],
					barWidth,
					barHeights[i]
			);
			
			// With volume 60, only the first three bars (thresholds 20, 40 and 60) are filled.
			if ( volume >= thresholds[i] ) {
				//bar content
				g.setColor( 0xFFFFFF );
				g.fillRect(
						originX + width / 2 - (barWidth * barHeights.length + barGap * (barHeights.length - 1)) / 2 + i * (barWidth + barGap) + 1,
						baseline + 1 - barHeights[i] + 1,
						barWidth - 1, barHeights[i] - 1
				);
			}
		}
		
		//draw the left and right arrows
		g.setColor( 0x00FF00 );
		g.drawLine( originX +  15           , originY + height / 2    , originX + 15 + 7, originY + height / 2 - 4 );
		g.drawLine( originX +  15           , originY + height / 2    , originX + 15 + 7, originY + height / 2 + 4 );
		g.drawLine( originX +  15 + 4       , originY + height / 2    , originX + 15 + 4 + 7, originY + height / 2     );
		g.drawLine( originX + width - 15    , originY + height / 2    , originX + width - 15 - 7, originY + height / 2 - 4 );
		g.drawLine( originX + width - 15    , originY + height / 2    , originX + width - 15 - 7, originY + height / 2 + 4 );
		g.drawLine( originX + width - 15 - 4, originY + height / 2    , originX + width - 15 - 4 - 7, originY + height / 2     );
		
		//little "LED"s around the center, four bent segments spaced by one pixel
		//draw the upper line segment
		meterX = centerX - 1 - 4;
		// LEDs are 6 px apart, which is a 4 px box plus its outline and a one-pixel gap. The
		// offset of 2 steps lifts this segment 12 px above the center.
		meterY = centerY - 1 - 4 - meterLayout[1][2] * 6;
		// The first 8 LEDs run left along a row. The remaining 2 turn down from the corner LED at
		// index 7.
		for ( int i = 0; i < columnCount; i++ ) {
			//LED outline
			g.setColor( 0x8A8A8A );
			//draw a line of LEDs
			if ( i < meterLayout[1][1] )
				g.drawRect( meterX - i * 6, meterY, 4, 4 );
			//draw a column of LEDs
			else
				g.drawRect( meterX - (meterLayout[1][1] - 1) * 6, meterY + (i - (meterLayout[1][1] - 1)) * 6, 4, 4 );
			
			if ( levels[0][i] > -1 ) {
				//LED content
				g.setColor( colors[levels[0][i]] );
				// Decrementing after picking the color makes a lit LED show colors[2], then
				// colors[1], then colors[0] on the next frames, and then go off at -1.
				levels[0][i]--;
				if ( i < meterLayout[1][1] )
					g.fillRect( meterX - i * 6 + 1, meterY + 1, 3, 3 );
				else
					g.fillRect( meterX - (meterLayout[1][1] - 1) * 6 + 1, meterY + (i - (meterLayout[1][1] - 1)) * 6 + 1, 3, 3 );
			}
		}
		//draw the left line segment
		meterX = centerX - 1 - 4 - meterLayout[2][2] * 6;
		meterY = centerY + 1;
		for ( int i = 0; i < columnCount; i++ ) {
			//LED outline
			g.setColor( 0x8A8A8A );
			//draw a line of LEDs
			if ( i < meterLayout[2][1] )
				g.drawRect( meterX, meterY + i * 6, 4, 4 );
			//draw a column of LEDs
			else
				g.drawRect( meterX + (i - (meterLayout[2][1] - 1)) * 6, meterY + (meterLayout[2][1] - 1) * 6, 4, 4 );
			
			if ( levels[1][i] > -1 ) {
				//LED content
				g.setColor( colors[levels[1][i]] );
				levels[1][i]--;
				if ( i < meterLayout[2][1] )
					g.fillRect( meterX + 1, meterY + i * 6 + 1, 3, 3 );
				else
					g.fillRect( meterX + (i - (meterLayout[2][1] - 1)) * 6 + 1, meterY + (meterLayout[2][1] - 1) * 6 + 1, 3, 3 );
			}
		}
		//draw the lower line segment
		meterX = centerX + 1;
		meterY = centerY + 1 + meterLayout[3][2] * 6;
		for ( int i = 0; i < columnCount; i++ ) {
			//LED outline
			g.setColor( 0x8A8A8A );
			//draw a line of LEDs
			if ( i < meterLayout[3][1] )
				g.drawRect( meterX + i * 6, meterY, 4, 4 );
			//draw a column of LEDs
			else
				g.drawRect( meterX + (meterLayout[3][1] - 1) * 6, meterY - (i - (meterLayout[3][1] - 1)) * 6, 4, 4 );
			
			if ( levels[2][i] > -1 ) {
				//LED content
				g.setColor( colors[levels[2][i]] );
				levels[2][i]--;
				if ( i < meterLayout[3][1] )
					g.fillRect( meterX + i * 6 + 1, meterY + 1, 3, 3 );
				else
					g.fillRect( meterX + (meterLayout[3][1] - 1) * 6 + 1, meterY - (i - (meterLayout[3][1] - 1)) * 6 + 1, 3, 3 );
			}
		}
		//draw the right line segment
		meterX = centerX + 1 + meterLayout[0][2] * 6;
		meterY = centerY - 1 - 4;
		for ( int i = 0; i < columnCount; i++ ) {
			//LED outline
			g.setColor( 0x8A8A8A );
			//draw a line of LEDs
			if ( i < meterLayout[0][1] )
				g.drawRect( meterX, meterY - i * 6, 4, 4 );
			//draw a column of LEDs
			else
				g.drawRect( meterX - (i - (meterLayout[0][1] - 1)) * 6, meterY - (meterLayout[0][1] - 1) * 6, 4, 4 );
			
			if ( levels[3][i] > -1 ) {
				//LED content
				g.setColor( colors[levels[3][i]] );
				levels[3][i]--;
				if ( i < meterLayout[0][1] )
					g.fillRect( meterX + 1, meterY - i * 6 + 1, 3, 3 );
				else
					g.fillRect( meterX - (i - (meterLayout[0][1] - 1)) * 6 + 1, meterY - (meterLayout[0][1] - 1) * 6 + 1, 3, 3 );
			}
		}
		
		//set LED level for next animation
		for ( int i = 0; i < levels.length; i++ ) {
			// This lights the current column in all four segments at the last color index, so the
			// fade starts from there.
			levels[i][column] = colors.length - 1;
		}
		// One new LED per segment is lit each frame, and the column wraps after 10 frames.
		column++;
		if ( column == columnCount ) {
			column = 0;
		}
	}
	
	/**
	 * x and y are the center of the view. Every field derived from originX and originY has to be
	 * recomputed here, because field initializers ran only once.
	 */
	public void setPosition( int x, int y ) {
		originX = x - width  / 2;
		originY = y - height / 2;
		baseline = originY + 32;
		centerX = originX + width  / 2;
		centerY = originY + height / 2;
		//reset all LEDs
		column = 0;
		// All LEDs are set to -1 so that no fade from the old position is drawn at the new one.
		for ( int i = 0; i < levels.length; i++ ) {
			for ( int j = 0; j < levels[i].length; j++ ) {
				levels[i][j] = -1;
			}
		}
	}
}
