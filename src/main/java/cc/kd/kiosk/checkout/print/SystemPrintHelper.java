/*
 * Prints through the Android print framework and never talks to a printer directly. listPrinters
 * asks the package manager for installed print services and returns them with a user-facing hint,
 * even when the query throws. printTest builds the receipt lines once. It then gives PrintManager
 * an adapter whose onLayout reports one page and whose onWrite draws those lines into a one-page
 * PDF. The printer is chosen in the system dialog, and printTest returns success as soon as the
 * dialog is launched, not when printing finishes.
 */
package cc.kd.kiosk.checkout.print;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 使用 Android 系统打印服务打印（与具体打印机型号无关）。
 */
public final class SystemPrintHelper {
  /**
   * Tag set on every PrintResult this class returns.
   */
  private static final String BACKEND = "system_print";
  /**
   * Used both as the job name passed to PrintManager and as the document name in the layout info.
   */
  private static final String JOB_NAME = "自助结账-测试小票";

  private SystemPrintHelper() {}

  /**
   * 枚举系统中注册的打印服务（通用服务类名，不含具体型号）。
   */
  public static ListResult listPrinters(Context context) {
    // Created before the query, so the catch branch can still return the entries collected before
    // a failure.
    List<ListedPrinter> out = new ArrayList<>();
    PackageManager pm = context.getPackageManager();
    try {
      // Matches services that declare the print-service action, which finds installed services
      // rather than individual printers.
      Intent intent = new Intent("android.printservice.PrintService");
      @SuppressWarnings("deprecation")
      List<ResolveInfo> services =
          pm.queryIntentServices(intent, PackageManager.MATCH_ALL);
      if (services != null) {
        for (ResolveInfo ri : services) {
          ServiceInfo si = ri.serviceInfo;
          if (si == null) {
            continue;
          }
          String pkg = si.packageName;
          String local = si.name;
          // The id joins package and class name with a slash; service class com.x.Svc in package
          // com.x gives com.x/com.x.Svc.
          String id = pkg + "/" + local;
          CharSequence label = ri.loadLabel(pm);
          // The display name uses the label if it is non-empty, then the class name, then the id.
          String name = label != null && label.length() > 0 ? label.toString() : (local != null ? local : id);
          out.add(new ListedPrinter(id, name, pkg));
        }
      }
      String hint;
      if (out.isEmpty()) {
        hint =
            "未枚举到打印服务。点「测试打印」将调起系统打印对话框，在对话框里选打印机。";
      } else {
        hint =
            "下列为系统已安装的打印服务/驱动（非具体打印机型号）。"
                + "点「测试打印」会弹出系统打印对话框，在对话框中选择具体打印机。";
      }
      // canEnumerate is true whenever the query succeeded, even if it found no services.
      return new ListResult(out, true, hint);
    } catch (Exception e) {
      // Some exceptions have no message, so the simple class name stands in for it in the hint.
      String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
      return new ListResult(
          out,
          false,
          "枚举打印服务失败：" + msg + "。点「测试打印」仍可调起系统打印对话框。");
    }
  }

