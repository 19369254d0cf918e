package org.solrefen.mycpd.export.pdf.writer;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * PDF-specific document functioning using a streaming form.
 * 
 * 
 */
public class PdfDocument
{

  /**
   * Wraps the output so recordOffset and writeXref can read how many bytes have been written so
   * far.
   */
  CountingOutputStream out;
  List<PdfPage> pages;
  PdfPage currentPage;
  /**
   * Entry i is the byte offset of object i+1. This holds because every object takes its id and
   * records its offset together, in id order.
   */
  List<Long> objectOffsets;
  /**
   * Content operators for the current page only. It is written out by flushPage and cleared by
   * newPage.
   */
  String content = "";
  long catalogId;
  long pagesId;
  long xrefOffset;
  long objectCount = 0;
  long imageCount = 0;

  boolean begun = false;
  boolean finished = false;

  /**
   * Writing starts at once: the header, then the two fonts. So the fonts always get object ids 1
   * and 2, which writePage hard-codes as /F1 and /F2.
   */
  public PdfDocument(OutputStream outStream) throws IOException
  {
    out = new CountingOutputStream(outStream);
    pages = new ArrayList<PdfPage>();
    objectOffsets = new ArrayList<Long>();
    begin();
  }
  
  /**
   * Write an image object to the stream.
   * 
   * @param w width of the image
   * @param h height of the image
   * @param imageData The image data to write. Needs to be compressed and ascii85 encoded, as per the pdf spec.
   * @return id
   * @throws IOException if writing to the stream fails
   */
  private long writeImage(int w, int h, String imageData) throws IOException {
    // The id is taken and the offset recorded before any byte of the object is written, so the
    // xref entry points at "N 0 obj".
    long id = nextObjectId();
    recordOffset();
    // Filters are listed in decode order: ASCII85 first, then Flate, the reverse of how
    // compressBitmap encodes. /Length counts characters, which matches bytes because ASCII85
    // output is plain ASCII.
    String body = "" +
        id+" 0 obj\n"+
        "<<\n"+
        " /Type /XObject\n"+
        " /Subtype /Image\n"+
        " /Filter [/ASCII85Decode /FlateDecode]\n"+
        " /Width "+w+"\n"+
        " /Height "+h+"\n"+
        " /BitsPerComponent 8\n"+
        " /Interpolate false\n"+
        " /ColorSpace /DeviceRGB\n"+
        " /Length "+imageData.length()+"\n"+
        ">>\n"+
        "stream\n";
    out.write(body.getBytes());
    out.write(imageData.getBytes());
    String end = "\n"+
        "endstream\n"+
        "endobj\n\n";
    out.write(end.getBytes());
    return id;
  }

  /**
   * Returns null when the bitmap is null, because toRgb gives null and deflate then returns false.
   */
  private String compressBitmap(Bitmap bitmap) {
    ByteArrayOutputStream raw = new ByteArrayOutputStream();
    if(deflate(raw, toRgb(bitmap))) {
      return toAscii85(raw);
    } else {
      return null;
    }
    
  }

  private String toAscii85(ByteArrayOutputStream raw) {
    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
    Ascii85OutputStream ascii85OutStream;
    ascii85OutStream = new Ascii85OutputStream(zipped);
    int nColumn = 0;
    try {
      byte[] byteArray = raw.toByteArray();
      for(byte b : byteArray) {
        ascii85OutStream.write(b);
        //wrap at 256th character
        if (nColumn++ == 255) {
          zipped.write('\n');
          nColumn = 0;
        }
      }
      ascii85OutStream.close();
      // ISO-8859-1 maps each byte to exactly one char.
      return zipped.toString("ISO-8859-1");
    } catch (IOException e) {
      // A write failure yields an empty string, not an exception.
      return "";
    }
  }

  /**
   * Draw an image.
   * 
   * @param x The x offset.
   * @param y The y offset.
   * @param w The rendered width.
   * @param h The rendered height.
   * @param bmp The bit map.
   * @throws IOException if writing to the stream fails
   */
  public void drawImage(int x, int y, int w, int h, Bitmap bmp) throws IOException
  {
    checkNotFinished();
    String imageName = nextImageName();
    // The name used by the Do operator must match the /XObject entry that writePage later emits
    // from the ImageInfo added below.
    appendImageOp(x, y, w, h, imageName);
    long imgId = writeImage(w, h, compressBitmap(bmp));
    currentPage.getImages().add(new ImageInfo(imgId, imageName));
  }

