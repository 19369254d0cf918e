/*
 * Lays out export content as a PDF. Each kind of entry (section titles, label and value rows,
 * images, link and memo lists, separator bars) becomes drawParagraph, drawLabeledText, drawBitmap
 * and moveDown calls on one PdfLayout opened on the given path. Each method draws and then moves
 * down by a fixed amount, so entries stack in call order.
 */
package org.solrefen.mycpd.export.pdf.writer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Pair;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class PdfWriter {
	private PdfLayout stream;

	private int headingColor = Color.argb(0xff, 0x0A, 0x45, 0x8B);
	private int bodyColor = Color.BLACK;

	public PdfWriter(String pdfPath) throws IOException {
		stream = new PdfLayout(new FileOutputStream(pdfPath));
	}

	private Bitmap toBitmap(final byte[] bytes) {
		// XXX: Magic numbers: aspect ratio etc...
		return decodeScaled(bytes, pageWidth(), 698);
	}

	/**
	 * Reads only the bounds first, then doubles inSampleSize until the halved size fits the
	 * request. For example, a 2000 by 1500 image asked to fit 451 by 698 goes to 1000x750, then
	 * 500x375, then 250x187, so inSampleSize is 8. An image already within bounds is decoded at
	 * full size.
	 */
	public static Bitmap decodeScaled(final byte[] bytes, int requestedWidth, int requestedHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

		int width = options.outWidth;
		int height = options.outHeight;
		int inSampleSize = 1;

		while ((width > requestedWidth) || (height > requestedHeight)) {
			inSampleSize *= 2;
			width /= 2;
			height /= 2;
		}

		// Create a fully decoded, sampled-down image.
		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		options.inPurgeable = true;

		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	}

	private int pageWidth() {
		// XXX: Magic numbers
		return 451;
	}

	public void writeImagesHeader() throws IOException {
		stream.drawParagraph(0, 14, bodyColor, "Images:", true);
		stream.moveDown(14);
	}

	public void addSpace(int points) throws IOException {
		stream.moveDown(points);
	}

	public void writeSection(final String title) throws IOException {
		// XXX: Magic numbers
		stream.moveDown(10);
		stream.drawParagraph(0, 24, headingColor, title, true);
		stream.moveDown(2);
	}

	// Writes a form field, that is to say a label followed immediately by a value
	public void writeLabelValue(final String label, final String value) throws IOException {
		// A null value is drawn as an empty string, so the label still appears.
		String text = (value == null) ? "" : value;
		stream.drawLabeledText(0, 14, bodyColor, label, bodyColor, text);
		stream.moveDown(2);
	}

	/**
	 * Draws the label, moves down 4, draws the value, then moves down by spacing. writeField
	 * passes 14 and writeImage's description passes 4.
	 */
	public void writeFieldRow(final String label, final String value, int spacing) throws IOException {
		stream.drawParagraph(0, 14, bodyColor, label, true);
		stream.moveDown(4);
		String text = (value == null) ? "" : value;
		stream.drawParagraph(0, 14, bodyColor, text, false);
		stream.moveDown(spacing);
	}

	public void writeImage(final String description, final byte[] bytes) throws IOException {
		// The description row is written only for a non-empty description; the image is drawn
		// either way.
		if (description != null && description.length() > 0) {
			writeFieldRow("Description: ", description, 4);
		}

		Bitmap bm = toBitmap(bytes);
		stream.drawBitmap(bm);
		stream.moveDown(28);
	}

	public void writeWebLinks(final List<Pair<String, String>> links) throws IOException {
		stream.drawParagraph(0, 14, bodyColor, "Web links", true);
		stream.moveDown(14);

		for (Pair<String, String> link : links) {
			// Each pair is drawn indented 20 as "first - second". String concatenation turns a
			// null part into "null", so ("Guide", null) shows as "Guide - null".
			stream.drawParagraph(20, 14, bodyColor, link.first + " - " + link.second, false);
		}

		stream.moveDown(28);
	}

	public void writeVoiceMemos(final String[] memos) throws IOException {
		stream.drawParagraph(0, 14, bodyColor, "Voice memos", true);
		stream.moveDown(14);

		// Each memo gets its own "Description:" line. An empty array still draws the Voice memos
		// heading and the trailing space.
		for (String memo : memos) {
			stream.drawParagraph(20, 14, bodyColor, "Description:", true);
			stream.drawParagraph(20, 14, bodyColor, memo, false);
		}

		stream.moveDown(28);
	}

	public void writeGap() throws IOException {
		stream.moveDown(28);
	}

	public void writeHeading(final String text) throws IOException {
		stream.drawParagraph(0, 18, bodyColor, text, false);
		stream.moveDown(18);
	}

	public void writeField(String label, String text) throws IOException {
		writeFieldRow(label, text, 14);
	}

	public void writeColorBar() throws IOException {
		// The bar is a one-pixel-high bitmap, filled black with drawRGB and the width of
		// pageWidth.
		Bitmap bm = Bitmap.createBitmap(pageWidth(), 1, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		c.drawRGB(0, 0, 0);
		stream.drawBitmap(bm);
		stream.moveDown(28);
	}

	public void close() throws IOException {
		// ChainedExport calls this once, after all records are written.
		stream.finish();
	}
}
