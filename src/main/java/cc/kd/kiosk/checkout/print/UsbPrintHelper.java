package cc.kd.kiosk.checkout.print;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.HashMap;
import java.util.Locale;

public final class UsbPrintHelper {
  private static final String BACKEND = "usb_escpos";
  private static final int CHUNK_SIZE = 4096;
  private static final int TRANSFER_TIMEOUT_MS = 8000;

  private UsbPrintHelper() {}

  public static boolean isUsbHostSupported(Context context) {
    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
  }

  public static JSArray listDevices(Context context) {
    UsbManager usbManager = getUsbManager(context);
    JSArray devices = new JSArray();
    if (usbManager == null) {
      return devices;
    }
    HashMap<String, UsbDevice> list = usbManager.getDeviceList();
    for (UsbDevice device : list.values()) {
      if (!hasBulkOutEndpoint(device)) {
        continue;
      }
      devices.put(toDeviceObject(usbManager, device));
    }
    return devices;
  }

  /** 首选带 Printer Class 接口的设备；否则回退到仅有 Bulk OUT 的设备。 */
  public static String firstDeviceKey(Context context) {
    UsbManager usbManager = getUsbManager(context);
    if (usbManager == null) {
      return null;
    }
    String fallback = null;
    HashMap<String, UsbDevice> list = usbManager.getDeviceList();
    for (UsbDevice device : list.values()) {
      if (!hasBulkOutEndpoint(device)) {
        continue;
      }
      if (hasPrinterClassInterface(device)) {
        return buildDeviceKey(device);
      }
      if (fallback == null) {
        fallback = buildDeviceKey(device);
      }
    }
    return fallback;
  }

  public static UsbDevice findDevice(Context context, String deviceKey) {
    UsbManager usbManager = getUsbManager(context);
    if (usbManager == null || deviceKey == null || deviceKey.isEmpty()) {
      return null;
    }
    // 优先：完全匹配设备键
    for (UsbDevice device : usbManager.getDeviceList().values()) {
      if (deviceKey.equals(buildDeviceKey(device))) {
        return device;
      }
    }
    // 降级：按 VID:PID 回退，优先带 Printer Class 接口的设备
    String vidPid = extractVidPid(deviceKey);
    if (vidPid == null) {
      return null;
    }
    UsbDevice fallback = null;
    for (UsbDevice device : usbManager.getDeviceList().values()) {
      if (!hasBulkOutEndpoint(device)) {
        continue;
      }
      String current =
          String.format(
              Locale.US,
              "%04x:%04x",
              device.getVendorId(),
              device.getProductId());
      if (!vidPid.equalsIgnoreCase(current)) {
        continue;
      }
      if (hasPrinterClassInterface(device)) {
        return device;
      }
      if (fallback == null) {
        fallback = device;
      }
    }
    return fallback;
  }

  private static String extractVidPid(String deviceKey) {
    if (deviceKey == null) {
      return null;
    }
    String[] parts = deviceKey.split(":", 3);
    if (parts.length < 2) {
      return null;
    }
    if (parts[0].length() == 4 && parts[1].length() == 4) {
      return parts[0] + ":" + parts[1];
    }
    return null;
  }

  public static boolean hasPermission(Context context, UsbDevice device) {
    UsbManager usbManager = getUsbManager(context);
    return usbManager != null && device != null && usbManager.hasPermission(device);
  }

  public static String buildDeviceKey(UsbDevice device) {
    return String.format(
        Locale.US,
        "%04x:%04x:%s",
        device.getVendorId(),
        device.getProductId(),
        device.getDeviceName());
  }

  public static JSObject toDeviceObject(UsbManager usbManager, UsbDevice device) {
    JSObject out = new JSObject();
    out.put("deviceKey", buildDeviceKey(device));
    out.put("vendorId", device.getVendorId());
    out.put("productId", device.getProductId());
    out.put("deviceName", device.getDeviceName());
    out.put("productName", sanitizeUsbString(device.getProductName()));
    out.put("manufacturerName", sanitizeUsbString(device.getManufacturerName()));
    out.put("hasPermission", usbManager != null && usbManager.hasPermission(device));
    out.put(
        "vidPid",
        String.format(
            Locale.US,
            "%04x:%04x",
            device.getVendorId(),
            device.getProductId()));
    out.put("printerClass", hasPrinterClassInterface(device));
    return out;
  }