  /**
   * Appends the drawing operations for drawing an image.
   * 
   * @param x x offset
   * @param y y offset
   * @param w width 
   * @param h height
   * @param imageName image name
   */
  private void appendImageOp(int x, int y, int w, int h, String imageName) {
    // The image is drawn into the unit square, so the w,h scale maps it to w×h points with its
    // lower-left corner at x,y. For example, x=72, y=500, w=100, h=50 covers 72..172 by 500..550.
    // q/Q keep these transforms from affecting later operators.
    content += "q\n"
        + "1 0 0 1 " + x + " " +y + " cm" + "\n"
        + "1 0 0 1 0 0" + " cm" + "\n"
        + w + " 0 0 " + h + " 0 0 cm" + "\n"
        + "/" + imageName + " Do" + "\n"
        + "Q\n";
  }
  /**
   * Converts the passed bitmap to rgb data.
   * @param bmp Bitmap, may be null
   * @return byte array of bitmap data, or null if the bitmap is null
   */
  private byte[] toRgb(Bitmap bmp) {
    byte[] rgb = null;
    if(bmp != null) {
      // Copying to ARGB_8888 makes getPixel return packed ARGB ints. The buffer holds 3 bytes per
      // pixel, e.g. 100×50 gives 15000 bytes.
      Bitmap bmpCopy = bmp.copy(Bitmap.Config.ARGB_8888, /*isMutable*/false);
      int width = bmpCopy.getWidth();
      int height = bmpCopy.getHeight();
      rgb = new byte[width * height * 3];
      int index = 0;
      for (int y = 0; y < height; y++){
        for (int x = 0; x < width; x++) {
          int color = bmpCopy.getPixel(x, y);
          // the alpha channel is dropped
          rgb[index++] = (byte)((color >> 16) & 0xFF);
          rgb[index++] = (byte)((color >> 8) & 0xFF);
          rgb[index++] = (byte)((color >> 0) & 0xFF);
        }
      }
    }
    return rgb;
  }

  
  /**
   * Writes a page.
   * 
   * @param page page
   * @param parentId parentId
   * @throws IOException if writing to the stream fails
   */
  private void writePage(PdfPage page, long parentId) throws IOException
  {
    // Each page takes exactly one new id here. writePages relies on that to predict the /Pages id.
    page.setObjectId(nextObjectId());
    recordOffset();
    String body =
        page.getObjectId()+" 0 obj\n"+
        "<<\n"+
        "  /Type /Page\n"+
        "  /Parent "+parentId+" 0 R\n"+
        "  /Resources <<\n"+
        "    /Font <<\n"+
        "      /F1 1 0 R\n"+
        "      /F2 2 0 R\n"+
        "    >>\n";
    out.write(body.getBytes());
    // Add XObject reference if images are present
    List<ImageInfo> images = page.getImages();
    // The /XObject dictionary is emitted only when the page has images.
    if(images.size() > 0) {
      out.write("    /XObject <<\n".getBytes());
      for(int i = 0;i < images.size();i++) {
        out.write(("      /" + page.getImages().get(i).getName() + " " + page.getImages().get(i).getSize() + " 0 R\n").getBytes());
      }
      out.write("    >>\n".getBytes());
    }

    // close Resources
    out.write("  >>\n".getBytes());

    // The /Contents entry is omitted when the content id is -1.
    if (page.contentId != -1L)
    {
      out.write(("  /Contents "+page.getContentId()+" 0 R\n").getBytes());
    }

    String end = ">>\n"+
        "endobj\n\n";
    out.write(end.getBytes());
  }
  
  /**
   * Deflates the passed bytes.
   * @param output Output stream
   * @param bytes data to deflate
   * @return true if deflation succeeded
   */
  private boolean deflate(ByteArrayOutputStream output, byte[] bytes) {
    if(bytes != null) {
      Deflater deflater = new Deflater(java.util.zip.Deflater.DEFAULT_COMPRESSION);
      DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream(output, deflater);
      try {
        deflaterOutputStream.write(bytes);
        // close() finishes the deflate stream, so the trailing compressed data reaches output.
        deflaterOutputStream.close();
      } catch (IOException e) {
        return false;
      }
      deflater.end();
      return true;
    }
    return false;
  }
  
