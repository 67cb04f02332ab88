/*
 * Splits a string into lines and pages for a fixed-size box, using estimated glyph widths, and
 * draws one page at a time. setText walks the string once and records each line as a start index
 * and an inclusive end index in lineEnds, and each page's first line number in lineStarts. paint
 * reads both. setFontSize and setSize recompute the box metrics and re-run setText on the current
 * text.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextLayout
{
  private int lineHeight;
  private int width;
  private int height;
  
  private int[] lineStarts;
  private int[] lineEnds;
  private int fontSize;
  private int narrowCharWidth;
  private int wideCharWidth;
  private int lineCount;
  private int maxLines;
  private int maxLineWidth;
  private int textX;
  private int textY;
  private String text;
  private int textLength;
  private int currentWidth;
  private int trailingCount;
  private int pos;
  private int charsOnLine;
  private int lineStartPos;
  private int endIndex;
  private int lineIndex;

  public TextLayout()
  {
    // setFontSize runs while width and height are still 0, so relayout leaves the metrics unset
    // until setSize supplies them.
    setFontSize(0);
    setSize(176, 208);
  }

  public void clear()
  {
    text = null;
    lineStarts = null;
    lineEnds = null;
    
  }

  private void relayout()
  {
    // For a 176 by 208 box with line height 16 this gives 172 pixels per line, 206 / 18 = 11 lines
    // per page, and textY = (208 - 198) >> 1 = 5.
    if ((width > lineHeight + 4) && (height > lineHeight + 2)) {
      maxLineWidth = (width - 4);
      maxLines = ((height - 2) / (lineHeight + 2));
      textX = 2;
      textY = (height - maxLines * (lineHeight + 2) >> 1);
    }
    if (text != null) {
      setText(text);
    }
  }

  /**
   * First moves pos back by trailingCount so a pending word starts the next line. It then writes
   * this line's end into the odd slot and the next line's start into the following even slot,
   * where endIndex then points. With skipTwo 1, pos is on the n of "/n", so the end falls before
   * the slash.
   */
  private void breakLine(int skipTwo)
  {
    charsOnLine += 1;
    pos -= trailingCount;
    trailingCount = 0;
    currentWidth = 0;
    int i;
    lineEnds[(i = endIndex + 1)] = (pos - (skipTwo << 1));
    lineEnds[(endIndex = i + 1)] = (pos + 1);
    if (charsOnLine == maxLines)
    {
      lineCount += 1;
      lineStartPos += charsOnLine;
      lineStarts[(lineIndex += 1)] = lineStartPos;
      charsOnLine = 0;
    }
  }

  // "/n" forces a line break, "/p" forces a page break
  public void setText(String t)
  {
    text = t;
    textLength = text.length();
    lineStarts = new int[textLength + 1];
    lineEnds = new int[textLength << 1];
    pos = 0;
    trailingCount = 0;
    currentWidth = 0;
    charsOnLine = 0;
    lineStartPos = 0;
    endIndex = 0;
    lineIndex = 0;
    lineStarts[0] = 0;
    lineEnds[0] = 0;
    lineCount = 0;
    while (pos < textLength)
    {
      String ch = t.substring(pos, pos + 1);
      // Single-character compareTo compares char codes, so this range covers letters and the
      // symbols between Z and a; each counts 6 pixels and adds to trailingCount, the length of the
      // current word.
      if ((ch.compareTo("A") >= 0) && (ch.compareTo("z") <= 0))
      {
        currentWidth += wideCharWidth;
        trailingCount += 1;
        // At 172 pixels per line, 28 letters reach 168 and a 29th reaches 174, so a run of letters
        // alone overflows rather than landing on the limit.
        if (currentWidth == maxLineWidth)
        {
          if ((pos == textLength - 1) || ((t.substring(pos + 1, pos + 2).compareTo("A") >= 0) && (t.substring(pos + 1, pos + 2).compareTo("z") <= 0)))
          {
            pos -= trailingCount;
            trailingCount = 0;
          }
          breakLine(0);
        }
        else if (currentWidth > maxLineWidth)
        {
          // A word that starts the line is broken before the letter that overflows.
          pos -= (pos - trailingCount >= lineEnds[endIndex]) ? trailingCount : 1;
          trailingCount = 0;
          breakLine(0);
        }
        pos += 1;
      }
      else if ((ch.compareTo("0") >= 0) && (ch.compareTo("9") <= 0))
      {
        currentWidth += wideCharWidth;
        // Digits reset trailingCount, so a line may break between any two digits; a digit that
        // overflows is stepped back so it starts the next line.
        trailingCount = 0;
        if (currentWidth >= maxLineWidth)
        {
          if (currentWidth > maxLineWidth) {
            pos -= 1;
          }
          breakLine(0);
        }
        pos += 1;
      }
      else if ((currentWidth == 0) && (ch.equals(" ")))
      {
        // A space at the start of a line is dropped by moving that line's start past it.
        trailingCount = 0;
        pos += 1;
        lineEnds[endIndex] = pos;
      }
      else if (ch.equals("/"))
      {
        pos += 1;
        trailingCount = 0;
        if (pos < textLength)
        {
          String cmd = t.substring(pos, pos + 1);
          if (cmd.equals("n"))
          {
            // A "/n" at the very end is left out: pos steps back onto the slash, the loop stops,
            // and the final line ends before it.
            if (pos == textLength - 1)
            {
              pos -= 1;
              break;
            }
            // On an empty line, "/n" only moves the line's start past it, so no blank line is
            // made.
            if (currentWidth == 0) {
              lineEnds[endIndex] = (pos + 1);
            } else {
              breakLine(1);
            }
          }
          else if (cmd.equals("p"))
          {
            if (pos == textLength - 1)
            {
              pos -= 1;
              break;
            }
            // Ends the line as breakLine(1) would, then closes the page however many lines it
            // holds.
            charsOnLine += 1;
            pos -= trailingCount;
            trailingCount = 0;
            currentWidth = 0;
            lineEnds[++endIndex] = (pos - 2);
            lineEnds[++endIndex] = (pos + 1);
            lineCount += 1;
            lineStartPos += charsOnLine;
            lineStarts[(lineIndex += 1)] = lineStartPos;
            charsOnLine = 0;
          }
          else
          {
            // With any other character after a slash, the slash is measured as one 6-pixel
            // character, and the next pass handles the following character.
            pos -= 1;
            currentWidth += wideCharWidth;
            if (currentWidth >= maxLineWidth)
            {
              if (currentWidth > maxLineWidth) {
                pos -= 1;
              }
              breakLine(0);
            }
          }
          pos += 1;
        }
      }
      else
      {
        trailingCount = 0;
        // Characters above the tilde count as wide as the line height; other symbols and spaces
        // count 4 pixels and end the current word.
        if (ch.compareTo("~") > 0) {
          currentWidth += lineHeight;
        } else {
          currentWidth += narrowCharWidth;
        }
        if (currentWidth >= maxLineWidth)
        {
          if (currentWidth > maxLineWidth) {
            pos -= 1;
          }
          breakLine(0);
        }
        pos += 1;
      }
    }
    // Closes the last line when text remains after the last recorded break, then the last page
    // when it holds a line.
    if (lineEnds[endIndex] < pos)
    {
      charsOnLine += 1;
      lineEnds[(endIndex += 1)] = (pos - 1);
    }
    if (charsOnLine > 0)
    {
      lineCount += 1;
      lineStartPos += charsOnLine;
      lineStarts[(lineIndex += 1)] = lineStartPos;
    }
  }

  public void setFontSize(int size)
  {
    fontSize = size;
    switch (fontSize)
    {
    case 0: 
      lineHeight = 16;
      break;
    case 16: 
      lineHeight = 20;
      break;
    case 8: 
      lineHeight = 12;
      break;
    default: 
      lineHeight = 16;
      break;
    }
    wideCharWidth = 6;
    narrowCharWidth = 4;
    relayout();
  }

  public void setSize(int w, int h)
  {
    width = w;
    height = h;
    relayout();
  }

  /**
   * Returns the number of pages setText produced, never less than 1.
   */
  public int getLineCount()
  {
    return Math.max(1, lineCount);
  }

  /**
   * visibleLines is a page number below the page count; lines lineStarts[visibleLines] up to
   * lineStarts[visibleLines + 1] are drawn lineHeight + 2 apart, then the clip is reset to the
   * full screen.
   */
  public void paint(Graphics g, int x, int y, int color, int visibleLines)
  {
    g.setClip(x, y, width, height);
    g.setColor(color);
    g.setFont(Font.getFont(64, 0, fontSize));
    int line = 0;
    while (line < lineStarts[(visibleLines + 1)] - lineStarts[visibleLines])
    {
      g.drawString(text.substring(lineEnds[(line + lineStarts[visibleLines] << 1)], lineEnds[((line + lineStarts[visibleLines] << 1) + 1)] + 1), x + textX, y + textY + line * (lineHeight + 2), 20);
      line += 1;
    }
    g.setClip(0, 0, 176, 208);
  }
}
