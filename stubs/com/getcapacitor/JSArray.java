/* Stand-in for Capacitor's JSArray (Capacitor's Android runtime is not served here). */
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {
}