  /**
   * 调起系统打印对话框。
   */
  public static PrintResult printTest(Activity activity, String selectedService) {
    PrintManager pm = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
    if (pm == null) {
      return PrintResult.fail("无法获取系统打印服务 PrintManager", BACKEND);
    }
    // Built once per call, so every onWrite reuses the timestamp fixed when the dialog was
    // launched.
    final String[] lines = buildTestReceiptLines();

    PrintDocumentAdapter adapter =
        new PrintDocumentAdapter() {
          @Override
          public void onLayout(
              PrintAttributes oldAttributes,
              PrintAttributes newAttributes,
              CancellationSignal cancellationSignal,
              LayoutResultCallback callback,
              Bundle extras) {
            // If the request was cancelled, the layout must be reported as cancelled and no layout
            // info returned.
            if (cancellationSignal.isCanceled()) {
              callback.onLayoutCancelled();
              return;
            }
            PrintDocumentInfo info =
                new PrintDocumentInfo.Builder(JOB_NAME)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(1)
                    .build();
            // Passing true marks the content as changed, so the framework requests a fresh
            // onWrite.
            callback.onLayoutFinished(info, true);
          }

          @Override
          public void onWrite(
              PageRange[] pages,
              ParcelFileDescriptor destination,
              CancellationSignal cancellationSignal,
              WriteResultCallback callback) {
            if (cancellationSignal.isCanceled()) {
              callback.onWriteCancelled();
              return;
            }
            PdfDocument doc = new PdfDocument();
            try {
              int width = 226;
              // Height grows with the line count but never drops below 360. The 11 test lines give
              // 48 + 11 * 22 = 290, so 360 is used.
              int height = Math.max(360, 48 + lines.length * 22);
              PdfDocument.PageInfo pageInfo =
                  new PdfDocument.PageInfo.Builder(width, height, 1).create();
              PdfDocument.Page page = doc.startPage(pageInfo);
              drawReceipt(page.getCanvas(), lines);
              doc.finishPage(page);
              try (FileOutputStream fos =
                  new FileOutputStream(destination.getFileDescriptor())) {
                doc.writeTo(fos);
              }
              // The document has exactly one page, so ALL_PAGES covers any requested range.
              callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
            } catch (IOException e) {
              // An IOException from writing or from closing the stream is reported as a failed
              // write.
              callback.onWriteFailed(e.getMessage());
            } finally {
              // Runs on success and on failure alike, so the document is always closed.
              doc.close();
            }
          }
        };

    // These are the starting attributes offered to the dialog, and the user can still change them
    // there.
    PrintAttributes attrs =
        new PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(
                new PrintAttributes.Resolution("receipt", "receipt", 203, 203))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
            .build();

    pm.print(JOB_NAME, adapter, attrs);

    String extra = "";
    // selectedService only appears in the returned message and has no effect on which printer is
    // used.
    if (selectedService != null && !selectedService.isEmpty()) {
      extra = "（页面所选服务：" + selectedService + "，最终以系统对话框为准）";
    }
    return PrintResult.ok(
        "已调起系统打印对话框，请选择打印机并确认" + extra, BACKEND);
  }

  private static String[] buildTestReceiptLines() {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    String time = sdf.format(new Date());
    return new String[] {
      "自助结账",
      "系统打印测试小票",
      time,
      "本页由安卓系统打印服务输出",
      "打印机以系统对话框所选为准",
      "中文：一二三四五六七八九十",
      "----------------",
      "能看清以上内容，",
      "说明系统打印通道正常。",
      "测试完成",
      "谢谢使用",
    };
  }

  /**
   * Draws each line at x 12, starting at baseline 28 and moving down 20 per line, so the eleventh
   * line sits at 28 + 10 * 20 = 228. Lines are not wrapped, so text wider than the page runs off
   * the edge.
   */
  private static void drawReceipt(Canvas canvas, String[] lines) {
    canvas.drawColor(Color.WHITE);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.BLACK);
    paint.setTextSize(12f);
    float y = 28f;
    for (String line : lines) {
      canvas.drawText(line, 12f, y, paint);
      y += 20f;
    }
  }

  /**
   * Describes one installed print service, not a physical printer.
   */
  public static final class ListedPrinter {
    public final String id;
    public final String name;
    public final String packageName;

    public ListedPrinter(String id, String name, String packageName) {
      this.id = id;
      this.name = name;
      this.packageName = packageName;
    }
  }

  public static final class ListResult {
    public final List<ListedPrinter> printers;
    /**
     * False only when the query threw. In that case printers may still hold the entries collected
     * before the exception.
     */
    public final boolean canEnumerate;
    public final String hint;

    public ListResult(List<ListedPrinter> printers, boolean canEnumerate, String hint) {
      this.printers = printers;
      this.canEnumerate = canEnumerate;
      this.hint = hint;
    }
  }
}
