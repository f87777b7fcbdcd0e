/*
 * Decodes a CD+G lyrics file as 24-byte packets and draws the result. A buffered packet reader
 * feeds Update, which applies each graphics instruction to a 300 by 216 buffer of 4-bit palette
 * indices. regenerateBitmap then turns that buffer into an ARGB bitmap, and Render draws it scaled
 * over the canvas. The commands share the index buffer, the 16-entry color table, the transparent
 * and background indices and the fine scroll offsets. Load opens the stream and must run before
 * Render. Update consumes packets until their count matches the playback time, and a failure sets
 * a flag that stops further decoding.
 */
package com.ralvavex.karplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Implements CDG (Compact Disc Graphics) lyric support
 */
public class LyricsCDG extends Lyrics
{
	final static String TAG = "LyricsCDG";
	
	final static int CDG_FULL_WIDTH = 300;
	final static int CDG_FULL_HEIGHT = 216;
	final static int CDG_BORDER_WIDTH = 6;
	final static int CDG_BORDER_HEIGHT = 12;
	
	final static int CDG_COMMAND = 0x09;
	final static byte CDG_INST_MEMORY_PRESET = 1;
	final static byte CDG_INST_BORDER_PRESET = 2;
	final static byte CDG_INST_TILE_BLOCK = 6;
	final static byte CDG_INST_SCROLL_PRESET = 20;
	final static byte CDG_INST_SCROLL_COPY = 24;
	final static byte CDG_INST_DEF_TRANSP_COL = 28;
	final static byte CDG_INST_LOAD_COL_TBL_0_7 = 30;
	final static byte CDG_INST_LOAD_COL_TBL_8_15 = 31;
	final static byte CDG_INST_TILE_BLOCK_XOR = 38;

	final static byte CDG_MASK = 0x3F;
	/**
	 * In each packet the command is in byte 0 and the instruction in byte 1, and getDataAt reads
	 * data from byte 4 onward.
	 */
	final static int CDG_PACKET_SIZE = 24;
		
	class CDGInputStream
	{
		private FileInputStream m_file;
		/**
		 * Holds 512 whole packets (12288 bytes), so most packets are served without a file read.
		 */
		private byte [] m_cache = new byte [CDG_PACKET_SIZE * 512];
		private int m_cachePosition = 0;
		private int m_cacheDataSize = 0;

		public CDGInputStream(String filename) throws IOException
		{
			m_file = new FileInputStream(filename);
			ensurePacketInCache();
		}
		
		/**
		 * Refills from the start of the buffer once fewer than one whole packet remains. End of
		 * file or a read error leaves the data size at 0, which gotValidPacket reports as no
		 * packet.
		 */
		private void ensurePacketInCache()
		{
			if (m_cacheDataSize == 0 || m_cacheDataSize - m_cachePosition < CDG_PACKET_SIZE)
			{
				try{
					int dataread = m_file.read(m_cache);
					if (dataread > 0)
						m_cacheDataSize = dataread;
					else
						m_cacheDataSize = 0;
					} catch(IOException e) {
						m_cacheDataSize = 0;
					}
				
				m_cachePosition = 0;
            }
		}
		
		/**
		 * Returns false both at end of data and when the low six bits of byte 0 are not 0x09.
		 * Update still advances past such packets, so the packet count keeps pace with time.
		 */
		public boolean gotValidPacket()
		{
			ensurePacketInCache();

			if (m_cacheDataSize == 0 || m_cacheDataSize - m_cachePosition < CDG_PACKET_SIZE)
				return false;
			
			int command = m_cache [m_cachePosition] & CDG_MASK;
						
			if (command != CDG_COMMAND)
				return false;
			
			return true;
		}
		
		/**
		 * Only moves the cursor; any refill happens in the next gotValidPacket call.
		 * getInstruction and getDataAt are meaningful only after gotValidPacket returned true.
		 */
		public void nextPacket()
		{
			m_cachePosition += CDG_PACKET_SIZE;
		}
		
		public int getInstruction()
		{
			return m_cache[m_cachePosition+1] & CDG_MASK;
		}
		
		/**
		 * Returns the byte unsigned, 0 to 255.
		 */
		public int getDataAt(int offset)
		{
			return m_cache[m_cachePosition + 4 + offset] & 0xFF;
		}
    }
    
	
	/**
	 * Palette index drawn fully transparent; initDisplay sets it to -1, which matches no index.
	 */
	int		m_transColor;
	int		m_borderColor;
	/**
	 * True while the screen holds only a memory-preset fill, so a repeated preset with the same
	 * color is skipped. Tile and scroll commands clear it.
	 */
	boolean	m_screenClean;
	int		m_bgColor;
	/**
	 * Fine pixel offsets from the last scroll instruction, 0 to 5 and 0 to 11, applied when the
	 * bitmap is built.
	 */
	int		m_hOffset;
	int		m_vOffset;
	
