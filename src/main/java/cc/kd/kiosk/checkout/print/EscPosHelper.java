package cc.kd.kiosk.checkout.print;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class EscPosHelper {
  private static final Charset CN = resolveChineseCharset();

  private EscPosHelper() {}

  public static byte[] buildTestReceipt() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(new byte[] {});
    out.write(new byte[] {});
    out.write(text(""));
    out.write(text(""));
    out.write(new byte[] {});
    out.write(text("" + formatNow() + "\n"));
    out.write(text(""));
    out.write(text("" + CN.name() + "\n"));
    out.write(text(""));
    out.write(text(""));
    out.write(text(""));
    out.write(text(""));
    out.write(text(""));
    out.write(text(""));
    out.write(new byte[] {});
    out.write(new byte[] {});
    return out.toByteArray();
  }

  private static byte[] text(String s) {
    return s.getBytes(CN);
  }

  private static String formatNow() {
    SimpleDateFormat sdf = new SimpleDateFormat("", Locale.CHINA);
    return sdf.format(new Date());
  }

  private static Charset resolveChineseCharset() {
    try {
      return Charset.forName("");
    } catch (Exception ignored) {
      return Charset.forName("");
    }
  }
}
