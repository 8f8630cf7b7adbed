/*
 * Host stand-in for android.graphics.pdf.PdfDocument, whose native PDF writer Robolectric lacks: each page is drawn
 * on a white bitmap of the page's size (in points), and writeTo writes a PDF 1.4 file with a page for each finished
 * page, showing that page's drawing as its image.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument
{
	private final List<Bitmap> pages = new ArrayList<>();
	private Bitmap current;
	private boolean closed;

	private void check(boolean pageOpen)
	{
		if (closed)
			throw new IllegalStateException("document is closed!");
		if ((current != null) != pageOpen)
			throw new IllegalStateException(pageOpen ? "no page started" : "current page not finished!");
	}

	@Implementation
	protected PdfDocument.Page startPage(PdfDocument.PageInfo info)
	{
		check(false);
		// The page is a white bitmap of the whole page size in this stub, and the PageInfo content
		// rect is ignored, unlike Android, whose page canvas is set to that content rect.
		current = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
		current.eraseColor(Color.WHITE);
		return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
			ClassParameter.from(Canvas.class, new Canvas(current)), ClassParameter.from(PdfDocument.PageInfo.class, info));
	}

	@Implementation
	protected void finishPage(PdfDocument.Page page)
	{
		// The page argument is ignored in this stub, unlike Android, which throws for a null page
		// or for one that is not the current page.
		check(true);
		pages.add(current);
		current = null;
	}

	@Implementation
	protected void close()
	{
		check(false);
		closed = true;
	}

	/** Objects: 1 catalog, 2 page tree, then for each page: the page, its content stream, its image. */
	@Implementation
	protected void writeTo(OutputStream out) throws IOException
	{
		check(false);
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		List<Integer> offsets = new ArrayList<>();
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < pages.size(); i++)
			kids.append(3 + 3 * i).append(" 0 R ");
		write(pdf, "%PDF-1.4\n");
		object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>", null);
		object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>", null);
		for (int i = 0; i < pages.size(); i++)
		{
			Bitmap page = pages.get(i);
			int w = page.getWidth(), h = page.getHeight(), n = 3 + 3 * i;
			object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /Im0 "
				+ (n + 2) + " 0 R >> >> /Contents " + (n + 1) + " 0 R >>", null);
			// Each page is written as one full-page raster image in this stub, whereas Android's
			// PDF writer keeps the drawing as vector content.
			object(pdf, offsets, "<<", ("q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q").getBytes(StandardCharsets.ISO_8859_1));
			ByteArrayOutputStream rgb = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(rgb))
			{
				for (int y = 0; y < h; y++)
					for (int x = 0; x < w; x++)
					{
						int c = page.getPixel(x, y);
						z.write(Color.red(c));
						z.write(Color.green(c));
						z.write(Color.blue(c));
					}
			}
			object(pdf, offsets, "<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
				+ " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode", rgb.toByteArray());
		}
		int xref = pdf.size();
		StringBuilder tail = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
		for (int offset : offsets)
			tail.append(String.format("%010d 00000 n \n", offset));
		tail.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		write(pdf, tail.toString());
		pdf.writeTo(out);
	}

	/** Writes the next object: a dictionary, or (with stream bytes) a stream whose dictionary starts with dict. */
	private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String dict, byte[] stream) throws IOException
	{
		offsets.add(pdf.size());
		write(pdf, offsets.size() + " 0 obj\n" + dict);
		if (stream != null)
		{
			write(pdf, (dict.equals("<<") ? "" : " ") + " /Length " + stream.length + " >>\nstream\n");
			pdf.write(stream);
			write(pdf, "\nendstream");
		}
		write(pdf, "\nendobj\n");
	}

	private static void write(ByteArrayOutputStream pdf, String text) throws IOException
	{
		pdf.write(text.getBytes(StandardCharsets.ISO_8859_1));
	}
}