	/**
	 * Set in Update's exception handler and cleared only through Load, which calls initDisplay.
	 */
	boolean m_cdgFailed;
	
	int		m_totalPackets;
	/**
	 * Count of packets already consumed. initDisplay sets it to 0.
	 */
	int		m_lastPacket;
	
	CDGInputStream m_stream;
		
	/**
	 * One byte per pixel holding a palette index, row-major with 300 bytes per row.
	 */
	byte[] m_cdgScreen;
	Bitmap m_outScreen;
	int[]  m_colorTable;
	
	/**
	 * Source rectangle that crops the border: from (6,12) to (294,204), an area of 288 by 192.
	 */
	Rect m_outScreenRect;
	RectF m_screenRect = null;
	boolean m_transparentBackground = true;
	
	LyricsCDG()
	{
		m_colorTable		= new int	[16];
		m_cdgScreen			= new byte	[CDG_FULL_WIDTH*CDG_FULL_HEIGHT];
		m_outScreen			= Bitmap.createBitmap(CDG_FULL_WIDTH, CDG_FULL_HEIGHT, Bitmap.Config.ARGB_8888);
		m_outScreenRect		= new Rect(CDG_BORDER_WIDTH, CDG_BORDER_HEIGHT, CDG_FULL_WIDTH-CDG_BORDER_WIDTH, CDG_FULL_HEIGHT-CDG_BORDER_HEIGHT);
		
		initDisplay();
	}
	
	/**
	 * Resets all decoder state to an empty screen with an all-zero palette. Load calls this after
	 * opening the stream, and Update calls it after a failure.
	 */
	private void initDisplay()
	{
		m_hOffset			= 0;
		m_vOffset			= 0;
		m_borderColor		= 0;
		m_bgColor			= 0;
		m_transColor		= -1;
		m_lastPacket		= 0;
		m_cdgFailed			= false;
		m_screenClean		= false;
		
		int i;
		
		for (i=0; i<16; i++)
			m_colorTable[i] = 0;
		for (i=0; i<CDG_FULL_WIDTH*CDG_FULL_HEIGHT; i++)
			m_cdgScreen[i] = 0;
	}
	
	/**
	 * Uses a row-major index, so pixel (10, 2) is byte 610. Negative coordinates read as 0.
	 */
	int getPixel(int x, int y)
	{
		int offset = x+y*CDG_FULL_WIDTH;
		if (x < 0 || y < 0 || offset > CDG_FULL_WIDTH*CDG_FULL_HEIGHT)
			return 0;
		return m_cdgScreen [offset] & 0xff;
	}
	
	/**
	 * Stores only the low byte of color; negative coordinates are ignored.
	 */
	void setPixel(int x, int y, int color)
	{
		int offset = x+y*CDG_FULL_WIDTH;
		if (x < 0 || y < 0 || offset > CDG_FULL_WIDTH*CDG_FULL_HEIGHT )
			return;
		m_cdgScreen [offset] = (byte)color;
	}
	
    //
    // CDG commands
    //

    void cmdMemoryPreset()
    {
        // Only the low four bits are kept, selecting one of the 16 palette entries.
        int color = m_stream.getDataAt(0) & 0xf;
        
        if (!m_screenClean || color != m_bgColor)
        {
        	m_bgColor = color;
        	m_screenClean = true;
	        // Fills only the area inside the border. The 6-pixel side strips and the 12-pixel top
	        // and bottom strips are left to cmdBorderPreset.
	        for (int x=CDG_BORDER_WIDTH; x<CDG_FULL_WIDTH-CDG_BORDER_WIDTH; x++)
	            for (int y=CDG_BORDER_HEIGHT; y<CDG_FULL_HEIGHT-CDG_BORDER_HEIGHT; y++)
	                setPixel (x, y, m_bgColor);
	    }
    }

