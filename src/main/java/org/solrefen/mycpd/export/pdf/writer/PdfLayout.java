package org.solrefen.mycpd.export.pdf.writer;

import android.graphics.Bitmap;
import android.graphics.Paint;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Responsible for writing text and bitmaps into the pdf.
 * 
 * 
 */
public class PdfLayout
{

  private PdfDocument doc;
  private int pageWidth;
  private int pageHeight;
  /**
   * Baseline y in PDF points. The origin is bottom-left, so the value decreases down the page.
   */
  private int cursorY;

  public PdfLayout(OutputStream outStream) throws IOException
  {
    // default to A4
    setup(595, 842, outStream);
  }

  private String escapeText(String text)
  {
    if (text == null) {
      return text;
    }
    return text.replaceAll("'", "\\'");
  }

  private List<String> wrapText(String text, int width, int fontSize)
  {
    Paint paint = new Paint();
    // Measuring at fontSize+2 overestimates the drawn width, so lines wrap slightly early.
    paint.setTextSize(fontSize + 2);
    List<String> out = new ArrayList<String>();
    // Step #1: break it up into paragraphs
    for (String paragraph: text.split("\\n"))
    {
      // Step #2: Break each paragraph into words
      String[] segments = paragraph.split(" ");

      String currentLine = "";
      float remainingWidth = width;
      for (String word: segments)
      {
        // Tack on a space so the width of a word is counted as part of a line
        float wordWidth = paint.measureText(word + " ");
        // A word wider than the whole width is still placed, intact, on a line of its own.
        if (wordWidth > remainingWidth)
        {
          out.add(currentLine);
          currentLine = word + " ";
          remainingWidth = width;
        }
        else
        {
          remainingWidth -= wordWidth;
          currentLine += word + " ";
        }
      }
      out.add(currentLine);
    }

    return out;
  }

  private void setup(int width, int height, OutputStream outStream) throws IOException
  {
    pageWidth = width;
    pageHeight = height;
    doc = new PdfDocument(outStream);
    // Leaves a 72-point (one inch) top margin.
    cursorY = pageHeight - 72;
  }

  /**
   * Move onto the next page.
   *
   * This does not require any coordinate information because the behaviour is not dependant on being
   * in a position in the page.
   * @throws IOException if writing to the stream fails
   */
  public void newPage() throws IOException
  {
    doc.nextPage();
    cursorY = pageHeight - 72;
  }

  /**
   * Move the cursor down.
   *
   * @param distance Distance to move.
   * @throws IOException if writing to the stream fails
   */
  public void moveDown(int distance) throws IOException
  {
    // Distances larger than a page are ignored. A move that would cross the 72-point bottom margin
    // starts a new page instead of moving.
    if (distance > pageHeight)
    {
      return;
    }
    else if (distance > cursorY - 72)
    {
      newPage();
    }
    else
    {
      cursorY -= distance;
    }
  }

  /**
   * Render a line of text.
   *
   * @param x x offset
   * @param y y offset
   * @param fontSize font size
   * @param r text colour - RRGGBB
   * @param str string to write
   * @param bold Bold text
   */
  public void drawText(int x, int y, int fontSize, int r, String str, boolean bold)
  {
    doc.drawText(x, y, fontSize, r, str, bold);
  }

  /**
   * Draw a paragraph of text. The paragraph will wrap onto a new page if needed.
   *
   * @param margin margin
   * @param fontSize font size
   * @param r text colour - RRGGBB
   * @param text Text to render
   * @param bold Bold text
   * @throws IOException if writing to the stream fails
   */
  public void drawParagraph(int margin, int fontSize, int r, String text, boolean bold) throws IOException
  {
    if (text == null)
    {
      return;
    }
    text = escapeText(text);

    // Getting the available width relies on the margin being equal on both sides. Not always the case
    List<String> lines = wrapText(text, pageWidth - margin - 144, fontSize);
    // Writing a paragraph will write out line by line. The paragraph may wrap onto a new page and if
    // it does we need a way to reset the y coordinate. To write out the paragraph every line will have
    // to check if it needs to write to a new page.

    for (String str: lines)
    {
      // Subtract the lineWidth from the page height. The 72 accounts for the default margin settings,
      // top must be > bottom.
      int topAvailable = cursorY - fontSize;
      int bottomMargin = 72;
      if (topAvailable < bottomMargin)
      {
        newPage();
      }
      drawText(margin+72, cursorY, fontSize, r, str, bold);
      cursorY -= fontSize;
    }

  }

  /**
   * Draw a labelled paragraph of text. The paragraph will wrap onto a new page if needed.
   *
   * @param margin margin
   * @param fontSize font size
   * @param labelR label colour - RRGGBB
   * @param label label to render
   * @param valueR value colour - RRGGBB
   * @param value value to render
   * @throws IOException if writing to the stream fails
   */
  public void drawLabeledText(int margin, int fontSize, int labelR, String label, int valueR, String value) throws IOException
  {

    int topAvailable = cursorY - fontSize;
    int bottomMargin = 72;
    if (topAvailable < bottomMargin)
    {
      newPage();
    }
    String labelText = label + ":";
    // Label and value are wrapped together, so the first line allows for the label's width.
    List<String> labelLines = wrapText(labelText + "     " + value, pageWidth - margin - 144,  fontSize);

    // Get the width of the label in pdf points
    Paint paint = new Paint();
    paint.setTextSize(fontSize);

    float labelWidthPt = paint.measureText(labelText);

    // Cutting off the label leaves the five-space gap and the start of the value.
    String valueLine = labelLines.get(0).substring(labelText.length());
    // Draw label
    drawText(margin + 72, cursorY, fontSize, labelR, labelText, true);
    // Draw value
    drawText(margin + 72 + (int) labelWidthPt, cursorY, fontSize, valueR, valueLine, false);
    cursorY -= fontSize;
    labelLines.remove(0);
    // Content is too long to fit on one line
    String remaining = "";
    for (String line: labelLines)
    {
      // Each wrapped line ends with a space, so words stay separated when drawParagraph wraps them
      // again.
      remaining += line;
    }
    if (remaining.length() > 0)
    {
      drawParagraph(margin, fontSize, valueR, remaining, false);
    }
  }

  public void drawBitmap(Bitmap bitmap) throws IOException {
    // Bitmap pixels are used directly as points. The image's bottom edge sits at cursorY minus its
    // height.
    int topAvailable = cursorY - bitmap.getHeight();
    int bottomMargin = 72;
    if (topAvailable < bottomMargin)
    {
      newPage();
    }
    doc.drawImage(72, cursorY - bitmap.getHeight(), bitmap.getWidth(), bitmap.getHeight(), bitmap);
    cursorY -= bitmap.getHeight();
  }
  
  public void finish() throws IOException
  {
    doc.finish();
  }

}
