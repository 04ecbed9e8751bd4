/*
 * Turns text into black-and-white bitmaps with ZXing, then decorates, saves or prints them. Every
 * picture goes through the private encode, which returns null for empty or unencodable text. Each
 * public builder passes that null straight back to its caller. Sizes come from one width fixed at
 * construction, so QR codes, barcodes and text strips drawn by one instance share a width and line
 * up when stacked. Printing works separately: the system calls back a print adapter, which lays
 * items out on PDF pages and encodes each barcode at print resolution.
 */
package barcode;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.text.TextPaint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import app.core.AppLog;

/**
 * Draws barcodes (Code 128) and QR codes with ZXing, with optional logo and label, saves them to
 * the gallery and prints sheets of labelled card barcodes.
 */
public class BarcodeGenerator {
    private static final String TAG = "BarcodeGenerator";

    private final Context context;
    private final int width;

    public BarcodeGenerator(Context context) {
        this.context = context;
        int screen = context.getResources().getDisplayMetrics().widthPixels;
        // A 1080-pixel-wide screen gives 864. The fallback of 600 covers a reported width of zero
        // or less.
        this.width = screen > 0 ? screen * 4 / 5 : 600;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Barcodes
    ///////////////////////////////////////////////////////////////////////////

    /** A Code 128 barcode of content, four fifths of the screen wide; null for empty or bad text. */
    public Bitmap createBarcode(String content) {
        // The height is a quarter of the width, so on an 864 width the barcode is asked for at 864
        // by 216.
        return encode(content, BarcodeFormat.CODE_128, width, width / 4, null);
    }

    /**
     * Another name for createBarcode, with the same result.
     */
    public Bitmap generateBarcode(String content) {
        return createBarcode(content);
    }

    /**
     * Same as createBarcode. Not to be confused with generate(List), which prints.
     */
    public Bitmap generate(String content) {
        return createBarcode(content);
    }

    ///////////////////////////////////////////////////////////////////////////
    // QR codes
    ///////////////////////////////////////////////////////////////////////////

    /** A square QR code of content (UTF-8), four fifths of the screen wide. */
    public Bitmap createQrcode(String content) {
        return createQrCode(content, null);
    }

    public Bitmap generateQrCode(String content) {
        return createQrcode(content);
    }

    /** A QR code with logo (may be null) in its middle; the high error correction keeps it readable. */
    public Bitmap createQrCode(String content, Bitmap logo) {
        // Keyed by hint type and handed through encode to MultiFormatWriter.
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // A one-module quiet zone instead of ZXing's wider default leaves more of the square for
        // the code itself.
        hints.put(EncodeHintType.MARGIN, 1);
        // Level H lets roughly 30% of the modules be restored, so a covered centre still reads.
        // Without a logo, level M is enough and needs fewer modules for the same text.
        hints.put(EncodeHintType.ERROR_CORRECTION, logo != null ? ErrorCorrectionLevel.H : ErrorCorrectionLevel.M);
        Bitmap qr = encode(content, BarcodeFormat.QR_CODE, width, width, hints);
        // A failed encode, or no logo, returns the plain code unchanged.
        if (qr == null || logo == null) {
            return qr;
        }
        Canvas canvas = new Canvas(qr);
        // the logo covers at most a fifth of the side, well inside what level H restores
        float side = qr.getWidth() / 5f;
        // The smaller ratio fits the logo inside a square of side 'side' without distortion. On an
        // 864 code the side is 172.8, so a 200×100 logo gets scale 0.864 and is drawn 172.8×86.4
        // at left 345.6, top 388.8.
        float scale = Math.min(side / logo.getWidth(), side / logo.getHeight());
        float w = logo.getWidth() * scale;
        float h = logo.getHeight() * scale;
        float left = (qr.getWidth() - w) / 2f;
        float top = (qr.getHeight() - h) / 2f;
        // Draws onto the QR bitmap itself, which createBitmap made mutable in encode. Bitmap
        // filtering smooths the scaled logo.
        canvas.drawBitmap(logo, null, new RectF(left, top, left + w, top + h), new Paint(Paint.FILTER_BITMAP_FLAG));
        return qr;
    }

    /** A QR code of content with label (may be null) drawn centred under it. */
    public Bitmap createQrCodeWithLabel(String content, Bitmap label) {
        Bitmap qr = createQrcode(content);
        if (qr == null || label == null) {
            return qr;
        }
        // The result is as wide as the wider piece, with each piece centred. The label starts
        // exactly where the code ends, with no gap.
        int w = Math.max(qr.getWidth(), label.getWidth());
        Bitmap result = Bitmap.createBitmap(w, qr.getHeight() + label.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // Fills the side margins left by the narrower piece, which would otherwise stay
        // transparent in ARGB_8888.
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(qr, (w - qr.getWidth()) / 2f, 0, null);
        canvas.drawBitmap(label, (w - label.getWidth()) / 2f, qr.getHeight(), null);
        return result;
    }

    /** A square logo of size px: text (one or two characters) white on a rounded blue tile. */
    public Bitmap createLogo(String text, int size) {
        Bitmap logo = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(logo);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // The whole square is painted white first, so a white rim size/14 wide stays visible round
        // the blue tile drawn next.
        canvas.drawRoundRect(new RectF(0, 0, size, size), size / 6f, size / 6f, paint);
        paint.setColor(Color.parseColor("#2d4e7c"));
        float inset = size / 14f;
        canvas.drawRoundRect(new RectF(inset, inset, size - inset, size - inset), size / 8f, size / 8f, paint);
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setFakeBoldText(true);
        // Text size shrinks with length: size 140 gives 84 for one character and 42 for two. The
        // max(1, …) keeps an empty string from dividing by zero.
        textPaint.setTextSize(size * 0.6f / Math.max(1, text.length()));
        textPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // ascent is negative, so subtracting the mean of ascent and descent lowers the baseline
        // until the glyph box is centred on size/2.
        canvas.drawText(text, size / 2f, size / 2f - (metrics.ascent + metrics.descent) / 2f, textPaint);
        return logo;
    }

    /** text in color at textSize sp on white, as wide as the QR codes (longer text is cut). */
    public Bitmap createTextBitmap(String text, float textSize, int color) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // scaledDensity turns sp into pixels and follows the user's font-size setting.
        paint.setTextSize(textSize * context.getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // One line's height plus 8 pixels of padding above and 8 below.
        int height = (int) Math.ceil(metrics.descent - metrics.ascent) + 16;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        String shown = text == null ? "" : text;
        // Measures against the width minus 16 pixels of side padding. fit is the count of
        // characters that fit.
        int fit = paint.breakText(shown, true, width - 16, null);
        if (fit < shown.length()) {
            // One fitted character gives way to the ellipsis: if 20 of 30 fit, 19 are kept and "…"
            // is added.
            shown = shown.substring(0, Math.max(0, fit - 1)) + "…";
        }
        // A baseline at 8 - ascent puts the tops of the tallest glyphs 8 pixels down, matching the
        // top padding.
        canvas.drawText(shown, width / 2f, 8 - metrics.ascent, paint);
        return bitmap;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Saving and printing
    ///////////////////////////////////////////////////////////////////////////

    /** Saves bitmap as name.png in the gallery's Pictures folder. */
    public void saveBitmap(Bitmap bitmap, String name) {
        String fileName = name + ".png";
        try {
            // From Android 10, shared storage is written through MediaStore with a relative path.
            // Older releases write the file directly into the public Pictures directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) throw new IOException("MediaStore refused " + fileName);
                try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                    if (out == null) throw new IOException("cannot write " + uri);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                if (!dir.exists() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
                // An existing file of the same name is overwritten, since FileOutputStream
                // truncates it.
                try (OutputStream out = new FileOutputStream(new File(dir, fileName))) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
        } catch (IOException | SecurityException e) {
            // Failures are only logged. The caller gets no sign that nothing was saved.
            AppLog.log(TAG, "cannot save " + fileName + ": " + e.getMessage());
        }
    }

    /**
     * Prints card labels: each item's "code" as a Code 128 barcode with its "content" lines under
     * it, three across and seven down on A4 pages, through the system print dialog.
     */
    public void generate(final List<JSONObject> items) {
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        if (printManager == null) {
            AppLog.log(TAG, "no print service");
            return;
        }
        final int perRow = 3;
        final int perColumn = 7;
        final int perPage = perRow * perColumn;
        // Ceiling division with a floor of one page: 45 items give 3 pages, the last holding 3. An
        // empty list still prints one blank page.
        final int pages = Math.max(1, (items.size() + perPage - 1) / perPage);
        printManager.print("barcode", new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                                 LayoutResultCallback callback, Bundle extras) {
                if (cancellationSignal.isCanceled()) {
                    callback.onLayoutCancelled();
                    return;
                }
                // true tells the framework the layout changed, so it goes on to call onWrite. The
                // page count was fixed when generate ran, because pages is captured.
                callback.onLayoutFinished(new PrintDocumentInfo.Builder("barcode.pdf")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(pages).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                                WriteResultCallback callback) {
                // A4 in points (1/72 inch)
                int pageWidth = 595;
                int pageHeight = 842;
                // Each cell is about 198.3 by 120.3 points.
                float cellWidth = pageWidth / (float) perRow;
                float cellHeight = pageHeight / (float) perColumn;
                PdfDocument document = new PdfDocument();
                TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                textPaint.setColor(Color.BLACK);
                textPaint.setTextSize(9);
                textPaint.setTextAlign(Paint.Align.CENTER);
                try {
                    // Every page is drawn whatever pageRanges asks for, which is why
                    // onWriteFinished reports all pages.
                    for (int page = 0; page < pages; page++) {
                        PdfDocument.Page pdfPage = document.startPage(new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, page + 1).create());
                        Canvas canvas = pdfPage.getCanvas();
                        // Runs from page*21 to the page's end or the list's end. cell is the slot
                        // on the page: item 25 is cell 4 on the second page, column 1, row 1.
                        for (int i = page * perPage; i < Math.min(items.size(), (page + 1) * perPage); i++) {
                            int cell = i - page * perPage;
                            float left = (cell % perRow) * cellWidth;
                            float top = (cell / perRow) * cellHeight;
                            JSONObject item = items.get(i);
                            // The barcode is encoded at twice the size of its cell rectangle, then
                            // scaled down when drawn, for finer bars on paper. A missing "code"
                            // gives "", so encode returns null and the slot stays blank.
                            Bitmap code = encode(item.optString("code"), BarcodeFormat.CODE_128, (int) (cellWidth - 24) * 2, (int) (cellHeight / 3) * 2, null);
                            if (code != null) {
                                // Leaves 12 points of margin on each side and 8 on top. The
                                // barcode fills a third of the cell's height.
                                canvas.drawBitmap(code, null, new RectF(left + 12, top + 8, left + cellWidth - 12, top + 8 + cellHeight / 3), null);
                            }
                            // The first baseline sits 12 points below the barcode's bottom edge.
                            // Each further line of 9-point text is 12 points lower.
                            float y = top + 20 + cellHeight / 3;
                            // optString gives "" for missing content, which splits into one empty
                            // line.
                            for (String line : item.optString("content").split("\n")) {
                                canvas.drawText(line.trim(), left + cellWidth / 2f, y, textPaint);
                                y += 12;
                            }
                        }
                        document.finishPage(pdfPage);
                    }
                    // Writes the whole PDF to the descriptor the framework supplied. The stream is
                    // closed before success is reported.
                    try (FileOutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                        document.writeTo(out);
                    }
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (IOException e) {
                    callback.onWriteFailed(e.getMessage());
                } finally {
                    // Closing in finally releases the PdfDocument after both success and failure.
                    document.close();
                }
            }
        }, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
    }

    /** The black-on-white picture of content in format, or null when it cannot be encoded. */
    private static Bitmap encode(String content, BarcodeFormat format, int w, int h, Map<EncodeHintType, ?> hints) {
        // Returns null early for null or empty text, before MultiFormatWriter is called.
        if (content == null || content.isEmpty()) {
            return null;
        }
        try {
            // The bitmap takes the matrix's own size, which need not equal w by h.
            BitMatrix matrix = new MultiFormatWriter().encode(content, format, w, h, hints);
            int mw = matrix.getWidth();
            int mh = matrix.getHeight();
            // Row-major order: pixel (x, y) sits at y*mw + x, matching the stride mw that
            // setPixels reads with.
            int[] pixels = new int[mw * mh];
            for (int y = 0; y < mh; y++) {
                int offset = y * mw;
                for (int x = 0; x < mw; x++) {
                    pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(mw, mh, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, mw, 0, 0, mw, mh);
            return bitmap;
        } catch (WriterException | IllegalArgumentException e) {
            AppLog.log(TAG, "cannot encode \"" + content + "\": " + e.getMessage());
            return null;
        }
    }
}