    void cmdBorderPreset()
    {
        m_borderColor = m_stream.getDataAt(0) & 0xf;
        // Paints the left and right 6-pixel columns over the full height, then the top and bottom
        // 12-pixel rows over the full width.
        for (int x=0; x<CDG_BORDER_WIDTH; x++)
            for (int y=0; y<CDG_FULL_HEIGHT; y++)
            {
                setPixel (x, y, m_borderColor);
                setPixel (CDG_FULL_WIDTH-x-1, y, m_borderColor);
            }
            
        for (int x=0; x<CDG_FULL_WIDTH; x++)
            for (int y=0; y<CDG_BORDER_HEIGHT; y++)
            {
                setPixel (x, y, m_borderColor);
                setPixel (x, CDG_FULL_HEIGHT-y-1, m_borderColor);
            }
    }

    void cmdTransparentColor()
    {
        m_transColor = m_stream.getDataAt(0) & 0xf;
    }

    /**
     * index is 0 or 8. Each packet loads eight consecutive entries from 16 data bytes, two bytes
     * per color.
     */
    void cmdLoadColorTable(int index)
    {
        int i;
        int colordata = 0;
        int r, g, b;

        for (i=0; i<8; i++)
        {
            colordata = (m_stream.getDataAt(i*2) & 0x3F) << 8;
            colordata += m_stream.getDataAt(i*2+1) & 0x3F;
            // Each byte pair carries six bits apiece, rrrrgg then ggbbbb, and shifting the high
            // part right by 2 packs them into 0xRGB nibbles. For example, bytes 0x3C and 0x0F give
            // 0x3C0F, then 0xF0F: red 255, green 0, blue 255.
            colordata = ((colordata & 0x3F00) >> 2) | (colordata & 0x3f);
            // Multiplying a nibble by 17 stretches 0..15 onto 0..255.
            r = ((colordata & 0x0f00) >> 8) * 17;
            g = ((colordata & 0x00f0) >> 4) * 17;
            b = (colordata & 0x000f) * 17;
            
            // Alpha stays 0 here; regenerateBitmap sets each pixel's alpha from the transparency
            // rules.
            colordata = Color.argb(0, r, g, b);
            m_colorTable[index + i] = colordata;
        }
    }

    /**
     * Draws a 6 by 12 tile at a grid position, so row 3, column 10 lands at (60, 36). Set bits in
     * each data row take color1 and clear bits take color0.
     */
    void cmdTileBlock()
    {
    	m_screenClean = false;
        int color0, color1;
        int row, column;
        // Bit 0x20 is the leftmost pixel of a six-pixel tile row.
        byte[] mask = new byte [] {0x20, 0x10, 0x08, 0x04, 0x02, 0x01};
        byte bTemp;

        color0 = m_stream.getDataAt(0) & 0xf;
        color1 = m_stream.getDataAt(1) & 0xf;
        row = m_stream.getDataAt(2);
        column = m_stream.getDataAt(3);
        
        int offset_y = (row & 0x1F)*12;
        int offset_x = (column & 0x3F)*6;
        
        // Tiles whose x would be 294 or more, or whose y would be 204 or more, are ignored.
        if (offset_x+6 >= CDG_FULL_WIDTH || offset_y + 12 >= CDG_FULL_HEIGHT)
        	return;
        
        for (int i=0; i<12; i++)
        {
        	bTemp = (byte)(m_stream.getDataAt(i+4) & 0x3f);
            for (int j=0; j<6; j++)
            {
                if ((mask[j] & bTemp) != 0)
                    setPixel(offset_x + j, offset_y + i, color1);
                else
                    setPixel(offset_x + j, offset_y + i, color0);
            }
        }
    }
    
    /**
     * Uses the same tile addressing as cmdTileBlock, but each new index is the old index XORed
     * with color0 or color1. Drawing the same tile twice therefore restores the pixels.
     */
    void cmdTileBlockXor()
    {
    	m_screenClean = false;
        int color0, color1, origindex;
        int row, column;
        byte[] mask = new byte [] {0x20, 0x10, 0x08, 0x04, 0x02, 0x01};
        byte bTemp;

        color0 = m_stream.getDataAt(0) & 0xf;
        color1 = m_stream.getDataAt(1) & 0xf;
        row = m_stream.getDataAt(2);
        column = m_stream.getDataAt(3);
        
        int offset_y = (row & 0x1F)*12;
        int offset_x = (column & 0x3F)*6;
        
        if (offset_x+6 >= CDG_FULL_WIDTH || offset_y + 12 >= CDG_FULL_HEIGHT)
        	return;
        
        for (int i=0; i<12; i++) {
        	bTemp = (byte)(m_stream.getDataAt(i+4)&0x3f);
            for (int j=0; j<6; j++) {
                origindex = getPixel(offset_x + j, offset_y + i);

                if ((mask[j] & bTemp) != 0)
                    setPixel(offset_x + j, offset_y + i, origindex ^ color1);
                else
                    setPixel(offset_x + j, offset_y + i, origindex ^ color0);
            }
        }
    }

