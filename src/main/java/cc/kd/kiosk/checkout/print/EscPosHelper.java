/*
 * Builds a test receipt as one raw byte stream and does not send it. Printer control byte
 * sequences are mixed with Chinese and English text lines, all encoded in one charset, so the
 * result can go unchanged to a receipt printer.
 */
package cc.kd.kiosk.checkout.print;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class EscPosHelper {
  /**
   * Resolved once when the class loads. Every text line and the printed encoding name come from
   * this value, so the receipt always states the charset it was encoded with.
   */
  private static final Charset CN = resolveChineseCharset();

  private EscPosHelper() {}

  public static byte[] buildTestReceipt() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(new byte[] {0x1B, 0x40});
    out.write(new byte[] {0x1B, 0x61, 0x01, 0x1B, 0x45, 0x01});
    out.write(text("自助结账\n"));
    out.write(text("打印测试页\n"));
    out.write(new byte[] {0x1B, 0x45, 0x00, 0x1B, 0x61, 0x00});
    out.write(text("时间：" + formatNow() + "\n"));
    out.write(text("--------------------------------\n"));
    out.write(text("编码：" + CN.name() + "\n"));
    out.write(text("中文：一二三四五六七八九十\n"));
    out.write(text("English: ABC abc 0123456789\n"));
    out.write(text("--------------------------------\n"));
    out.write(text("能看清以上中文，\n"));
    out.write(text("说明 ESC/POS 直连打印正常。\n"));
    out.write(text("\n"));
    out.write(new byte[] {0x1B, 0x64, 0x04});
    out.write(new byte[] {0x1D, 0x56, 0x01});
    return out.toByteArray();
  }

  /**
   * All text, including line breaks, goes through the shared charset, so no line can be encoded
   * differently from the rest.
   */
  private static byte[] text(String s) {
    return s.getBytes(CN);
  }

  private static String formatNow() {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    return sdf.format(new Date());
  }

  /**
   * Falls back to GBK only if looking up GB18030 throws.
   */
  private static Charset resolveChineseCharset() {
    try {
      return Charset.forName("GB18030");
    } catch (Exception ignored) {
      return Charset.forName("GBK");
    }
  }
}