  //
  // Basic API between document, layout, and page.
  //

  private long nextObjectId()
  {
    // Ids start at 1, because xref entry 0 is the reserved free entry.
    objectCount++;
    return objectCount;
  }

  private void checkNotFinished()
  {
    if (finished)
    {
      throw new IllegalStateException("Attempting operation after Finish() has been called");
    }
  }

  //
  // internals
  // =========
  //

  private void writeFonts() throws IOException
  {
    recordOffset();
    String font1 = ""+
        nextObjectId()+" 0 obj\n"+
        "<<\n"+
        "  /Type /Font\n"+
        "  /Subtype /Type1\n"+
        "  /BaseFont /Helvetica\n"+
        "  /Encoding /WinAnsiEncoding\n"+
        ">>\n"+
        "endobj\n\n";
    out.write(font1.getBytes());

    recordOffset();
    String font2 = ""+
        nextObjectId()+" 0 obj\n"+
        "<<\n"+
        "  /Type /Font\n"+
        "  /Subtype /Type1\n"+
        "  /BaseFont /Helvetica-Bold\n"+
        "  /Encoding /WinAnsiEncoding\n"+
        ">>\n"+
        "endobj\n\n";
    out.write(font2.getBytes());
  }

  private void writeHeader() throws IOException
  {
    out.write("%PDF-1.1\n".getBytes());
  }

  private void writeFooter() throws IOException
  {
    writeXref();
    writeTrailer();
  }

  private String nextImageName() {
    return "img"+nextImageIndex();
  }

  private long nextImageIndex() {
    imageCount++;
    return imageCount;
  }
  private void writePages() throws IOException
  {
    // The id of the parent (the /Pages object) is needed
    // before any of the pages are written.

    // Easy trick. Just add the size of the pages array to the first id.
    // This works since each page takes exactly one new object id.
    long firstId = objectCount;
    // Example: with objectCount 7 and 3 pages, the pages get ids 8, 9 and 10, and the parent gets
    // 11 = 7+3+1. That is exactly what nextObjectId returns below, so no other id may be taken in
    // between.
    long parentId = firstId + pages.size() + 1;

    for (int i=0; i<pages.size(); ++i)
    {
      writePage(pages.get(i), parentId);
    }

    pagesId = nextObjectId();

    recordOffset();
    // 595×842 points is A4, the same size PdfLayout uses.
    String body =
        pagesId+" 0 obj\n"+
        "<<\n"+
        "  /Type /Pages\n"+
        "  /MediaBox [ 0 0 "+595+" "+842+" ]\n"+
        "  /Count "+pages.size()+"\n"+
        "  /Kids [ ";
    out.write(body.getBytes());

    for (int i=0; i<pages.size(); ++i)
    {
      String ref = pages.get(i).getObjectId() + " 0 R ";
      out.write(ref.getBytes());
    }

    String end =
        "]\n"+
        ">>\n"+
        "endobj\n\n";
    out.write(end.getBytes());
  }

  private void writeCatalog() throws IOException
  {
    // Written after the pages so that pagesId is already known.
    catalogId = nextObjectId();
    recordOffset();
    String body =
        catalogId+" 0 obj\n"+
        "<<\n"+
        "  /Type /Catalog\n"+
        "  /Pages "+pagesId+" 0 R\n"+
        ">>\n"+
        "endobj\n\n";
    out.write(body.getBytes());
  }

  private void writeTrailer() throws IOException
  {
    out.write("trailer\n".getBytes());
    out.write("<<\n  /Size ".getBytes());
    // Entry 0 plus one entry per recorded object.
    out.write(String.valueOf(objectOffsets.size() + 1).getBytes());
    out.write("\n".getBytes());
    out.write(("  /Root "+catalogId+" 0 R\n").getBytes());
    out.write(">>\n".getBytes());

    out.write("startxref\n".getBytes());
    out.write(String.valueOf(xrefOffset).getBytes());
    out.write("\n%%EOF\n".getBytes());
  }

  private void flushPage() throws IOException
  {
    // Null only before begin has run. Otherwise newPage always leaves a page here.
    if (currentPage != null)
    {
      currentPage.setContentId(writeContentStream());
    }
  }

