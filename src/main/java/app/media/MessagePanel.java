/*
 * Draws a message in a framed box, wrapping it into lines on the first draw after construction or
 * reset and paging through them afterward. draw keeps the wrapped lines, page count and line
 * height in fields, so a new message needs reset before its first draw, or the old lines are
 * shown. prevPage and nextPage stay within 0 to lastPage, and draw sets hasPrev and hasNext for
 * the page it has just drawn.
 */
package app.media;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MessagePanel {

    public boolean needsLayout = true; 
    public int linesPerPage;
    public int lineCount;
    public String[] lines;
    public int rowIndex;  
    public Vector lineBuffer = new Vector(); 
    public Font font; 
    public int lineHeight; 
    public int lastPage; 
    public int page;
    public boolean hasMore; 
    public boolean fitsOnePage; 
    public boolean hasPrev;  
    public boolean hasNext;  

    public MessagePanel() {
        // Face 0, style 0 and size 16 are FACE_SYSTEM, STYLE_PLAIN and SIZE_LARGE.
        font = Font.getFont(0,0,16);
    }

    public void reset() {
        needsLayout = true; 
    }

    public void prevPage() {
        if (!fitsOnePage && page > 0) {
            page--;
        }
    }

    public void nextPage() {
        if (!fitsOnePage && page < lastPage) {
            page++;
        }
    }

    public void draw(Graphics g, String msg, int x, int y, int w, int h, String breakChars, int fontColor) {
        g.setFont(font);    
        g.setClip(x,y,w,h); 
        if (needsLayout) {  
            needsLayout = false;  
            lineHeight = font.getHeight(); 
            linesPerPage = h / lineHeight; 
            wrapText(msg, font, w, ",.?! "); 
            if (lines.length <= linesPerPage) {
                fitsOnePage = true;  
                page = 0;        
                lastPage = 0;     
            } else {
                fitsOnePage = false;
                page = 0;
                // The number of pages, rounded up, minus one: 7 lines at 3 per page gives 2 + 1 -
                // 1 = 2, so pages 0 to 2. h must be at least one line high, since linesPerPage
                // divides here.
                lastPage = lines.length / linesPerPage + (lines.length % linesPerPage != 0?1:0) - 1;
            }
            rowIndex = 0;
        }
        g.setColor(0x000000);
        // The box is centred on the full text height; when paging, it is taller than h and the
        // clip cuts it off.
        g.fillRect(x,y+(h-lineHeight*lineCount)/2,w,lineHeight*lineCount);
        g.setColor(0xffff00);

        g.drawRect(x,y+(h-lineHeight*lineCount)/2-1,w-1,lineHeight*lineCount+2);

        g.setColor(fontColor);

        if (fitsOnePage) {
            for (int row = 0; row < lineCount; row++){
                g.drawString(lines[row],x+w/2,y+(h-lineHeight*lineCount)/2+row*lineHeight,Graphics.TOP|Graphics.HCENTER); 
            }

        } else {
            // Paged text is left-aligned from the top of the area, at most linesPerPage rows, the
            // last page possibly shorter.
            for (int row = page * linesPerPage; row < Math.min(page * linesPerPage + linesPerPage,lineCount); row++) {
                g.drawString(lines[row],x,y+lineHeight*(row-page*linesPerPage),0); 
            }

        }

        if (fitsOnePage) {
            hasPrev = false;
            hasNext = false;
        } else {
            hasPrev = (page == 0)?false:true;  
            hasNext = (page == lastPage)?false:true; 
        }
    }

    /**
     * Each pass takes one line off the front of txt: the text before a newline if it fits,
     * otherwise the widest prefix that fits, moved back to a break character. Any exception ends
     * the loop and keeps the lines found so far.
     */
    public void wrapText(String text, Font font, int width, String breakChars) {
        lineBuffer.removeAllElements();

        String txt = text;
        int start;          
        int end;            
        int dir;            
        int preEnd = 1;     

        try {
            while (!txt.equals("")) { 
                end = txt.indexOf("\n"); 
                // A newline at index 0 leaves end at 0, which adds an empty line before the
                // newline is dropped.
                if (end > 0 && font.stringWidth(txt.substring(0, end)) >= width) {
                    end = -1;  
                }

                if (end == -1) { 
                    if (preEnd > txt.length()) { 
                        end = txt.length(); 
                    } else {
                        // search from the previous line length for the widest prefix that fits
                        end = preEnd;
                        dir = font.stringWidth(txt.substring(0, end)) > width?-1:1;
                        if (end < txt.length()) {
                            while (font.stringWidth(txt.substring(0, end)) > width || font.stringWidth(txt.substring(0, end + 1)) <= width) {
                                end += dir;
                                if (end == txt.length()) break;
                            }
                        }
                    }
                    // The break character stays at the end of the current line; if none is found
                    // before index 0, the width-based cut is kept.
                    if (!breakChars.equals("")) { 
                        // step back to the last break character, if there is one
                        start = end;
                        if (end < txt.length()) { 
                            while (breakChars.indexOf(txt.substring(end - 1, end)) == -1) {
                                if (--end == 0) { 
                                    end = start;
                                    break;
                                }
                            }
                        }
                    }
                }

                preEnd = end;

                lineBuffer.addElement(txt.substring(0, end));  

                if (end == txt.length()) { 
                    txt = "";
                } else {  

                    txt = txt.substring(end);

                    if (txt.substring(0, 1).equals("\n")) {
                        txt = txt.substring(1);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("getsubsection:" + e);
        }
        lines = new String[lineBuffer.size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = (String) lineBuffer.elementAt(i);
        }
        lineCount = lines.length;
    }
}