  public static PrintResult send(Context context, String deviceKey, byte[] payload) {
    UsbManager usbManager = getUsbManager(context);
    if (usbManager == null) {
      return PrintResult.fail("UsbManager 不可用", BACKEND);
    }
    UsbDevice device = findDevice(context, deviceKey);
    if (device == null) {
      return PrintResult.fail("未找到该 USB 设备，请刷新设备后重选", BACKEND);
    }
    if (!usbManager.hasPermission(device)) {
      return PrintResult.fail("没有该 USB 设备的访问权限", BACKEND);
    }

    UsbInterface usbInterface = findPrintInterface(device);
    if (usbInterface == null) {
      return PrintResult.fail("该 USB 设备没有可用的 Bulk OUT 接口", BACKEND);
    }
    UsbEndpoint endpoint = findBulkOutEndpoint(usbInterface);
    if (endpoint == null) {
      return PrintResult.fail("该 USB 设备没有 Bulk OUT 端点", BACKEND);
    }

    UsbDeviceConnection connection = usbManager.openDevice(device);
    if (connection == null) {
      return PrintResult.fail("无法打开 USB 设备", BACKEND);
    }
    try {
      if (!connection.claimInterface(usbInterface, true)) {
        return PrintResult.fail("无法占用 USB 接口，可能被其他程序占用", BACKEND);
      }
      int offset = 0;
      while (offset < payload.length) {
        int len = Math.min(CHUNK_SIZE, payload.length - offset);
        int sent = connection.bulkTransfer(endpoint, payload, offset, len, TRANSFER_TIMEOUT_MS);
        if (sent < 0) {
          return PrintResult.fail("USB 数据发送失败，返回值 " + sent, BACKEND);
        }
        offset += sent;
      }
      return PrintResult.ok("已发送到 USB 打印机 " + buildDeviceLabel(device), BACKEND);
    } finally {
      try {
        connection.releaseInterface(usbInterface);
      } catch (Exception ignored) {}
      connection.close();
    }
  }

  private static UsbManager getUsbManager(Context context) {
    return (UsbManager) context.getSystemService(Context.USB_SERVICE);
  }

  private static boolean hasBulkOutEndpoint(UsbDevice device) {
    return findPrintInterface(device) != null;
  }

  private static boolean hasPrinterClassInterface(UsbDevice device) {
    for (int i = 0; i < device.getInterfaceCount(); i++) {
      UsbInterface iface = device.getInterface(i);
      if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER
          && findBulkOutEndpoint(iface) != null) {
        return true;
      }
    }
    return false;
  }

  private static UsbInterface findPrintInterface(UsbDevice device) {
    // 先匹配 Printer Class（7）且带 Bulk OUT
    for (int i = 0; i < device.getInterfaceCount(); i++) {
      UsbInterface iface = device.getInterface(i);
      if (iface.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) {
        continue;
      }
      if (findBulkOutEndpoint(iface) != null) {
        return iface;
      }
    }
    // 回退：任意带 Bulk OUT 的接口
    for (int i = 0; i < device.getInterfaceCount(); i++) {
      UsbInterface iface = device.getInterface(i);
      if (findBulkOutEndpoint(iface) != null) {
        return iface;
      }
    }
    return null;
  }

  private static UsbEndpoint findBulkOutEndpoint(UsbInterface usbInterface) {
    for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
      UsbEndpoint endpoint = usbInterface.getEndpoint(i);
      if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
          && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
        return endpoint;
      }
    }
    return null;
  }

  private static String buildDeviceLabel(UsbDevice device) {
    String product = sanitizeUsbString(device.getProductName());
    if (product.isEmpty()) {
      product = sanitizeUsbString(device.getManufacturerName());
    }
    if (!product.isEmpty()) {
      return product + " (" + String.format(Locale.US, "%04x:%04x", device.getVendorId(), device.getProductId()) + ")";
    }
    return String.format(Locale.US, "%04x:%04x", device.getVendorId(), device.getProductId());
  }

  private static String sanitizeUsbString(String value) {
    if (value == null || value.isEmpty()) {
      return "";
    }
    return value.replace("\u0000", "").trim();
  }
}