    /**
     * With copy true, pixels pushed off one edge wrap round to the other. With false, the
     * uncovered strip is filled with the packet's color instead.
     */
    void cmdScroll (boolean copy)
    {
    	m_screenClean = false;
        int color, hscmd, hoffset, vscmd, voffset;
        int scroll_hincrement = 0;
        int scroll_vincrement = 0;
        int hscroll, vscroll;

        color = m_stream.getDataAt(0) & 0x0F;
        hscroll = m_stream.getDataAt(1) & 0x3F;
        vscroll = m_stream.getDataAt(2) & 0x3F;
        // Bits 5-4 of each byte choose the direction (1 moves content right or down, 2 left or
        // up), and the low bits give the fine pixel offset.
        hscmd = (hscroll & 0x30) >> 4;
        hoffset = hscroll & 0x07;
        vscmd = (vscroll & 0x30) >> 4;
        voffset = vscroll & 0x0F;
        
        // Save the hOffset and vOffset used when scrolling
        // those values are used later to display correctly
        // the new position
        
        if (hoffset >= 5) hoffset = 5;
        m_hOffset = hoffset;
        
        if (voffset >= 11) voffset = 11;
        m_vOffset = voffset;

        // Coarse scrolls move by whole tiles: 12 pixels vertically and 6 horizontally.
        if (vscmd == 2)
            scroll_vincrement = -CDG_BORDER_HEIGHT;
        else if (vscmd == 1)
            scroll_vincrement = CDG_BORDER_HEIGHT;

        if (hscmd == 2)
            scroll_hincrement = -CDG_BORDER_WIDTH;
        else if (hscmd == 1)
            scroll_hincrement = CDG_BORDER_WIDTH;

        // Scroll the whole screen, wrapping around the edges
        if (scroll_hincrement != 0 || scroll_vincrement != 0)
        {
        	// A separate buffer is needed because shifting in place would overwrite source pixels
        	// before they are read.
        	byte [] temp = new byte [CDG_FULL_WIDTH*CDG_FULL_HEIGHT];

            for (int y= 0; y<CDG_FULL_HEIGHT; y++)
                for (int x=0; x<CDG_FULL_WIDTH; x++)
                {
                	// Adding the full size keeps the modulo operand positive: x = 2 scrolled by -6
                	// lands at (2 - 6 + 300) % 300 = 296.
                	int destx = (x + scroll_hincrement + CDG_FULL_WIDTH) % CDG_FULL_WIDTH;
                	int desty = (y + scroll_vincrement + CDG_FULL_HEIGHT) % CDG_FULL_HEIGHT;
                	
                    temp[desty*CDG_FULL_WIDTH + destx] = (byte)getPixel(x,y);
                }

            // For a preset, the strip that just received wrapped pixels is overwritten with the
            // fill color. That is the top rows after moving down and the right columns after
            // moving left.
            if (!copy)
            {
                if (scroll_vincrement > 0)
                    for (int x=0; x<CDG_FULL_WIDTH; x++)
                        for (int y=0; y<scroll_vincrement; y++)
                            temp[y*CDG_FULL_WIDTH+x] = (byte)color;
                else if (scroll_vincrement < 0)
                    for (int x=0; x<CDG_FULL_WIDTH; x++)
                        for (int y=CDG_FULL_HEIGHT+scroll_vincrement; y<CDG_FULL_HEIGHT; y++)
                            temp[y*CDG_FULL_WIDTH+x] = (byte)color;

                if (scroll_hincrement > 0)
                    for (int x=0; x<scroll_hincrement; x++)
                        for (int y=0; y<CDG_FULL_HEIGHT; y++)
                            temp[y*CDG_FULL_WIDTH+x] = (byte)color;
                else if (scroll_hincrement < 0)
                    for (int x=CDG_FULL_WIDTH+scroll_hincrement; x<CDG_FULL_WIDTH; x++)
                        for (int y=0; y<CDG_FULL_HEIGHT; y++)
                            temp[y*CDG_FULL_WIDTH+x] = (byte)color;
            }

            for (int y= 0; y<CDG_FULL_HEIGHT; y++)
                for (int x=0; x<CDG_FULL_WIDTH; x++)
                    setPixel(x, y, temp[y*CDG_FULL_WIDTH + x]);
        }
    }    
	
