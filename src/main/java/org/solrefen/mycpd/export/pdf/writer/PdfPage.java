package org.solrefen.mycpd.export.pdf.writer;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a PdfDocument: its object id, the id of its content stream and the images it draws.
 * Both ids are -1 until they are written.
 */
class PdfPage
{
  long contentId = -1L;
  private long objectId = -1L;
  private final List<ImageInfo> images = new ArrayList<ImageInfo>();

  List<ImageInfo> getImages()
  {
    return images;
  }

  long getObjectId()
  {
    return objectId;
  }

  void setObjectId(long objectId)
  {
    this.objectId = objectId;
  }

  long getContentId()
  {
    return contentId;
  }

  void setContentId(long contentId)
  {
    this.contentId = contentId;
  }
}