  private long writeContentStream() throws IOException
  {
    long id = nextObjectId();
    recordOffset();

    // The fonts use WinAnsiEncoding, so the text is written in that code page, and /Length counts
    // its bytes.
    byte[] bytes = content.getBytes("windows-1252");
    String body =
        id+" 0 obj\n"+
        "<<\n"+
        "  /Length "+bytes.length+"\n"+
        ">>\n"+
        "stream\n";
    out.write(body.getBytes());
    out.write(bytes);

    String end = "endstream\n"+
        "endobj\n\n";
    out.write(end.getBytes());

    return id;
  }

  private void newPage()
  {
    currentPage = new PdfPage();
    pages.add(currentPage);
    content = "";
  }

  private void writeXref() throws IOException
  {
    xrefOffset = out.getBytesWritten();
    out.write("xref\n".getBytes());

    // The subsection starts at object 0 and counts its entries, the free entry 0 included
    out.write("0 ".getBytes());

    out.write(String.valueOf((objectOffsets.size() + 1)).getBytes());
    out.write("\n".getBytes());

    // The 0th entry in the file is special
    out.write("0000000000 65535 f \n".getBytes());

    for (int i=0; i<objectOffsets.size(); ++i)
    {
      // Each offset is zero-padded to 10 digits, e.g. 1234 becomes 0000001234.
      out.write(String.format("%010d 00000 n %n", objectOffsets.get(i)).getBytes());
    }
  }

  /**
   * Begin the pdf.
   * @throws IOException if writing to the stream fails
   */
  public void begin() throws IOException
  {
    checkNotFinished();
    // finish refuses to run unless this flag is set.
    begun = true;

    writeHeader();
    writeFonts();
    newPage();
  }

//
// API between Layout and Document
// ===============================
//

  /**
   * Draw text.
   *
   * @param x The x offset.
   * @param y The y offset.
   * @param glyphSize The glyph size.
   * @param hexColor The hex colour.
   * @param str The string to draw.
   * @param isBold The bold flag.
   */
  public void drawText(int x, int y, int glyphSize, int hexColor, String str, boolean isBold)
  {
    checkNotFinished();

    // Color channels 0..255 are scaled to 0..1. For example, 0xFF8000 gives "1.0 0.5019608 0.0
    // rg".
    float red = Color.red(hexColor) / 255f;
    float green = Color.green(hexColor) / 255f;
    float blue = Color.blue(hexColor) / 255f;
    content += String.valueOf(red) + " " + String.valueOf(green) + " " + String.valueOf(blue) + " rg\n";
  
    // Everything between BT and ET are text operations
    content += "BT\n";

    // Text positioning operation
    content += "1 0 0 1 "+x+" "+y+" Tm\n";

    // /F1 means font #1 we defined, the trailing number is the glyph size
    content += "/F"+(isBold ? "2" : "1")+" "+glyphSize+" Tf\n";

    // Now the actual text -- the string is enclosed by parens, so backslashes and parens are escaped
    content += "(";
    content += str == null ? null : str.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    content += ") Tj\n";

    // And we're done
    content += "ET\n";
  }

  public void nextPage() throws IOException
  {
    checkNotFinished();

    // Order matters: the content must be written before newPage clears it.
    flushPage();
    newPage();
  }

//
// Public API to end the document
// ==============================
//

  /**
   * Finish the document.
   *
   * Calling this method will write out the internal document representation to the output
   * stream.
   *
   * @throws IOException If an error occurred writing to the output stream.
   */
  public void finish() throws IOException
  {
    checkNotFinished();
    if (!begun)
    {
      throw new IllegalStateException("finishing a PDF before begin() is called");
    }

    // The last page's content stream must exist before writePages refers to its id.
    flushPage();

    // write out the overall document structure
    writePages();
    writeCatalog();
    // The xref comes last, since it needs the offsets of every object already written.
    writeFooter();

    out.flush();
    out.close();

    // The finish process happens exactly once
    finished = true;
  }

  /**
   * Record offset. Each offset needs to be recorded to build up the xref table
   */
  public void recordOffset() {
    // The current byte count is the position where the next object starts.
    objectOffsets.add(out.getBytesWritten());
  }

}
