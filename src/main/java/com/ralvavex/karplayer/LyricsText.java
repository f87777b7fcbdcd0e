/*
 * Shows timed text lyrics karaoke-style, coloring each character as sung once its time passes.
 * Load fetches entries through the loader and reads font and color settings. On a canvas size
 * change, Render runs calcLines, which flattens the entries into a per-character list with
 * interpolated times, inserts newlines where lines end or overflow, and cuts that list into Line
 * records. Render then finds the line whose time window holds timems/100, scrolls and shrinks the
 * outgoing line with the chosen effect, and draws the following lines with outlined characters.
 * Each Line stores an offset and length into m_lyricChars, so the two lists must be rebuilt
 * together.
 */
package com.ralvavex.karplayer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.Vector;

/**
 * Implements text-based lyrics support
 */
public class LyricsText extends Lyrics
{
    /**
     * If there is more than ALLOW_STARTING_ANIMATION time units
     * between line starts, perform a little animation for the start of a line
     */
    private static final int ALLOW_STARTING_ANIMATION = 150;
    
    /**
     * Duration of the animation for the beginning of the line when animation is allowed
     */
    private static final int STARTING_ANIMATION_TIME = 50;
    
    /**
     * One displayed character with the time at which it counts as sung. calcLines may rewrite ch
     * to '\n' when breaking a long line.
     */
    class LyricChar
    {
        public LyricChar(Character c, int t)
        {
            ch = c;
            time = t;
        }
        
        public Character ch;
        public int time;
    }
    
    /**
     * A run of m_lyricChars. offset and length (newline excluded) index into that list, width is
     * its pixel width, realstart is its first character's time, and timestart and timeend bound
     * the window in which Render treats it as current.
     */
    class Line
    {
        public int offset;
        public int length;
        public int realstart;
        public int width;
        public int timestart;
        public int timeend;
    }
    
    /**
     * Set to null after a successful Load.
     */
    private LyricsTextLoader m_loader = null;
    private LyricsTextStorage m_lyrics = null;
    
    private Paint m_paint = null;
    
    /**
     * Characters with '\n' marking line ends. m_lines indexes into this list.
     */
    private Vector<LyricChar> m_lyricChars = null;
    private Vector<Line> m_lines = null;

    /**
     * Zero after Load, so the first Render and any later size change trigger calcLines.
     */
    private int m_screenWidth;
    private int m_screenHeight;
    
    /**
     * Number of lines that fit vertically; calcLines sets it.
     */
    private int m_maxScreenLines;
    private int m_fontHeight;

    /**
     * Display time of the last line
     * */
    static final int LYRICS_LINE_TIME = 300;
    
    /**
     * How much time before its start a line is displayed
     */
    static final int LYRICS_PRE_TIME = 50;

    /**
     * How much the line is offset from the screen horizontally
     */
    static final int RENDER_HOFFSET = 10;

    /**
     * How much the line is offset from the screen vertically
     */
    static final int RENDER_VOFFSET = 5;
    
    /**
     * What colour the already-sung part of the lyrics should be
     */
    private int m_colorSung;
    
    /**
     * What colour the to-be-sung part of the lyrics should be
     */
    private int m_colorToSing;

    /**
     * Animation to use for text
     */
    private int m_textEffect;

    /**
     * The typeface we're using for rendering
     */
    private Typeface m_font;
    
    /**
     * Constructor
     * @param loader Lyrics loader to use
     * */
    public LyricsText(LyricsTextLoader loader)
    {
        m_loader = loader;
        m_lines = new Vector<Line>();
        m_lyricChars = new Vector<LyricChar>();
    }
    
    /**
     * Returns false when the loader yields null or no entries. Otherwise it calls finish on the
     * entries, reads font and color preferences and zeroes the screen size. Exceptions from the
     * loader reach the caller.
     */
    @Override
    public boolean Load() throws Exception 
    {
        boolean loaded = false;
        
        m_lyrics = m_loader.Load(m_lyricsFile);
        if (m_lyrics != null && !m_lyrics.lyrics.isEmpty())
        {
            m_lyrics.finish();
            m_loader = null;
            m_font = Typeface.createFromFile( KaraokeApplication.getPrefs().getLyricFontFamily() );
            m_paint = new Paint();
            m_paint.setTypeface(m_font);
            
            m_paint.setTextSize( KaraokeApplication.getPrefs().getLyricFontSize() );
            m_screenWidth = 0;
            m_screenHeight = 0;
            m_colorSung = KaraokeApplication.getPrefs().getLyricSangColor();
            m_colorToSing = KaraokeApplication.getPrefs().getLyricToSingColor();
            m_textEffect = KaraokeApplication.getPrefs().getTextEffect();
            loaded = true;
        }
        
        return loaded;
    }
    
