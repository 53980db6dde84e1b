// Stand-in for Digits (Fabric kit; not served by any registry here): does nothing.
package com.digits.sdk.android;

import io.fabric.sdk.android.Kit;

public class Digits extends Kit {
}
