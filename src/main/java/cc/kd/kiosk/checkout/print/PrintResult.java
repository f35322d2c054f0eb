/*
 * Holds the outcome of one print attempt in final fields. The two factories fix the success flag,
 * so callers pass only a message and a backend tag naming the print path.
 */
package cc.kd.kiosk.checkout.print;

public class PrintResult {
  public final boolean success;
  public final String message;
  public final String backend;

  private PrintResult(boolean success, String message, String backend) {
    this.success = success;
    this.message = message;
    this.backend = backend;
  }

  public static PrintResult ok(String message, String backend) {
    return new PrintResult(true, message, backend);
  }

  public static PrintResult fail(String message, String backend) {
    return new PrintResult(false, message, backend);
  }
}