	/**
	 * Converts palette indices to ARGB. The transparent index gives a fully clear pixel, and the
	 * background index keeps zero alpha while m_transparentBackground is true. Every other index
	 * becomes opaque.
	 */
	private void regenerateBitmap()
	{
		for (int y=0; y<CDG_FULL_HEIGHT; y++)
			for (int x=0; x<CDG_FULL_WIDTH; x++)
			{
				// The scroll offsets shift the sampling window right and down by up to 5 and 11
				// pixels, wrapping round the edges of the screen.
				int colorindex = m_cdgScreen[(m_hOffset + x) % CDG_FULL_WIDTH + ((m_vOffset + y) % CDG_FULL_HEIGHT)*CDG_FULL_WIDTH];
				int argb = m_colorTable[colorindex];
				if (colorindex != m_transColor)
				{
					if (m_transparentBackground && colorindex == m_bgColor)
						; // nothing
					else
						argb |= 0xFF000000;
				}
				else
					argb = 0;
				m_outScreen.setPixel(x, y, argb);
			}
		
	}
	
    /**
     * Replays packets from m_lastPacket up to the packet due at timems, one per loop turn whether
     * valid or not. The bitmap is rebuilt only if at least one valid packet was seen.
     */
    public void Update(int timems) 
    {
    	// CD+G plays 300 packets per second. At 2000 ms, 600 packets are due. The lyrics delay is
    	// already taken off timems by UpdateAndRender.
    	int packet_due = timems * 300/1000;
    	if (m_cdgFailed)
    		return;
		    	
        try
        {
            // set once a valid packet was processed, so the bitmap needs regenerating
            boolean got_packet = false;

            // detect seeking backward
            if (packet_due < m_lastPacket)
            {
                // Decoder state is cumulative, so going back reopens the file and replays from
                // packet 0 up to the new time.
                Util.DebugLog("Seeking backward");
                m_stream.m_file.close();
                m_stream = new CDGInputStream(m_lyricsFile);
                m_lastPacket = 0;
            }
        
            while (m_lastPacket < packet_due)
            {
                if (m_stream.gotValidPacket())
                {
	                got_packet = true;
	                // Instructions not listed here are ignored but still count as consumed.
	                switch(m_stream.getInstruction())
	                {
		                case CDG_INST_MEMORY_PRESET:
		                    cmdMemoryPreset();
		                    break;
		                case CDG_INST_BORDER_PRESET:
		                    cmdBorderPreset();
		                    break;
		                case CDG_INST_SCROLL_PRESET:
		                    cmdScroll(false);
		                    break;
		                case CDG_INST_SCROLL_COPY:
		                    cmdScroll(true);
		                    break;
		                case CDG_INST_DEF_TRANSP_COL:
		                    cmdTransparentColor();
		                    break;
		                case CDG_INST_TILE_BLOCK:
		                    cmdTileBlock();
		                    break;
		                case CDG_INST_TILE_BLOCK_XOR:
		                    cmdTileBlockXor();
		                    break;
		                case CDG_INST_LOAD_COL_TBL_0_7:
		                    cmdLoadColorTable(0);
		                    break;
		                case CDG_INST_LOAD_COL_TBL_8_15:
		                    cmdLoadColorTable(8);
		                    break;
	                }
	            }
	            
                m_stream.nextPacket();
                m_lastPacket++;
            }
            
            if (got_packet)
            	regenerateBitmap();
		             
        } catch (Exception e)
        {
        	// Any failure clears the display and sets m_cdgFailed, which stops reading the stream,
        	// since its position no longer matches the packet count.
        	e.printStackTrace();
        	initDisplay();
        	m_cdgFailed = true;
        }
    }

    /**
     * Closes any previous stream before reopening the file, then resets the display. A missing
     * file returns false without printing a trace.
     */
    @Override
    public boolean Load() 
    {
		try {
			if (m_stream != null)
				m_stream.m_file.close();
			m_stream = new CDGInputStream(m_lyricsFile);
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		initDisplay();
        return true;
    }

    /**
     * Advances decoding to timems, then draws the 288 by 192 area inside the border stretched over
     * the whole canvas, with bitmap filtering.
     */
    @Override
    public void Render(int timems, Canvas canvas) 
    {
    	Update(timems);
    	
    	// The destination rectangle is rebuilt only when the canvas height changes.
    	if (m_screenRect == null || canvas.getHeight() != m_screenRect.height())
    		m_screenRect = new RectF(0,0,canvas.getWidth(),canvas.getHeight());
    	
    	Paint paint = new Paint();
    	paint.setFilterBitmap(true);
        canvas.drawBitmap(m_outScreen, m_outScreenRect, m_screenRect, paint);    
    }
}