    private int measureText(String str)
    {
        return (int)m_paint.measureText(str);
    }    

    /**
     * Works in two passes. The first flattens entries into m_lyricChars, collapsing whitespace,
     * spreading each entry's length over its characters and adding newlines. The second cuts that
     * list at newlines into m_lines with contiguous display windows. It needs m_paint and the
     * screen size to be set.
     */
    private void calcLines()
    {
        // figure out basic metrics
        
        Paint.FontMetricsInt metrics = m_paint.getFontMetricsInt();
        
        m_fontHeight = metrics.bottom - metrics.top;
        // For example, a 480-pixel canvas with a 40-pixel font fits (480 - 10) / 40 = 11 lines.
        m_maxScreenLines = (m_screenHeight - RENDER_VOFFSET*2) / m_fontHeight;
        
        int maxScreenWidth = m_screenWidth - RENDER_HOFFSET*2;

        // build a per-character list from the lyrics entries, because
        // they split the lines at arbitrary places

        m_lyricChars.clear();
        
        int textwidth;
        String linetext = "";
        boolean has_space = true;
        int line_start_offset = 0;
        
        int c;

        for (int i=0; i<m_lyrics.lyrics.size(); i++)
        {
            LyricsTextStorage.LyricsTextEntry entry = m_lyrics.lyrics.get(i);
            if (entry.text == null)
                continue;
            
            // For example, an entry of length 30 with text "hello" gives 6 per character, so the
            // 'l' at index 3 is due at timing + 18. Skipped characters still count in slen.
            double per_char_time = (double)entry.length / entry.text.length();
            for (int slen = 0; slen < entry.text.length(); slen++)
            {
                Character ch = entry.text.charAt(slen);
                if (ch == '\r' || ch == '\n')
                    ch = ' ';
                
                // don't display double spaces
                if (ch == ' ')
                {
                    // has_space starts true, so leading spaces of the whole text and of each new
                    // line are dropped too.
                    if (has_space)
                        continue;

                    has_space = true;
                }
                else
                    has_space = false;

                if (entry.length == 0)
                {
                    // we don't have any timings
                    m_lyricChars.add(new LyricChar(ch, entry.timing));
                }
                else
                {
                    // add an evenly-spaced timing
                    m_lyricChars.add(new LyricChar(ch, entry.timing + (int)Math.round(slen * per_char_time)));
                }

                linetext += ch;
            }

            // Entries without endofline keep adding to linetext, so one line can span several
            // entries.
            if (entry.endofline && linetext.length() > 0)
            {
                // strip ending spaces

                while (!m_lyricChars.isEmpty() && m_lyricChars.lastElement().ch == ' ')
                    m_lyricChars.remove(m_lyricChars.size() - 1);

                // add a newline
                if (!m_lyricChars.isEmpty())
                {
                    // The newline takes the last character's time, so line ends carry a valid
                    // timing.
                    m_lyricChars.add(new LyricChar('\n', m_lyricChars.lastElement().time));

                    // if the line is too long, break it

                    textwidth = measureText(linetext);
                    // Only lines at least as wide as the usable width (screen width minus 20) are
                    // rescanned for breaks.
                    if (textwidth >= maxScreenWidth)
                    {
                        String tempstring = "";
                        int last_space_offset = -1;

                        for (c=line_start_offset; c<m_lyricChars.size(); c++)
                        {
                            char ch = m_lyricChars.get(c).ch;

                            if (ch == '\n')
                                break;

                            if (ch == ' ')
                                last_space_offset = c;

                            tempstring += ch;

                            int textwidth1 = measureText(tempstring);
                            if (textwidth1 >= maxScreenWidth)
                            {
                                // A break goes at the last space seen when there is one: that
                                // space becomes the newline and the scan resumes right after it. A
                                // line without spaces gets a newline inserted before the
                                // overflowing character, timed like the character before it.
                                if (last_space_offset != -1)
                                {
                                    m_lyricChars.get(last_space_offset).ch = '\n';
                                    c = last_space_offset;
                                }
                                else
                                {
                                    m_lyricChars.insertElementAt(new LyricChar('\n', m_lyricChars.get(c-1).time), c);
                                    c++;
                                }

                                last_space_offset = -1;
                                tempstring = "";
                            }
                        }
                    }
                }

                // reset the string; the next line drops its leading spaces too
                line_start_offset = m_lyricChars.size();
                linetext = "";
                has_space = true;
            }
        }
        
        // even when words-splitting didn't end with newline, add a new line

        if (m_lyricChars.lastElement().ch != '\n')
            m_lyricChars.add(new LyricChar('\n', m_lyricChars.lastElement().time));
        
        // drop leading newlines
        while (m_lyricChars.firstElement().ch == '\n')
            m_lyricChars.remove(0);
        
        // now do line breakup, need to keep in sync with the text
        
        m_lines.clear();

        linetext = "";

        Line line = null;

        // In the second pass, each Line starts at the character after a newline and ends at the
        // next newline.
        for (int i = 0; i<m_lyricChars.size(); i++)
        {
            LyricChar lc = m_lyricChars.get(i);

            if (line == null)
            {
                line = new Line();
                
                line.offset = i;
                line.realstart = lc.time;
                // A line becomes current LYRICS_PRE_TIME units before its first character is sung.
                line.timestart = lc.time - LYRICS_PRE_TIME;
                line.timeend = 0; // calculated below

                if (line.length > 0)
                    line.timeend = line.timestart + line.length;

                // The windows are made contiguous. A start earlier than the previous line's end is
                // raised to it, and the previous end then moves to this start. With a previous end
                // of 120 and a first character at 150, the start of 100 rises to 120. With a first
                // character at 200, the start is 150 and the previous line's end grows to 150.
                if (!m_lines.isEmpty())
                {
                    if (line.timestart < m_lines.lastElement().timeend)
                        line.timestart = m_lines.lastElement().timeend;
                    
                    m_lines.lastElement().timeend = line.timestart;
                }
            }

            if (lc.ch == '\n')
            {
                // This end is provisional; building the next line overwrites it with that line's
                // start.
                line.timeend = lc.time;
                line.length = i - line.offset;
                line.width = measureText(linetext);

                m_lines.add(line);
                line = null;
                linetext = "";
            }
            else
                linetext += lc.ch;
        }

        // give the last line a fixed display time

        m_lines.lastElement().timeend = m_lines.lastElement().timestart + LYRICS_LINE_TIME;
    }
    
