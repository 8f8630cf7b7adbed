/*
 * Builds a PDF in memory one page at a time and writes it to filePath on close. create sets the
 * page size and path; each createPage finishes the open page and returns a GraphicsImpl drawing on
 * the new page's canvas. Every page shares the same width and height, numbered from 1.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.support.annotation.Keep;

import java.io.FileOutputStream;

@SuppressLint("NewApi")
public class PDFDoc {
    public PdfDocument document;
    public GraphicsImpl graphics;
    public PdfDocument.Page currentPage;
    public int width;
    public int height;
    public String filePath;
    public int pageCount;

    /**
     * PdfDocument allows one open page at a time, so this runs before a new page starts and before
     * writing; graphics is dropped with the page.
     */
    public void finishCurrentPage() {
        if (currentPage != null) {
            document.finishPage(currentPage);
            currentPage = null;
        }
        if (graphics != null) {
            graphics = null;
        }
    }

    @Keep
    public int close() {
        try {
            finishCurrentPage();
            try (FileOutputStream out = new FileOutputStream(filePath, false)) {
                document.writeTo(out);
                document.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
        return 0;
    }

    @Keep
    public GraphicsImpl createPage() {
        finishCurrentPage();
        // The counter starts at 0, so the first page is numbered 1.
        pageCount++;
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(width, height, pageCount).create();
        currentPage = document.startPage(pageInfo);
        final Canvas canvas = currentPage.getCanvas();
        graphics = GraphicsImpl.create(canvas);
        return graphics;
    }

    @Keep
    public static PDFDoc create(int width, int height, String filePath) {
        final PDFDoc document = new PDFDoc();
        document.width = width;
        document.height = height;
        document.filePath = filePath;
        document.document = new PdfDocument();
        return document;
    }
}