    /**
     * Draws four black copies offset 2 pixels diagonally as an outline, then the character in
     * color on top. m_paint is left set to color.
     */
    public void drawOutlinedChar(Canvas canvas, int x, int y, int color, Character ch)
    {
        m_paint.setColor(Color.BLACK);
        m_paint.setAntiAlias(true);
        canvas.drawText(ch.toString(), x - 2, y - 2, m_paint);
        canvas.drawText(ch.toString(), x + 2, y - 2, m_paint);
        canvas.drawText(ch.toString(), x - 2, y + 2, m_paint);
        canvas.drawText(ch.toString(), x + 2, y + 2, m_paint);
        m_paint.setColor(color);
        canvas.drawText(ch.toString(), x, y, m_paint);
    }
    
    /**
     * Recomputes the layout on a size change and finds the first line whose window holds the
     * current time. It then draws that line and the ones after it, centered vertically; nothing is
     * drawn when no window matches.
     */
    @Override
    public void Render(int timems, Canvas canvas)
    {
        if (m_screenWidth != canvas.getWidth() || m_screenHeight != canvas.getHeight())
        {
            // size changed, re-calculate line measurements
            m_screenWidth = canvas.getWidth();
            m_screenHeight = canvas.getHeight();
            calcLines();
        }
        
        int lines;
        
        // Line and character times are compared in units of timems / 100.
        int lyricTime = timems/100;
        
        int line_ind = -1;
        for (int i=0; i<m_lines.size(); i++)
        {
            if (lyricTime >= m_lines.get(i).timestart && lyricTime <= m_lines.get(i).timeend)
            {
                line_ind = i;
                break;
            }
        }
        
        if (line_ind != -1)
        {
            // Counts the lines from the current one to the end, capped at what fits on screen.
            lines = m_lines.size()-line_ind;
            if (lines > m_maxScreenLines)
                lines = m_maxScreenLines;
            
            // Centers the block of lines, then adds one font height because drawText takes the
            // baseline. With height 480, a 40-pixel font and 3 lines: (480 - 10 - 120) / 2 + 40 =
            // 215.
            int start_y = (m_screenHeight - RENDER_VOFFSET*2 - m_fontHeight*lines)/2 + m_fontHeight;
            
            int scroll_passed = 0, scroll_total = 0;
            if (line_ind > 0)
            {
                Line line = m_lines.get(line_ind); // display new line until LYRICS_PRE_TIME has passed

                // Once the current line's window has started, the block scrolls up by a share of
                // one font height. With start 100, end 140 and time 120, it moves half a line.
                if (lyricTime > line.timestart)
                {
                    scroll_total = line.timeend - line.timestart;
                    scroll_passed = lyricTime - line.timestart;
                    int scroll_offset = m_fontHeight * scroll_passed / scroll_total;
                    start_y -= scroll_offset;
                }
                
                line_ind--; // show the previous one too
            }
            int start_animation_percent = 0;
            int time_before_sing = m_lines.get(line_ind).realstart - lyricTime;
            // The animation runs only in the last STARTING_ANIMATION_TIME units before the top
            // line's first character. It also requires that line to be the first, or to start more
            // than ALLOW_STARTING_ANIMATION units after the previous line.
            if (time_before_sing > 0 && time_before_sing <= STARTING_ANIMATION_TIME)
            {
                // display animation if not yet there in time
                if (line_ind == 0 || (m_lines.get(line_ind).realstart - m_lines.get(line_ind-1).realstart > ALLOW_STARTING_ANIMATION))
                {
                    // For example, 25 units before gives 50 percent. That character is drawn half
                    // the line width to the right and half a font height up, and it slides into
                    // place as the time nears.
                    start_animation_percent = time_before_sing * 100 / STARTING_ANIMATION_TIME;
                    Util.DebugLog("start_animation_percent " + start_animation_percent);
                }
            }

            int y_off = 0;
            
            for (int l=line_ind; l<m_lines.size(); l++)
            {
                Line line = m_lines.get(l);
                // Centers each line within the width less both margins.
                int start_x = (m_screenWidth - RENDER_HOFFSET*2 - line.width)/2;
                
                // the outgoing line is scaled and animated away
                if (scroll_total > 0 && l == line_ind)
                {
                    canvas.save(); // we must always restore this one
                    // Shrinks as the scroll progresses: at 20 of 40 units the line is half size,
                    // and the rotate effect turns it 90 degrees.
                    float scale_level = 1.0f - (float)scroll_passed/scroll_total;
                    canvas.scale(scale_level, scale_level);
                    if (m_textEffect == Preferences.TEXT_EFFECT_ROTATE)
                    {
	                    float rotate_level = scroll_passed*180.0f/scroll_total;
	                    canvas.rotate(rotate_level);
                    }
                    else if (m_textEffect == Preferences.TEXT_EFFECT_MOVE_LEFT)
                    {
                    	// Moves the line by a share of its distance to the right margin; half way
                    	// through the scroll, it travels half that distance.
                    	start_x -= ((m_screenWidth - RENDER_HOFFSET - start_x)*scroll_passed)/scroll_total;
                    	// Scaling also scales positions about the canvas origin, so dividing by
                    	// the scale keeps the slide where it was computed. TEXT_EFFECT_MOVE_LEFT
                    	// slides left and the default slides right.
                    	start_x = (int)(start_x/scale_level);
                    }      
                    else
                    {
                    	start_x += ((m_screenWidth - RENDER_HOFFSET - start_x)*scroll_passed)/scroll_total;
                    	start_x = (int)(start_x/scale_level);
                    }
                }

                int x_off = 0;
                
                int ch;
                for (ch=0; ch<line.length; ch++)
                {
                    LyricChar lch = m_lyricChars.get(line.offset + ch);
                    int color = 0;
                    
                    // Characters whose time has not yet passed use the to-sing color.
                    if (lch.time >= lyricTime)
                        color = m_colorToSing;
                    else
                        color = m_colorSung;
                    
                    if (l == line_ind)
                    {
                        if (scroll_total > 0)
                            drawOutlinedChar(canvas, start_x + x_off, start_y + y_off, color, lch.ch);
                        else if (start_animation_percent > 0 && ch == 0)
                        {
                            int ourx = start_x + line.width * start_animation_percent / 100;
                            int oury = start_y - m_fontHeight/2;
                            drawOutlinedChar(canvas, ourx, oury, color, lch.ch);
                        }
                        else
                            drawOutlinedChar(canvas, start_x + x_off, start_y + y_off, color, lch.ch);
                    }
                    else
                        drawOutlinedChar(canvas, start_x + x_off, start_y + y_off, color, lch.ch);

                    // Each character advances by its own measured width, which keeps the
                    // per-character coloring aligned with the text.
                    x_off += measureText(lch.ch.toString());
                }

                if (scroll_passed > 0 && l == line_ind)
                {
                    canvas.restore();
                }

                y_off += m_fontHeight;
                
                // Stops once the next baseline would fall at or below the bottom edge.
                if (start_y + y_off >= m_screenHeight)
                    break;
            }
        }
    }

}
